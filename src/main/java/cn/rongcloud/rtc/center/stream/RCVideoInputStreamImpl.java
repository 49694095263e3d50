/*
 * A remote video stream whose stream type records which layer to receive, NORMAL until changed.
 * setStreamType only records the choice; RCLocalUserImpl.switchStream sends a layer change to the
 * engine separately.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;

/** A remote video stream; its stream type picks the normal or the tiny layer. */
public class RCVideoInputStreamImpl extends RCInputStreamImpl
        implements RCRTCVideoInputStream, IRemoteVideoStreamResource {
    /**
     * Volatile so a change made on one thread is seen by readers on another.
     */
    private volatile RCRTCStreamType streamType = RCRTCStreamType.NORMAL;

    /** streamId is makeStreamId(userId, tag), which getStreamId gives. */
    public RCVideoInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, RCRTCMediaType.VIDEO);
    }

    public RCVideoInputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info);
    }

    @Override
    public void setStreamType(RCRTCStreamType streamType) {
        this.streamType = streamType;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return streamType;
    }
}
