// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: data sources for file:// Uris and plain
// paths (the file's size) and for http(s) URLs (Content-Length, or the body counted when absent),
// sending the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes sources that only measure media: the file's size, or an HTTP length, where a non-2xx
 * answer throws and a missing Content-Length means the whole body is read and counted, unlike
 * ExoPlayer, which reports an unset length. The context is ignored.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public long open(Uri uri) throws IOException {
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    if (!file.isFile() || !file.canRead()) {
                        throw new FileNotFoundException(file.getPath());
                    }
                    return file.length();
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", userAgent);
                try {
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " for " + uri);
                    }
                    long length = connection.getContentLengthLong();
                    if (length < 0) {
                        length = 0;
                        byte[] buffer = new byte[8192];
                        InputStream in = connection.getInputStream();
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            length += n;
                        }
                    }
                    return length;
                } finally {
                    connection.disconnect();
                }
            }
        };
    }
}
