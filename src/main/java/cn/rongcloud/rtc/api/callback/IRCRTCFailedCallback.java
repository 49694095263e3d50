/*
 * The failure half shared by every result callback; it reports an RTCErrorCode.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface IRCRTCFailedCallback {
    void onFailed(RTCErrorCode errorCode);
}
