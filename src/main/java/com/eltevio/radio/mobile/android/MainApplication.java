/*
 * Holds the station catalogue for the whole app process and answers lookups and next/previous
 * navigation over it. onCreate starts ads, analytics and the image loader, then loads the stations
 * from SqlRadioRepository through setStations into a SparseArray keyed by station id. The list
 * methods rebuild sorted lists from that array on each call. So getStationById, the list methods
 * and navigation all need onCreate or setStations to have run first. logStationSelected depends on
 * the analytics instance that onCreate creates.
 */
package com.eltevio.radio.mobile.android;

import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application {

  /**
   * Keyed by getStationId; if two stations share an id in setStations, the later one replaces the
   * earlier.
   */
  private SparseArray<Station> stationsById;
  private FirebaseAnalytics analytics;

  public Station getStationById(int stationId) {
    return stationsById.get(stationId, null);
  }

  /**
   * Wraps around, so from the last station it returns the first. If radio is not in the list,
   * indexOf gives -1, which increments to 0, so the first station is returned. With 3 stations,
   * index 2 becomes 0. It returns null only when the chosen list is empty.
   */
  public Station getNextStation(Station radio, boolean favorite) {
    List<Station> stations;
    if (favorite) {
      stations = getFavoriteStations();
    } else {
      stations = getAllStations();
    }
    if (!stations.isEmpty()) {
      int position = stations.indexOf(radio);
      if (position < stations.size() - 1) {
        position++;
      } else {
        position = 0;
      }
      return stations.get(position);
    }
    return null;
  }

  /**
   * When radio is first or absent (index 0 or -1), position is set to size and then decremented,
   * giving the last station. With 3 stations, index 0 becomes 2. It returns null only when the
   * chosen list is empty.
   */
  public Station getPreviousStation(Station radio, boolean favorite) {
    List<Station> stations;
    if (favorite) {
      stations = getFavoriteStations();
    } else {
      stations = getAllStations();
    }
    if (!stations.isEmpty()) {
      int position = stations.indexOf(radio);
      if (position <= 0) {
        position = stations.size();
      }
      position--;
      return stations.get(position);
    }
    return null;
  }

  private static int compareByOrder(Station s1, Station s2) {
    return Integer.compare(s1.getPosition(), s2.getPosition());
  }

  /**
   * Builds a fresh list on each call, ascending by position.
   */
  public List<Station> getAllStations() {
    List<Station> radios = new ArrayList<>();
    // SparseArray iterates in ascending key order, that is by station id, so the sort below is
    // what produces position order.
    for (int i = 0, j = stationsById.size(); i < j; i++) {
      radios.add(stationsById.valueAt(i));
    }
    Collections.sort(radios, (r1, r2) -> compareAllByOrder(r1, r2));
    return radios;
  }

  private static int compareAllByOrder(Station r1, Station r2) {
    return Integer.compare(r1.getPosition(), r2.getPosition());
  }

  public List<Station> getFavoriteStations() {
    List<Station> radios = new ArrayList<>();
    for (int i = 0, j = stationsById.size(); i < j; i++) {
      Station station = stationsById.valueAt(i);
      if (station.isFavorite()) {
        radios.add(station);
      }
    }
    Collections.sort(radios, (r1, r2) -> compareFavoritesByOrder(r1, r2));
    return radios;
  }

  private static int compareFavoritesByOrder(Station r1, Station r2) {
    return Integer.compare(r1.getPosition(), r2.getPosition());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    MobileAds.initialize(getApplicationContext(), getString(R.string.app_ad_id));
    analytics = FirebaseAnalytics.getInstance(this);

    // image loader
    ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).build();
    ImageLoader.getInstance().init(configuration);
    // Runs in Application.onCreate, which fills stationsById before any activity can call the
    // lookup methods.
    setStations(SqlRadioRepository.INSTANCE.getAllRadios(this));
  }

  // metrics
  public void logStationSelected(Station station) {
    // The station name goes under item_id and the stream URL under item_name, with content_type
    // fixed to radio.
    Bundle params = new Bundle();
    params.putString("item_id", station.getName());
    params.putString("item_name", station.getStreamUrl());
    params.putString("content_type", "radio");
    analytics.logEvent("select_content", params);
  }

  public void setStations(List<Station> stations) {
    // Sorts the caller's list in place; stationsById still iterates by id, so the getters sort
    // again.
    Collections.sort(stations, (r1, r2) -> compareByOrder(r1, r2));
    // A new array is built on each call, so stations from an earlier call are dropped rather than
    // merged.
    stationsById = new SparseArray<>(stations.size());
    for (Station station : stations) {
      stationsById.put(station.getStationId(), station);
    }
  }

}
