// Stand-in for Google Mobile Ads' AdListener: the callbacks an ad reports to. No ad ever loads
// here, so the stand-in ads never call them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
