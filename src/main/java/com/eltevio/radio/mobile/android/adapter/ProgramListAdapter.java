/*
 * Binds Recording items into list rows showing title, start time, duration and the station logo.
 * getView reuses rows through a ProgramViewHolder kept in the view tag. It computes the duration
 * as end time minus start time. It passes the logo URL to the shared ImageLoader, using options
 * that show a headphone image while loading, for an empty URI or on failure, and that cache in
 * memory and on disk.
 */
package com.eltevio.radio.mobile.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Recording;
import com.eltevio.radio.mobile.android.util.DateFormats;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import java.util.List;

public class ProgramListAdapter extends ArrayAdapter<Recording> {

  /**
   * The row layout comes from textViewResourceId, not resource; both go to the superclass, but
   * only this one is inflated in getView.
   */
  private int layoutResId;
  private final DisplayImageOptions imageOptions;

  public ProgramListAdapter(Activity context, int resource, int textViewResourceId, List<Recording> objects) {
    super(context, resource, textViewResourceId, objects);
    this.layoutResId = textViewResourceId;
    // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888, which keeps logo bitmaps
    // smaller in the caches.
    imageOptions = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.img_headphone)
      .showImageForEmptyUri(R.drawable.img_headphone)
      .showImageOnFail(R.drawable.img_headphone)
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .considerExifParams(true)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .build();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final Recording program = getItem(position);
    ProgramViewHolder holder;
    // Only new rows are inflated and have their child views looked up; recycled rows read the
    // holder back from the tag, so every row inflated here must carry it.
    if (convertView == null) {
      // inflate
      convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
      holder = new ProgramViewHolder();
      // title
      holder.titleView = (TextView) convertView.findViewById(R.id.name);
      // startTime
      holder.startTimeView = (TextView) convertView.findViewById(R.id.start_time);
      // duration
      holder.durationView = (TextView) convertView.findViewById(R.id.duration);
      // logo
      holder.logoView = (ImageView) convertView.findViewById(R.id.logo);
      convertView.setTag(holder);
    } else {
      holder = (ProgramViewHolder) convertView.getTag();
    }

    // Milliseconds; a recording from 10:00 to 11:30 gives 5,400,000, which RadioUtils.formatTime
    // turns into display text. Both times must be non-null.
    final long duration = program.getEndTime().getTime() - program.getStartTime().getTime();
    final String recordingLength = RadioUtils.formatTime(duration);
    holder.titleView.setText(program.getTitle());
    holder.startTimeView.setText(DateFormats.displayFormat.format(program.getStartTime()));
    holder.durationView.setText(recordingLength);
    // Programs without a station skip the logo load and show the empty-uri image.
    if (null != program.getStation()) {
      ImageLoader.getInstance().displayImage(program.getStation().getLogoUrl(), holder.logoView, imageOptions);
    } else {
      // Still called on recycled rows so the logo of the row's previous recording does not stay in
      // place.
      ImageLoader.getInstance().displayImage(null, holder.logoView, imageOptions);
    }
    return convertView;
  }

  /**
   * Caches a row's four child views so rebinding skips findViewById.
   */
  private class ProgramViewHolder {

    public TextView titleView;
    public TextView startTimeView;
    public TextView durationView;
    public ImageView logoView;
  }

}
