/*
 * Separate static helpers with no shared state. They cover unsigned byte conversion, big-endian
 * int packing, comma joining, date to midnight millis and app version lookup.
 */
package com.talmevan.railways.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

/**
 * 杂七杂八的东西
 */
public class CommonUtils {

    /**
     * Copies the first count bytes as unsigned 0–255 values, so byte -1 becomes 255. Slots from
     * count onward stay 0. Returns null for an empty buffer or when count exceeds its length.
     */
    public static int[] bytesToDecimal(byte[] buffer, int count){
        int[] decimals = new int[buffer.length];

        if(buffer.length > 0 && count <= buffer.length){
            for (int i = 0; i < count; i++) {
                decimals[i] = buffer[i] & 0xFF;
            }
        }else{
            return null;
        }

        return decimals;
    }

    /**
     * 把整数转为字节数组，.
     * 需要注意的是，java字节数组是负数采用补码表示的。
     * 所以，大于127的字节会表示成负数，转回来的只要再&0xFF就变为了大于127的正数了。
     */
    public static byte[] intToByteArray(int integer){
        Log.d("CommonUtil", "response time " + integer);
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            // Big-endian order: i=0 takes bits 24–31. For 300 the result is {0,0,1,44}.
            int offset = (bytes.length - 1 - i) * 8;
            bytes[i] = (byte) ((integer >>> offset) & 0xFF);
        }
        return bytes;
    }

    /**
     * 把一个字节数组 转为 以逗号分隔的字符串
     * @param start include
     * @param end exclude
     */
    public static String setArrayToStringComma(byte[] arr, int start, int end){
        StringBuilder sb = new StringBuilder();
        while(start < end){
            // Bytes print signed, so a stored 200 appears as -56.
            sb.append(String.valueOf(arr[start]));
            sb.append(",");
            start++;
        }
        if(sb.length() > 0){
            sb.deleteCharAt(sb.length() - 1);//去掉最后一个逗号
        }
        return sb.toString();
    }

    /**
     * 根据年、月、日字符串, 返回当天0时0分0秒的毫秒时间戳
     */
    public static long timeStrToMillis(String year, String month, String day){
        // Uses the default time zone. parseInt throws NumberFormatException on non-numeric input.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.parseInt(year));
        // Calendar months are zero-based, so "3" becomes MARCH.
        c.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }


    public static String getVersionName(Context context){
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the caller gets the string "null", not a null reference.
            versionName = "null";
            e.printStackTrace();
        }
        return versionName;
    }
}
