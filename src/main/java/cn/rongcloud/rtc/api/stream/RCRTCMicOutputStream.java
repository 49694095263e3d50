package cn.rongcloud.rtc.api.stream;

/** The microphone's stream. */
public interface RCRTCMicOutputStream extends RCRTCOutputStream {
}
