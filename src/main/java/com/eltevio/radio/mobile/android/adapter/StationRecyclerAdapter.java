/*
 * RecyclerView adapter for stations with drag-to-reorder, a name search, one highlighted row and a
 * favorite toggle on each row. stations is the displayed list and originalStations is the
 * unfiltered source. StationFilter builds results from originalStations, and publishResults swaps
 * them into stations. onMoveItem reorders stations in place and moves selectedPosition so the
 * highlight follows the same station. Row clicks go to the OnStationClickListener, and favorite
 * toggles write through SqlRadioRepository.
 */
package com.eltevio.radio.mobile.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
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

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StationRecyclerAdapter extends RecyclerView.Adapter implements Filterable, DraggableItemAdapter {

  /**
   * After a non-empty search this refers to the filter's result list, so addStation, clear and
   * drag moves then change that result rather than originalStations.
   */
  private List<Station> stations;
  /**
   * Unfiltered source for StationFilter: the list given at construction, so addStation and clear
   * change it too until a search replaces stations.
   */
  private List<Station> originalStations;
  private final Context context;
  private final LayoutInflater inflater;
  private final DisplayImageOptions imageOptions;
  private final StationFilter stationFilter;
  private OnStationClickListener listener;
  /**
   * Adapter index of the highlighted row; NO_POSITION when nothing is highlighted.
   */
  private int selectedPosition = RecyclerView.NO_POSITION;

  public StationRecyclerAdapter(Context context, List<Station> stations, OnStationClickListener listener) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.stations = stations;
    originalStations = stations;
    this.listener = listener;
    imageOptions = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.img_headphone_w)
      .showImageForEmptyUri(R.drawable.img_headphone_w)
      .showImageOnFail(R.drawable.img_headphone_w)
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .considerExifParams(true)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .build();
    stationFilter = new StationFilter();
    // Stable ids come from getItemId, that is the station id, so RecyclerView needs those ids to
    // be unique within the displayed list.
    setHasStableIds(true);
  }

  /**
   * No notify call is made here, so the RecyclerView shows the change only after the caller
   * notifies it.
   */
  public void addStation(Station station) {
    stations.add(station);
  }

  /**
   * Like addStation, this makes no notify call; when no search has run, it also empties
   * originalStations, which is the same list.
   */
  public void clear() {
    stations.clear();
  }

  public List<Station> getStations() {
    return stations;
  }

  public interface OnStationClickListener {

    void onStationClicked(Station station);
  }

  @Override
  public int getItemCount() {
    return stations.size();
  }

  @Override
  public long getItemId(int position) {
    return stations.get(position).getStationId();
  }

  @Override
  public void onItemDragFinished(int from, int to, boolean completed) {
    // nothing to do here
  }

  public StationViewHolder createStationViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.a_radio_list_item, parent, false);
    return new StationViewHolder(view);
  }

  @Override
  public boolean onCheckCanStartDrag(RecyclerView.ViewHolder viewHolder, int fromPosition, int toPosition, int flags) {
    return canStartDrag((StationViewHolder) viewHolder, fromPosition, toPosition, flags);
  }

  /**
   * Returns true for every row and touch point, so any row can start a drag.
   */
  public boolean canStartDrag(StationViewHolder viewHolder, int fromPosition, int toPosition, int flags) {
    return true;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindStation((StationViewHolder) viewHolder, position);
  }

  /**
   * Listeners are reassigned on every bind because they capture this position's station.
   * setSelected compares against selectedPosition, so a recycled row drops a highlight it had at
   * another position.
   */
  public void bindStation(StationViewHolder holder, int position) {
    // radio name
    final Station station = stations.get(position);
    String radioName = station.getName();
    holder.nameView.setText(radioName);
    // unavailable station
    if (2 == station.getState()) {
      holder.errorButton.setVisibility(View.VISIBLE);
    } else {
      holder.errorButton.setVisibility(View.GONE);
    }

    // image
    ImageLoader.getInstance().displayImage(station.getLogoUrl(), holder.logoView, imageOptions);
    holder.errorButton.setOnClickListener(view -> showUnavailableToast(view));
    holder.favoriteButton.setImageResource(station.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_w);
    holder.favoriteButton.setOnClickListener((view) -> toggleFavorite(station, view));
    // row click
    holder.rowView.setOnClickListener((view) -> onRowClick(station, view));
    holder.rowView.setSelected(selectedPosition == position);
  }

  private void showUnavailableToast(View view) {
    Toast.makeText(context, context.getString(R.string.app_radio_unavailable), Toast.LENGTH_LONG).show();
  }

  @Override
  public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder viewHolder, int position) {
    return getDraggableRange((StationViewHolder) viewHolder, position);
  }

  public ItemDraggableRange getDraggableRange(StationViewHolder viewHolder, int position) {
    return null;
  }

  @Override
  public void onMoveItem(int fromPosition, int toPosition) {
    // The selected station is captured before the move because its index can shift. Example: in
    // [A,B,C,D] with B selected at 1, moving 0 to 3 gives [B,C,D,A]. The old row 1 is repainted
    // without highlight, selectedPosition becomes 0, and row 0 is repainted highlighted.
    Station selectionStation = null;
    if (selectedPosition != RecyclerView.NO_POSITION) {
      selectionStation = stations.get(selectedPosition);
    }
    Station station = stations.remove(fromPosition);
    stations.add(toPosition, station);
    notifyItemMoved(fromPosition, toPosition);
    if (selectionStation != null) {
      int currentSelectedStationPosition = stations.indexOf(selectionStation);
      notifyItemChanged(selectedPosition);
      selectedPosition = currentSelectedStationPosition;
      notifyItemChanged(selectedPosition);
    }
  }

  @Override
  public boolean onCheckCanDrop(int fromPosition, int toPosition) {
    return true;
  }

  @Override
  public void onItemDragStarted(int state) {
    // nothing to do here
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createStationViewHolder(parent, viewType);
  }

  /**
   * Gives haptic feedback, then hands the station to the listener passed at construction, which
   * must be non-null.
   */
  private void onRowClick(final Station station, View view) {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    listener.onStationClicked(station);
  }

  private void toggleFavorite(Station station, View view) {
    if (station.isFavorite()) {
      SqlRadioRepository.INSTANCE.removeFavorite(context, station);
    } else {
      SqlRadioRepository.INSTANCE.addFavorite(context, station);
    }
    ImageView imageView = (ImageView) view;
    // Reads the flag after the repository call, so the icon matches the flag the repository left
    // on the station.
    imageView.setImageResource(station.isFavorite() ? R.drawable.img_btn_favorite_on : R.drawable.img_btn_favorite_w);
  }

  /**
   * The old row is repainted before the index changes so its highlight clears. A station not in
   * stations gets index -1, the value of NO_POSITION, so then no row is highlighted.
   */
  public void selectStation(Station station) {
    int currentSelectedStationPosition = stations.indexOf(station);
    notifyItemChanged(selectedPosition);
    selectedPosition = currentSelectedStationPosition;
    notifyItemChanged(selectedPosition);
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  @Override
  public Filter getFilter() {
    return stationFilter;
  }

  /**
   * android.widget.Filter runs performFiltering on a worker thread and publishResults on the UI
   * thread.
   */
  private class StationFilter extends Filter {

    // update search list
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      final FilterResults oReturn = new FilterResults();
      final List<Station> results = new ArrayList<>();

      if (originalStations == null) {
        originalStations = new ArrayList<>(stations);
      }

      // A null or empty query returns originalStations itself, so after publishing, stations and
      // originalStations are the same list again.
      if (constraint == null || constraint.length() == 0) {
        oReturn.count = originalStations.size();
        oReturn.values = originalStations;
      } else {
        // Case-insensitive substring match with the default locale on both sides; the query "jazz"
        // matches "Smooth Jazz FM".
        final Locale locale = Locale.getDefault();
        constraint = constraint.toString().toLowerCase(locale);

        for (int i = 0; i < originalStations.size(); i++) {
          final Station station = originalStations.get(i);
          final String stationTitle = station.getName().toLowerCase(locale);
          if (stationTitle.contains(constraint.toString())) {
            results.add(station);
          }
        }
        oReturn.count = results.size();
        oReturn.values = results;
      }
      return oReturn;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Replaces the displayed list as a whole and redraws every row; selectedPosition is kept as
      // it is.
      stations = (ArrayList<Station>) results.values;
      notifyDataSetChanged();
    }
  }

  /**
   * rowView is the whole item view, so clicks and the selected state apply to the entire row; the
   * base class carries the drag state the drag library needs.
   */
  public static class StationViewHolder extends AbstractDraggableItemViewHolder {

    protected View rowView;
    protected TextView nameView;
    protected ImageView logoView;
    protected ImageButton errorButton;
    protected ImageButton favoriteButton;

    public StationViewHolder(View itemView) {
      super(itemView);
      this.rowView = itemView;
      // name
      this.nameView = (TextView) itemView.findViewById(R.id.name);
      // logo
      this.logoView = (ImageView) itemView.findViewById(R.id.logo);
      // error button
      this.errorButton = (ImageButton) itemView.findViewById(R.id.error);
      // favorite button
      this.favoriteButton = (ImageButton) itemView.findViewById(R.id.favorite);
    }
  }

}
