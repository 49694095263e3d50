package cn.rongcloud.rtc.api.stream;

/** A video stream read from a file. */
public interface RCRTCFileVideoOutputStream extends RCRTCVideoOutputStream {
}
