/*
 * Static helpers that read and write single values in the app's default SharedPreferences under
 * the key constants declared here. Every getter looks up the preferences on each call and falls
 * back to its default, or null for strings, when none are returned. Every setter writes one value
 * with commit, so the call blocks until the write finishes and returns whether it succeeded. clear
 * wipes all stored values with apply.
 */
package com.talmevan.railways.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * @Description: <strong>配置SharePreference</strong><br>
 * SharedPreferences.Editor#apply() 异步执行<br>
 * SharedPreferences.Editor#commit() 同步执行
 */
public final class SharedPrefsManager {
	
	/**
	 * These are the stored key names. Changing a string here leaves data saved under the old name
	 * unreadable, and two constants sharing one value would overwrite each other.
	 */
	public static final String PREF_USERNAME = "preUserName";
	public static final String PREF_IDCARD = "preIdcard";
	public static final String PREF_MOBILE = "preMobile";
	public static final String PREF_SEX = "preSex";
	public static final String PREF_DEPARTMENT_NAME = "preDepartmentName";
	public static final String PREF_MECHANISM_NAME = "preMechanismName";
	public static final String PREF_POSITION = "prePosition";
	public static final String PREF_TOKEN = "preToken";
	public static final String PREF_DEPARTMENT_CODE = "preDepartmentCode";
	public static final String PREF_MECHANISM_CODE = "preMechanismCode";
	public static final String PREF_USERCODE = "preUserCode";
	public static final String PREF_USERID = "preUserId";
	/**
	 * These three keys use a different naming style from those above but live in the same
	 * preference file.
	 */
	public static final String PREF_MONITOR = "PREF_MONITOR";
	public static final String PREF_BATTERY = "PREF_BATTERY";
	public static final String PREF_BLUETOOTH_MAC = "PREF_BLUETOOTH_MAC";

    /**
     * 获取配置
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // A missing key gives null, which callers must handle; a key stored with another type
            // makes getString throw ClassCastException.
            return prefs.getString(key, null);
        } else {
            return null;
        }
    }

    /**
     * 修改配置
     */
    public static boolean setStringPreference(Context context, String key, String value) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the string setter rejects a null or empty key, returning false without writing; the
        // other setters pass the key through unchecked.
        if (dPrefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = dPrefs.edit();
            // Putting a null value removes the key, so a later getStringPreference returns null.
            editor.putString(key, value);
            return editor.commit();
        } else {
            return false;
        }
    }

    public static float getFloatPreference(Context context, String key, float defValue) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            // The default applies only to a missing key; a key holding another type throws
            // ClassCastException, as in every typed getter here.
            return dPrefs.getFloat(key, defValue);
        } else {
            return defValue;
        }
    }

    public static boolean setFloatPreference(Context context, String key, float value) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            SharedPreferences.Editor editor = dPrefs.edit();
            editor.putFloat(key, value);
            // Returns false when the disk write fails, even though the value was put into the
            // editor.
            return editor.commit();
        } else {
            return false;
        }
    }

    public static long getLongPreference(Context context, String key, long defValue) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            return dPrefs.getLong(key, defValue);
        } else {
            return defValue;
        }
    }

    public static boolean setLongPreference(Context context, String key, long value) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            SharedPreferences.Editor editor = dPrefs.edit();
            editor.putLong(key, value);
            return editor.commit();
        } else {
            return false;
        }
    }

    public static int getIntegerPreference(Context context, String key, int defValue) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            return dPrefs.getInt(key, defValue);
        } else {
            return defValue;
        }
    }

    public static boolean setIntegerPreference(Context context, String key, int value) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            SharedPreferences.Editor editor = dPrefs.edit();
            editor.putInt(key, value);
            return editor.commit();
        } else {
            return false;
        }
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            return dPrefs.getBoolean(key, defValue);
        } else {
            return defValue;
        }
    }

    public static boolean setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences dPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (dPrefs != null) {
            SharedPreferences.Editor editor = dPrefs.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        } else {
            return false;
        }
    }

    /**
     * 清除用户的偏好信息，例如已登录用户的信息等
     */
    public static void clear(Context context) {
        // Unlike the setters, this uses apply: the write finishes in the background and nothing
        // reports failure. It removes every key in the default file, not only those declared here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }
}
