// Stand-in for ExoPlayer 2's PlaybackParameters: only the type in
// EventListener.onPlaybackParametersChanged (never sent).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
