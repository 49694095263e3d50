/*
 * Stand-in for the WebRTC fork's VideoSource: frames given to its capturer observer reach every
 * sink of every VideoTrack made on it. adaptOutputFormat only keeps the asked format.
 */
package cn.rongcloud.rtc.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private int adaptedWidth;
    private int adaptedHeight;
    private int adaptedFps;

    private final CapturerObserver capturerObserver =
            new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                }

                @Override
                public void onCapturerStopped() {
                }

                @Override
                public void onFrameCaptured(VideoFrame frame) {
                    // Frames reach the tracks unscaled and undropped here; in WebRTC the source
                    // first adapts them to the adaptOutputFormat request.
                    for (VideoTrack track : tracks) {
                        track.deliverFrame(frame);
                    }
                }
            };

    public VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public synchronized void adaptOutputFormat(int width, int height, int fps) {
        adaptedWidth = width;
        adaptedHeight = height;
        adaptedFps = fps;
    }

    public synchronized int getAdaptedWidth() {
        return adaptedWidth;
    }

    public synchronized int getAdaptedHeight() {
        return adaptedHeight;
    }

    public synchronized int getAdaptedFps() {
        return adaptedFps;
    }

    void addTrack(VideoTrack track) {
        tracks.addIfAbsent(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }
}
