/*
 * Answers whether a service with the given class name is running, by scanning the
 * ActivityManager's list of running services.
 */
package com.talmevan.railways.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /**
     * @param className full class name of the service, e.g. com.talmevan.railways.service.MonitorService
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // The match is exact on the full class name, so a short class name never matches.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
