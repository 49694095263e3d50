/*
 * The room id, context and reconnect flag are final and set only by the constructor, so they never
 * change afterwards.
 */
package cn.rongcloud.rtc.module;

import android.content.Context;

/** Keeps a joined room's connection settings: the room, the app context, whether to reconnect. */
public class RTCPingManager {
    private final String roomId;
    private final Context context;
    private final boolean autoReconnect;

    public RTCPingManager(String roomId, Context context, boolean autoReconnect) {
        this.roomId = roomId;
        this.context = context;
        this.autoReconnect = autoReconnect;
    }
}
