/*
 * A remote video stream whose normal or tiny quality can be chosen.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStreamType;

public interface RCRTCVideoInputStream extends RCRTCInputStream {
    void setStreamType(RCRTCStreamType streamType);
}
