/*
 * Fills list rows for radio stations with the name, the logo from the shared ImageLoader, an error
 * button and a favorite button. The error button is shown only for stations in state 2, and
 * tapping it shows an unavailable toast. Tapping the favorite button adds the station to, or
 * removes it from, favorites through SqliteRadioRepository. One adapter-wide flag hides the
 * favorite button on every row.
 */
package com.eltevio.radio.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RadioListAdapter extends ArrayAdapter<Station> {

	private int layoutResId;
	/**
	 * This is fixed at construction, so a recycled row never switches between showing and hiding
	 * the favorite button.
	 */
	private boolean hideFavorites;

	public RadioListAdapter(Context context, int textViewResourceId, int resourceId, List<Station> objects, boolean hideFavorites) {
		super(context, textViewResourceId, resourceId, objects);
		this.layoutResId = resourceId;
		this.hideFavorites = hideFavorites;
	}

	private class ViewHolder {
		public TextView nameView;
		public ImageView logoView;
		public ImageButton errorButton;
		public ImageButton favoriteButton;
	}

	private void showUnavailableToast(View view) {
		Toast.makeText(getContext(), getContext().getString(R.string.app_radio_unavailable), Toast.LENGTH_LONG).show();
	}

	/**
	 * The branch follows the station's flag before the repository call. The pressed state is read
	 * from the same station afterwards, so the button shows whatever flag the station holds once
	 * the call returns.
	 */
	private void toggleFavorite(Station station, View favButton) {
		if (station.isFavorite()) {
			SqliteRadioRepository.INSTANCE.removeFromFavorites(getContext(), station);
		} else {
			SqliteRadioRepository.INSTANCE.addToFavorites(getContext(), station);
		}
		favButton.setPressed(station.isFavorite());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Station e = getItem(position);
		ViewHolder holder = null;

		if(convertView == null){

			convertView = LayoutInflater.from(getContext()).inflate(layoutResId,null);

			holder = new ViewHolder();
			holder.nameView = convertView.findViewById(R.id.name);
			holder.logoView = convertView.findViewById(R.id.logo);
			holder.errorButton = convertView.findViewById(R.id.error);
			// The error toast does not depend on the station, so its listener is attached once per
			// inflated row and carries over when the row is recycled.
			holder.errorButton.setOnClickListener(v -> showUnavailableToast(v));
			holder.favoriteButton = convertView.findViewById(R.id.favorite);

			convertView.setTag(holder);

		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(e.getName());
		// A value of 2 marks a station that can't be played
		if (2 == e.getState()) {
			holder.errorButton.setVisibility(View.VISIBLE);
		} else {
			holder.errorButton.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().displayImage(e.getLogo(), holder.logoView, AppUtils.getWhiteHeadphoneImageOptions());
		if (hideFavorites) {
			holder.favoriteButton.setVisibility(View.GONE);
		} else {
			holder.favoriteButton.setPressed(e.isFavorite());
			// The listener is replaced on each bind, so a recycled row toggles the station it now
			// shows rather than the one it first held.
			holder.favoriteButton.setOnClickListener(v -> toggleFavorite(e, v));
		}
		return convertView;
	}
}
