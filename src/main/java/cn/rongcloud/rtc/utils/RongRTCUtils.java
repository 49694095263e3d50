package cn.rongcloud.rtc.utils;

import android.text.TextUtils;

import java.util.Collection;

public class RongRTCUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Joins report keys with "|", the form the other report key strings use. */
    public static String append(String... keys) {
        return TextUtils.join("|", keys);
    }
}
