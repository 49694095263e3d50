/*
 * Stand-in for the IM client library's RTC callbacks (the maker's library is not served).
 */
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.List;

public interface IRongCoreRTCCallback {

    /** Result of joining an RTC room: the members with their data, and the join's extra data. */
    interface IRTCJoinRoomCallbackEx<T> {
        void onSuccess(List<RTCUser> users, T extra);

        void onError(IRongCoreEnum.CoreErrorCode e);
    }
}
