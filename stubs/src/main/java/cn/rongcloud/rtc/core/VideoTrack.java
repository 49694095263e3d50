/*
 * Stand-in for the WebRTC fork's VideoTrack: a video MediaStreamTrack on a VideoSource that hands
 * the source's frames to its sinks while enabled.
 */
package cn.rongcloud.rtc.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final VideoSource source;
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        source.addTrack(this);
    }

    public VideoSource getVideoSource() {
        return source;
    }

    public void addSink(VideoSink sink) {
        // A null sink is accepted here; WebRTC's addSink throws IllegalArgumentException for it.
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        source.removeTrack(this);
        sinks.clear();
    }

    void deliverFrame(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
