/*
 * Extends IStreamResource with the stream type asked for when receiving video.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/** A remote video stream: which of its simulcast layers to receive. */
public interface IRemoteVideoStreamResource extends IStreamResource {
    RCRTCStreamType getStreamType();
}
