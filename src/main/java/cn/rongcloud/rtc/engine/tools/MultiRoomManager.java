package cn.rongcloud.rtc.engine.tools;

import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cross-room (PK) connections of a joined room. */
public class MultiRoomManager {
    private final RCRoomImpl room;
    private final RTCPingManager pingManager;
    private final RoomAttributesElement roomAttributesElement = new RoomAttributesElement();

    public MultiRoomManager(RCRoomImpl room, RTCPingManager pingManager) {
        this.room = room;
        this.pingManager = pingManager;
    }

    public RoomAttributesElement getRoomAttributesElement() {
        return roomAttributesElement;
    }

    /** The room's PK entries by their key. */
    public static class RoomAttributesElement {
        private final Map<String, PKInfo> entries = new ConcurrentHashMap<>();

        public void put(PKInfo pkInfo) {
            entries.put(pkInfo.getKey(), pkInfo);
        }
    }
}
