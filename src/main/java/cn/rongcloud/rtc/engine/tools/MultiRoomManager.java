/*
 * Per-room store for cross-room links: PK entries by key, received invite session ids by inviter
 * room and user, and the other joined rooms by id. All three maps are concurrent, so they can be
 * read and written from more than one thread.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;

import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cross-room (PK) connections of a joined room: its PK entries, the invites it received and
 * the other rooms it joined.
 */
public class MultiRoomManager {
    private final RCRoomImpl room;
    private final RTCPingManager pingManager;
    private final RoomAttributesElement roomAttributesElement = new RoomAttributesElement();
    private final Map<String, String> invites = new ConcurrentHashMap<>();
    private final Map<String, RCRoomImpl> otherRooms = new ConcurrentHashMap<>();

    public MultiRoomManager(RCRoomImpl room, RTCPingManager pingManager) {
        this.room = room;
        this.pingManager = pingManager;
    }

    public RoomAttributesElement getRoomAttributesElement() {
        return roomAttributesElement;
    }

    /** An invite from a user of another room, by its session id. */
    public void putInvite(String inviterRoomId, String inviterUserId, String inviteSessionId) {
        // The key joins room and user with "|", so a new invite from the same user in the same
        // room replaces the session id; the map throws on a null session id.
        invites.put(inviterRoomId + "|" + inviterUserId, inviteSessionId);
    }

    public String getInviteSessionId(String inviterRoomId, String inviterUserId) {
        // Null when no invite was stored for that pair.
        return invites.get(inviterRoomId + "|" + inviterUserId);
    }

    public void putOtherRoom(RCRoomImpl otherRoom) {
        otherRooms.put(otherRoom.getRoomId(), otherRoom);
    }

    public RCRoomImpl removeOtherRoom(String roomId) {
        return otherRooms.remove(roomId);
    }

    public Collection<RCRoomImpl> getOtherRooms() {
        // A live view: rooms put or removed later show in it.
        return otherRooms.values();
    }

    /** The room's PK entries by their key. */
    public static class RoomAttributesElement {
        private final Map<String, PKInfo> entries = new ConcurrentHashMap<>();

        public void put(PKInfo pkInfo) {
            // An entry whose key is already held replaces the old entry.
            entries.put(pkInfo.getKey(), pkInfo);
        }

        /** The entry that connects with the other room, or null. */
        public PKInfo find(String otherRoomId) {
            // Matches either side of the link; when several entries name the room, which one is
            // returned follows the map's unspecified order.
            for (PKInfo info : entries.values()) {
                if (TextUtils.equals(info.getInviterRoomId(), otherRoomId)
                        || TextUtils.equals(info.getInviteeRoomId(), otherRoomId)) {
                    return info;
                }
            }
            return null;
        }
    }
}
