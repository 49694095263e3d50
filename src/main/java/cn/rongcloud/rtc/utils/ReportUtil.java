/*
 * Formats reports into single log lines under one log tag. Each public method only fixes the kind
 * string, with lib methods writing "L-" kinds and app methods "A-" kinds, some followed by a level
 * or error code. It then hands off to report, which pairs the split keys with the values in order.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;

import java.util.List;

/**
 * Structured reports of what the SDK and the app do. keys names the values, separated by "|";
 * each report is one log line "tag|kind|key:value|...".
 */
public class ReportUtil {
    private static final String LOG_TAG = "RTCReport";

    /**
     * Report names; tag.name() is written as the first field of every line.
     */
    public enum TAG {
        CANCELREQUESTJOINOTHERROOM, EFFECTFINISHED, ENABLETINYSTREAM, ENGINESUBSCRIBELIVESTREAM,
        ENGINESUBSCRIBESTREAMS, FINISHOTHERROOM, GETRTCTOKEN, IMLOGOUT, INVALID_PROTOCOL,
        JOINOTHERROOM, JOINROOM, JOINRTCROOMANDGETDATA, KICKEDBYOTHERCLIENT, LEAVELIVE,
        LEAVEOTHERROOM, LEAVEROOM, MCUCONFIGREQUEST, MIXINGSTATECHANGED, PAUSEALLEFFECTS,
        PAUSEEFFECT, PAUSEMIX, PLAYEFFECT, PRELOADEFFECT, PULL_KV, RELEASEROOM,
        REQUESTJOINOTHERROOM, RESOLUTIONCHANGED, RESPONSEJOINOTHERROOM, RESUMEALLEFFECTS,
        RESUMEEFFECT, RESUMEMIX, RTCCONFIG, RTCNAVIDATA, SDPEXCHANGE, SEEKTO,
        SETCAMERADISPLAYORIENTATION, SETCAMERAEXPOSUREPOSITIONINPREVIEW,
        SETCAMERAFOCUSPOSITIONINPREVIEW, SETCAMERAPREVIEWMIRROR, SETEFFECTSVOLUME,
        SETEFFECTVOLUMEBYID, SETFRAMEORIENTATION, SETMIXINGVOLUME, SETTINYVIDEOCONFIG,
        SIGNAL_NOTIFY_MSG, STARTCAPTURE, STARTMIX, STOPALLEFFECTS, STOPCAPTURE, STOPEFFECT,
        STOPMIX, SUBSCRIBELIVESTREAM, SUBSCRIBELIVEURL, SWITCHCAMERA, SWITCHSTREAMTINYORNORMAL,
        UNLOADALLEFFECTS, UNLOADEFFECT, UNSUBSCRIBEAVSTREAM, VIEWERJOINROOM, VIEWERQUITROOM
    }

    public static void libTask(TAG tag, String keys, Object... values) {
        report(tag, "L-task", keys, values);
    }

    public static void libRes(TAG tag, String keys, Object... values) {
        report(tag, "L-res", keys, values);
    }

    public static void libStatus(TAG tag, String keys, Object... values) {
        report(tag, "L-status", keys, values);
    }

    public static void libError(TAG tag, String keys, Object... values) {
        report(tag, "L-error", keys, values);
    }

    /**
     * Example: level 2 gives the kind "L-error-2".
     */
    public static void libError(TAG tag, int level, String keys, Object... values) {
        report(tag, "L-error-" + level, keys, values);
    }

    public static void libError(TAG tag, RTCErrorCode errorCode, String keys, Object... values) {
        report(tag, "L-error-" + errorCode.getValue(), keys, values);
    }

    public static void libErrorW(TAG tag, RTCErrorCode errorCode, String keys, Object... values) {
        report(tag, "L-warn-" + errorCode.getValue(), keys, values);
    }

    public static void appTask(TAG tag, String keys, Object... values) {
        report(tag, "A-task", keys, values);
    }

    public static void appRes(TAG tag, String keys, Object... values) {
        report(tag, "A-res", keys, values);
    }

    public static void appStatus(TAG tag, String keys, Object... values) {
        report(tag, "A-status", keys, values);
    }

    public static void appOperate(TAG tag, String keys, Object... values) {
        report(tag, "A-operate", keys, values);
    }

    public static void appError(TAG tag, RTCErrorCode errorCode) {
        // Reports the error's value and reason under the fixed keys code and desc.
        report(tag, "A-error", "code|desc", errorCode.getValue(), errorCode.getReason());
    }

    public static void appError(TAG tag, String keys, Object... values) {
        report(tag, "A-error", keys, values);
    }

    /** The streams as "streamId:mediaType" items, for a report value. */
    public static String resourceToString(List<? extends RCRTCInputStream> streams) {
        // Example: two streams give "[id1:type1,id2:type2]" and null or empty gives "[]". A comma
        // goes before an item only once the builder holds more than "[".
        StringBuilder sb = new StringBuilder("[");
        if (streams != null) {
            for (RCRTCInputStream stream : streams) {
                sb.append(sb.length() > 1 ? "," : "").append(stream.getStreamId()).append(':').append(stream.getMediaType());
            }
        }
        return sb.append(']').toString();
    }

    private static void report(TAG tag, String kind, String keys, Object... values) {
        StringBuilder sb = new StringBuilder(tag.name()).append('|').append(kind);
        // split takes a regex, so the pipe is escaped; null keys mean no names. An empty keys
        // string still splits into one empty name, so a ":" field appears even with no values.
        String[] names = keys == null ? new String[0] : keys.split("\\|");
        // The longer of names and values sets the field count, so nothing is dropped: extra values
        // get the name "?" and extra names an empty value.
        int count = Math.max(names.length, values == null ? 0 : values.length);
        for (int i = 0; i < count; i++) {
            // Example: keys "a|b" with values 1, 2, 3 gives "JOINROOM|L-task|a:1|b:2|?:3"; with
            // only the value 1 it ends "|a:1|b:".
            sb.append('|').append(i < names.length ? names[i] : "?").append(':')
                    .append(values != null && i < values.length ? values[i] : "");
        }
        FinLog.i(LOG_TAG, sb.toString());
    }
}
