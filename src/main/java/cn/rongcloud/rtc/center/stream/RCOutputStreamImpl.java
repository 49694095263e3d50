/*
 * Serves both the streams this device publishes and the local user's streams read back from room
 * data. Locally built streams have no user id and look it up in the engine on each call; parsed
 * ones carry the id, uri and enabled state from their resource entry. mute keeps a flag and, when
 * a track is set, enables or disables the track to match. release only clears the uri, so the
 * stream reads as unpublished.
 */
package cn.rongcloud.rtc.center.stream;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** A local stream. Its user is the engine's current user unless it was read from room data. */
public class RCOutputStreamImpl extends RCStreamImpl implements RCRTCOutputStream {
    private static final String TAG = "RCOutputStreamImpl";
    /**
     * Set by subclasses; stays null in a stream built here.
     */
    protected MediaStreamTrack track;
    private volatile boolean muted;

    public RCOutputStreamImpl(String tag, RCRTCMediaType mediaType) {
        super(null, tag, mediaType);
    }

    private RCOutputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info.getTag(), info.getType());
        uri = info.getUri();
        // Any state other than DISABLED's value counts as NORMAL.
        setResourceState(info.getState() == RCRTCResourceState.DISABLED.getValue() ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL);
    }

    /**
     * The streams listed in a member's "uris" data (a JSON array of media resources). Entries that
     * do not parse are skipped; null or empty data gives an empty list.
     */
    public static List<RCOutputStreamImpl> parseOutputStreams(String userId, String uris) {
        List<RCOutputStreamImpl> streams = new ArrayList<>();
        if (TextUtils.isEmpty(uris)) {
            return streams;
        }
        try {
            JSONArray array = new JSONArray(uris);
            for (int i = 0; i < array.length(); i++) {
                try {
                    streams.add(new RCOutputStreamImpl(userId, new MediaResourceInfo(array.getJSONObject(i), userId)));
                } catch (JSONException e) {
                    FinLog.e(TAG, "resource skipped: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "uris cannot be parsed: " + uris);
        }
        return streams;
    }

    @Override
    public String getUserId() {
        // A null id resolves to the engine's current user at call time, so getStreamId follows
        // whoever is logged in.
        return userId != null ? userId : RTCEngineImpl.getInstance().getUserId();
    }

    @Override
    public void mute(boolean mute) {
        muted = mute;
        // Without a track only the flag is stored; a track set later is not switched off here.
        if (track != null) {
            track.setEnabled(!mute);
        }
    }

    public boolean isMute() {
        return muted;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void release() {
        // The track and the mute flag are left as they are.
        uri = null;
    }
}
