package com.eltevio.radio.mobile.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Program;
import com.eltevio.radio.mobile.android.util.DateFormats;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import java.util.List;

/**
 * Row adapter for programs. Each row shows the title, start time, length and the station logo.
 */
public class ProgramListAdapter extends ArrayAdapter<Program> {

  private int layoutResId;
  private final c_2 imageOptions;

  public ProgramListAdapter(Activity context, int resource, int textViewResourceId, List<Program> objects) {
    super(context, resource, textViewResourceId, objects);
    // The third argument, not resource, is the layout inflated for each row.
    this.layoutResId = textViewResourceId;
    imageOptions = new c_2.a_2()
      .a(R.drawable.img_headphone)
      .b(R.drawable.img_headphone)
      .c(R.drawable.img_headphone)
      .a(true)
      .b(true)
      .c(true)
      .a(Bitmap.Config.RGB_565)
      .a();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final Program program = getItem(position);
    ProgramViewHolder holder;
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
      // The else branch recovers the holder from this tag when a row is reused.
      convertView.setTag(holder);
    } else {
      holder = (ProgramViewHolder) convertView.getTag();
    }

    // Length in milliseconds, end minus start: a program from 10:00 to 11:30 gives 5,400,000. Both
    // times must be set.
    final long duration = program.getEndTime().getTime() - program.getStartTime().getTime();
    final String recordingLength = RadioUtils.formatTime(duration);
    holder.titleView.setText(program.getTitle());
    holder.startTimeView.setText(DateFormats.displayFormat.format(program.getStartTime()));
    holder.durationView.setText(recordingLength);
    // Programs without a station skip the logo load.
    if (null != program.getStation()) {
      d_2.a().a(program.getStation().getUrl(), holder.logoView, imageOptions);
    }
    return convertView;
  }

  /**
   * Cached on the row tag so recycled rows skip findViewById.
   */
  private class ProgramViewHolder {

    public TextView titleView;
    public TextView startTimeView;
    public TextView durationView;
    public ImageView logoView;
  }

}
