// Stand-in for ExoPlayer 2's Timeline: only the type in EventListener.onTimelineChanged (never sent).
package com.google.android.exoplayer2;

public final class Timeline {
}
