/*
 * Callback for calls that succeed without result data.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCResultCallback extends IRCRTCFailedCallback {
    void onSuccess();
}
