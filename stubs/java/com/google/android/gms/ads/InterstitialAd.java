// Stand-in for Google Mobile Ads' InterstitialAd: a full-screen ad that never loads. loadAd calls
// no listener back (a listener that reloads on failure would otherwise loop), and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        // Never called back: no ad loads.
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
