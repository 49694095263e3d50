/* Stand-in for the WebRTC fork's PeerConnectionFactory: makes the plain-Java peer connection, tracks and sources. */
package cn.rongcloud.rtc.core;

public class PeerConnectionFactory {

    public PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    /**
     * Takes no AudioSource, unlike WebRTC's createAudioTrack(id, source).
     */
    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource() {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public void dispose() {
    }
}
