// Stand-in for ExoPlayer 2's TrackGroupArray: only the type in EventListener.onTracksChanged (never sent).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
