// Stand-in for ExoPlayer 2's LoadControl: only a type to pass to ExoPlayerFactory.
package com.google.android.exoplayer2;

public interface LoadControl {
}
