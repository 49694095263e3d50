/*
 * Holds one remote member's id and the input streams built from its "uris" data. The constructor
 * parses that JSON array once, turning audio entries into RCRTCAudioInputStreamImpl and every
 * other type into RCVideoInputStreamImpl. Later changes come through addStream and removeStream.
 * The list is copy-on-write, so callers can iterate it while streams are added or removed.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/** Another member of a room and the streams it publishes. */
public class RCRemoteUserImpl implements RCRTCRemoteUser {
    private static final String TAG = "RCRemoteUserImpl";
    private final String userId;
    /**
     * Handed out as is by getStreams, never copied.
     */
    private final List<RCRTCInputStream> streams = new CopyOnWriteArrayList<>();

    /** uris is the member's "uris" data: a JSON array of media resources, or empty. */
    public RCRemoteUserImpl(String userId, String uris) {
        this.userId = userId;
        // Null or empty data leaves the member with no streams.
        if (TextUtils.isEmpty(uris)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(uris);
            for (int i = 0; i < array.length(); i++) {
                // Each entry is parsed on its own: if the second of three entries is malformed,
                // the first and third still become streams.
                try {
                    MediaResourceInfo info = new MediaResourceInfo(array.getJSONObject(i), userId);
                    // Any type other than AUDIO becomes a video stream.
                    addStream(info.getType() == RCRTCMediaType.AUDIO
                            ? new RCRTCAudioInputStreamImpl(userId, info) : new RCVideoInputStreamImpl(userId, info));
                } catch (JSONException e) {
                    FinLog.e(TAG, "resource skipped: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            // The array itself failed to parse, so no entry was read and the member has no
            // streams.
            FinLog.e(TAG, "uris cannot be parsed: " + uris);
        }
    }

    /**
     * Builds the one user for this id, exactly as the constructor does.
     */
    public static RCRemoteUserImpl parseRemoteUsers(String userId, String uris) {
        return new RCRemoteUserImpl(userId, uris);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : streams) {
            // Both tag and media type must match, so an audio and a video stream with the same tag
            // stay distinct; TextUtils.equals lets two null tags match, and the first match wins.
            if (TextUtils.equals(stream.getTag(), tag) && stream.getMediaType() == mediaType) {
                return stream;
            }
        }
        return null;
    }

    @Override
    public List<RCRTCInputStream> getStreams() {
        // The live list: additions and removals show through, while an iteration already under way
        // keeps seeing its snapshot.
        return streams;
    }

    public void addStream(RCRTCInputStream stream) {
        // No duplicate check; the same stream added twice appears twice.
        streams.add(stream);
    }

    public void removeStream(RCRTCInputStream stream) {
        // Removes the first equal entry only.
        streams.remove(stream);
    }
}
