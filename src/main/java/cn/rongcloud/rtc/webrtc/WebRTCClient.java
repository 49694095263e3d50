package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * The engine's RTC core: the peer connection, and the offer/answer exchanges with the media
 * server through SignalManager.
 */
public class WebRTCClient {
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private PeerConnection peerConnection;
    private String userId;
    private int maxStreamCount;
    private IRCRTCStatusReportListener statusReportListener;
    private MediaConstraints audioConstraints;

    public synchronized void initPeerConnection(String userId, int maxStreamCount, RTCConnectionEvents events) {
        closePeerConnection();
        this.userId = userId;
        this.maxStreamCount = maxStreamCount;
        peerConnection = factory.createPeerConnection(events);
    }

    /** Watches a live stream by address, outside a room. */
    public void subscribeLiveStream(String liveUrl, RCRTCAVStreamType type, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 11");
    }

    /** Receives exactly the given streams of a live room. */
    public void subscribeLiveStream(List<? extends IStreamResource> resources, String sessionId,
            String clientSessionId, RCRTCAVStreamType type, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 10");
    }

    /** Watches a live address inside a live room; the result is what the address carries. */
    public void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType type, String roomId,
            IRCRTCResultDataCallback<List<MediaResourceInfo>> callback) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        statusReportListener = listener;
    }

    public void updateAudioConstraints(MediaConstraints constraints) {
        audioConstraints = constraints;
    }

    public synchronized void closePeerConnection() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
    }

    public void release() {
        closePeerConnection();
        factory.dispose();
    }
}
