package com.eltevio.radio.mobile.android.util;

/**
 * The app's banner listener, set on every screen's banner by BaseActivity.
 */
public class AdListener extends com.google.android.gms.ads.AdListener {
}
