package cn.rongcloud.rtc.engine.tools;

import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.AudienceState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.Map;

import org.json.JSONException;

/**
 * Reads a live room's key-values: the anchors (RC_ANCHOR_LIST), each anchor's resources
 * (RC_RES_&lt;userId&gt;) and the virtual live user, and applies updates to the audience's room.
 */
public class HandleChatRoomKVTools {
    private RCRoomImpl room;
    private AudienceState state;

    public HandleChatRoomKVTools(RCRoomImpl room, AudienceState state) {
        this.room = room;
        this.state = state;
    }

    public void handleChatRoomKVUpdate(String roomId, Map<String, String> kv) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void release() {
        room = null;
        state = null;
    }

    public static void updateRemoteUserRes(RCRemoteUserImpl user, String resJson, Object unused) throws JSONException {
        throw new UnsupportedOperationException("issue 10");
    }

    public static Pair<RCRTCRemoteUser, Object> updateLiveStreams(Object unused, String resJson, Object unusedToo)
            throws JSONException {
        throw new UnsupportedOperationException("issue 10");
    }

    public static RCRTCRemoteUser createUserByMediaInfo(MediaResourceInfo info) {
        throw new UnsupportedOperationException("issue 10");
    }
}
