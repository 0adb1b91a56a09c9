// Stand-in for ExoPlayer 2's DataSource: opens the media at a Uri and tells its length.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the media's length in bytes; throws if it cannot be read. */
    long open(Uri uri) throws IOException;
}
