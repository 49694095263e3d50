/*
 * A read-only view of a room: its id and its remote members, looked up by user id.
 */
package cn.rongcloud.rtc.api;

import java.util.List;

/** A room seen from outside: its id and its members. */
public interface RCRTCOtherRoom {
    String getRoomId();

    List<RCRTCRemoteUser> getRemoteUsers();

    RCRTCRemoteUser getRemoteUser(String userId);
}
