/*
 * Engine state used outside any room, which starts one of three exits: joining an RTC room as a
 * member, joining as a live audience through the chat room, or subscribing to a live stream by
 * URL. Results from SignalManager and the core are not acted on inside their callbacks. Instead
 * they are posted back as messages (2001/2002, 2080/2081, 5001/5002) and finished in
 * handleMessage. The joining flag rejects a second join while one is pending and makes live
 * subscriptions queue up. Success builds mEngine.mRoom, sets up the peer connection and moves to
 * the in-room, audience or observer state.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;

public class IdleState extends AbstractBaseState {
    private static final String TAG = "IdleState";
    private static final long JOIN_CHAT_ROOM_TIMEOUT = 30 * 1000;
    /**
     * Set while a join or live subscription is pending. It is cleared by 2002, 2081, a successful
     * chat-room join, enter and exit. A second joinRoom while it is set fails with
     * JoinRepeatedRoom.
     */
    private boolean joining;
    /**
     * Only subscribeLive consults this flag. Both join paths call initPeerConnection
     * unconditionally.
     */
    private boolean connection_Initialized;
    /**
     * Only the audience join path sets this field. It is used to build the chat room and to quit
     * the viewer room in unInit.
     */
    private String roomId;
    /**
     * Saved by joinRoom so that handleIMChatRoomInfo can read the room type once the asynchronous
     * chat-room join completes.
     */
    private RCRTCRoomConfig roomConfig;
    /**
     * Live subscription requests that arrive while joining is set. They are replayed one by one on
     * failure, or re-deferred on success.
     */
    private Queue<Message> deferSubLiveMessages = new LinkedList<>();
    /**
     * Kept so onSubscribeLiveSuccess can hand the URL to the observer state; the 5001 message
     * carries only the type and the callback.
     */
    private String liveUrl;

    public IdleState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        // Resetting on entry means no join or subscription state carries over from an earlier
        // visit to this state.
        liveUrl = null;
        joining = false;
        connection_Initialized = false;
        clearChatRoomData();
    }

    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        switch (message.what) {
            case 2000:
                String roomId = wraper.getData(0);
                RCRTCRoomConfig config = wraper.getData(1);
                IRCRTCResultDataCallback callback = wraper.getData(2);
                joinRoom(roomId, config, callback);
                break;
            case 2001:
                String joinedRoomId = wraper.getData(0);
                RCRTCRoomType roomType = wraper.getData(1);
                List<RTCUser> users = wraper.getData(2);
                Object[] extra = wraper.getData(3);
                IRCRTCResultDataCallback roomCallback = wraper.getData(4);
                onJoinRoomSuccess(joinedRoomId, roomType, users, extra, roomCallback);
                break;
            // Posted by joinRTCRoom on error. The caller's callback has already failed there, so
            // this message only frees the join flag.
            case 2002:
                joining = false;
                break;
            case 5002:
                onSubscribeLiveFailed();
                break;
            case 5000:
                // While a join or subscription is pending, the request is copied rather than
                // stored, because Android recycles a Message once it has been dispatched.
                if (joining) {
                    Message msg = mEngine.obtainMessage();
                    msg.copyFrom(message);
                    deferSubLiveMessages.add(msg);
                } else {
                    String liveUrl = wraper.getData(0);
                    RCRTCAVStreamType type = wraper.getData(1);
                    RCRTCLiveCallback liveCallback = wraper.getData(2);
                    subscribeLive(liveUrl, type, liveCallback);
                }
                break;
            case 5001:
                RCRTCAVStreamType type = wraper.getData(0);
                RCRTCLiveCallback liveCallback = wraper.getData(1);
                onSubscribeLiveSuccess(type, liveCallback);
                break;
            case 2080:
                Object[] extraObj = wraper.getData(0);
                IRCRTCResultDataCallback<RCRTCOtherRoom> chatRoomCallback = wraper.getData(1);
                onGetChatRoomKVSuccess(extraObj, chatRoomCallback);
                break;
            case 2081:
                joining = false;
                clearChatRoomData();
                break;
            case 10000:
                unInit(message);
                break;
            // Only the local bitrate value is stored here; a null quality is ignored.
            case 2061: {
                RCRTCParamsType.AudioQuality audioQuality = wraper.getData();
                if (audioQuality != null) {
                    mEngine.mConfig.audioBitrate.setLocalValue(audioQuality.getBitrate());
                }
                break;
            }
            case 2062: {
                MediaConstraints audioConstraints = wraper.getData();
                if (audioConstraints != null) {
                    mEngine.mRTCCore.updateAudioConstraints(audioConstraints);
                }
                break;
            }
            case 1011:
                IRongCoreListener.ConnectionStatusListener.ConnectionStatus status = wraper.getData();
                // SIGN_OUT keeps the IM_LOGOUT reason; any other status is reported as
                // OTHER_CLIENT_LOGIN. The listener is told with an empty room id before teardown
                // starts.
                RCRTCParamsType.RCRTCKickedReason kickReason = RCRTCParamsType.RCRTCKickedReason.IM_LOGOUT;
                if(status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT){
                    ReportUtil.libError(ReportUtil.TAG.IMLOGOUT,"idleState");
                }else {
                    kickReason = RCRTCParamsType.RCRTCKickedReason.OTHER_CLIENT_LOGIN;
                    ReportUtil.libError(ReportUtil.TAG.KICKEDBYOTHERCLIENT,"idleState");
                }
                if(RTCEngineImpl.getInstance().getEngineEventListener() != null){
                    RTCEngineImpl.getInstance().getEngineEventListener().onKicked("",kickReason);
                }
                unInit(message);
                break;
            case 2010:
            case 2011:
            case 2060:
            case 2086:
            case 7000:
                mEngine.deferMessage(message); // handled once the engine is in a later state
                break;
            default:
                // Codes not listed here return false, so the caller treats them as unhandled by
                // this state.
                return false;
        }
        return true;
    }

    private void subscribeLive(String liveUrl, RCRTCAVStreamType liveStreamType, final RCRTCLiveCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM,"liveUrl|mediaType|simulcast",liveUrl,liveStreamType.getMediaType(),liveStreamType.getSimulcast());
        // joining is set before the URL check, so even an empty URL goes through the 5002 path:
        // that path either retries the next queued request or leaves for the disconnecting state.
        joining = true;
        this.liveUrl = liveUrl;
        if (TextUtils.isEmpty(liveUrl)) {
            ReportUtil.libError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM,2,"code|desc",RTCErrorCode.RongRTCCodeParameterError.getValue(),"liveUrl is null !");
            sendMessage(5002);
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        // The peer connection is created lazily, once per visit. A retry from the queue reuses the
        // connection made by the first attempt.
        if (!connection_Initialized) {
            initPeerConnection();
        }
        mEngine.mRTCCore.subscribeLiveStream(liveUrl, liveStreamType, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM,"code|desc",errorCode.getValue(),errorCode.getReason());
                sendMessage(5002);
                onFailedCallback(errorCode, callBack);
            }

            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM,"code",0);
                sendMessage(5001, liveStreamType, callBack);
            }
        });
    }

    private void onSubscribeLiveSuccess(RCRTCAVStreamType type, final RCRTCLiveCallback callback) {
        // liveUrl comes from the field set by subscribeLive, because the success message does not
        // carry it.
        mEngine.mObserverState.setLiveParams(type, liveUrl, callback);
        if (callback != null) {
            postCallback(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
        // Queued subscription requests are handed back to the engine's deferral before the state
        // changes, so they are not lost when this state is left.
        while (!deferSubLiveMessages.isEmpty()) {
            mEngine.deferMessage(deferSubLiveMessages.poll());
        }
        transitionTo(mEngine.mObserverState);
    }

    /**
     * Failures drain the queue one request at a time, and each retry posts its own 5001 or 5002.
     * With two queued requests and every attempt failing, subscribeLive runs three times before
     * the engine moves to disconnecting.
     */
    private void onSubscribeLiveFailed() {
        liveUrl = null;
        if (deferSubLiveMessages.isEmpty()) {
            transitionTo(mEngine.mDisConnectingState);
        } else {
            Message msg = deferSubLiveMessages.poll();
            // The queued copy's obj is wrapped again and read in the same slot order as case 5000:
            // URL, stream type, callback.
            MsgObjectWraper wraper = new MsgObjectWraper(msg.obj);
            subscribeLive(wraper.getData(0), wraper.getData(1), wraper.getData(2));
        }
    }

    private void initPeerConnection() {
        // The maximum stream count is read from SignalManager at the moment of the call.
        mEngine.mRTCCore.initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(),
                new RTCConnectionEvents());
        connection_Initialized = true;
    }

    private void joinRoom(String roomId, RCRTCRoomConfig config, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        boolean isChatJoin = false;
        // Any non-MEETING room type joined as AUDIENCE takes the viewer path. A MEETING room
        // ignores the live role and always joins as a member.
        if (config.getRoomType() != RCRTCRoomType.MEETING && config.getLiveRole() == RCRTCLiveRole.AUDIENCE) {
            isChatJoin = true;
        }
        ReportUtil.libTask(ReportUtil.TAG.JOINROOM,"roomId|uid|roomType|liveType|role",roomId,mEngine.getUserId(),config.getRoomType().getRoomType(),config.getRoomType().getMediaType(),config.getLiveRole().getType());
        // A join that is still pending rejects this request without touching the pending join's
        // state.
        if (joining) {
            //上次加入房间未完成，不允许重复加入！
            ReportUtil.libErrorW(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeJoinRepeatedRoom,"roomId",roomId);
            onFailedCallback(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, callback);
            return;
        }
        joining = true;
        // Stored for handleIMChatRoomInfo, which runs later and builds the room with this config's
        // type.
        this.roomConfig = config;
        ReportUtil.libStatus(ReportUtil.TAG.RTCCONFIG,"config",mEngine.mConfig.formatLogString());
        if (isChatJoin) {
            viewerJoinRoom(roomId, config.getRoomType(), callback);
        } else {
            joinRTCRoom(roomId, config, callback);
        }
    }

    private void viewerJoinRoom(final String roomId, RCRTCRoomType roomType, final IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        // The id is stored before the request, so an uninit arriving during the join can still
        // quit the viewer room.
        this.roomId = roomId;
        SignalManager.getInstance().viewerJoinRoom(roomId, roomType, new IRCRTCResultDataCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] data) {
                sendMessage(2080, data, callBack);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // The 2081 message clears the join flag and room data.
                sendMessage(2081, errorCode, callBack);
                // The caller is failed directly from this callback; the posted 2081 only resets
                // this state.
                onFailedCallback(errorCode, callBack);
            }
        });
    }

    private void clearChatRoomData() {
        this.roomId = null;
        this.roomConfig = null;
    }

    public void onGetChatRoomKVSuccess(Object[] extra, final IRCRTCResultDataCallback<RCRTCOtherRoom> callback) {
        // A 2080 that arrives after the join was abandoned (joining cleared by 2081, enter or
        // exit) is dropped.
        if (!joining) {
            FinLog.e(TAG, "onGetChatRoomKVSuccess: joinIng is false");
            return;
        }
        joining = false;
        // The payload is positional: slot 0 is the chat URL and slot 1 is the chat room key/value
        // map.
        String chatUrl = (String) extra[0];
        Map<String, String> stringMap = (Map<String, String>) extra[1];
        handleIMChatRoomInfo(stringMap, chatUrl);
        initPeerConnection();
        // Stats start before clearChatRoomData below erases roomId.
        RongRtcStatMagr.instance.start(roomId, RCRTCLiveRole.AUDIENCE);
        transitionTo(mEngine.mAudienceState);
        onSuccessCallback(mEngine.mRoom, callback);
        // Cleared only after the room is built and the stats are started, because both still read
        // roomId and roomConfig.
        clearChatRoomData();
    }

    /**
     * Anchors listed in the RC_ANCHOR_LIST JSON array become remote users. Each non-empty
     * RC_RES_<userId> entry fills that user's resources, so a key "RC_RES_u1" updates user "u1".
     * Keys for users who are not in the list are skipped.
     */
    private void handleIMChatRoomInfo(Map<String, String> stringMap, String chatUrl) {
        RCRTCRemoteUser singleUser = null;
        RCLocalUserImpl localUser = new RCLocalUserImpl(mEngine.mUserId, null);
        //构造聊天室管理员用户
        Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
        //聊天室管理用户再转为细化
        if (!TextUtils.isEmpty(stringMap.get("RC_ANCHOR_LIST"))) {
            try {
                JSONArray adminArray = new JSONArray(stringMap.get("RC_ANCHOR_LIST"));
                for (int i = 0; i < adminArray.length(); i++) {
                    String userName = adminArray.getString(i);
                    remoteUsers.put(userName, new RCRemoteUserImpl(userName, ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //遍历KV，其实过程是业务如有对应资源集合为空的情况，则表示管理员已不发布资源
            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                if (TextUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                if (!entry.getKey().startsWith("RC_RES_")) {
                    continue;
                }
                String key = entry.getKey().substring("RC_RES_".length());
                RCRTCRemoteUser rcrtcUser = remoteUsers.get(key);
                if (rcrtcUser == null) {
                    continue;
                }
                try {
                    HandleChatRoomKVTools.updateRemoteUserRes((RCRemoteUserImpl) rcrtcUser, entry.getValue(), null);
                    if (singleUser == null) {
                        // The virtual live user is taken from the first matching resource entry in
                        // the map's iteration order; later entries only update users.
                        singleUser = HandleChatRoomKVTools.updateLiveStreams(null, entry.getValue(), null).first;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing session id becomes an empty string rather than null.
        String chatRoomSessionId = stringMap.containsKey("RC_RTC_SESSIONID") ? stringMap.get("RC_RTC_SESSIONID") : "";

        // The audience room gets no ping manager and no profile list, unlike the one built by
        // createRCRoom.
        RCRoomImpl room = new RCRoomImpl(roomId, roomConfig.getRoomType(),
                localUser, remoteUsers, chatRoomSessionId, chatUrl, null, mEngine.mCallbackHandler, null);
        FinLog.d(TAG, "setVirtualLiveUser: " + singleUser);
        room.setVirtualLiveUser(singleUser);
        mEngine.mRoom = room;
        SignalManager.getInstance().setRtcToken(mEngine.mRoom.getRtcToken());
    }


    private void joinRTCRoom(String roomId, RCRTCRoomConfig config, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        final String id = roomId;
        final RCRTCRoomConfig roomConfig = config;
        final IRCRTCResultDataCallback<RCRTCRoom> roomCallback = callback;
        SignalManager.getInstance().joinRoom(roomId, roomConfig.getRoomType(), false, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> users, Object[] extra) {
                ReportUtil.libRes(ReportUtil.TAG.JOINROOM,id);
                sendMessage(2001, id, roomConfig.getRoomType(), users, extra, roomCallback);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode e) {
                // The core error is converted to an RTCErrorCode by its integer value.
                RTCErrorCode errorCode = RTCErrorCode.valueOf(e.getValue());
                ReportUtil.libErrorW(ReportUtil.TAG.JOINROOM,errorCode,"roomId",id);
                sendMessage(2002);
                onFailedCallback(errorCode, roomCallback);
            }
        });
    }

    private void onJoinRoomSuccess(final String id, RCRTCRoomType roomType, List<RTCUser> users, Object[] extra,
                                   IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // The room must exist before the lines below, which read its token and pass it to stats
        // and the success callback.
        handleRoomInfo(id, roomType, users, extra);
        SignalManager.getInstance().setRtcToken(mEngine.mRoom.getRtcToken());
        initPeerConnection();
        RongRtcStatMagr.instance.start(id,RCRTCLiveRole.BROADCASTER);
        // The state changes before the caller is told of success.
        transitionTo(mEngine.mInRoomState);
        onSuccessCallback(mEngine.mRoom, callback);
    }

    private void handleRoomInfo(final String roomId, RCRTCRoomType roomType, List<RTCUser> users, Object[] extra) {
        RCRoomImpl room = createRCRoom(roomId, roomType, users, extra);
        mEngine.mRoom = room;
        SignalManager.getInstance().setRtcToken(mEngine.mRoom.getRtcToken());
    }

    private RCRoomImpl createRCRoom(final String roomId, RCRTCRoomType roomType, List<RTCUser> users, Object[] extra) {
        RCLocalUserImpl localUser = new RCLocalUserImpl(mEngine.mUserId, null);
        List<RCOutputStreamImpl> streams = null;
        ArrayList<String> userProfilesList = null;
        Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
        // extra is positional: slot 0 is the chat URL, slot 1 the session id and slot 2 an
        // optional inner key/value map. Slots missing from a shorter array give null.
        String chatUrl = extra.length >= 1 ? String.valueOf(extra[0]) : null;
        String sessionId = extra.length >= 2 ? String.valueOf(extra[1]) : null;
        HashMap<String,String> innerData = extra.length >= 3 && extra[2] != null ? (HashMap<String, String>) extra[2] : null;
        if (!RongRTCUtils.isEmpty(users)) {
            FinLog.d(TAG, "RTCUser size : " + users.size());
            String extraUri = null;
            for (RTCUser user : users) {
                String userId = user.getUid();
                FinLog.v(TAG, "uid = " + userId);
                String uris = null;
                String extraInfo = null;
                // A user whose extra info yields a profile goes into the profile list and is
                // skipped. That user becomes neither a local stream owner nor a remote user.
                Map<String, String> map = user.getData();
                if (map != null) {
                    uris = map.get("uris");
                    // extraUri holds only the most recent extra value, and only for the log line
                    // below.
                    extraInfo = extraUri = map.get("extra");
                    String userProfile = RongRTCUtils.getUserProfile(extraInfo);
                    if (!TextUtils.isEmpty(userProfile)) {
                        if (userProfilesList == null) {
                            userProfilesList = new ArrayList<>();
                        }
                        userProfilesList.add(userProfile);
                        continue;
                    }
                }
                FinLog.v(TAG, "uris = " + uris + " , extra : " + extraUri);
                // The entry matching the local user id gives the streams the server still lists
                // for this user; every other id becomes a remote user.
                if (localUser.getUserId().equals(userId)) {
                    streams = RCOutputStreamImpl.parseOutputStreams(userId, uris);
                } else {
                    remoteUsers.put(userId, RCRemoteUserImpl.parseRemoteUsers(userId, uris));
                }
            }
        }
        // streams stays null when the local id was not in the list, and then the call returns
        // without sending anything.
        sendUnpublishedCmd(streams, roomId);
        RTCPingManager pingManager = new RTCPingManager(roomId,  mEngine.mContext, mEngine.mConfig.isAutoReconnect());
        FinLog.d(TAG, "JoinMainRoomSuccess->roomId : " + roomId+" , sessionId :" + sessionId);
        RCRoomImpl room = new RCRoomImpl(roomId, roomType, localUser, remoteUsers, sessionId,
                chatUrl, pingManager, mEngine.mCallbackHandler, userProfilesList);
        MultiRoomManager multiRoomManager = new MultiRoomManager(room, pingManager);
        if (innerData!=null && innerData.size() > 0) {
            for (Map.Entry<String, String> entry : innerData.entrySet()) {
                PKInfo pkInfo = new PKInfo(entry.getKey(), entry.getValue());
                // A PK entry is kept only when this room is its inviter or invitee room.
                if (!TextUtils.equals(pkInfo.getInviteeRoomId(), roomId) &&
                        !TextUtils.equals(pkInfo.getInviterRoomId(), roomId)) {
                    FinLog.w(TAG, "Not part of the PK list. key :" + entry.getKey());
                    continue;
                }
                multiRoomManager.getRoomAttributesElement().put(pkInfo);
            }
        }else {
            FinLog.w(TAG, "KV not found.");
        }
        // The in-room state gets the manager before onJoinRoomSuccess moves the engine into that
        // state.
        mEngine.mInRoomState.setMultiRoomManager(multiRoomManager);
        return room;
    }

    /**
     * Writes an empty "uris" list to the user attribute and sends an unpublish message for those
     * streams, so the streams left from the local user's earlier session are withdrawn.
     */
    private void sendUnpublishedCmd(List<RCOutputStreamImpl> streams, final String roomId) {
        if (RongRTCUtils.isEmpty(streams)) {
            return;
        }
        List<MediaResourceInfo> infos = new ArrayList<>();
        for (RCOutputStreamImpl stream : streams) {
            infos.add(new MediaResourceInfo(stream));
        }

        SignalManager.getInstance().rtcPutInnerData(roomId, RCAttributeType.USER,
                "uris", "[]", new UnPublishResourceMessage(infos), null);
    }


    private void unInit(Message message) {

        // roomId is set only by the audience join path, so only an audience join is quit here.
        if (!TextUtils.isEmpty(roomId)) {
            SignalManager.getInstance().viewerQuitRoom(roomId, null);
        }

        // The deferred queue is cleared before the triggering message is deferred, so the
        // disconnecting state receives only that message. For 1011 and 10000 it runs the full
        // teardown.
        mEngine.clearDeferredMessage();
        mEngine.deferMessage(message);
        transitionTo(mEngine.mDisConnectingState);

    }

    @Override
    public void exit() {
        super.exit();
        // Clearing joining on exit makes a late 2080 result be ignored by onGetChatRoomKVSuccess.
        joining = false;
        liveUrl = null;
        clearChatRoomData();
    }

    @Override
    public String getName() {
        return TAG;
    }
}
