/*
 * The common view of a stream that RongRTCUtils.resourceNotExist matches by id and media type.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;

/** A stream as the signalling sees it: its id, media type and the uri the media server gave. */
public interface IStreamResource {
    String getStreamId();

    RCRTCMediaType getMediaType();

    String getUri();
}
