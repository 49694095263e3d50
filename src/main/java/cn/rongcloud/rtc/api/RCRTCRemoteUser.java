/*
 * Exposes another member's published streams, as a list or looked up by tag and media type
 * together.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;

import java.util.List;

/** Another member of a room, with the streams it publishes. */
public interface RCRTCRemoteUser extends RCRTCUser {
    /** The stream with this tag and media type, or null. */
    RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType);

    List<RCRTCInputStream> getStreams();
}
