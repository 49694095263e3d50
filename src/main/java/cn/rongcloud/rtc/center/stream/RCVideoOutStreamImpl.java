/*
 * A local video output stream whose captured frames reach its VideoTrack through a VideoSource. A
 * capturer, or a custom source given to setSource, drives the CapturerObserver callbacks, and each
 * one is forwarded to the source's own observer. The track is created once in the constructor and
 * kept for the stream's life. Width, height and frame rate are always read live from the current
 * config, so replacing the config changes them at once. isPreserved and getStreamType give the
 * defaults that room code checks when it leaves or publishes.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local video stream: its config, its view, and a video track whose source receives the
 * captured frames.
 */
public class RCVideoOutStreamImpl extends RCOutputStreamImpl
        implements RCRTCVideoOutputStream, ILocalVideoStreamResource, CapturerObserver {
    /**
     * Shared by every instance, so each track id gets a suffix no other track in the process has,
     * e.g. "video-1" and then "video-2".
     */
    private static final AtomicInteger TRACK_COUNT = new AtomicInteger();
    /**
     * Starts from the builder's defaults, so the size and fps getters work before setVideoConfig
     * is called.
     */
    protected RCRTCVideoStreamConfig videoStreamConfig = RCRTCVideoStreamConfig.Builder.create().build();
    protected RCRTCVideoView mVideoView;
    private final VideoSource videoSource = new VideoSource();

    /** mediaType is the track kind ("video"); the track id is made from it. */
    public RCVideoOutStreamImpl(String tag, String mediaType) {
        super(tag, RCRTCMediaType.VIDEO);
        // The track is wired to videoSource here, which is why frames handed to this stream's
        // observer methods reach the track.
        track = new VideoTrack(mediaType + "-" + TRACK_COUNT.incrementAndGet(), videoSource);
    }

    @Override
    public void setVideoView(RCRTCVideoView videoView) {
        mVideoView = videoView;
    }

    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        videoStreamConfig = config;
    }

    public RCRTCVideoStreamConfig getVideoConfig() {
        return videoStreamConfig;
    }

    @Override
    public void setSource(IRCRTCVideoSource source) {
        if (source != null) {
            // The stream is handed to the source once; a null source is ignored, and nothing set
            // earlier is detached.
            source.onInit(this);
        }
    }

    /** A preserved stream outlives a room: leaving resets it instead of releasing it. */
    public boolean isPreserved() {
        // Always false here, so releaseRoom releases a published stream of this class rather than
        // keeping it.
        return false;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return RCRTCStreamType.NORMAL;
    }

    @Override
    public int getWidth() {
        return videoStreamConfig.getVideoResolution().getWidth();
    }

    @Override
    public int getHeight() {
        return videoStreamConfig.getVideoResolution().getHeight();
    }

    public RCRTCVideoFps getVideoFps() {
        return videoStreamConfig.getVideoFps();
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // This and the two methods below only forward, in the order the capturer calls them, to
        // the observer of the VideoSource behind the track.
        videoSource.getCapturerObserver().onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        videoSource.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        videoSource.getCapturerObserver().onFrameCaptured(frame);
    }
}
