/*
 * Marks a remote input stream as audio: the tag-based constructor fixes the type to AUDIO, while
 * the resource constructor takes type, tag and uri from the entry.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

public class RCRTCAudioInputStreamImpl extends RCInputStreamImpl implements RCRTCAudioInputStream {

    /** streamId is makeStreamId(userId, tag), which getStreamId gives. */
    public RCRTCAudioInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, RCRTCMediaType.AUDIO);
    }

    public RCRTCAudioInputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info);
    }
}
