/*
 * Adds to the room view the local user, who publishes and subscribes, and the registration of a
 * listener for room events.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;

/** The room the local user has joined. */
public interface RCRTCRoom extends RCRTCOtherRoom {
    RCRTCLocalUser getLocalUser();

    /** Events of the room reach this listener on the main thread. */
    void registerRoomListener(IRCRTCRoomEventsListener listener);
}
