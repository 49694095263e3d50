package cn.rongcloud.rtc.center;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The local user in a joined room. Its calls become engine messages. */
public class RCLocalUserImpl implements RCRTCLocalUser {
    private final String userId;
    private final List<RCRTCOutputStream> streams = new CopyOnWriteArrayList<>();
    private volatile RCRoomImpl room;

    /** streams: streams already published in the room, or null. */
    public RCLocalUserImpl(String userId, List<RCRTCOutputStream> streams) {
        this.userId = userId;
        if (streams != null) {
            this.streams.addAll(streams);
        }
    }

    void setRoom(RCRoomImpl room) {
        this.room = room;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void publishDefaultStreams(IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> listener) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void publishStream(RCRTCOutputStream localStream, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void publishStreams(List<? extends RCRTCOutputStream> localStreams, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void publishLiveStream(RCRTCOutputStream localStream, IRCRTCResultDataCallback<RCRTCLiveInfo> listener) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void unpublishDefaultStreams(IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void subscribeStreams(List<? extends RCRTCInputStream> remoteStreams, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().sendMessage(4000, remoteStreams, callback);
    }

    @Override
    public void subscribeStream(RCRTCInputStream remoteStream, IRCRTCResultCallback callback) {
        subscribeStreams(Collections.singletonList(remoteStream), callback);
    }

    @Override
    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().sendMessage(4040, streams, callback);
    }

    @Override
    public void unsubscribeStream(RCRTCInputStream remoteStream, IRCRTCResultCallback callback) {
        unsubscribeStreams(Collections.singletonList(remoteStream), callback);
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
        return new ArrayList<>(streams);
    }

    @Override
    public boolean containsStream(RCRTCOutputStream stream) {
        return streams.contains(stream);
    }

    @Override
    public void setAttributeValue(String key, String value, MessageContent v3MessageObject, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public void deleteAttributes(List<String> keys, MessageContent v3MessageObject, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public void requestJoinOtherRoom(String otherRoomId, String inviteeId, boolean force, String message,
            IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public void cancelRequestJoinOtherRoom(String otherRoomId, String inviteeId, String cancelToInviteeJson,
            IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public void responseJoinOtherRoom(String otherRoomId, String inviterId, boolean autoJoin, boolean agree,
            String responseToCaller, IRCRTCResultCallback callback) {
        throw new UnsupportedOperationException("issue 9");
    }

    /** Drops what this user published; the room is left. */
    public void release() {
        streams.clear();
    }
}
