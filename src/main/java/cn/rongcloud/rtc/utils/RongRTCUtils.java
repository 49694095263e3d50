/*
 * Stateless static helpers for engine bookkeeping. Null counts as empty. Any bad or missing
 * profile data ends as null rather than an exception. Streams are checked against room resources
 * with a nested scan.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RongRTCUtils {

    /**
     * Null and empty are treated alike, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Joins report keys with "|", the form the other report key strings use. */
    public static String append(String... keys) {
        return TextUtils.join("|", keys);
    }

    /**
     * The profile a member's "extra" data names (a JSON object with "userProfile"), or null when
     * the data names none.
     */
    public static String getUserProfile(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return null;
        }
        try {
            // optString returns an empty string for a missing key, so the next line folds absent
            // and empty values into null. Text that does not parse as a JSON object throws, and is
            // caught below as null too.
            String profile = new JSONObject(extra).optString("userProfile");
            return TextUtils.isEmpty(profile) ? null : profile;
        } catch (JSONException e) {
            return null;
        }
    }

    /** True when a stream is not among the room's streams (same stream id and media type). */
    public static boolean resourceNotExist(List all, List<? extends RCRTCInputStream> streams) {
        // Every stream must find a match. The first stream that finds none ends the scan with
        // true, and an empty stream list returns false. For example, a VIDEO stream whose id
        // appears in all only with AUDIO counts as missing.
        for (RCRTCInputStream stream : streams) {
            boolean found = false;
            for (Object item : all) {
                // An item of any other type throws ClassCastException here.
                IStreamResource resource = (IStreamResource) item;
                // TextUtils.equals counts two null ids as equal. Media types are enum values, so
                // == compares them exactly.
                if (TextUtils.equals(resource.getStreamId(), stream.getStreamId())
                        && resource.getMediaType() == stream.getMediaType()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
        }
        return false;
    }
}
