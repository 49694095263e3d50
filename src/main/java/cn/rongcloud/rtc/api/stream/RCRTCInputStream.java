/*
 * A remote stream that can be subscribed and is also a stream resource. Its track, set through
 * setTrack, is the received one once the stream is subscribed.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/** A remote user's stream that the local user may subscribe. */
public interface RCRTCInputStream extends RCRTCStream, IStreamResource {
    /** The received track, once subscribed. */
    MediaStreamTrack getTrack();

    void setTrack(MediaStreamTrack track);
}
