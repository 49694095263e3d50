/*
 * Adds what the receiving side tracks for a remote stream to the common stream fields: the
 * subscription state, which starts as INIT, and the media track once one arrives. Both are
 * volatile with plain setters, so the last write wins and other threads see it. Nothing here
 * checks the order in which states change.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/** A remote stream with its subscription state and, once received, its track. */
public class RCInputStreamImpl extends RCStreamImpl implements RCRTCInputStream {
    private volatile RCRTCSubscribeState subscribeState = RCRTCSubscribeState.INIT;
    /**
     * Null until setTrack is called.
     */
    private volatile MediaStreamTrack track;

    protected RCInputStreamImpl(String userId, String tag, RCRTCMediaType mediaType) {
        super(userId, tag, mediaType);
    }

    protected RCInputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info.getTag(), info.getType());
        // Streams read from room data get the server's uri at once; the other constructor leaves
        // it null.
        uri = info.getUri();
    }

    public RCRTCSubscribeState getSubscribeState() {
        return subscribeState;
    }

    public void setSubscribeState(RCRTCSubscribeState subscribeState) {
        this.subscribeState = subscribeState;
    }

    @Override
    public MediaStreamTrack getTrack() {
        return track;
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
