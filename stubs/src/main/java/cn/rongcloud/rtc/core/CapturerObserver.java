/* Stand-in for the WebRTC fork's CapturerObserver: what a capturer reports its start, stop and frames to. */
package cn.rongcloud.rtc.core;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
