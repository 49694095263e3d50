/*
 * Carries a list of media resources as a JSON message body: encode writes {"resources":[...]} from
 * each entry's toJson, and the byte-and-user constructor reads the same shape back. That
 * constructor gives every entry the sender's user id, which the JSON itself does not hold.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tells the room's members that a user no longer publishes these resources. */
@MessageTag("RCRTC:UnpublishResource")
public class UnPublishResourceMessage extends MessageContent {
    private final List<MediaResourceInfo> resources;

    /**
     * Keeps the given list itself; encode reads it when the message is sent.
     */
    public UnPublishResourceMessage(List<MediaResourceInfo> resources) {
        this.resources = resources;
    }

    /** Reads a received message: the resources of the user who sent it. */
    public UnPublishResourceMessage(byte[] data, String userId) throws JSONException {
        resources = new ArrayList<>();
        // A body without a "resources" array throws JSONException instead of giving an empty list.
        JSONArray array = new JSONObject(new String(data)).getJSONArray("resources");
        for (int i = 0; i < array.length(); i++) {
            resources.add(new MediaResourceInfo(array.getJSONObject(i), userId));
        }
    }

    public List<MediaResourceInfo> getResources() {
        return resources;
    }

    @Override
    public byte[] encode() {
        JSONArray array = new JSONArray();
        for (MediaResourceInfo info : resources) {
            array.put(info.toJson());
        }
        try {
            return new JSONObject().put("resources", array).toString().getBytes();
        } catch (JSONException e) {
            return new byte[0];
        }
    }
}
