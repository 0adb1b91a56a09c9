// Stand-in for ExoPlayer 2's ExtractorsFactory: only a type to pass to ExtractorMediaSource.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
