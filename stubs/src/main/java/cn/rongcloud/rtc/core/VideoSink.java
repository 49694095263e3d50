/* Stand-in for the WebRTC fork's VideoSink: receives the frames of a VideoTrack. */
package cn.rongcloud.rtc.core;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
