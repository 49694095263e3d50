package cn.rongcloud.rtc.api.callback;

/** Receives the connection's status reports. */
public interface IRCRTCStatusReportListener {
}
