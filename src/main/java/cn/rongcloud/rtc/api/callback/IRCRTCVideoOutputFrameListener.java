/*
 * A single-method hook, so a lambda can serve as the camera stream's frame listener.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/** Sees each captured frame before it is sent; a returned frame's content replaces it. */
public interface IRCRTCVideoOutputFrameListener {
    RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame frame);
}
