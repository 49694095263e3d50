/*
 * Turns key-value snapshots into room state. handleChatRoomKVUpdate parses the anchor list, brings
 * each listed anchor's streams in line with its resource JSON through updateRemoteUserRes, empties
 * unlisted users and rebuilds the virtual live user through updateLiveStreams. The static helpers
 * share one rule: a stream survives only if a resource with the same tag, type and uri is still
 * present. Every removed stream is also taken out of the subscribed list passed in.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.AudienceState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a live room's key-values: the anchors (RC_ANCHOR_LIST, a JSON array of user ids), each
 * anchor's resources (RC_RES_&lt;userId&gt;, a JSON array of media resources as in a member's
 * "uris") and the virtual live user, and applies updates to the audience's room. The virtual live
 * user holds the streams the room's live address carries: those of the first anchor with
 * resources, under the user id of their stream ids.
 */
public class HandleChatRoomKVTools {
    private static final String TAG = "HandleChatRoomKVTools";
    private static final String ANCHOR_LIST = "RC_ANCHOR_LIST";
    private static final String RES_PREFIX = "RC_RES_";
    /**
     * Null after release, which makes every later update a no-op.
     */
    private RCRoomImpl room;

    public HandleChatRoomKVTools(RCRoomImpl room, AudienceState state) {
        this.room = room;
    }

    /**
     * Applies the room's pulled key-values, on the engine thread: anchors new to the room join it,
     * each anchor's streams become those of its resources, an anchor no longer listed keeps no
     * stream, and the virtual live user follows its own anchor's resources (or is made from the
     * first anchor's). Streams that go are no longer received.
     */
    public void handleChatRoomKVUpdate(String roomId, Map<String, String> kv) {
        RCRoomImpl current = room;
        // Updates for another room id, or after release, are dropped.
        if (current == null || !TextUtils.equals(roomId, current.getRoomId())) {
            return;
        }
        // Streams removed below are also removed from this list.
        List<IStreamResource> subscribed = current.getAllSubscribedStreams();
        RCRemoteUserImpl live = (RCRemoteUserImpl) current.getVirtualLiveUser();
        String liveRes = null;
        try {
            List<String> anchors = new ArrayList<>();
            // A missing or empty anchor key reads as no anchors, so every remote user loses its
            // streams.
            JSONArray list = new JSONArray(TextUtils.isEmpty(kv.get(ANCHOR_LIST)) ? "[]" : kv.get(ANCHOR_LIST));
            for (int i = 0; i < list.length(); i++) {
                anchors.add(list.getString(i));
            }
            for (RCRTCRemoteUser user : current.getRemoteUsers()) {
                // Unlisted users stay in the room with no streams; they are not removed.
                if (!anchors.contains(user.getUserId())) {
                    updateRemoteUserRes((RCRemoteUserImpl) user, "[]", subscribed);
                }
            }
            for (String userId : anchors) {
                RCRemoteUserImpl user = (RCRemoteUserImpl) current.getRemoteUser(userId);
                if (user == null) {
                    // A listed anchor unknown to the room is added before its streams are set.
                    user = new RCRemoteUserImpl(userId, "");
                    current.addRemoteUser(user);
                }
                // A missing resource key gives null, which updateRemoteUserRes reads as no
                // resources.
                String res = kv.get(RES_PREFIX + userId);
                updateRemoteUserRes(user, res, subscribed);
                // The live user follows its own anchor; without one, the first anchor with resources.
                if (live == null ? liveRes == null && !TextUtils.isEmpty(res) : userId.equals(live.getUserId())) {
                    liveRes = res;
                }
            }
            // Example: with no live user and anchors [a, b], where a has no resources and b has
            // two, liveRes is b's JSON and a live user is made from it. An existing live user is
            // updated even if its anchor is gone, in which case it is updated with null and loses
            // all its streams.
            if (live != null || liveRes != null) {
                // first may be null when liveRes is non-empty text that names no resource, such as
                // "[]".
                current.setVirtualLiveUser(updateLiveStreams(live, liveRes, subscribed).first);
            }
        } catch (JSONException e) {
            // A malformed value stops the update at that point; users already updated keep their
            // changes.
            FinLog.e(TAG, "key-values cannot be read: " + e.getMessage());
        }
    }

    public void release() {
        room = null;
    }

    /**
     * Makes the user's streams those of resJson (null or empty: none). A stream already held with
     * the same tag, media type and uri is kept; the streams that go also leave subscribed, when
     * given.
     */
    public static void updateRemoteUserRes(RCRemoteUserImpl user, String resJson, List<IStreamResource> subscribed)
            throws JSONException {
        JSONArray array = new JSONArray(TextUtils.isEmpty(resJson) ? "[]" : resJson);
        // Every held stream starts out as gone; each resource that matches one takes it off this
        // list.
        List<RCRTCInputStream> gone = new ArrayList<>(user.getStreams());
        for (int i = 0; i < array.length(); i++) {
            MediaResourceInfo info = new MediaResourceInfo(array.getJSONObject(i), user.getUserId());
            RCRTCInputStream stream = user.getStream(info.getTag(), info.getType());
            // Same tag and type but a different uri adds a fresh stream, and the old one stays in
            // gone to be removed.
            if (stream != null && TextUtils.equals(stream.getUri(), info.getUri())) {
                gone.remove(stream);
            } else {
                user.addStream(info.getType() == RCRTCMediaType.AUDIO
                        ? new RCRTCAudioInputStreamImpl(user.getUserId(), info)
                        : new RCVideoInputStreamImpl(user.getUserId(), info));
            }
        }
        for (RCRTCInputStream stream : gone) {
            user.removeStream(stream);
            if (subscribed != null) {
                subscribed.remove(stream);
            }
        }
    }

    /**
     * The virtual live user with its streams made those of resJson; without liveUser one is made,
     * named after the first resource's stream id (none when resJson names no resource).
     */
    public static Pair<RCRTCRemoteUser, List<RCRTCInputStream>> updateLiveStreams(RCRemoteUserImpl liveUser,
            String resJson, List<IStreamResource> subscribed) throws JSONException {
        if (liveUser == null) {
            // Without a live user, resJson must not be null; handleChatRoomKVUpdate only reaches
            // this path with liveRes set.
            JSONArray array = new JSONArray(resJson);
            if (array.length() == 0) {
                return new Pair<>(null, Collections.emptyList());
            }
            // The new user's id comes from the first resource's msid field.
            liveUser = new RCRemoteUserImpl(RCStreamImpl.userIdOf(array.getJSONObject(0).getString("msid")), "");
        }
        updateRemoteUserRes(liveUser, resJson, subscribed);
        return new Pair<>(liveUser, liveUser.getStreams());
    }

    /** The virtual live user of the first resource a live address carries, without streams yet. */
    public static RCRTCRemoteUser createUserByMediaInfo(MediaResourceInfo info) {
        return new RCRemoteUserImpl(RCStreamImpl.userIdOf(info.getStreamId()), "");
    }
}
