/*
 * Stand-in for the WebRTC fork's VideoFrame: a buffer with rotation, timestamp (ns) and the fork's
 * encoder mirror flag. No reference counting here.
 */
package cn.rongcloud.rtc.core;

public class VideoFrame {

    /**
     * Only the size here; WebRTC's Buffer also has toI420, cropAndScale, retain and release.
     */
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }

        Type getType();

        int getTextureId();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    private volatile boolean mirror;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }
}
