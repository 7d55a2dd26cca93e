/*
 * Reads device facts from Build and the app's version name from the package manager; each device
 * getter is a one-line read of a Build field.
 */
package com.hm.push.util;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The app's version name, or defaultVersion when it can't be read.
     */
    public static String getAppVersion(Context context, String defaultVersion) {
        try {
            // Any failure, such as the package not being found, is logged and yields
            // defaultVersion.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.error("DeviceInfo", "get app version", e);
            return defaultVersion;
        }
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }
}
