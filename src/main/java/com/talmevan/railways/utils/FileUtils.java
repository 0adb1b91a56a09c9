package com.talmevan.railways.utils;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the app on external storage:
 * DATA_DIR + MAIN_DIR + "/" + FAILED_BLUETOOTH_DATA_FILE holds monitor data whose upload failed,
 * one JSON per line; DATA_DIR + MAIN_DIR + LOG_DIR is the folder of BLog's daily log files.
 * openOrCreateFile and writeLine(.., false) log only to logcat, since BLog itself calls them.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getPath();
    public static final String MAIN_DIR = "/railways";
    public static final String LOG_DIR = "/log";
    public static final String FAILED_BLUETOOTH_DATA_FILE = "failedData";

    /**
     * Returns the file or folder at path, creating it and its parents if missing; null on failure.
     * A path ending in one of the folder names above (MAIN_DIR, LOG_DIR) is created as a folder,
     * any other as an empty file.
     */
    @Nullable
    public static File openOrCreateFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        try {
            if (path.endsWith(LOG_DIR) || path.endsWith(MAIN_DIR)) {
                return file.mkdirs() || file.isDirectory() ? file : null;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                Log.e(TAG, "can't create folder " + parent);
                return null;
            }
            return file.createNewFile() || file.exists() ? file : null;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "can't create " + path, e);
            return null;
        }
    }

    /**
     * All lines of the file except blank ones; empty when it can't be read.
     */
    public static List<String> readlines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            BLog.e(TAG, "read " + file + " failed: " + e.getMessage());
        }
        return lines;
    }

    /**
     * Empties the file, keeping it.
     */
    public static void clearFile(File file) {
        try {
            new FileWriter(file, false).close();
        } catch (IOException e) {
            BLog.e(TAG, "clear " + file + " failed: " + e.getMessage());
        }
    }

    /**
     * Appends line and a line break.
     */
    public static void writeLine(File file, String line) {
        writeLine(file, line, true);
    }

    /**
     * @param log false: report a failure to logcat only, not through BLog (BLog's own writes)
     */
    public static void writeLine(File file, String line, boolean log) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write("\n");
        } catch (IOException e) {
            if (log) {
                BLog.e(TAG, "write to " + file + " failed: " + e.getMessage());
            } else {
                Log.e(TAG, "write to " + file + " failed: " + e.getMessage());
            }
            return;
        }
        if (log) {
            BLog.d(TAG, "line written to " + file.getName());
        }
    }

    /**
     * Folder of the music cache, the same one DownloadUtils downloads to, so a downloaded track
     * is found by the cache proxy.
     */
    public static File getAudioCacheDir(Context context) {
        return new File(context.getExternalFilesDir("music") + DownloadUtils.DOWNLOAD_DIR);
    }
}
