/*
 * Holds one cross-room invite entry, built either from its seven values (leaving the key null) or
 * from a stored key and its JSON string, and turned back into JSON by getJSON. getJSON writes the
 * same seven names that the string constructor reads, so a round trip keeps every value. Null ids
 * are skipped on write and come back as null on read.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cross-room (PK) entry: who invited whom from which room. It is stored in the room's inner
 * data as JSON under its key.
 */
public class PKInfo {
    private static final String TAG = "PKInfo";

    /**
     * Set only by the key/value constructor; null for an entry built from values.
     */
    private String key;
    private String inviterUserId;
    private String inviterRoomId;
    private boolean inviterUserAutoMix;
    private String inviteeUserId;
    private String inviteeRoomId;
    private boolean inviteeUserAutoMix;
    private String inviteSessionId;

    public PKInfo(String inviterUserId, String inviterRoomId, boolean inviterUserAutoMix,
            String inviteeUserId, String inviteeRoomId, boolean inviteeUserAutoMix, String inviteSessionId) {
        this.inviterUserId = inviterUserId;
        this.inviterRoomId = inviterRoomId;
        this.inviterUserAutoMix = inviterUserAutoMix;
        this.inviteeUserId = inviteeUserId;
        this.inviteeRoomId = inviteeRoomId;
        this.inviteeUserAutoMix = inviteeUserAutoMix;
        this.inviteSessionId = inviteSessionId;
    }

    /** Reads an entry back from the key and the JSON that getJSON wrote. */
    public PKInfo(String key, String value) {
        this.key = key;
        try {
            JSONObject json = new JSONObject(value);
            // optString with a null fallback keeps absent ids null instead of empty strings;
            // missing booleans read as false.
            inviterUserId = json.optString("inviterUserId", null);
            inviterRoomId = json.optString("inviterRoomId", null);
            inviterUserAutoMix = json.optBoolean("inviterUserAutoMix");
            inviteeUserId = json.optString("inviteeUserId", null);
            inviteeRoomId = json.optString("inviteeRoomId", null);
            inviteeUserAutoMix = json.optBoolean("inviteeUserAutoMix");
            inviteSessionId = json.optString("inviteSessionId", null);
        } catch (JSONException | NullPointerException e) {
            FinLog.e(TAG, "PK entry cannot be parsed. key : " + key);
        }
    }

    public String getKey() {
        return key;
    }

    public String getInviterRoomId() {
        return inviterRoomId;
    }

    public String getInviteeRoomId() {
        return inviteeRoomId;
    }

    public String getInviteSessionId() {
        return inviteSessionId;
    }

    public String getJSON() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null ids, which the reader restores as null.
            json.putOpt("inviterUserId", inviterUserId);
            json.putOpt("inviterRoomId", inviterRoomId);
            json.put("inviterUserAutoMix", inviterUserAutoMix);
            json.putOpt("inviteeUserId", inviteeUserId);
            json.putOpt("inviteeRoomId", inviteeRoomId);
            json.put("inviteeUserAutoMix", inviteeUserAutoMix);
            json.putOpt("inviteSessionId", inviteSessionId);
        } catch (JSONException e) {
            FinLog.e(TAG, "PK entry cannot be written : " + e.getMessage());
        }
        return json.toString();
    }
}
