/*
 * Base of every local and remote stream: it holds identity, server uri and resource state, and
 * defines the stream-id scheme. A stream id joins the user id and the tag with "_", and userIdOf
 * and tagOf split at the last "_". So "a_b_cam" gives user "a_b" and tag "cam": an underscore in a
 * user id survives, but a tag containing one is cut at its own last underscore.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/** What every stream has: its user, tag, media type, the uri the media server gave it and its state. */
public abstract class RCStreamImpl implements RCRTCStream, IStreamResource {
    protected final String tag;
    protected final RCRTCMediaType mediaType;
    protected volatile String userId;
    protected volatile String uri;
    /**
     * Starts NORMAL; only the setter or a subclass changes it.
     */
    private volatile RCRTCResourceState resourceState = RCRTCResourceState.NORMAL;

    protected RCStreamImpl(String userId, String tag, RCRTCMediaType mediaType) {
        this.userId = userId;
        this.tag = tag;
        this.mediaType = mediaType;
    }

    public static String makeStreamId(String userId, String tag) {
        // String concatenation turns a null part into "null".
        return userId + "_" + tag;
    }

    /** The user of a stream id: what stands before its last "_". */
    public static String userIdOf(String streamId) {
        // A null stream id throws here.
        int split = streamId.lastIndexOf('_');
        return split < 0 ? streamId : streamId.substring(0, split);
    }

    /** The tag of a stream id: what follows its last "_", or "" without one. */
    public static String tagOf(String streamId) {
        int split = streamId.lastIndexOf('_');
        return split < 0 ? "" : streamId.substring(split + 1);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getStreamId() {
        // Uses getUserId rather than the field, so a subclass's fallback id is used.
        return makeStreamId(getUserId(), tag);
    }

    @Override
    public RCRTCMediaType getMediaType() {
        return mediaType;
    }

    @Override
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public RCRTCResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(RCRTCResourceState resourceState) {
        this.resourceState = resourceState;
    }
}
