// Stand-in for ExoPlayer 2's MediaSource: what the stand-in player needs from a source, its
// length in bytes.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    interface Listener {
        void onSourceLength(long bytes);

        void onSourceError(IOException error);
    }

    /** Finds the media's length; the listener may be called on any thread. */
    void prepareSource(Listener listener);
}
