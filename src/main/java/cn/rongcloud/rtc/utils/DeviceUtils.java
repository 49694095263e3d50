/*
 * Returns the device model name that the platform build reports, unchanged.
 */
package cn.rongcloud.rtc.utils;

import android.os.Build;

public class DeviceUtils {

    public static String getBuildModel() {
        return Build.MODEL;
    }
}
