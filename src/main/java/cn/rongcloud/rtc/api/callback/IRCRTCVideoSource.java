package cn.rongcloud.rtc.api.callback;

/** A source of video frames for a custom video stream. */
public interface IRCRTCVideoSource {
}
