/*
 * Turns the local user's publish, subscribe, attribute and cross-room invite calls into engine
 * messages or signalling requests, each gated first by inRoom. RCRoomImpl links itself in through
 * setRoom when it is built, and a call passes the gate only while that room object is the very one
 * the engine holds as current. The published-stream list is kept here but rewritten by the engine
 * through getPublishedStreams and setPublishedStreams. Invite session ids sit in a map from the
 * request until the cancel. Results reach the app through the engine's callback helpers rather
 * than straight from the signalling.
 */
package cn.rongcloud.rtc.center;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.signal.SignalManager;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local user in a joined room. Publishing and subscribing become engine messages (3000
 * publish, 3010 unpublish, 4000 subscribe, 4040 unsubscribe, 5030 live address, 3040 answer to a
 * cross-room invite); attributes and invites go to the signalling. Outside a room every call fails with RongRTCCodeNotInRoom.
 */
public class RCLocalUserImpl implements RCRTCLocalUser {
    private final String userId;
    /**
     * Sent with every invite as its timeout, in seconds.
     */
    private static final int INVITE_TIMEOUT_SECONDS = 30;
    /**
     * Copy-on-write so getStreams and containsStream can read while the engine replaces the
     * contents; callers only ever get copies of this list.
     */
    private final List<RCOutputStreamImpl> streams = new CopyOnWriteArrayList<>();
    /** Session ids of the invites sent, by other room and invitee. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    /**
     * Null until setRoom; inRoom reads it once per check.
     */
    private volatile RCRoomImpl room;

    /** streams: streams already published in the room, or null. */
    public RCLocalUserImpl(String userId, List<RCOutputStreamImpl> streams) {
        this.userId = userId;
        // A null list leaves this user with no streams; the elements are copied in, so later
        // changes to the caller's list do not reach here.
        if (streams != null) {
            this.streams.addAll(streams);
        }
    }

    /**
     * Called from RCRoomImpl's constructor, which is why it is package-private.
     */
    void setRoom(RCRoomImpl room) {
        this.room = room;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /** True in the joined room; else the callback fails with RongRTCCodeNotInRoom. */
    private boolean inRoom(IRCRTCFailedCallback callback) {
        // Read once into a local so the null test and the comparison see the same room.
        RCRoomImpl current = room;
        // Compared by identity: a room this user was linked to but that the engine no longer
        // holds, e.g. after leaving and joining again, fails the check.
        if (current != null && current == RTCEngineImpl.getInstance().getRoom()) {
            return true;
        }
        RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.RongRTCCodeNotInRoom, callback);
        return false;
    }

    /**
     * Audio first, then video; Arrays.asList gives a fixed-size list, so receivers cannot add or
     * remove entries.
     */
    private List<RCRTCOutputStream> defaultStreams() {
        return Arrays.asList(getDefaultAudioStream(), getDefaultVideoStream());
    }

    @Override
    public void publishDefaultStreams(IRCRTCResultCallback callback) {
        publishStreams(defaultStreams(), callback);
    }

    @Override
    public void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> listener) {
        if (inRoom(listener)) {
            // Same publish message as publishStreams, but the result goes to the data listener,
            // which receives the live info; the plain callback slot is null.
            RTCEngineImpl.getInstance().sendMessage(3000, defaultStreams(), null, listener);
        }
    }

    @Override
    public void publishStream(RCRTCOutputStream localStream, IRCRTCResultCallback callback) {
        publishStreams(Collections.singletonList(localStream), callback);
    }

    @Override
    public void publishStreams(List<? extends RCRTCOutputStream> localStreams, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            // Here the plain callback takes the third slot and the live-info listener is null, so
            // no live info comes back.
            RTCEngineImpl.getInstance().sendMessage(3000, localStreams, callback, null);
        }
    }

    @Override
    public void publishLiveStream(RCRTCOutputStream localStream, IRCRTCResultDataCallback<RCRTCLiveInfo> listener) {
        if (inRoom(listener)) {
            RTCEngineImpl.getInstance().sendMessage(3000, Collections.singletonList(localStream), null, listener);
        }
    }

    @Override
    public void unpublishDefaultStreams(IRCRTCResultCallback callback) {
        unpublishStreams(defaultStreams(), callback);
    }

    @Override
    public void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        unpublishStreams(Collections.singletonList(stream), callback);
    }

    @Override
    public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            RTCEngineImpl.getInstance().sendMessage(3010, streams, callback);
        }
    }

    @Override
    public void subscribeStreams(List<? extends RCRTCInputStream> remoteStreams, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            RTCEngineImpl.getInstance().sendMessage(4000, remoteStreams, callback);
        }
    }

    @Override
    public void subscribeStream(RCRTCInputStream remoteStream, IRCRTCResultCallback callback) {
        subscribeStreams(Collections.singletonList(remoteStream), callback);
    }

    @Override
    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            RTCEngineImpl.getInstance().sendMessage(4040, streams, callback);
        }
    }

    @Override
    public void unsubscribeStream(RCRTCInputStream remoteStream, IRCRTCResultCallback callback) {
        unsubscribeStreams(Collections.singletonList(remoteStream), callback);
    }

    /** Receives the tiny (isTiny) or the normal layer of a live room's video stream, as its audience. */
    public void switchStream(RCRTCVideoInputStream stream, boolean isTiny, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            // The engine gets the layer choice first and then the stream it applies to.
            RTCEngineImpl.getInstance().sendMessage(3090, isTiny, stream, callback);
        }
    }

    @Override
    public void subscribeLiveUrl(String url, RCRTCAVStreamType type, RCRTCLiveCallback listener) {
        RTCEngineImpl.getInstance().sendMessage(5030, url, type, listener);
    }

    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return RTCEngineImpl.getInstance().getDefaultAudioStream();
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return RTCEngineImpl.getInstance().getDefaultVideoStream();
    }

    @Override
    public List<RCRTCOutputStream> getStreams() {
        // A copy, so callers cannot change the published list.
        return new ArrayList<>(streams);
    }

    @Override
    public boolean containsStream(RCRTCOutputStream stream) {
        // Checks the list itself, not a copy; matching is by equals.
        return streams.contains(stream);
    }

    /** The published streams, a copy the engine may change and give back. */
    public List<RCOutputStreamImpl> getPublishedStreams() {
        return new ArrayList<>(streams);
    }

    public void setPublishedStreams(List<RCOutputStreamImpl> published) {
        // Replaces the whole list; published must not be null.
        streams.clear();
        streams.addAll(published);
    }

    @Override
    public void setAttributeValue(String key, String value, MessageContent v3MessageObject, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            // The joined room's id scopes the attribute, and USER marks it as this user's rather
            // than the room's.
            SignalManager.getInstance().setAttributeValue(room.getRoomId(), RCAttributeType.USER, key, value,
                    v3MessageObject, onCallbackThread(callback));
        }
    }

    @Override
    public void deleteAttributes(List<String> keys, MessageContent v3MessageObject, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            SignalManager.getInstance().deleteAttributes(room.getRoomId(), RCAttributeType.USER, keys,
                    v3MessageObject, onCallbackThread(callback));
        }
    }

    @Override
    public void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        if (inRoom(callback)) {
            // The wrapper passes the data on unchanged and routes both outcomes through the
            // engine's helpers, so the app is answered the same way as by onCallbackThread.
            SignalManager.getInstance().getAttributes(room.getRoomId(), RCAttributeType.USER, keys,
                    new IRCRTCResultDataCallback<Map<String, String>>() {
                        @Override
                        public void onSuccess(Map<String, String> data) {
                            RTCEngineImpl.getInstance().onSuccessCallback(data, callback);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            RTCEngineImpl.getInstance().onFailedCallback(errorCode, callback);
                        }
                    });
        }
    }

    /** The app's callback, answered on the callback thread. */
    private static IRCRTCResultCallback onCallbackThread(IRCRTCResultCallback callback) {
        return new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                RTCEngineImpl.getInstance().onSuccessCallback(callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                RTCEngineImpl.getInstance().onFailedCallback(errorCode, callback);
            }
        };
    }

    /**
     * Invites the other room's user; the invite's session id is kept for a cancel. force asks
     * nothing more of the signal, which carries the message as the invite's info.
     */
    @Override
    public void requestJoinOtherRoom(String otherRoomId, String inviteeId, boolean force, String message,
            IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            // A fresh random id for every invite, so repeated invites are told apart.
            String inviteSessionId = UUID.randomUUID().toString();
            // Inviting the same pair again overwrites the stored id, so a later cancel sends only
            // the newest one.
            requests.put(otherRoomId + "|" + inviteeId, inviteSessionId);
            SignalManager.getInstance().requestJoinOtherRoom(otherRoomId, inviteeId, room.getRoomId(),
                    INVITE_TIMEOUT_SECONDS, inviteSessionId, message, onCallbackThread(callback));
        }
    }

    @Override
    public void cancelRequestJoinOtherRoom(String otherRoomId, String inviteeId, String cancelToInviteeJson,
            IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            // remove makes each id usable once; with no invite recorded for the pair, remove
            // yields null and that null is what the signalling receives.
            SignalManager.getInstance().cancelRequestJoinOtherRoom(otherRoomId, inviteeId, room.getRoomId(), userId,
                    requests.remove(otherRoomId + "|" + inviteeId), cancelToInviteeJson, onCallbackThread(callback));
        }
    }

    @Override
    public void responseJoinOtherRoom(String otherRoomId, String inviterId, boolean autoJoin, boolean agree,
            String responseToCaller, IRCRTCResultCallback callback) {
        if (inRoom(callback)) {
            // Unlike invite and cancel, the answer goes to the engine with the app's callback as
            // given, not wrapped.
            RTCEngineImpl.getInstance().sendMessage(3040, otherRoomId, inviterId, autoJoin, agree, responseToCaller,
                    callback);
        }
    }

    /** Drops what this user published; the room is left. */
    public void release() {
        streams.clear();
    }
}
