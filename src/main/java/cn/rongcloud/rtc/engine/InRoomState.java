/*
 * The engine state while the local user is in a room. handleMessage sends each code to a method
 * here, and slow work runs through mEngine.mRTCCore.exchange or SignalManager. Their results are
 * posted back as new messages with the data they need, so the follow-up step runs in this state
 * too. Every exchange sends the full set of streams published and subscribed so far, so the local
 * published list and room.getAllSubscribedStreams() are updated before the exchange. Leaving, or
 * an IM status change, releases the room and its streams and moves on to mDisConnectingState.
 * Cross-room work uses the invites and PK entries kept in multiRoomManager.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In a joined room as a member (or a live room's broadcaster). Publishing and subscribing make
 * an exchange with the media server through the RTC core; its result comes back as a message
 * (3001/3011 published/unpublished, 4001/4041 subscribed/unsubscribed, 4002 failed) and is
 * applied here. The member's published resources are its "uris" data in the room.
 */
public class InRoomState extends AbstractBaseState {
    private static final String TAG = "InRoomState";
    /** The message that tells the invitee of a cross-room invite. */
    private static final String INVITE_OBJECT_NAME = "RCRTC:LiveInvite";
    private RCRoomImpl room;
    private MultiRoomManager multiRoomManager;

    public InRoomState(RTCEngineImpl engine) {
        super(engine);
    }

    /** The cross-room entries of the room being joined, handed over before the transition. */
    void setMultiRoomManager(MultiRoomManager multiRoomManager) {
        this.multiRoomManager = multiRoomManager;
    }

    @Override
    public void enter() {
        super.enter();
        // The room is taken from the engine each time the state is entered; releaseRoom clears
        // this field and mEngine.mRoom.
        room = mEngine.mRoom;
    }

    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        switch (message.what) {
            case 2000:
                // Joining while already in a room fails at once; the caller's callback is the
                // third argument.
                onFailedCallback(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, (IRCRTCResultDataCallback) wraper.getData(2));
                return true;
            case 2010:
                // The listener goes straight to the RTC core; message 2011 removes it.
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) wraper.getData());
                return true;
            case 2011:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                return true;
            case 9000:
                leaveRoom((IRCRTCResultCallback) wraper.getData());
                return true;
            case 1011:
                // The IM link is gone: the room is dropped here without signalling.
                reportKicked(room.getRoomId(), wraper.getData());
                // The room is released before the message is deferred and the state changes, so
                // nothing of the old room is left. Earlier deferred messages are cleared first, so
                // this status message is the only one left for the disconnecting state.
                releaseRoom();
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(message);
                transitionTo(mEngine.mDisConnectingState);
                return true;
            case 10000:
                // Like 1011, but the room is left through signalling with no callback; leaveRoom
                // itself releases the room and changes state.
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(message);
                leaveRoom(null);
                return true;
            case 3000:
                publish(wraper.getData(0), wraper.getData(1), wraper.getData(2));
                return true;
            case 3001:
                onPublished(wraper.getData(0), wraper.getData(1), wraper.getData(2), wraper.getData(3));
                return true;
            case 3010:
                unpublish(wraper.getData(0), wraper.getData(1));
                return true;
            case 3011:
                onUnpublished(wraper.getData(0), wraper.getData(1));
                return true;
            case RTCEngineImpl.MSG_CHANGE_VIDEO_SIZE:
                // A new capture size is sent to the core only while the camera stream is
                // published; otherwise there is nothing to renegotiate.
                if (getLocalUser().containsStream(mEngine.mDefaultVideoStream)) {
                    mEngine.mRTCCore.resolutionChanged(room, Collections.singletonList(mEngine.mDefaultVideoStream));
                }
                return true;
            case RTCEngineImpl.MSG_MODIFY_RESOURCE:
                // The room's "uris" entry is rewritten with no message and no callback, and only
                // when the changed stream is one of the local user's.
                if (getLocalUser().containsStream(wraper.getData())) {
                    putUris(null, null);
                }
                return true;
            case 4000:
                subscribe(wraper.getData(0), wraper.getData(1));
                return true;
            case 4001:
                onSubscribed(wraper.getData(0), RCRTCSubscribeState.SUBSCRIBED, wraper.getData(1));
                return true;
            case 4002:
                // subscribe added these streams before the exchange, so a failed exchange takes
                // them out again before the caller is told.
                room.getAllSubscribedStreams().removeAll((List<RCRTCInputStream>) wraper.getData(1));
                onFailedCallback(wraper.getData(0), (IRCRTCFailedCallback) wraper.getData(2));
                return true;
            case 4040:
                unsubscribe(wraper.getData(0), wraper.getData(1));
                return true;
            case 4041:
                onSubscribed(wraper.getData(0), RCRTCSubscribeState.INIT, wraper.getData(1));
                return true;
            case 2060:
                // The arguments are user id, tag, media type and track, in that order.
                onAddTrack(wraper.getData(0), wraper.getData(1), wraper.getData(2), wraper.getData(3));
                return true;
            case 3301:
                room.getEventsListener().onFirstRemoteVideoFrame(wraper.getData(0), wraper.getData(1));
                return true;
            case 7000:
                onRoomMessage(wraper.getData());
                return true;
            case RTCEngineImpl.MSG_JOIN_OTHER_ROOM:
                joinOtherRoom(wraper.getData(0), wraper.getData(1));
                return true;
            case RTCEngineImpl.MSG_OTHER_ROOM_JOINED:
                // Runs on the engine's messages, so the room list changes in the same order as the
                // other room operations.
                multiRoomManager.putOtherRoom(wraper.getData(0));
                onSuccessCallback((RCRTCOtherRoom) wraper.getData(0), (IRCRTCResultDataCallback<RCRTCOtherRoom>) wraper.getData(1));
                return true;
            case RTCEngineImpl.MSG_LEAVE_OTHER_ROOM:
                leaveOtherRoom(wraper.getData(0), wraper.getData(1), wraper.getData(2));
                return true;
            case RTCEngineImpl.MSG_RESPONSE_JOIN_OTHER_ROOM:
                responseJoinOtherRoom(wraper.getData(0), wraper.getData(1), wraper.getData(2), wraper.getData(3),
                        wraper.getData(4), wraper.getData(5));
                return true;
            // Unhandled codes return false so the engine can treat them another way.
            default:
                return false;
        }
    }

    private RCLocalUserImpl getLocalUser() {
        return (RCLocalUserImpl) room.getLocalUser();
    }

    /** The local streams to send: the published ones, with the camera's tiny stream beside it. */
    private List<RCOutputStreamImpl> sendingStreams(List<RCOutputStreamImpl> published) {
        // A new list, so adding the tiny stream never changes the published list that is kept.
        List<RCOutputStreamImpl> streams = new ArrayList<>(published);
        RCTinyVideoOutStream tiny = mEngine.mDefaultVideoStream.getTinyVideoOutStream();
        if (tiny != null && published.contains(mEngine.mDefaultVideoStream)) {
            streams.add(tiny);
        }
        return streams;
    }

    private void publish(List<? extends RCRTCOutputStream> streams, final IRCRTCResultCallback callback,
            final IRCRTCResultDataCallback<RCRTCLiveInfo> liveCallback) {
        ReportUtil.libTask(ReportUtil.TAG.SDPEXCHANGE, "roomId|publish", room.getRoomId(), streams.size());
        // Streams already published are skipped, so publishing one twice does not duplicate it in
        // the exchange.
        final List<RCOutputStreamImpl> published = getLocalUser().getPublishedStreams();
        for (RCRTCOutputStream stream : streams) {
            if (!published.contains(stream)) {
                published.add((RCOutputStreamImpl) stream);
            }
        }
        // The tiny stream is made once, when tiny streams are on and the camera is first
        // published; unpublishing the camera removes it again.
        if (mEngine.isEnableTinyStream() && published.contains(mEngine.mDefaultVideoStream)
                && mEngine.mDefaultVideoStream.getTinyVideoOutStream() == null) {
            RCCameraOutputStreamImpl camera = mEngine.mDefaultVideoStream;
            camera.setTinyVideoOutStream(new RCTinyVideoOutStream(camera.getTag(), camera.getTinyVideoConfig()));
        }
        // Only one callback is told of a failure: the plain one if given, else the live one.
        final IRCRTCFailedCallback failedCallback = callback != null ? callback : liveCallback;
        // The offer covers every published stream plus the current subscriptions, so existing
        // streams are renegotiated as well.
        mEngine.mRTCCore.exchange(room, sendingStreams(published), room.getAllSubscribedStreams(),
                new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        // The result is applied through message 3001 rather than here, so the
                        // local user and room data change on the engine's message flow.
                        sendMessage(3001, published, data, callback, liveCallback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        onFailedCallback(errorCode, failedCallback);
                    }
                });
    }

    /** Each stream takes the uri the media server gave its track; the room data then lists them. */
    private void onPublished(List<RCOutputStreamImpl> published, ExchangeSDPDataResult data,
            final IRCRTCResultCallback callback, final IRCRTCResultDataCallback<RCRTCLiveInfo> liveCallback) {
        for (RCOutputStreamImpl stream : published) {
            // A stream takes a uri only when both its stream id and its media type match; streams
            // the result does not list keep the uri they had.
            for (MediaResourceInfo info : data.getPublishList()) {
                if (TextUtils.equals(info.getStreamId(), stream.getStreamId()) && info.getType() == stream.getMediaType()) {
                    stream.setUri(info.getUri());
                }
            }
        }
        // Stored only after the exchange succeeds, with uris filled in, so putUris below writes
        // the new resources.
        getLocalUser().setPublishedStreams(published);
        // The live url is null when the result has no live info or no "liveUrl" key.
        final String liveUrl = data.getLiveInfo() == null ? null : data.getLiveInfo().optString("liveUrl", null);
        putUris(null, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                // Both callbacks may be given; the live one gets the url first, then the plain one
                // gets success.
                if (liveCallback != null) {
                    onSuccessCallback(new RCRTCLiveInfo(liveUrl), liveCallback);
                }
                onSuccessCallback(callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // As in publish, failure goes to one callback only.
                onFailedCallback(errorCode, callback != null ? callback : liveCallback);
            }
        });
    }

    private void unpublish(List<? extends RCRTCOutputStream> streams, final IRCRTCResultCallback callback) {
        // The streams are taken off the list used for the offer below; the stored list is set only
        // in onUnpublished.
        List<RCOutputStreamImpl> remaining = getLocalUser().getPublishedStreams();
        remaining.removeAll(streams);
        // Copied so the 3011 message keeps its own list, whatever the caller does later with
        // streams.
        final List<RCRTCOutputStream> removed = new ArrayList<>(streams);
        // Removing the camera also drops its tiny stream, so sendingStreams stops sending it.
        if (removed.contains(mEngine.mDefaultVideoStream)) {
            mEngine.mDefaultVideoStream.setTinyVideoOutStream(null);
        }
        // The offer lists only the streams that remain; subscriptions stay as they are.
        mEngine.mRTCCore.exchange(room, sendingStreams(remaining), room.getAllSubscribedStreams(),
                new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        sendMessage(3011, removed, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        onFailedCallback(errorCode, callback);
                    }
                });
    }

    /** The room data drops the streams, and the members are told with an UnPublishResourceMessage. */
    private void onUnpublished(List<RCOutputStreamImpl> removed, IRCRTCResultCallback callback) {
        List<MediaResourceInfo> infos = new ArrayList<>();
        // Each entry is made before the stream's uri is cleared to null.
        for (RCOutputStreamImpl stream : removed) {
            infos.add(new MediaResourceInfo(stream));
            stream.setUri(null);
        }
        List<RCOutputStreamImpl> remaining = getLocalUser().getPublishedStreams();
        // The stored published list is recomputed here, so the removal stands only after a
        // successful exchange.
        remaining.removeAll(removed);
        getLocalUser().setPublishedStreams(remaining);
        // The new "uris" value and the unpublish message go out in one put, so members see both
        // together.
        putUris(new UnPublishResourceMessage(infos), new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                onSuccessCallback(callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                onFailedCallback(errorCode, callback);
            }
        });
    }

    /** Puts the member's published resources into the room data as its "uris". */
    private void putUris(MessageContent message, IRCRTCResultCallback callback) {
        JSONArray uris = new JSONArray();
        // The whole list is written each time and replaces the old value, so an empty list writes
        // "[]".
        for (RCOutputStreamImpl stream : getLocalUser().getPublishedStreams()) {
            uris.put(new MediaResourceInfo(stream).toJson());
        }
        // Stored as USER data of this room under "uris"; the message, when not null, is sent with
        // the put.
        SignalManager.getInstance().rtcPutInnerData(room.getRoomId(), RCAttributeType.USER, "uris",
                uris.toString(), message, callback);
    }

    /** Receives these streams besides those already received; all must be the room's or a joined other room's. */
    private void subscribe(final List<? extends RCRTCInputStream> streams, final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, "roomId|streams", room.getRoomId(),
                ReportUtil.resourceToString(streams));
        List<RCRTCInputStream> remoteStreams = new ArrayList<>();
        // Streams of joined other rooms count too, so they can be subscribed to from here.
        for (RCRTCRemoteUser user : remoteUsers()) {
            remoteStreams.addAll(user.getStreams());
        }
        // The whole request fails and nothing is subscribed when RongRTCUtils.resourceNotExist
        // reports a requested stream that is not among these remote streams.
        if (RongRTCUtils.resourceNotExist(remoteStreams, streams)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, callback);
            return;
        }
        final List<IStreamResource> subscribed = room.getAllSubscribedStreams();
        // Removing before adding keeps each stream in the list once when it is subscribed again.
        subscribed.removeAll(streams);
        subscribed.addAll(streams);
        exchangeSubscriptions(streams, 4001, callback);
    }

    private void unsubscribe(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        // Taken out before the exchange, so the offer no longer asks for them; a failed exchange
        // does not add them back.
        room.getAllSubscribedStreams().removeAll(streams);
        exchangeSubscriptions(streams, 4041, callback);
    }

    private void exchangeSubscriptions(final List<? extends RCRTCInputStream> streams, final int what,
            final IRCRTCResultCallback callback) {
        // Both subscribe and unsubscribe send the full current state: published streams with the
        // tiny stream, and the updated subscription list.
        mEngine.mRTCCore.exchange(room, sendingStreams(getLocalUser().getPublishedStreams()),
                room.getAllSubscribedStreams(), new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        sendMessage(what, streams, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // Only a failed subscribe goes through 4002, which undoes the change to
                        // the list; a failed unsubscribe just reports the error.
                        if (what == 4001) {
                            sendMessage(4002, errorCode, streams, callback);
                        } else {
                            onFailedCallback(errorCode, callback);
                        }
                    }
                });
    }

    private void onSubscribed(List<? extends RCRTCInputStream> streams, RCRTCSubscribeState state,
            IRCRTCResultCallback callback) {
        for (RCRTCInputStream stream : streams) {
            ((RCInputStreamImpl) stream).setSubscribeState(state);
            // Unsubscribed streams go back to INIT and lose their track; subscribed ones get a
            // track later through 2060.
            if (state == RCRTCSubscribeState.INIT) {
                stream.setTrack(null);
            }
        }
        onSuccessCallback(callback);
    }

    /** The room's remote users, then those of the other rooms joined beside it. */
    private List<RCRTCRemoteUser> remoteUsers() {
        List<RCRTCRemoteUser> users = new ArrayList<>(room.getRemoteUsers());
        for (RCRoomImpl otherRoom : multiRoomManager.getOtherRooms()) {
            users.addAll(otherRoom.getRemoteUsers());
        }
        return users;
    }

    /** A remote track the media server sends is attached to its stream. */
    private void onAddTrack(String userId, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
        RCRTCInputStream stream = null;
        for (RCRTCRemoteUser user : remoteUsers()) {
            // Users are checked in the order remoteUsers returns them, and the first of the
            // matching ones to have the stream wins. So the main room is checked before other
            // rooms.
            if (stream == null && TextUtils.equals(user.getUserId(), userId)) {
                stream = user.getStream(tag, mediaType);
            }
        }
        if (stream == null) {
            FinLog.e(TAG, "addTrack: no stream of " + userId + " " + tag + " " + mediaType);
            return;
        }
        stream.setTrack(track);
        // Only video tracks raise an event; an audio track is just attached to its stream.
        if (mediaType == RCRTCMediaType.VIDEO) {
            room.getEventsListener().onVideoTrackAdd(userId, tag);
        }
    }

    /**
     * A member unpublished resources: its streams leave the room, and what was received with them.
     * A user of another room invited the local user: the invite is kept for the answer.
     */
    private void onRoomMessage(io.rong.imlib.model.Message message) {
        // Messages for other conversations, including joined other rooms, are ignored here.
        if (!TextUtils.equals(message.getTargetId(), room.getRoomId())) {
            return;
        }
        if (INVITE_OBJECT_NAME.equals(message.getObjectName())) {
            try {
                // The body is JSON with inviterRoomId, inviterUserId and inviteSessionId; a
                // missing key throws JSONException, and the invite is then dropped.
                JSONObject invite = new JSONObject(new String(message.getContent()));
                multiRoomManager.putInvite(invite.getString("inviterRoomId"), invite.getString("inviterUserId"),
                        invite.getString("inviteSessionId"));
            } catch (JSONException e) {
                FinLog.e(TAG, "invite cannot be read: " + e.getMessage());
            }
            return;
        }
        // The expected object name comes from the MessageTag annotation of
        // UnPublishResourceMessage, so the two cannot differ.
        if (!UnPublishResourceMessage.class.getAnnotation(io.rong.imlib.MessageTag.class).value()
                .equals(message.getObjectName())) {
            return;
        }
        // Only senders among this room's remote users are handled; other rooms' members are not
        // looked up.
        RCRemoteUserImpl user = (RCRemoteUserImpl) room.getRemoteUser(message.getSenderUserId());
        if (user == null) {
            return;
        }
        try {
            for (MediaResourceInfo info : new UnPublishResourceMessage(message.getContent(), user.getUserId()).getResources()) {
                RCRTCInputStream stream = user.getStream(info.getTag(), info.getType());
                if (stream != null) {
                    // A stream that was subscribed is also taken off the subscription list, so the
                    // next exchange no longer asks for it.
                    user.removeStream(stream);
                    room.getAllSubscribedStreams().remove(stream);
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "unpublish message cannot be read: " + e.getMessage());
        }
    }

    /**
     * Joins another room beside this one, with the PK entry that connects the two as the user
     * data; the other room holds its members and their streams.
     */
    private void joinOtherRoom(final String otherRoomId, final IRCRTCResultDataCallback<RCRTCOtherRoom> callback) {
        // Without a PK entry for that room, empty strings are sent as the key and the data.
        PKInfo pkInfo = multiRoomManager.getRoomAttributesElement().find(otherRoomId);
        SignalManager.getInstance().joinOtherRoom(otherRoomId, room.getRoomType(),
                pkInfo == null ? "" : pkInfo.getKey(), pkInfo == null ? "" : pkInfo.getJSON(),
                new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                    @Override
                    public void onSuccess(List<RTCUser> users, Object[] extra) {
                        Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
                        for (RTCUser user : users) {
                            // The local user is left out; every other member's streams are parsed
                            // from its "uris" data, which may be null.
                            if (!TextUtils.equals(user.getUid(), mEngine.getUserId())) {
                                remoteUsers.put(user.getUid(), RCRemoteUserImpl.parseRemoteUsers(user.getUid(),
                                        user.getData() == null ? null : user.getData().get("uris")));
                            }
                        }
                        // The callback's extra values are read by position: the first is the token
                        // and the second the session id. Either is null when too few are given.
                        String sessionId = extra.length >= 2 ? String.valueOf(extra[1]) : null;
                        String token = extra.length >= 1 ? String.valueOf(extra[0]) : null;
                        // The other room gets a local user with no published streams of its own
                        // and shares the engine's callback handler.
                        RCRoomImpl otherRoom = new RCRoomImpl(otherRoomId, room.getRoomType(),
                                new RCLocalUserImpl(mEngine.getUserId(), null), remoteUsers, sessionId, token, null,
                                mEngine.mCallbackHandler, null);
                        // The room is added to multiRoomManager only when MSG_OTHER_ROOM_JOINED is
                        // handled, and that step also calls back.
                        sendMessage(RTCEngineImpl.MSG_OTHER_ROOM_JOINED, otherRoom, callback);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode e) {
                        // The IM error code is turned into an RTCErrorCode through its numeric
                        // value.
                        onFailedCallback(RTCErrorCode.valueOf(e.getValue()), callback);
                    }
                });
    }

    /** Leaves the other room; destroy also ends the connection (its PK entry is removed). */
    private void leaveOtherRoom(String otherRoomId, boolean destroy, final IRCRTCResultCallback callback) {
        // The room is dropped locally before signalling, so its members stop counting for
        // subscribe and onAddTrack even if the leave fails.
        multiRoomManager.removeOtherRoom(otherRoomId);
        PKInfo pkInfo = multiRoomManager.getRoomAttributesElement().find(otherRoomId);
        // The finish call is made only when destroy is set and a PK entry exists; it has no
        // callback, so its result is not awaited.
        if (destroy && pkInfo != null) {
            SignalManager.getInstance().finishOtherRoom(otherRoomId, null, room.getRoomId(),
                    pkInfo.getInviteSessionId(), mEngine.getUserId(), new String[]{pkInfo.getKey()}, null);
        }
        // The caller's callback follows this leave message alone.
        SignalManager.getInstance().sendleaveOtherRoomMessage(otherRoomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                onSuccessCallback(callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                onFailedCallback(errorCode, callback);
            }
        });
    }

    /**
     * Answers the invite received from the inviter of the other room. On agreement the PK entry
     * (key "pk_" + the invite's session id) goes into both rooms' data; with autoJoin the other
     * room is then joined.
     */
    private void responseJoinOtherRoom(final String otherRoomId, String inviterId, final boolean autoJoin,
            final boolean agree, String answer, final IRCRTCResultCallback callback) {
        String inviteSessionId = multiRoomManager.getInviteSessionId(otherRoomId, inviterId);
        // An answer needs an invite stored by onRoomMessage for this room and inviter; without one
        // it fails with a parameter error.
        if (inviteSessionId == null) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            return;
        }
        final MultiRoomManager.RoomAttributesElement entries = multiRoomManager.getRoomAttributesElement();
        // The entry's key is "pk_" plus the session id. Its value is the JSON of an inner PKInfo
        // naming the inviter and room on one side, and the local user and room on the other.
        final PKInfo pkInfo = new PKInfo("pk_" + inviteSessionId, new PKInfo(inviterId, otherRoomId, false,
                mEngine.getUserId(), room.getRoomId(), false, inviteSessionId).getJSON());
        SignalManager.getInstance().responseJoinOtherRoom(otherRoomId, inviterId, agree, answer, false,
                room.getRoomId(), new InviteInfo(mEngine.getUserId(), false), pkInfo.getKey(),
                inviteSessionId, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        // The entry is kept only after the answer is sent and was an agreement; a
                        // refusal stores nothing.
                        if (agree) {
                            entries.put(pkInfo);
                        }
                        // The join is posted as a message with no callback, so the caller's
                        // success below does not wait for it.
                        if (agree && autoJoin) {
                            sendMessage(RTCEngineImpl.MSG_JOIN_OTHER_ROOM, otherRoomId, null);
                        }
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        onFailedCallback(errorCode, callback);
                    }
                });
    }

    /** Leaves the room at the IM link and the media server, releases it, then disconnects. */
    private void leaveRoom(final IRCRTCResultCallback callback) {
        // Captured first, because releaseRoom below sets room to null before the signalling
        // callbacks run.
        final String roomId = room.getRoomId();
        ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM, "roomId", roomId);
        SignalManager.getInstance().leaveRoom(roomId, room.getRoomType(), room.getClientSessionId(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, roomId);
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libErrorW(ReportUtil.TAG.LEAVEROOM, errorCode, "roomId", roomId);
                        onFailedCallback(errorCode, callback);
                    }
                });
        // Release and the state change happen at once, without waiting for the leave result. The
        // callback is answered later from the signalling result.
        releaseRoom();
        transitionTo(mEngine.mDisConnectingState);
    }

    /** The default streams are reset; the other published video streams end with the room. */
    private void releaseRoom() {
        RongRtcStatMagr.instance.release();
        for (RCOutputStreamImpl stream : getLocalUser().getPublishedStreams()) {
            // Only video streams not marked preserved are released; the default streams are reset
            // just below instead.
            if (stream instanceof RCVideoOutStreamImpl && !((RCVideoOutStreamImpl) stream).isPreserved()) {
                stream.release();
            }
        }
        // The default audio and camera streams are reset so the engine can use them again in a
        // later room.
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        ((RCLocalUserImpl) room.getLocalUser()).release();
        room.release();
        // Both references are cleared, and so is multiRoomManager, so nothing of this room stays
        // reachable from the engine or this state.
        mEngine.mRoom = null;
        room = null;
        multiRoomManager = null;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
