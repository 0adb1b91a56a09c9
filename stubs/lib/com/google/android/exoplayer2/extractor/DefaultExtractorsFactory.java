// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: the stand-in player parses no media.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
