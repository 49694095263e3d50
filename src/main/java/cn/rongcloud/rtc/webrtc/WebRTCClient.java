/*
 * Owns one peer connection and runs every signalling round trip on a single worker thread. Each
 * exchange builds an offer from the tracks to send, sends it through SignalManager, waits for the
 * reply on that thread, and then applies the answer. Methods that touch the connection or the
 * sending-track list are synchronized on the client. That lets closePeerConnection and
 * initPeerConnection from other threads interleave only between steps, never inside one.
 * initPeerConnection must run before any exchange; otherwise offers fail as not in room.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's RTC core: the peer connection, and the offer/answer exchanges with the media
 * server through SignalManager, made one at a time on the core's own thread.
 */
public class WebRTCClient {
    private static final String TAG = "WebRTCClient";
    /**
     * Creates every peer connection. It is disposed only in release.
     */
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    /**
     * A single thread, so queued exchanges and live subscriptions run strictly in submission
     * order, each after the previous server reply.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "RTCCore"));
    /**
     * Tracks currently added to the peer connection. It is read and written only inside
     * synchronized methods and emptied whenever the connection closes.
     */
    private final List<MediaStreamTrack> sendingTracks = new ArrayList<>();
    /**
     * Null before initPeerConnection and after closePeerConnection. createOffer and setAnswer
     * check for that.
     */
    private PeerConnection peerConnection;
    private IRCRTCStatusReportListener statusReportListener;
    private MediaConstraints audioConstraints;

    /** A new peer connection for the user; its events reach the engine. */
    public synchronized void initPeerConnection(String userId, int maxStreamCount, RTCConnectionEvents events) {
        // Closing first drops any earlier connection and its track record, so calling init twice
        // never leaves two connections open.
        closePeerConnection();
        peerConnection = factory.createPeerConnection(events);
    }

    /**
     * Sends exactly these local streams' tracks, and receives exactly these streams: the offer goes
     * to the media server and its answer is applied. Remote tracks the answer names reach the
     * engine (2060) before the callback runs, on the core's thread.
     */
    public void exchange(RCRoomImpl room, List<? extends RCOutputStreamImpl> publish,
            List<? extends IStreamResource> subscribe, IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
        // Both lists are copied before queuing, so changes the caller makes after this returns do
        // not reach the task.
        final List<RCOutputStreamImpl> publishList = new ArrayList<>(publish);
        final List<IStreamResource> subscribeList = new ArrayList<>(subscribe);
        worker.execute(() -> {
            SessionDescription offer = createOffer(publishList);
            // A null offer only means there is no peer connection, and that is reported as not in
            // room.
            if (offer == null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
                return;
            }
            // The call returns its result directly, so the worker waits here for the server. Any
            // later exchange queued behind this one starts only after it.
            AsyncResult<ExchangeSDPDataResult> result = SignalManager.getInstance().syncSendSDPOffer(room.getRoomId(),
                    offer, room.getClientSessionId(), publishList, subscribeList, room.getRoomType(), null, null);
            // On failure the answer is never applied, and the local description set by createOffer
            // stays in place.
            if (result.isFailed()) {
                FinLog.e(TAG, "exchange failed: " + result.getErrorCode());
                callback.onFailed(result.getErrorCode());
                return;
            }
            // The answer is applied before the callback, so by the time the caller hears of
            // success the remote description is already set.
            setAnswer(result.getData().getSdp());
            callback.onSuccess(result.getData());
        });
    }

    /** Tells the media server the new sizes of published video streams, on the core's thread. */
    public void resolutionChanged(RCRoomImpl room, List<? extends IStreamResource> streams) {
        // Unlike exchange, streams is not copied, so the task reads the list as it is when it
        // runs. A failure is only logged; the caller gets no result.
        worker.execute(() -> {
            AsyncResult result = SignalManager.getInstance().syncResolutionChanged(room.getRoomId(),
                    room.getRoomType(), room.getClientSessionId(), streams);
            if (result.isFailed()) {
                FinLog.e(TAG, "resolution change failed: " + result.getErrorCode());
            }
        });
    }

    /** Watches a live stream by address, outside a room. */
    public void subscribeLiveStream(String liveUrl, RCRTCAVStreamType type, IRCRTCResultCallback callback) {
        // resultOf drops the received-resource list, because this overload's callback takes no
        // data.
        subscribeLive(liveUrl, type, Collections.emptyList(), null, null, resultOf(callback));
    }

    /** Receives exactly the given streams of a live room. */
    public void subscribeLiveStream(List<? extends IStreamResource> resources, String sessionId,
            String clientSessionId, RCRTCAVStreamType type, IRCRTCResultCallback callback) {
        subscribeLive(null, type, resources, sessionId, clientSessionId, resultOf(callback));
    }

    /** Watches a live address inside a live room; the result is what the address carries. */
    public void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType type, String roomId,
            IRCRTCResultDataCallback<List<MediaResourceInfo>> callback) {
        FinLog.d(TAG, "subscribeLiveUrl: roomId=" + roomId);
        // roomId is only logged. The subscription goes by address alone, the same way as the
        // room-less overload.
        subscribeLive(liveUrl, type, Collections.emptyList(), null, null, callback);
    }

    /**
     * A receive-only offer goes to the media server's live subscription (by address, or else by
     * the stream list) and its answer is applied, on the core's thread: the tracks it names reach
     * the engine (2060) before the callback, which gets the resources received.
     */
    private void subscribeLive(String liveUrl, RCRTCAVStreamType type, List<? extends IStreamResource> resources,
            String sessionId, String clientSessionId, IRCRTCResultDataCallback<List<MediaResourceInfo>> callback) {
        // Copied for the same reason as in exchange. It is empty when the subscription is made by
        // address.
        final List<IStreamResource> streams = new ArrayList<>(resources);
        worker.execute(() -> {
            // A null publish list leaves the sending tracks as they are, so a live subscription
            // never adds or removes published tracks.
            SessionDescription offer = createOffer(null);
            if (offer == null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
                return;
            }
            AsyncResult<SubscribeLiveDataResult> result = SignalManager.getInstance().syncSubscribeLive(offer,
                    liveUrl, type, streams, sessionId, clientSessionId);
            if (result.isFailed()) {
                FinLog.e(TAG, "subscribeLive failed: " + result.getErrorCode());
                callback.onFailed(result.getErrorCode());
                return;
            }
            setAnswer(result.getData().getSdp());
            // The callback receives the result's publish list, not the whole result.
            callback.onSuccess(result.getData().getPublishList());
        });
    }

    /**
     * The offer of the peer connection, sending exactly the tracks of these streams (null keeps
     * what it sends), or null without a peer connection.
     */
    private synchronized SessionDescription createOffer(List<RCOutputStreamImpl> publish) {
        // Returns before touching sendingTracks, so a missing connection changes nothing.
        if (peerConnection == null) {
            return null;
        }
        // Null keeps what is sent, but an empty list removes every sending track.
        if (publish != null) {
            List<MediaStreamTrack> tracks = new ArrayList<>();
            for (RCOutputStreamImpl stream : publish) {
                tracks.add(stream.getTrack());
                // Tracks already sending are not added again; only new ones are attached, each
                // under its stream's id.
                if (!sendingTracks.contains(stream.getTrack())) {
                    peerConnection.addTrack(stream.getTrack(), stream.getStreamId());
                }
            }
            // Each sending track that is absent from the new list is detached. For example, with
            // [a, v] sending and publish [v, s], s is added, a is removed, and the record becomes
            // [v, s].
            for (MediaStreamTrack track : sendingTracks) {
                if (!tracks.contains(track)) {
                    peerConnection.removeTrack(track);
                }
            }
            // The record is replaced only after the connection has been changed, so the next call
            // compares against what is actually attached.
            sendingTracks.clear();
            sendingTracks.addAll(tracks);
        }
        // The offer becomes the local description before it is sent, which setAnswer relies on
        // when it applies the server's reply.
        SessionDescription offer = peerConnection.createOffer();
        peerConnection.setLocalDescription(offer);
        return offer;
    }

    /**
     * Does nothing if the connection was closed while the offer was at the server.
     */
    private synchronized void setAnswer(SessionDescription answer) {
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(answer);
        }
    }

    /**
     * Adapts a no-data callback to the data callback that subscribeLive takes: success data is
     * dropped and errors pass through unchanged.
     */
    private static IRCRTCResultDataCallback<List<MediaResourceInfo>> resultOf(IRCRTCResultCallback callback) {
        return new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {
            @Override
            public void onSuccess(List<MediaResourceInfo> data) {
                callback.onSuccess();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                callback.onFailed(errorCode);
            }
        };
    }

    public void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        statusReportListener = listener;
    }

    public void updateAudioConstraints(MediaConstraints constraints) {
        audioConstraints = constraints;
    }

    /**
     * Synchronized with createOffer, so a close never lands halfway through changing tracks.
     */
    public synchronized void closePeerConnection() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        // Cleared even when there was no connection, so the next connection starts with none
        // recorded, and its first createOffer adds every track.
        sendingTracks.clear();
    }

    /**
     * Order matters: the connection is closed before the factory that made it is disposed. Tasks
     * already queued still run after shutdown and find no connection. Calls made after this are
     * rejected by the executor with RejectedExecutionException.
     */
    public void release() {
        closePeerConnection();
        factory.dispose();
        worker.shutdown();
    }
}
