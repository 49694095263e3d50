/*
 * Stand-in for the IM client library's log (the maker's library is not served): writes to the
 * platform log.
 */
package io.rong.common;

import android.util.Log;

public class RLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
