/*
 * A single-method hook that the stream calls from setSource; it gives the source the observer that
 * it then feeds frames into.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.core.CapturerObserver;

/**
 * A source of video frames for a custom video stream. The stream's setSource hands the source
 * the stream's observer; from then on the app gives its frames to observer.onFrameCaptured, on
 * any thread, and they reach the stream's track. The app stops its frames itself.
 */
public interface IRCRTCVideoSource {
    void onInit(CapturerObserver observer);
}
