/*
 * Shows the About screen: it wires the contact and rating text views to RadioUtils helpers for
 * sending feedback and opening the market page, and it fills the action bar's share item with an
 * app share intent. The layout and title reach BaseActivity through the two resource-id overrides.
 */
package com.eltevio.radio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.util.RadioUtils;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Both views are null-checked, so a layout without one of them simply gets no click
		// handling for it.
		final TextView contact = (TextView) findViewById(R.id.appContact);
		if (contact != null) {
			contact.setOnClickListener((view) -> onContactClick(view));
		}
		final TextView rating = (TextView) findViewById(R.id.appRating);
		if (rating != null) {
			rating.setOnClickListener((view) -> onRatingClick(view));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		// The cast expects the about menu's action_share item to carry a support
		// ShareActionProvider. The share intent is built once, when the menu is created.
		ShareActionProvider shareProvider = (ShareActionProvider)
		        MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
		shareProvider.setShareIntent(
				RadioUtils.createAppShareIntent(this));
		return true;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}
	
	@Override
	protected int getTitleResId() {
		return R.string.app_menu_about_title;
	}
	
	/**
	 * Both click handlers give a virtual-key haptic pulse before handing off to RadioUtils.
	 */
	private void onRatingClick(View v) {
		v.performHapticFeedback(
				HapticFeedbackConstants.VIRTUAL_KEY);
		RadioUtils.openMarketPage(this);
	}
	
	private void onContactClick(View v) {
		v.performHapticFeedback(
				HapticFeedbackConstants.VIRTUAL_KEY);
		RadioUtils.sendFeedback(this);
	}

}
