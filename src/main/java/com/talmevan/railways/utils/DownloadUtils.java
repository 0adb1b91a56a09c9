/*
 * Downloads a URL into the app's external "music" directory under audio-cache, naming the file
 * after the URL's last path segment. Bytes are streamed into a ".download" file, which is renamed
 * to the final name only after the stream ends. isCached checks only that final name. download
 * blocks the calling thread and reports success by posting a toast to the main looper. Errors are
 * only printed, so the caller gets no result or exception.
 */
package com.talmevan.railways.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtils {

    public static final String DOWNLOAD_DIR = "/audio-cache/";

    /**
     * 不可中断的下载
     * @param url 要下载的音频url
     */
    public static void download(Context context, String TAG, String url){
        InputStream input = null;
        FileOutputStream fos = null ;
        try {
            URL link = new URL(url) ;
            URLConnection connection = link.openConnection() ; //Get a URL connection
            input = connection.getInputStream() ;
            //This is where we'll save the MP3 to
            Log.d(TAG, "contentLength = " + connection.getContentLength());
            // Must match the path isCached builds, or cached files won't be found.
            String dir = context.getExternalFilesDir("music") + DOWNLOAD_DIR;
            File cacheDir = new File(dir);
            if(!cacheDir.exists()){
                cacheDir.mkdir();
            }

            String musicName = generateMusicName(url);//file name only, example b.mp3
            String cachingMusicPath = dir + musicName + ".download";
            File cachingFile = new File(cachingMusicPath);
            // Removes a leftover partial file from an earlier attempt before writing a fresh one.
            if(cachingFile.exists()){
                cachingFile.delete();
            }
            byte[] buffer = new byte[1024];
            int read ;
            fos = new FileOutputStream(cachingMusicPath) ;
            while ((read = input.read(buffer)) != -1){
                Log.d(TAG, "downloading");
                fos.write(buffer, 0, read);
            }
            Log.d(TAG, "download-finish");
            // The final name appears only after the read loop has consumed the whole stream.
            cachingFile.renameTo(new File(dir + musicName));
            // download() runs on a worker thread; a toast needs the main looper
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "下载完成啦，我去好棒棒", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String generateMusicName(String url) {
        int segmentCount = url.split("/").length;
        return url.split("/")[segmentCount - 1];
    }

    /**
     * 要下载的url是否已经被缓存
     */
    public static boolean isCached(Context context, String url){
        String path = context.getExternalFilesDir("music") + DOWNLOAD_DIR + generateMusicName(url);
        return new File(path).exists();
    }
}
