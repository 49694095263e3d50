/*
 * Extends IStreamResource with a stream type and the pixel width and height of a video stream.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/** A local video stream with its size, as the media server is told it. */
public interface ILocalVideoStreamResource extends IStreamResource {
    RCRTCStreamType getStreamType();

    int getWidth();

    int getHeight();
}
