// Stand-in for ExoPlayer 2's DefaultTrackSelector: selects nothing (see TrackSelector).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
