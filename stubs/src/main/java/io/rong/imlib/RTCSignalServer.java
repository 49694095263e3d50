/*
 * Stand-in for the RTC signalling server that the IM link reaches (the maker's server cannot be
 * had): rooms with their members and member data, room data, live-room key-values and user
 * attributes, all in memory. Each request is decoded with the project's own proto classes and
 * answered from what the server holds. Tests and the example place other members and live-room
 * key-values in it: that is the remote side.
 */
package io.rong.imlib;

import cn.rongcloud.rtc.proto.RcRtcPbConfig;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom;
import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;
import cn.rongcloud.rtc.proto.RcRtcPbNotifyMsg;
import cn.rongcloud.rtc.proto.RcRtcPbPullKv;
import cn.rongcloud.rtc.proto.RcRtcPbQueryData;
import cn.rongcloud.rtc.proto.RcRtcPbQuitRoom;
import cn.rongcloud.rtc.proto.RcRtcPbSetData;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserResource;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserState;
import cn.rongcloud.rtc.proto.RcRtcPbToken;
import cn.rongcloud.rtc.proto.RcRtcPbViewerJoinRoom;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCSignalServer {
    /** apiType of a data request: the app's attributes, or the SDK's own member data. */
    private static final int OUTER_DATA = 1;

    private static volatile RTCSignalServer instance = new RTCSignalServer();

    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Object[]> received = new ArrayList<>();
    private String[] mediaServers;
    private int maxStreamCount;
    private String config = "{}";
    private volatile IRTCRoomEventListener roomEventListener;
    private int sequence;

    public static RTCSignalServer getInstance() {
        return instance;
    }

    /** Puts the given server in place of the current one (a fresh one starts empty). */
    public static RTCSignalServer install(RTCSignalServer server) {
        instance = server;
        return server;
    }

    /** A room as the server holds it. */
    public static class Room {
        /** Members and the SDK's data of each (its "uris" among them). */
        public final Map<String, Map<String, String>> members = new LinkedHashMap<>();
        /** The app's attributes of each user. */
        public final Map<String, Map<String, String>> attributes = new HashMap<>();
        public final Map<String, String> userStates = new HashMap<>();
        public final Set<String> viewers = new LinkedHashSet<>();
        /** Room data answered on join: the cross-room entries. */
        public final Map<String, String> roomData = new LinkedHashMap<>();
        /** Live-room key-values that viewers pull. */
        public final Map<String, String> kv = new LinkedHashMap<>();
        /** The room type of its first member's join: 0 meeting, 2 live; -1 before. */
        public int roomType = -1;
        /** Messages sent into the room: {userId, objectName, content}. */
        public final List<String[]> messages = new ArrayList<>();
    }

    static class SignalException extends Exception {
        final int code;

        SignalException(IRongCoreEnum.CoreErrorCode code) {
            super(code.getMessage());
            this.code = code.code;
        }
    }

    public synchronized Room room(String roomId) {
        return rooms.computeIfAbsent(roomId, id -> new Room());
    }

    /** Places another member with its data in a room. */
    public synchronized void addMember(String roomId, String userId, Map<String, String> data) {
        room(roomId).members.put(userId, new HashMap<>(data));
    }

    /** Sets a live-room key-value and pushes the change to the room-event listener. */
    public void putKV(String roomId, String key, String value) {
        synchronized (this) {
            room(roomId).kv.put(key, value);
        }
        IRTCRoomEventListener listener = roomEventListener;
        if (listener != null) {
            byte[] notify = RcRtcPbNotifyMsg.RCRTCPBNotifyMsg.newBuilder().setType(1)
                    .setTime(System.currentTimeMillis()).setRoomId(roomId).build().toByteArray();
            IMLibRTCClient.IM_THREAD.execute(() -> listener.OnEventReceived(notify));
        }
    }

    /** The requests received under a signal name, decoded, oldest first. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Message> List<T> received(String signalName) {
        List<T> list = new ArrayList<>();
        for (Object[] entry : received) {
            if (entry[0].equals(signalName)) {
                list.add((T) entry[1]);
            }
        }
        return list;
    }

    /** The media servers and stream limit that navigation names. */
    public synchronized void setNavigation(int maxStreamCount, String... mediaServers) {
        this.maxStreamCount = maxStreamCount;
        this.mediaServers = mediaServers;
    }

    public synchronized void setConfig(String config) {
        this.config = config;
    }

    synchronized String getNavigation() {
        if (mediaServers == null || mediaServers.length == 0) {
            return null;
        }
        JSONArray backups = new JSONArray();
        for (int i = 1; i < mediaServers.length; i++) {
            backups.put(mediaServers[i]);
        }
        try {
            JSONObject rtc = new JSONObject().put("engineType", 4).put("mediaServer", mediaServers[0])
                    .put("backupMediaServer", backups).put("maxStreamCount", maxStreamCount);
            return new JSONObject().put("callEngine", new JSONArray().put(rtc)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    void setRoomEventListener(IRTCRoomEventListener listener) {
        roomEventListener = listener;
    }

    synchronized void onMessage(String roomId, String userId, String objectName, String content) {
        room(roomId).messages.add(new String[]{userId, objectName, content});
    }

    /** The remote side: another user sends a signal, as its own client would. */
    public byte[] sendAs(String userId, String roomId, String signalName, Message request) throws Exception {
        return handle(userId, roomId, signalName, request.toByteArray());
    }

    /** Hands a message to the connected client when it is the receiver. */
    private void deliver(String roomId, String receiverId, String senderId, String objectName, String content) {
        if (receiverId.equals(RongCoreClient.getInstance().getCurrentUserId())) {
            io.rong.imlib.model.Message message = new io.rong.imlib.model.Message(
                    io.rong.imlib.model.Conversation.ConversationType.RTC_ROOM, roomId, senderId, objectName,
                    content.getBytes());
            IMLibRTCClient.IM_THREAD.execute(() -> ModuleManager.route(message));
        }
    }

    protected synchronized byte[] handle(String userId, String roomId, String name, byte[] data) throws SignalException {
        try {
            switch (name) {
                case "rtcToken": {
                    log(name, RcRtcPbToken.RCRTCPBTokenRequest.parseFrom(data));
                    return RcRtcPbToken.RCRTCPBTokenResponse.newBuilder().setToken(token(roomId, userId))
                            .build().toByteArray();
                }
                case "rtcSetData": {
                    RcRtcPbSetData.RCRTCPBSetData request = log(name, RcRtcPbSetData.RCRTCPBSetData.parseFrom(data));
                    userData(member(roomId, userId), userId, request.getApiType()).put(request.getKeys(), request.getValue());
                    message(roomId, userId, request.getObjectName(), request.getContent());
                    return new byte[0];
                }
                case "userSetData": {
                    RcRtcPbSetUserResource.RCRTCPBSetUserResource request =
                            log(name, RcRtcPbSetUserResource.RCRTCPBSetUserResource.parseFrom(data));
                    Map<String, String> memberData = member(roomId, userId).members.get(userId);
                    JSONObject content = new JSONObject();
                    for (RcRtcPbSetUserResource.RCRTCPBValueInfo info : request.getValueInfoList()) {
                        memberData.put(info.getKey(), info.getValue());
                    }
                    for (RcRtcPbSetUserResource.RCRTCPBValueInfo info : request.getContentList()) {
                        content.put(info.getKey(), info.getValue());
                    }
                    message(roomId, userId, request.getObjectName(), content.toString());
                    return new byte[0];
                }
                case "rtcDelData": {
                    RcRtcPbQueryData.RCRTCPBQueryDataRequest request =
                            log(name, RcRtcPbQueryData.RCRTCPBQueryDataRequest.parseFrom(data));
                    userData(member(roomId, userId), userId, request.getApiType()).keySet().removeAll(request.getKeysList());
                    message(roomId, userId, request.getObjectName(), request.getContent());
                    return new byte[0];
                }
                case "rtcQryData": {
                    RcRtcPbQueryData.RCRTCPBQueryDataRequest request =
                            log(name, RcRtcPbQueryData.RCRTCPBQueryDataRequest.parseFrom(data));
                    RcRtcPbQueryData.RCRTCPBQueryDataResponse.Builder response =
                            RcRtcPbQueryData.RCRTCPBQueryDataResponse.newBuilder();
                    userData(member(roomId, userId), userId, request.getApiType()).forEach((key, value) -> {
                        if (request.getKeysCount() == 0 || request.getKeysList().contains(key)) {
                            response.addMap(RcRtcPbQueryData.RCRTCPBQueryDataResponse.RCRTCPBQryDataMap.newBuilder()
                                    .setKey(key).setValue(value));
                        }
                    });
                    return response.build().toByteArray();
                }
                case "rtcRJoin_data":
                    return join(userId, roomId, log(name, RcRtcPbJoinRoom.RCRTCPBJoinRequest.parseFrom(data)));
                case "rtcRExit": {
                    log(name, RcRtcPbQuitRoom.RCRTCPBQuitRoom.parseFrom(data));
                    member(roomId, userId).members.remove(userId);
                    return new byte[0];
                }
                case "rtcUserState": {
                    RcRtcPbSetUserState.RCRTCPBSetUserState request =
                            log(name, RcRtcPbSetUserState.RCRTCPBSetUserState.parseFrom(data));
                    member(roomId, userId).userStates.put(userId, request.getState());
                    return new byte[0];
                }
                case "qrySpecRtcConf":
                    log(name, RcRtcPbConfig.RCRTCPBConfigRequest.parseFrom(data));
                    return RcRtcPbConfig.RCRTCPBConfigResponse.newBuilder().setConfig(config).build().toByteArray();
                case "rtcInvite": {
                    RcRtcPbLiveInvite.RCRTCPBLiveInvite invite = log(name, RcRtcPbLiveInvite.RCRTCPBLiveInvite.parseFrom(data));
                    member(roomId, userId);
                    // The invitee hears of the invite as a message in its room.
                    JSONObject content = new JSONObject().put("inviterRoomId", roomId).put("inviterUserId", userId)
                            .put("inviteSessionId", invite.getInviteSessionId()).put("inviteInfo", invite.getInviteInfo());
                    deliver(invite.getInviteeRoomId(), invite.getInviteeUserId(), userId, "RCRTC:LiveInvite", content.toString());
                    return new byte[0];
                }
                case "rtcCancelInvite":
                    log(name, RcRtcPbLiveCancel.RCRTCPBLiveCancel.parseFrom(data));
                    member(roomId, userId);
                    return new byte[0];
                case "rtcInviteAnswer": {
                    RcRtcPbLiveAnswer.RCRTCPBLiveAnswer answer = log(name, RcRtcPbLiveAnswer.RCRTCPBLiveAnswer.parseFrom(data));
                    Room room = member(roomId, userId);
                    if (answer.getAnswerCode() == 1) {
                        // An agreed connection is kept in the room data of both rooms.
                        room.roomData.put(answer.getKey(), answer.getValue());
                        room(answer.getInviterRoomId()).roomData.put(answer.getKey(), answer.getValue());
                    }
                    return new byte[0];
                }
                case "rtcEndInvite": {
                    RcRtcPbLiveHangup.RCRTCPBLiveHangup hangup = log(name, RcRtcPbLiveHangup.RCRTCPBLiveHangup.parseFrom(data));
                    member(roomId, userId).roomData.keySet().removeAll(hangup.getKeyList());
                    room(hangup.getOtherRoomId()).roomData.keySet().removeAll(hangup.getKeyList());
                    return new byte[0];
                }
                case "viewerJoinR":
                    log(name, RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomRequest.parseFrom(data));
                    room(roomId).viewers.add(userId);
                    return RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomResponse.newBuilder()
                            .setToken(token(roomId, userId)).build().toByteArray();
                case "viewerExitR": {
                    log(name, RcRtcPbQuitRoom.RCRTCPBQuitRoom.parseFrom(data));
                    Room room = rooms.get(roomId);
                    if (room == null || !room.viewers.remove(userId)) {
                        throw new SignalException(IRongCoreEnum.CoreErrorCode.NOT_IN_ROOM);
                    }
                    return new byte[0];
                }
                case "rtcPullKv": {
                    RcRtcPbPullKv.RCRTCPBPullKVRequest request = log(name, RcRtcPbPullKv.RCRTCPBPullKVRequest.parseFrom(data));
                    RcRtcPbPullKv.RCRTCPBPullKVResponse.Builder response = RcRtcPbPullKv.RCRTCPBPullKVResponse.newBuilder();
                    room(request.getRoomId()).kv.forEach((key, value) ->
                            response.addEntries(RcRtcPbPullKv.RCRTCPBKVEntity.newBuilder().setKey(key).setValue(value)));
                    return response.build().toByteArray();
                }
                default:
                    throw new SignalException(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR);
            }
        } catch (InvalidProtocolBufferException | org.json.JSONException e) {
            throw new SignalException(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR);
        }
    }

    /**
     * Adds the member (keeping data left from an earlier session) and answers the room. A join
     * with another room type than the room's is refused.
     */
    private byte[] join(String userId, String roomId, RcRtcPbJoinRoom.RCRTCPBJoinRequest request) throws SignalException {
        Room room = room(roomId);
        if (room.roomType == -1) {
            room.roomType = request.getRoomType();
        } else if (room.roomType != request.getRoomType()) {
            throw new SignalException(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR);
        }
        Map<String, String> data = room.members.computeIfAbsent(userId, id -> new HashMap<>());
        if (!request.getUserData().getKey().isEmpty()) {
            data.put(request.getUserData().getKey(), request.getUserData().getValue());
        }
        RcRtcPbJoinRoom.RCRTCPBJoinResponse.Builder response = RcRtcPbJoinRoom.RCRTCPBJoinResponse.newBuilder()
                .setToken(token(roomId, userId)).setSessionId("session-" + (++sequence));
        room.members.forEach((id, memberData) -> {
            RcRtcPbJoinRoom.RCRTCPBUserInfo.Builder user = RcRtcPbJoinRoom.RCRTCPBUserInfo.newBuilder().setUserId(id);
            memberData.forEach((key, value) -> user.addUserData(kv(key, value)));
            response.addUserData(user);
        });
        room.roomData.forEach((key, value) -> response.addRoomData(kv(key, value)));
        return response.build().toByteArray();
    }

    private static RcRtcPbJoinRoom.RCRTCPBKV kv(String key, String value) {
        return RcRtcPbJoinRoom.RCRTCPBKV.newBuilder().setKey(key).setValue(value).build();
    }

    private Room member(String roomId, String userId) throws SignalException {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) {
            throw new SignalException(IRongCoreEnum.CoreErrorCode.NOT_IN_ROOM);
        }
        return room;
    }

    private static Map<String, String> userData(Room room, String userId, int apiType) {
        return apiType == OUTER_DATA ? room.attributes.computeIfAbsent(userId, id -> new HashMap<>())
                : room.members.get(userId);
    }

    private void message(String roomId, String userId, String objectName, String content) {
        if (!objectName.isEmpty()) {
            room(roomId).messages.add(new String[]{userId, objectName, content});
        }
    }

    private String token(String roomId, String userId) {
        return "token-" + roomId + "-" + userId + "-" + java.util.UUID.randomUUID();
    }

    private <T extends Message> T log(String name, T request) {
        received.add(new Object[]{name, request});
        return request;
    }
}
