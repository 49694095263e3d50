/*
 * Pairs the media to receive from a live stream with a simulcast value. Both kinds carry -1, and
 * there is no video-only kind.
 */
package cn.rongcloud.rtc.base;

/** The media of a live stream to receive: media type 0 audio, 1 video, 2 both; simulcast -1 is none. */
public enum RCRTCAVStreamType {
    AUDIO(0, -1),
    AUDIO_VIDEO(2, -1);

    private final int mediaType;
    private final int simulcast;

    RCRTCAVStreamType(int mediaType, int simulcast) {
        this.mediaType = mediaType;
        this.simulcast = simulcast;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getSimulcast() {
        return simulcast;
    }
}
