package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RTCErrorCode;

/** Events of the engine itself. */
public interface IRCRTCEngineEventListener {
    /** The engine was stopped from outside: the IM user signed out or logged in elsewhere. */
    void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason kickedReason);

    /** The engine hit an error that no call reports, e.g. a failed reconnect. */
    void onError(RTCErrorCode errorCode);
}
