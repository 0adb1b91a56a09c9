/*
 * Gathers constants shared across the app: broadcast action names, single-byte command and reply
 * codes, numeric type codes for music, questions, articles, info screens and chat messages, HTTP
 * status codes, and two shared formatters.
 */
package com.talmevan.railways.constant;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class Constant {
    public static final String TAG = "constant";

    public static final String APP_BASE_PATH = "https://www.server.example/app";
    /**
     * Each action string equals its own constant name, so the values stay unique within this
     * group.
     */
    public static final String ACTION_OFFLINE_DATA = "ACTION_OFFLINE_DATA";
    public static final String ACTION_MONITOR_DATA = "ACTION_MONITOR_DATA";
    public static final String ACTION_MONITOR_DATA_ACK = "ACTION_MONITOR_DATA_ACK";
    public static final String ACTION_SYSTEM_DATA = "ACTION_SYSTEM_DATA";
    public static final String ACTION_BATTERY = "ACTION_BATTERY";
    public static final String ACTION_OFFLINE_DATA_HOLDER = "ACTION_OFFLINE_DATA_HOLDER";
    public static final String ACTION_CALENDAR_DATE = "ACTION_CALENDAR_DATE";

    public static final byte START_MONITOR = 0x01;
    public static final byte STOP_MONITOR = 0x02;

    /**
     * Codes above 0x7f exceed Java's signed byte range, so they need the (byte) cast and are
     * stored as negatives; compare them with other byte values as bytes, not ints, since 0xad
     * (173) becomes -83 as a byte.
     */
    public static final byte OFFLINE_DATA = (byte)0xad;
    public static final byte MONITOR_DATA = (byte)0xa5;
    public static final byte TIME_RESULT = (byte)0xac;
    public static final byte ACK_VALID = (byte)0xaa;
    public static final byte ACK_INVALID = (byte)0x66;
    public static final byte ACK_STOP_MONITOR = (byte)0x55;
    public static final byte SYSTEM_INFO = (byte)0xef;
    public static final byte BATTERY_INFO = (byte)0xea;

    public static final byte UPLOAD_SIGN = (byte)0xee;
    public static final byte SYNC_TIME = 0x22;
    public static final byte GET_SYSTEM_INFO = 0x12;
    public static final byte CLEAR_OFFLINE_DATA = 0x24;
    public static final byte SYNC_OFFLINE_DATA = 0x25;

    public static final int MUSIC_TYPE_RELAX = 1;
    public static final int MUSIC_TYPE_SLEEP = 2;

    /**
     * Type codes are unique only within their own group: QUESTION_TYPE_INVESTIGATE and
     * MUSIC_TYPE_SLEEP are both 2, so a value alone does not say which group it belongs to.
     */
    public static final int QUESTION_TYPE_INVESTIGATE = 2;
    public static final int QUESTION_TYPE_EVALUATE = 3;

    public static final int REQUEST_CODE_200 = 200;
    public static final int REQUEST_CODE_400 = 400;
    public static final int REQUEST_CODE_401 = 401;
    public static final int REQUEST_CODE_403 = 403;  // operation denied
    public static final int REQUEST_CODE_404 = 404;
    public static final int REQUEST_CODE_500 = 500;

    // 文章的类型
    public static final int ARTICLE_TYPE_READ = 4;
    public static final int ARTICLE_TYPE_DECOMPRESSION = 5;
    public static final int ARTICLE_TYPE_HEALTH = 6;
    public static final int ARTICLE_TYPE_NOTIFICATION = 7;
    public static final int ARTICLE_TYPE_INVESTIGATE = 8;

    /**
     * Always prints two decimals, so 3.5 becomes "3.50" and 3.14159 becomes "3.14".
     */
    public static final DecimalFormat twoPlacesDF = new DecimalFormat("0.00");
    public static final SimpleDateFormat millsDF = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS");

    /**
     * These overlap the article codes: INFO_TYPE_SIGNUP and ARTICLE_TYPE_NOTIFICATION are both 7,
     * and INFO_TYPE_LOOK and ARTICLE_TYPE_INVESTIGATE are both 8.
     */
    public static final int INFO_TYPE_SIGNUP = 7;
    public static final int INFO_TYPE_LOOK = 8;
    public static final int INFO_TYPE_EDIT = 9;

    public static final int CHAT_MSG_TYPE_RIGHT = 1;
    public static final int CHAT_MSG_TYPE_LEFT = 2;
}
