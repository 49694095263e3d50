/* Stand-in for the WebRTC fork's AudioTrack: an audio MediaStreamTrack; it carries no samples here. */
package cn.rongcloud.rtc.core;

public class AudioTrack extends MediaStreamTrack {

    public AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
