// Stand-in for ExoPlayer 2's TrackSelector: only a type to pass to ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
