/*
 * What every stream exposes: its id, owner, tag and media type.
 */
package cn.rongcloud.rtc.base;

/** A stream of a user in a room. */
public interface RCRTCStream {
    String getStreamId();

    String getUserId();

    String getTag();

    RCRTCMediaType getMediaType();
}
