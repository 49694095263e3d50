/*
 * Builds a resource either from a received JSON entry plus the sender's user id, or from a local
 * output stream, and writes it back with toJson. Both paths fill the same six final fields. The
 * user id is never written to JSON, so whoever reads the JSON must supply it again.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A published media resource: whose stream, which tag and media, and the uri the media server
 * gave it. As JSON: {"msid", "mediaType", "uri", "tag", "state"}; a missing tag is the stream id
 * without its "userId_" prefix.
 */
public class MediaResourceInfo {
    private final String userId;
    private final String streamId;
    private final String tag;
    private final RCRTCMediaType type;
    private final String uri;
    private final int state;

    public MediaResourceInfo(JSONObject json, String userId) throws JSONException {
        this.userId = userId;
        streamId = json.getString("msid");
        // msid, mediaType and uri are required; a missing one throws JSONException.
        type = RCRTCMediaType.valueOf(json.getInt("mediaType"));
        uri = json.getString("uri");
        String prefix = userId + "_";
        // Example: user "u1" with msid "u1_video" and no tag gives tag "video"; msid "cam" keeps
        // "cam" as the tag.
        tag = json.optString("tag", streamId.startsWith(prefix) ? streamId.substring(prefix.length()) : streamId);
        state = json.optInt("state", RCRTCResourceState.NORMAL.getValue());
    }

    public MediaResourceInfo(RCOutputStreamImpl stream) {
        userId = stream.getUserId();
        streamId = stream.getStreamId();
        tag = stream.getTag();
        type = stream.getMediaType();
        uri = stream.getUri();
        state = stream.getResourceState().getValue();
    }

    public String getUserId() {
        return userId;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getTag() {
        return tag;
    }

    public RCRTCMediaType getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public int getState() {
        return state;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves a null uri out of the output.
            json.put("msid", streamId).put("mediaType", type.getValue()).putOpt("uri", uri)
                    .put("tag", tag).put("state", state);
        } catch (JSONException e) {
            // An error is only printed; the fields put before it are still returned.
            e.printStackTrace();
        }
        return json;
    }
}
