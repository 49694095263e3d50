/*
 * A stream's subscription state: not yet subscribed, or subscribed.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCSubscribeState {
    INIT,
    SUBSCRIBED
}
