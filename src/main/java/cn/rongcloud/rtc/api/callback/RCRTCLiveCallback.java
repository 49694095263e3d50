/*
 * Subscribe callback for a live stream: first success or failure, then each received video or
 * audio stream as it arrives.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;

/** Result of subscribing a live stream, then the streams as they are received. */
public interface RCRTCLiveCallback extends IRCRTCResultCallback {
    void onVideoStreamReceived(RCRTCVideoInputStream stream);

    void onAudioStreamReceived(RCRTCAudioInputStream stream);
}
