/*
 * The one thing every room user has: a user id.
 */
package cn.rongcloud.rtc.api;

public interface RCRTCUser {
    String getUserId();
}
