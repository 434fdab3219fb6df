// Stand-in for ExoPlayer 2's TrackSelector: the stand-in player plays a source as one stream, so
// there are no tracks to select.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
