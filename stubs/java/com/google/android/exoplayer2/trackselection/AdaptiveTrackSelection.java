// Stand-in for ExoPlayer 2's AdaptiveTrackSelection: only its Factory, which a track selector takes.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
    }
}
