/*
 * Feeds a video output stream from a file instead of a camera. The capturer opened in the
 * constructor pushes frames into this stream once startCapture is called. release stops the
 * capturer after the parent's release. The capturer is made once and is never reopened.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.core.FileVideoCapturer;
import cn.rongcloud.rtc.core.MediaStreamTrack;

import java.io.IOException;

/** A video stream whose frames are read from a Y4M file, at the file's size and frame rate. */
public class RCFileVideoOutputStreamImpl extends RCVideoOutStreamImpl implements RCRTCFileVideoOutputStream {
    private final FileVideoCapturer capturer;

    /** A missing file or one that is not Y4M throws. */
    public RCFileVideoOutputStreamImpl(String path, boolean repeat, String tag) throws IOException {
        super(tag, MediaStreamTrack.VIDEO_TRACK_KIND);
        // The file is opened here, so a bad path fails at construction, but no frame flows until
        // startCapture.
        capturer = new FileVideoCapturer(path, repeat);
    }

    /** The file's frames reach the track from now on; at its end it starts again when repeating. */
    public void startCapture() {
        capturer.startCapture(this);
    }

    /** No frame reaches the track after this. */
    @Override
    public void release() {
        super.release();
        // The parent's release runs first, then the capture stops.
        capturer.stopCapture();
    }
}
