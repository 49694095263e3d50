/*
 * A publishable local stream that can be muted and unmuted.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;

/** A local stream that the local user may publish. */
public interface RCRTCOutputStream extends RCRTCStream {
    void mute(boolean mute);
}
