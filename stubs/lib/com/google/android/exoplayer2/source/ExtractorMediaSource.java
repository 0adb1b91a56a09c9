// Stand-in for ExoPlayer 2's ExtractorMediaSource: media at a Uri, opened through a
// DataSource.Factory. A local file is measured at once, anything else on a worker thread. A load
// error also goes to the event listener on the event handler, when both are given.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(final Listener listener) {
        final DataSource dataSource = dataSourceFactory.createDataSource();
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            load(dataSource, listener);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(dataSource, listener);
                }
            }, "ExtractorMediaSource").start();
        }
    }

    private void load(DataSource dataSource, Listener listener) {
        try {
            listener.onSourceLength(dataSource.open(uri));
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            listener.onSourceError(e);
        }
    }
}
