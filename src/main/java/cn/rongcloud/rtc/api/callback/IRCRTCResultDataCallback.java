/*
 * Callback for calls whose success carries a result of type T.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCResultDataCallback<T> extends IRCRTCFailedCallback {
    void onSuccess(T data);
}
