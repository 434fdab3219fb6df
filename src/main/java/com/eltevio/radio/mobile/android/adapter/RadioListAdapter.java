/*
 * Binds Station items into list rows with a name, a logo, an unavailable marker and an optional
 * favorite toggle. getView reuses rows through a ViewHolder kept in the view tag. A station in
 * state 2 shows the error button, whose click shows a toast. The favorite button flips the flag
 * through SqlRadioRepository and then shows its pressed state from station.isFavorite().
 * hideFavorite, fixed at construction, hides the favorite button in every row.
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

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;
import com.eltevio.radio.mobile.android.util.ImageHelper;

import java.util.List;

public class RadioListAdapter extends ArrayAdapter<Station> {

  /**
   * When true, every row hides the favorite button and gives it no listener.
   */
  private boolean hideFavorite;
  private int layoutResId;

  public RadioListAdapter(Context context, int resource, int textViewResourceId, List<Station> objects, boolean hideFavorite) {
    super(context, resource, textViewResourceId, objects);
    this.layoutResId = textViewResourceId;
    this.hideFavorite = hideFavorite;
  }

  private void showUnavailableToast(View view) {
    Toast.makeText(getContext(), getContext().getString(R.string.app_radio_unavailable), Toast.LENGTH_LONG).show();
  }

  private void toggleFavorite(Station station, View view) {
    if (station.isFavorite()) {
      SqlRadioRepository.INSTANCE.removeFavorite(getContext(), station);
    } else {
      SqlRadioRepository.INSTANCE.addFavorite(getContext(), station);
    }
    // Reads isFavorite after the repository call, so the pressed state reflects the flag as the
    // repository left it on the station.
    view.setPressed(station.isFavorite());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final Station station = getItem(position);
    ViewHolder holder;
    if (convertView == null) {
      // inflate
      convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
      holder = new ViewHolder();
      // name
      holder.nameView = (TextView) convertView.findViewById(R.id.name);
      // logo
      holder.logoView = (ImageView) convertView.findViewById(R.id.logo);
      // error button
      holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
      // Set once at inflation because it does not depend on the station; the favorite listener is
      // set on every bind because it captures the row's current station.
      holder.errorButton.setOnClickListener(view -> showUnavailableToast(view));
      // favorite button
      holder.favoriteButton = (ImageButton) convertView.findViewById(R.id.favorite);
      // store holder
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // name
    holder.nameView.setText(station.getName());
    // unavailable station
    if (2 == station.getState()) {
      holder.errorButton.setVisibility(View.VISIBLE);
    } else {
      holder.errorButton.setVisibility(View.GONE);
    }

    ImageHelper.display(station.getLogoUrl(), holder.logoView);
    // favorite
    if (hideFavorite) {
      holder.favoriteButton.setVisibility(View.GONE);
    } else {
      holder.favoriteButton.setPressed(station.isFavorite());
      holder.favoriteButton.setOnClickListener((view) -> toggleFavorite(station, view));
    }

    return convertView;
  }

  private class ViewHolder {

    public TextView nameView;
    public ImageView logoView;
    public ImageButton errorButton;
    public ImageButton favoriteButton;

  }

}
