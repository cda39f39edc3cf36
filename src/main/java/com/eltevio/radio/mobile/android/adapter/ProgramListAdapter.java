/*
 * Fills list rows for recorded programs. Each row shows a recording's name, its start time
 * formatted with DateFormats.displayDateFormat, the text AppUtils.getFileSizeText gives for its
 * file path, and its station's logo loaded through the shared ImageLoader. Inflated rows keep
 * their child views in a tag holder, so recycled rows skip the view lookups.
 */
package com.eltevio.radio.mobile.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.display.DateFormats;
import com.eltevio.radio.mobile.android.model.Record;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProgramListAdapter extends ArrayAdapter<Record> {

	/**
	 * The layout inflated for each new row comes from the resourceId argument, not
	 * textViewResourceId, so that layout must contain the name, start_time, duration and logo
	 * views.
	 */
	private int layoutResId;

	public ProgramListAdapter(Activity activity, int textViewResourceId, int resourceId, List<Record> objects) {
		super(activity, textViewResourceId, resourceId, objects);
		this.layoutResId = resourceId;
	}

	private class ViewHolder {
		public TextView titleView;
		public TextView durationView;
		public TextView startTimeView;
		public ImageView logoView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Record e = getItem(position);
		ViewHolder holder = null;

		// Only a fresh row is inflated and searched for its views. A recycled row takes its holder
		// from the tag set below, so every row given back to this adapter must come from
		// layoutResId.
		if(convertView == null){

			convertView = LayoutInflater.from(getContext()).inflate(layoutResId,null);

			holder = new ViewHolder();
			holder.titleView = convertView.findViewById(R.id.name);
			holder.startTimeView = convertView.findViewById(R.id.start_time);
			holder.durationView = convertView.findViewById(R.id.duration);
			holder.logoView = convertView.findViewById(R.id.logo);

			convertView.setTag(holder);

		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		String duration = AppUtils.getFileSizeText(e.getFilePath());
		holder.titleView.setText(e.getName());
		holder.startTimeView.setText(DateFormats.displayDateFormat.format(e.getStartTime()));
		holder.durationView.setText(duration);
		// A recording without a station shows the empty-address image, not a recycled row's logo.
		if (e.getStation() != null) {
			ImageLoader.getInstance().displayImage(e.getStation().getLogo(), holder.logoView, AppUtils.getHeadphoneImageOptions());
		} else {
			ImageLoader.getInstance().displayImage(null, holder.logoView, AppUtils.getHeadphoneImageOptions());
		}

		return convertView;
	}


}
