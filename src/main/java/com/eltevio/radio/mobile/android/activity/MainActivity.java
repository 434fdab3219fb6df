/*
 * Start screen that loads the station list with RadioListLoadTask and moves on to RadioActivity
 * once the list arrives. The task gets this activity as its callback, and the screen follows its
 * onLoadStarted and onLoaded calls. The first load starts in onCreate, and each tap on the update
 * button starts another. On success this activity finishes; on failure the button is shown so the
 * user can retry.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.task.RadioListLoadTask;

import java.util.List;

public class MainActivity extends Activity
		implements RadioListLoadTask.LoadCallback<List<Station>> {
	
	private ProgressBar progressBar;
	private TextView messageView;
	private Button updateButton;

	@Override public void onCreate(Bundle savedInstanceState) {
		Log.i("== MainActivity - ", "=== onCreate() => " + this.toString());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		messageView = (TextView) findViewById(R.id.message);
		updateButton = (Button) findViewById(R.id.updateButton);
		updateButton.setOnClickListener((view) -> onUpdateClick(view));
		// This activity is passed as both constructor arguments, as the context and as the
		// LoadCallback that receives the result.
		new RadioListLoadTask(this, this).execute();
	}
	
	@Override
	public void onLoaded(List<Station> result) {
		// A null or empty result counts as a failure. The update button is shown again so the user
		// can retry.
		if (result == null || result.isEmpty()) {
			updateButton.setVisibility(View.VISIBLE);
			messageView.setText(getString(R.string.app_radios_update_done_ko));
		} else {
			updateButton.setVisibility(View.GONE);
			// The station count is passed as the format argument of the success string.
			messageView.setText(
					getString(R.string.app_radios_update_done_ok, result.size()));
			openRadioList();
		}
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadStarted() {
		progressBar.setVisibility(View.VISIBLE);
		// Hidden while a load runs, so a retry cannot start a second one.
		updateButton.setVisibility(View.GONE);
		messageView.setText(getString(R.string.app_radios_update_title));
	}
	
	private void onUpdateClick(View v) {
		v.performHapticFeedback(
				HapticFeedbackConstants.VIRTUAL_KEY);
		new RadioListLoadTask(this, this).execute();
	}
	
	private void openRadioList() {
		Intent i = new Intent(this, RadioActivity.class);
		startActivity(i);
		// Finishing removes this screen from the back stack, so Back from the station list does
		// not return to the loader.
		finish();
	}

}
