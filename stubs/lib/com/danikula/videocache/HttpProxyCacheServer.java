// Stand-in for AndroidVideoCache's HttpProxyCacheServer: no proxy is run. A URL counts as cached
// when the file its FileNameGenerator names exists in the cache folder; getProxyUrl then gives
// that file's Uri (if allowed), else the URL itself.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;

public class HttpProxyCacheServer {
    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;

    private HttpProxyCacheServer(File cacheRoot, FileNameGenerator fileNameGenerator) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
    }

    public boolean isCached(String url) {
        return cacheFile(url).isFile();
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        return allowCachedFileUri && isCached(url) ? Uri.fromFile(cacheFile(url)).toString() : url;
    }

    private File cacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }

    /** Both settings must be given. */
    public static final class Builder {
        private File cacheRoot;
        private FileNameGenerator fileNameGenerator;

        public Builder(Context context) {
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            fileNameGenerator = generator;
            return this;
        }

        public HttpProxyCacheServer build() {
            if (cacheRoot == null || fileNameGenerator == null) {
                throw new IllegalStateException("cacheDirectory and fileNameGenerator are required");
            }
            return new HttpProxyCacheServer(cacheRoot, fileNameGenerator);
        }
    }
}
