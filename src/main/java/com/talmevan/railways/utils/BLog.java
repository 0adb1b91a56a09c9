/*
 * Sends each message to Android logcat and appends it to a log file, each gated by its own public
 * static flag. Every level method follows the same path: logcat first when IS_OUTPUT_DEBUG is set,
 * then writeToFile when IS_WRITE_IN_FILE is set. The file name holds the prefix, the zero
 * timestamp DateUtils gives for the current time, the device name and the IMEI.
 * getTimeStampFromLogFileName reads that timestamp back from such a name. writeToFile is
 * synchronized on the class, so only one call at a time appends a line.
 */
package com.talmevan.railways.utils;

import android.support.annotation.Nullable;
import android.util.Log;

import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.constant.Constant;

import java.io.File;

/**
 * 自己写的log，可过滤可输出到文件,
 * debug log会写在单独的log文件里
 */
public class BLog {

    /**
     * Both flags are mutable statics shared by every caller, so changing one affects all later log
     * calls in the process.
     */
    public static boolean IS_OUTPUT_DEBUG = true;
    public static boolean IS_WRITE_IN_FILE = true;

    public static final String DEBUG_LOG_PRE = "railwaysDebug_";

    public static void v(String TAG, String msg){
        if(IS_OUTPUT_DEBUG){
            Log.v(TAG, msg);
        }
        if(IS_WRITE_IN_FILE){
            writeToFile("v", TAG, msg);
        }
    }

    public static void d(String TAG, String msg){
        if(IS_OUTPUT_DEBUG){
            Log.d(TAG, msg);
        }
        if(IS_WRITE_IN_FILE){
            writeToFile("d", TAG, msg);
        }
    }

    public static void i(String TAG, String msg){
        if(IS_OUTPUT_DEBUG){
            Log.i(TAG, msg);
        }
        if(IS_WRITE_IN_FILE){
            writeToFile("i", TAG, msg);
        }
    }

    public static void w(String TAG, String msg){
        if(IS_OUTPUT_DEBUG){
            Log.w(TAG, msg);
        }
        if(IS_WRITE_IN_FILE){
            writeToFile("w", TAG, msg);
        }
    }

    public static void e(String TAG, String msg){
        if(IS_OUTPUT_DEBUG){
            Log.e(TAG, msg);
        }
        if(IS_WRITE_IN_FILE){
            writeToFile("e", TAG, msg);
        }
    }

    /**
     * The throwable reaches only logcat; the file line gets just the message text, with no stack
     * trace.
     */
    public static void e(String TAG, String msg, Throwable tr){
        if(IS_OUTPUT_DEBUG){
            Log.e(TAG, msg, tr);
        }
        if(IS_WRITE_IN_FILE){
            writeToFile("e", TAG, msg);
        }
    }

    private static synchronized void writeToFile(String level, String TAG, String msg){
        String todayZeroTimestamp = String.valueOf(DateUtils.getZeroTimestampToday(System.currentTimeMillis()));
        // Layout is railwaysDebug_<zeroTimestamp>_<DEVICE_NAME>_<IMEI>, which
        // getTimeStampFromLogFileName depends on.
        String fileName = DEBUG_LOG_PRE + todayZeroTimestamp + "_" + RailwayApplication.DEVICE_NAME + "_" + RailwayApplication.IMEI;
        File logFile = FileUtils.openOrCreateFile(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + FileUtils.LOG_DIR + "/" + fileName);
        // Each file line is level|time|TAG|msg.
        StringBuilder sb = new StringBuilder(level).append("|")
                .append(Constant.millsDF.format(System.currentTimeMillis())).append("|")
                .append(TAG).append("|").append(msg);
        // When the file can't be opened or created, the line is dropped without any error.
        if(logFile != null){
            FileUtils.writeLine(logFile, sb.toString(), false);
        }
    }

    /**
     * 从log文件名里提取0时的时间戳
     * @param fileName 参考writeToFile()方法
     */
    @Nullable
    public static String getTimeStampFromLogFileName(String fileName){
        // The first "_" ends the prefix, so the timestamp starts right after it.
        int indexStart = fileName.indexOf("_") + 1;
        if(indexStart == 0){//不包含_
            return null;
        }else{
            String s = null;
            try{
                // For "railwaysDebug_1500_dev_imei", indexStart is 14 and the substring runs to
                // the next "_", giving "1500". With no later "_", indexOf returns -1, substring
                // throws, and null is returned.
                s = fileName.substring(indexStart, fileName.indexOf("_", indexStart + 1));
            }catch (Exception e){
                e.printStackTrace();
            }
            return s;
        }
    }
}
