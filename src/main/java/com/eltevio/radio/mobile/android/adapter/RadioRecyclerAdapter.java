/*
 * Binds stations into RecyclerView rows and keeps three pieces of state in step: items, the list
 * shown; originalItems, the list the filter searches; and selectedPosition, the index of the
 * highlighted row in items. A filter pass replaces items with a new list or with originalItems
 * itself. A move rewrites items in place and works out the selection again, and setSelectedItem
 * looks a station up by equality. Row clicks give haptic feedback and pass the station to the
 * OnItemActionListener.
 */
package com.eltevio.radio.mobile.android.adapter;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for stations that supports name filtering, a single selected row and item
 * moves through the DraggableItemAdapter callbacks.
 */
public class RadioRecyclerAdapter extends RecyclerView.Adapter<RadioRecyclerAdapter.ItemViewHolder>
        implements DraggableItemAdapter<RadioRecyclerAdapter.ItemViewHolder>, Filterable {

    public interface OnItemActionListener {
        void onItemClick(Station station);
    }

    public static class ItemViewHolder extends AbstractDraggableItemViewHolder {
        protected View itemView;
        protected TextView nameView;
        protected ImageView logoView;
        protected ImageButton errorButton;
        protected ImageButton favoriteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.name);
            logoView = itemView.findViewById(R.id.logo);
            errorButton = itemView.findViewById(R.id.error);
            favoriteButton = itemView.findViewById(R.id.favorite);
        }

    }

    /**
     * Through Filter, performFiltering runs off the main thread and only builds a result.
     * publishResults runs on the main thread, swaps that result into items and redraws.
     */
    final private class RadioFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResult = new FilterResults();
            ArrayList<Station> tempList = new ArrayList<Station>();

            // Add the original list if it doesn't exist
            if (originalItems == null) {
                originalItems = new ArrayList<Station>(items);
            }

            // constraint is the result from text you want to filter against.
            // objects is your data set you will filter from
            if (constraint != null && constraint.length() != 0) {
                Locale locale = Locale.getDefault();
                constraint = constraint.toString().toLowerCase(locale);

                // Add items that match constraint
                for (int i = 0; i < originalItems.size(); i++) {
                    Station item = originalItems.get(i);
                    // Matching is a case-insensitive substring test in the default locale. For
                    // example, the constraint "FM" becomes "fm", which keeps a station named "Sky
                    // FM 90" and drops "Radio One".
                    if (item.getName().toLowerCase(locale).contains(constraint.toString())) {
                        tempList.add(item);
                    }
                }

                // Set record count and values
                filterResult.count = tempList.size();
                filterResult.values = tempList;
            } else {
                // There was no constraint, set all records
                filterResult.count = originalItems.size();
                // An empty or null constraint publishes originalItems itself, not a copy.
                // Afterwards items and originalItems are the same list, so later moves or
                // additions change both.
                filterResult.values = originalItems;
            }
            return filterResult;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Both branches above store an ArrayList, so this cast holds.
            items = (ArrayList<Station>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * This is the list currently bound to rows. After filtering, it is a different object from the
     * one given to the constructor.
     */
    private List<Station> items;
    private List<Station> originalItems;

    final private RadioFilter filter;
    final private Context context;
    private OnItemActionListener listener;
    final private LayoutInflater inflater;
    /**
     * Index into items of the highlighted row, or NO_POSITION when no row is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public RadioRecyclerAdapter(Context context, List<Station> items, OnItemActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        // This is a copy, so changes to the constructor's list do not alter what the filter
        // searches until clearItems joins the two.
        this.originalItems = new ArrayList<Station>(this.items);
        this.listener = listener;
        this.filter = new RadioFilter();
        // Stable ids come from getItemId, which uses the station number, so station numbers need
        // to be unique among the shown stations.
        setHasStableIds(true);
    }

    private void showUnavailableToast(View view) {
        Toast.makeText(context, context.getString(R.string.app_radio_unavailable), Toast.LENGTH_LONG).show();
    }

    private void toggleFavorite(Station station, View favButton) {
        if (station.isFavorite()) {
            SqliteRadioRepository.INSTANCE.removeFromFavorites(context, station);
        } else {
            SqliteRadioRepository.INSTANCE.addToFavorites(context, station);
        }
        ((ImageView) favButton).setImageResource(station.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_w);
    }

    private void onItemClick(Station station, View view) {
        // Vibration
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // listener is used without a null check, so a click needs a non-null listener.
        listener.onItemClick(station);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final Station station = items.get(position);
        final String name = station.getName();
        holder.nameView.setText(name);

        // A value of 2 marks a station that can't be played
        if (2 == station.getState()) {
            holder.errorButton.setVisibility(View.VISIBLE);
        } else {
            holder.errorButton.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(station.getLogo(), holder.logoView, AppUtils.getWhiteHeadphoneImageOptions());
        // Listeners are attached again on every bind because holders are recycled and each lambda
        // captures the station at this position. The row is drawn selected only when its position
        // equals selectedPosition, and the notifyItemChanged calls below trigger that rebind.
        holder.errorButton.setOnClickListener(v -> showUnavailableToast(v));
        holder.favoriteButton.setImageResource(station.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_w);
        holder.favoriteButton.setOnClickListener(v -> toggleFavorite(station, v));

        // Handle item click
        holder.itemView.setOnClickListener(v -> onItemClick(station, v));
        // Change the activation status of the current item.
        holder.itemView.setSelected(selectedPosition == position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.a_radio_list_item, parent, false);
        return new ItemViewHolder(v);
    }

    /**
     * Clears the highlight on the old row and sets it on the station's current index. A station
     * missing from items gives indexOf -1, which equals NO_POSITION, so then no row stays
     * selected.
     */
    public void setSelectedItem(Station station) {
        int position = items.indexOf(station);

        // Updated old selected item
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        // Updated new selected item
        notifyItemChanged(position);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Save the current selected station before the move is completed
        Station selectedItem = null;
        // The selected station is kept by reference because its index shifts with the move. For
        // items A, B, C with A selected at 0, moving 0 to 2 gives B, C, A, and selectedPosition
        // becomes 2.
        if (selectedPosition != RecyclerView.NO_POSITION) {
            selectedItem = items.get(selectedPosition);
        }

        // Make the move in the list
        final Station station = items.remove(fromPosition);
        items.add(toPosition, station);
        notifyItemMoved(fromPosition, toPosition);

        // Update the selected position
        if (selectedItem != null) {
            // Calculate the new position of the selected item
            int position = items.indexOf(selectedItem);
            // Updated old selected item
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            // Updated new selected item
            notifyItemChanged(position);
        }
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ItemViewHolder holder, int position) {
        // Null lets a drag start anywhere in the row, and the two checks below accept every drag
        // start and every drop.
        return null;
    }

    @Override
    public boolean onCheckCanStartDrag(ItemViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the station number, which stable ids use to follow a row across moves.
        return items.get(position).getNumber();
    }

    public void addItem(Station station) {
        // This does not notify the RecyclerView, so the rows update only after a later notify
        // call.
        this.items.add(station);
    }

    public void clearItems() {
        // This clears whatever list items holds, which after an empty filter pass is also
        // originalItems.
        this.items.clear();
        // The list refilled after this is the one the filter starts from.
        this.originalItems = this.items;
    }

    public List<Station> getItems() {
        // Returns the live list, filtered if a filter has run, not a copy.
        return this.items;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

}
