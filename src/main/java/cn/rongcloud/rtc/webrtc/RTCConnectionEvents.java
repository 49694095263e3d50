/*
 * Stateless bridge from PeerConnection.Observer callbacks to RTCEngineImpl.sendMessage. Each added
 * track's stream id is split back into user id and tag, and that pair travels in both messages.
 * Nothing is kept between callbacks.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * Turns the peer connection's events into engine messages: a remote track (2060: user id, tag,
 * media type, track) and the first frame of a remote video track (3301: user id, tag). A stream
 * id is "userId_tag".
 */
public class RTCConnectionEvents implements PeerConnection.Observer {

    @Override
    public void onAddTrack(MediaStreamTrack track, String streamId) {
        String userId = RCStreamImpl.userIdOf(streamId);
        String tag = RCStreamImpl.tagOf(streamId);
        // Any kind other than the audio kind is reported as VIDEO.
        RCRTCMediaType mediaType = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? RCRTCMediaType.AUDIO : RCRTCMediaType.VIDEO;
        if (track instanceof VideoTrack) {
            VideoTrack videoTrack = (VideoTrack) track;
            // The sink is attached before the track is posted, so even a first frame that arrives
            // while the engine is still handling 2060 is seen.
            videoTrack.addSink(new VideoSink() {
                @Override
                public void onFrame(VideoFrame frame) {
                    // The sink detaches itself on the first frame, so 3301 is sent at most once
                    // per video track.
                    videoTrack.removeSink(this);
                    RTCEngineImpl.getInstance().sendMessage(3301, userId, tag);
                }
            });
        }
        RTCEngineImpl.getInstance().sendMessage(2060, userId, tag, mediaType, track);
    }

    /** A removed track needs no message: unsubscribing has already detached its stream. */
    @Override
    public void onRemoveTrack(MediaStreamTrack track, String streamId) {
    }
}
