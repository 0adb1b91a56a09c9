// Stand-in for ExoPlayer 2's TrackSelectionArray: only the type in EventListener.onTracksChanged (never sent).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
