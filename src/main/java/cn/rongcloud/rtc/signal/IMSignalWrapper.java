/*
 * Sends RTC room signals over the IM connection and turns the replies into RTC callback results.
 * Each request method follows the same path. It builds a protobuf request and serializes it inside
 * a try block. In the finally block it hands the bytes to protocolIllegalStateException, which
 * ends the call with a parameter error when nothing was produced. Otherwise it sends the bytes
 * through IMLibRTCClient.RTCSignaling under a fixed signal name, then decodes the reply and maps
 * core error codes to RTCErrorCode by numeric value. The class keeps no mutable state, so
 * instances share nothing beyond the static signal-name constants. A few flows chain calls: a join
 * whose reply cannot be decoded triggers leaveRoom, and viewerJoinRoom continues into pullKV and
 * falls back to viewerQuitRoom when a later step fails.
 */
package cn.rongcloud.rtc.signal;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.proto.RcRtcPbConfig;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom;
import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;
import cn.rongcloud.rtc.proto.RcRtcPbPullKv;
import cn.rongcloud.rtc.proto.RcRtcPbQueryData;
import cn.rongcloud.rtc.proto.RcRtcPbQuitRoom;
import cn.rongcloud.rtc.proto.RcRtcPbSetData;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserResource;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserState;
import cn.rongcloud.rtc.proto.RcRtcPbToken;
import cn.rongcloud.rtc.proto.RcRtcPbViewerJoinRoom;
import com.google.protobuf.InvalidProtocolBufferException;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRTCRoomEventListener;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless adapter between the RTC layer and the IM library's signaling channel. Every public
 * request reports its outcome only through the callback or AsyncResult it is given, and never
 * throws for a failed request, with the exceptions noted on each method.
 */
public class IMSignalWrapper {
    private static final String TAG = "IMSignalWrapper";

    /**
     * Starting value for every request buffer. When building or serializing a request throws, the
     * buffer stays null, and the check in the finally block then rejects the call with
     * RongRTCCodeParameterError instead of sending an empty signal.
     */
    private static final byte[] EMPTY_ELEMENT_DATA = null;

    /**
     * Each of these strings is the signal name passed to RTCSignaling and written into error
     * reports, so editing one changes which signal the request is sent as.
     */
    private static final String RTC_QRY_DATA = "rtcQryData";
    private static final String RTC_DELETE_ATTRIBUTE = "rtcDelData";
    private static final String RTC_TOKEN = "rtcToken";
    private static final String RTC_EXIT = "rtcRExit";
    private static final String RTC_JOIN_DATA = "rtcRJoin_data";
    //request
    private static final String RTC_INVITE = "rtcInvite";
    // cancel request
    private static final String RTC_CANCEL_INVITE = "rtcCancelInvite";
    private static final String RTC_INVITE_ANSWER = "rtcInviteAnswer";
    private static final String RTC_END_INVITE = "rtcEndInvite";

    private static final String QRY_SPEC_RTC_CONF = "qrySpecRtcConf";
    private static final String USER_SET_DATA = "userSetData";

    private static final String RTC_SET_DATA = "rtcSetData";

    private static final String RTC_USER_STATE = "rtcUserState";

    private static final String VIEWER_JOIN = "viewerJoinR";
    private static final String VIEWER_EXIT = "viewerExitR";
    private static final String RTC_PULL_KV = "rtcPullKv";

    /**
     * Nothing to set up, because every method reads only its arguments, the static constants and
     * the IM client singletons.
     */
    public IMSignalWrapper() {

    }

    //region 1. Token 获取

    /**
     * 获取 Token
     */
    public AsyncResult<String> syncGetRTCToken(String roomId, int roomType, int mediaType) {
        // Records the start of the token request; the two callbacks below record either code 0 or
        // the error code and reason.
        ReportUtil.libTask(ReportUtil.TAG.GETRTCTOKEN, "roomId|roomType|mediaType", roomId, roomType, mediaType);
        // The result object is tied to the calling thread. Both callback branches pass their
        // outcome to it through setAndNotify: the token string on success, the RTCErrorCode on
        // failure.
        AsyncResult.TemporaryResult res = AsyncResult.create(Thread.currentThread());
        getToken(roomId, roomType, mediaType, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String token) {
                ReportUtil.libRes(ReportUtil.TAG.GETRTCTOKEN, "code", 0);
                res.setAndNotify(token);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.GETRTCTOKEN, "code|desc", errorCode.getValue(), errorCode.getReason());
                res.setAndNotify(errorCode);
            }
        });
        // Returns whatever res.waitForGetResult() yields, so the caller reads either the token or
        // the error code from one AsyncResult rather than from a callback.
        return res.waitForGetResult();
    }

    /**
     * Asks the server for an RTC token for the given room and media type and delivers the token
     * string to the callback. An early exit in the finally block means the send below is reached
     * only when serialization produced a non-empty buffer.
     */
    private void getToken(String roomId, int roomType, int mediaType, IRCRTCResultDataCallback<String> callback) {
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbToken.RCRTCPBTokenRequest.newBuilder()
                    .setRoomType(roomType)
                    .setLiveType(mediaType)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs after the catch block, so a serialization failure has already left param
            // null. The check then fails the callback with a parameter error and the return ends
            // the method before anything is sent.
            if (protocolIllegalStateException(roomId, RTC_TOKEN, param, callback)) {
                return;
            }
        }
        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_TOKEN, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {

                try {
                    // The reply is parsed as RCRTCPBTokenResponse. A body that cannot be parsed
                    // lands in the catch below and is reported as InvalidProtocolMessageError
                    // rather than as a network error.
                    String token = RcRtcPbToken.RCRTCPBTokenResponse.newBuilder()
                            .mergeFrom(bytes)
                            .build()
                            .getToken();
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    invalidProtocolException(roomId, RTC_TOKEN, e.getMessage(), callback);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                if (callback != null) {
                    // Core codes are carried over by numeric value, so the RTC error has the same
                    // code number the IM library reported.
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    //endregion

    //region 2. Attribute

    /**
     * 设置全局属性值
     *
     * @param roomId            房间 Id
     * @param type              属性类型
     * @param key               属性健
     * @param value             属性值
     * @param messageContent    属性关联的消息内容
     * @param attributeCallback 结果回调
     */
    public void setAttributeValue(String roomId, RCAttributeType type, String key, String value, MessageContent messageContent, IRCRTCResultCallback attributeCallback) {
        // Public attributes are written with the OUTER_DATA API type, and the attribute type enum
        // is flattened to its int value before it reaches rtcSetData.
        rtcSetData(roomId, type.getValue(), APIType.OUTER_DATA, key, value, messageContent, attributeCallback);
    }

    /**
     * 设置内部属性值
     *
     * @param roomId            房间 Id
     * @param type              属性类型
     * @param key               属性健
     * @param value             属性值
     * @param messageContent    属性关联的消息内容
     * @param attributeCallback 结果回调
     */
    public void rtcPutInnerData(String roomId, int type, String key, String value, MessageContent messageContent, IRCRTCResultCallback attributeCallback) {
        // Internal attributes share the same request and signal as public ones. Only the
        // INNER_DATA API type and the caller-supplied raw int type tell them apart.
        rtcSetData(roomId, type, APIType.INNER_DATA, key, value, messageContent, attributeCallback);
    }

    /**
     * 设置属性值
     *
     * @param roomId            房间 Id
     * @param key               属性健
     * @param value             属性值
     * @param messageContent    属性关联的消息内容
     * @param attributeCallback 结果回调
     */
    private void rtcSetData(String roomId, int type, APIType api, String key, String value, MessageContent messageContent, IRCRTCResultCallback attributeCallback) {
        // Both key and value must be non-empty, so an empty value cannot be used to clear an
        // attribute here. Such a call fails at once with RongRTCCodeParameterError and nothing is
        // sent.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (attributeCallback != null) {
                attributeCallback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // A null messageContent yields an empty object name and empty content, which the builder
        // then sends as empty strings. A non-null one must have a class annotated with MessageTag,
        // because this call runs outside the try block.
        Pair<String, String> pair = parseMessageContent(messageContent);
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbSetData.RCRTCPBSetData.newBuilder()
                    .setDataType(type)
                    .setApiType(api.getValue())
                    .setKeys(key)
                    .setValue(value)
                    .setObjectName(pair.first != null ? pair.first : "")
                    .setContent(pair.second != null ? pair.second : "")
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally check covers both cases where the request was not built: a null buffer
            // left by an exception, and a request that serialized to zero bytes.
            if (protocolIllegalStateException(roomId, RTC_SET_DATA, param, attributeCallback)) {
                return;
            }
        }
        // This request is sent with false as the third argument, unlike the token and query
        // requests. The reply body is ignored and only success or failure reaches the callback.
        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_SET_DATA, false, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                if (attributeCallback != null) {
                    attributeCallback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                if (attributeCallback != null) {
                    attributeCallback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * 设置用户自定义属性
     */
    public AsyncResult rtcSetUserResource(String roomId, RTCStatusDate[] userProperties, String objectName, RTCStatusDate[] extProperties, boolean append, IRCRTCResultCallback attributeCallback) {
        // The wrapper is both the signaling callback and the source of the AsyncResult this method
        // returns. Every exit path therefore returns attributeCallbackWrapper.getResult(), and the
        // caller's own callback travels inside the wrapper together with the append flag.
        final SyncIMResultCallback attributeCallbackWrapper = new SyncIMResultCallback(attributeCallback, append);

        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            RcRtcPbSetUserResource.RCRTCPBSetUserResource.Builder requestBuilder =
                    RcRtcPbSetUserResource.RCRTCPBSetUserResource.newBuilder();
            requestBuilder.setObjectName(objectName);
            // A null userProperties or extProperties array throws inside the try block and is
            // caught there. The request then stays null and the call fails through the wrapper
            // with a parameter error instead of propagating the exception.
            for (RTCStatusDate value : userProperties) {
                requestBuilder.addValueInfo(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder()
                        .setKey(value.getKey())
                        .setValue(value.getValue())
                        .build());
            }

            // The extra properties go into the content field of the request, and the user
            // properties above go into valueInfo. Both are converted one entry at a time from key
            // and value.
            for (RTCStatusDate statusData : extProperties) {
                requestBuilder.addContent(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder()
                        .setKey(statusData.getKey())
                        .setValue(statusData.getValue())
                        .build());
            }

            // Serialization happens only after both loops succeed, so a failure on any single
            // entry leaves the whole request unsent.
            param = requestBuilder.build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On this early exit the failure goes through the wrapper, so a sync caller gets it as
            // the returned result.
            if (protocolIllegalStateException(roomId, USER_SET_DATA, param, errorCode ->
                    attributeCallbackWrapper.onError(IRongCoreEnum.CoreErrorCode.valueOf(errorCode.getValue())))) {
                return attributeCallbackWrapper.getResult();
            }
        }
        // The wrapper receives the raw reply bytes directly. No decoding happens in this class for
        // this signal.
        IMLibRTCClient.getInstance().RTCSignaling(roomId, USER_SET_DATA, true, param, attributeCallbackWrapper);
        return attributeCallbackWrapper.getResult();
    }

    /**
     * 移除全局属性值
     *
     * @param roomId            房间 Id
     * @param type              属性类型
     * @param keys              属性健列表
     * @param messageContent    属性关联的消息内容
     * @param attributeCallback 结果回调
     */
    public void deleteAttributes(String roomId, RCAttributeType type, List<String> keys, MessageContent messageContent, IRCRTCResultCallback attributeCallback) {
        // A null or empty key list becomes an empty array, so the request then carries no keys at
        // all. For example, keys ["a","b"] become a two-element array that is added to the request
        // in the same order.
        String[] keyArray;
        if (keys != null && keys.size() > 0) {
            keyArray = new String[keys.size()];
            keys.toArray(keyArray);
        } else {
            keyArray = new String[0];
        }

        Pair<String, String> pair = parseMessageContent(messageContent);
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            // Deletion reuses the query-data request message. The operation is selected only by
            // the RTC_DELETE_ATTRIBUTE signal name below, and the object name and content from
            // parseMessageContent are attached the same way as for a set.
            param = RcRtcPbQueryData.RCRTCPBQueryDataRequest.newBuilder()
                    .setApiType(APIType.OUTER_DATA.getValue())
                    .setDataType(type.getValue())
                    .addAllKeys(Arrays.asList(keyArray))
                    .setObjectName(pair.first != null ? pair.first : "")
                    .setContent(pair.second != null ? pair.second : "")
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, RTC_DELETE_ATTRIBUTE, param, attributeCallback)) {
                return;
            }
        }
        // Like a set, this is sent with false as the third argument, and the reply body is not
        // read.
        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_DELETE_ATTRIBUTE, false, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                if (attributeCallback != null) {
                    attributeCallback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                if (attributeCallback != null) {
                    attributeCallback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * 获取全局属性值
     *
     * @param roomId            房间 Id
     * @param type              属性类型
     * @param keys              属性健列表
     * @param attributeCallback 结果回调
     */
    public void getAttributes(String roomId, RCAttributeType type, List<String> keys, IRCRTCResultDataCallback<Map<String, String>> attributeCallback) {
        // The same null-or-empty handling as in deleteAttributes: such a list produces a request
        // with no keys.
        String[] keyArray;
        if (keys != null && keys.size() > 0) {
            keyArray = new String[keys.size()];
            keys.toArray(keyArray);
        } else {
            keyArray = new String[0];
        }

        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            // Unlike deletion, a query carries no object name or content, only the API type, the
            // data type and the keys.
            param = RcRtcPbQueryData.RCRTCPBQueryDataRequest.newBuilder()
                    .setApiType(APIType.OUTER_DATA.getValue())
                    .setDataType(type.getValue())
                    .addAllKeys(Arrays.asList(keyArray))
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, RTC_QRY_DATA, param, attributeCallback)) {
                return;
            }
        }
        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_QRY_DATA, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    RcRtcPbQueryData.RCRTCPBQueryDataResponse result = RcRtcPbQueryData.RCRTCPBQueryDataResponse.newBuilder()
                            .mergeFrom(bytes)
                            .build();
                    // The size only pre-sizes the result map, and the map is built only when a
                    // callback is present to receive it.
                    int arrayLength = result.getMapList().size();

                    if (attributeCallback != null) {
                        HashMap<String, String> attributeMap = new HashMap<>(arrayLength);
                        // Entries are copied in reply order. If the reply held the same key twice,
                        // the later value would replace the earlier one in the map.
                        for (RcRtcPbQueryData.RCRTCPBQueryDataResponse.RCRTCPBQryDataMap item : result.getMapList()) {
                            attributeMap.put(item.getKey(), item.getValue());
                        }
                        attributeCallback.onSuccess(attributeMap);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    // A reply body that cannot be parsed reaches the callback as
                    // InvalidProtocolMessageError and is also reported under the query signal
                    // name.
                    invalidProtocolException(roomId, RTC_QRY_DATA, e.getMessage(), attributeCallback);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                if (attributeCallback != null) {
                    attributeCallback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * Returns an empty string when RongRTCUtils.isEmpty(list) is true. Otherwise it returns a JSON
     * array text in list order; for example, ["a","b"] becomes ["a","b"] with quoted elements.
     */
    private String attributeListToString(List<String> list) {
        String array = "";
        if (!RongRTCUtils.isEmpty(list)) {
            JSONArray jsonArray = new JSONArray();
            for (String key : list) {
                jsonArray.put(key);
            }
            array = jsonArray.toString();
        }
        return array;
    }
    //endregion 属性

    public String getVoIPInfo() {
        // Delegates directly to the IM library with no caching, so each call asks IMLibRTCClient
        // again.
        return IMLibRTCClient.getInstance().getVoIPInfo();
    }

    public String getUserId() {
        // Reads the current user id from RongCoreClient on every call. The viewer and KV reports
        // use this value.
        return RongCoreClient.getInstance().getCurrentUserId();
    }

    //region 3. 房间管理

    /**
     * 加入房间并获取房间信息
     */
    public void joinRoom(String roomId, RCRTCRoomType roomType, boolean autoPublish, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> initStatusCallBack) {
        ReportUtil.libTask(ReportUtil.TAG.JOINRTCROOMANDGETDATA, "roomId|uid|roomType|liveType",
                roomId, RongCoreClient.getInstance().getCurrentUserId(), roomType.getRoomType(), roomType.getMediaType());
        joinRTCRoom(roomId, roomType, "", "", new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> list, Object[] objects) {
                ReportUtil.libRes(ReportUtil.TAG.JOINRTCROOMANDGETDATA, "roomId|code", roomId, 0);
                if (initStatusCallBack != null) {
                    initStatusCallBack.onSuccess(list, objects);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.JOINRTCROOMANDGETDATA, "roomId|code|desc", roomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
                if (initStatusCallBack != null) {
                    initStatusCallBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * Shared by joinRoom and joinOtherRoom. It sends one user-data key/value pair with the join
     * request, then turns the reply into a list of users and an Object array of room data.
     */
    private void joinRTCRoom(String roomId, RCRTCRoomType roomType, String key, String value, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> initStatusCallBack) {
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            RcRtcPbJoinRoom.RCRTCPBKV userData = RcRtcPbJoinRoom.RCRTCPBKV.newBuilder().setKey(key).setValue(value).build();

            // The sync-data flag is set only when roomType.getRoomType() equals 2, and is false
            // for every other room type value.
            param = RcRtcPbJoinRoom.RCRTCPBJoinRequest.newBuilder().setRoomType(roomType.getRoomType())
                    .setLiveType(roomType.getMediaType())
                    .setUserData(userData)
                    .setSyncData(roomType.getRoomType() == 2)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The failure callback adapts an RTCErrorCode back to a CoreErrorCode of the same
            // numeric value, because the join callback only accepts core codes.
            if (protocolIllegalStateException(roomId, RTC_JOIN_DATA, param, new IRCRTCFailedCallback() {
                @Override
                public void onFailed(RTCErrorCode rtcErrorCode) {
                    if (initStatusCallBack != null) {
                        initStatusCallBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(rtcErrorCode.getValue()));
                    }
                }
            })) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_JOIN_DATA, true, param, new IRongCoreCallback.SyncCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    RcRtcPbJoinRoom.RCRTCPBJoinResponse res = RcRtcPbJoinRoom.RCRTCPBJoinResponse.newBuilder().mergeFrom(bytes).build();
                    // Holds up to three items, in this order: token, session id, room data map.
                    // Empty items are skipped rather than stored as placeholders, so positions
                    // shift. With an empty token, index 0 is the session id; with both strings
                    // empty, index 0 is the map.
                    List<Object> joinRtcRoomData = new ArrayList<>(3);
                    String token = res.getToken();
                    String sessionId = res.getSessionId();
                    Map<String, String> roomData = null;
                    // The map is created only when the reply holds room data, so an empty list
                    // leaves roomData null and adds nothing to the result array.
                    if (res.getRoomDataList().size() > 0) {
                        roomData = new HashMap<>();
                        // The lambda needs an effectively final reference, so entries are written
                        // through this alias of the same map.
                        Map<String, String> finalRoomData = roomData;
                        res.getRoomDataList().forEach(kv -> finalRoomData.put(kv.getKey(), kv.getValue()));
                    }

                    if (!TextUtils.isEmpty(token)) {
                        joinRtcRoomData.add(token);
                    }
                    if (!TextUtils.isEmpty(sessionId)) {
                        joinRtcRoomData.add(sessionId);
                    }
                    if (roomData != null && roomData.size() > 0) {
                        joinRtcRoomData.add(roomData);
                    }

                    List<RTCUser> publishUserList = new ArrayList<>();
                    List<RcRtcPbJoinRoom.RCRTCPBUserInfo> userInfoList = res.getUserDataList();
                    // Each user in the reply becomes one RTCUser carrying its id and a map of its
                    // user data, in reply order.
                    for (RcRtcPbJoinRoom.RCRTCPBUserInfo userInfo:userInfoList) {
                        RTCUser info = new RTCUser();
                        info.setUid(userInfo.getUserId());
                        HashMap<String,String> userDataMap = new HashMap<>();
                        for (RcRtcPbJoinRoom.RCRTCPBKV userData:userInfo.getUserDataList()) {
                            // Entries with a null object, an empty key or an empty value are
                            // dropped. A user whose data are all empty still appears, with an
                            // empty map.
                            if (userData != null && !TextUtils.isEmpty(userData.getKey()) && !TextUtils.isEmpty(userData.getValue())) {
                                userDataMap.put(userData.getKey(), userData.getValue());
                            }
                        }
                        info.setData(userDataMap);
                        publishUserList.add(info);
                    }

                    if (initStatusCallBack != null) {
                        // The callback receives the filtered user list and the variable-length
                        // array built above, whose layout the receiver has to inspect.
                        initStatusCallBack.onSuccess(publishUserList, joinRtcRoomData.toArray());
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    // When the join reply cannot be decoded, the room is left first, with no
                    // result callback. Only then is the caller told, so it is not left joined on
                    // the server while it sees a failure.
                    leaveRoom(roomId, null);
                    invalidProtocolException(roomId, RTC_JOIN_DATA, e.getMessage(), new IRCRTCFailedCallback() {
                        @Override
                        public void onFailed(RTCErrorCode rtcErrorCode) {
                            if (initStatusCallBack != null) {
                                // This branch always reports InvalidProtocolMessageError, whatever
                                // code invalidProtocolException passes in.
                                initStatusCallBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(RTCErrorCode.InvalidProtocolMessageError.getValue()));
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                if (initStatusCallBack != null) {
                    initStatusCallBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * 加入其他房间并获取房间信息
     */
    public void joinOtherRoom(String roomId, RCRTCRoomType roomType, String key, String value, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> initStatusCallBack) {
        // The join report logs the key but not the value, although the label lists both.
        ReportUtil.libTask(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|uid|roomType|liveType|key|value", roomId, RongCoreClient.getInstance().getCurrentUserId(), roomType.getRoomType(), roomType.getMediaType());
        joinRTCRoom(roomId, roomType, key, value, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> list, Object[] objects) {
                // Only the length of the extra result array is logged, or the text null when there
                // is none, so room data and tokens stay out of the report.
                ReportUtil.libRes(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|exParams|code", roomId, objects == null ? "null" : "length : " + objects.length, 0);
                if (initStatusCallBack != null) {
                    initStatusCallBack.onSuccess(list, objects);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code|desc", roomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
                if (initStatusCallBack != null) {
                    initStatusCallBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * 退出房间
     *
     * @param roomId     房间 Id
     * @param statusCall leaveRoom 回调
     */
    public void leaveRoom(String roomId, IRCRTCResultCallback statusCall) {
        // Leaves the room through quitRoom and only logs the outcome before forwarding it.
        // joinRTCRoom passes null here, which leaves the room without any result callback.
        quitRoom(roomId, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                FinLog.d(TAG, "exitRTCRoom success ");
                if (statusCall != null) {
                    statusCall.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                FinLog.e(TAG, "exitRTCRoom error = " + coreErrorCode);
                if (statusCall != null) {
                    statusCall.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * 发送离开其他房间消息
     *
     * @param roomId     房间 Id
     * @param statusCall 结果回调
     */
    public void sendleaveOtherRoomMessage(String roomId, IRCRTCResultCallback statusCall) {
        ReportUtil.libTask(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId", roomId);
        // Same exit signal as leaveRoom, with task, result and error reports added for the other
        // room.
        quitRoom(roomId, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|code", roomId, 0);
                if (statusCall != null) {
                    statusCall.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|code|desc", roomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
                if (statusCall != null) {
                    statusCall.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * Sends the exit signal with the room id both as the signaling target and inside the request
     * body. A null room id makes the generated setter throw, which is caught, so the call then
     * fails with a parameter error.
     */
    private void quitRoom(String roomId, IRongCoreCallback.ResultCallback<byte[]> statusCall) {
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbQuitRoom.RCRTCPBQuitRoom.newBuilder()
                    .setRoomId(roomId)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The check's failure is turned back into a core error code of the same value, because
            // this helper's callback type only accepts CoreErrorCode.
            if (protocolIllegalStateException(roomId, RTC_EXIT, param, new IRCRTCFailedCallback() {
                @Override
                public void onFailed(RTCErrorCode rtcErrorCode) {
                    if (statusCall != null) {
                        statusCall.onError(IRongCoreEnum.CoreErrorCode.valueOf(rtcErrorCode.getValue()));
                    }
                }
            })) {
                return;
            }
        }
        // The caller's callback is handed straight to the IM client, so its onSuccess receives the
        // raw reply bytes without decoding.
        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_EXIT, true, param, statusCall);
    }
    //endregion 房间管理

    //region 4. 设置监听，回调出去

    /**
     * 房间事件回调
     *
     * @param roomEventCallback 房间事件监听
     */
    public void setRTCRoomEventListener(SignalEventListener roomEventCallback) {
        // Registers a listener stub that forwards each raw event payload unchanged. With a null
        // roomEventCallback a listener is still registered, but it drops every event.
        IMLibRTCClient.getInstance().SetRTCRoomEventListener(new IRTCRoomEventListener.Stub() {
            @Override
            public void OnEventReceived(byte[] message) {
                if (roomEventCallback != null) {
                    roomEventCallback.OnEventReceived(message);
                }
            }
        });
    }
    //endregion

    public void setRTCUserState(String roomId, String userState, IRCRTCResultCallback callback) {
        // An empty state string fails at once with RongRTCCodeParameterError and nothing is sent.
        if (TextUtils.isEmpty(userState)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbSetUserState.RCRTCPBSetUserState.newBuilder().setState(userState).build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, RTC_USER_STATE, param, callback)) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_USER_STATE, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                if (callback != null) {
                    // The core code is read here through its code field rather than getValue(), as
                    // in the viewer and KV methods.
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.code));
                }
            }
        });
    }

    public void getRTCConfig(String model, String osVersion, long timeStamp, String sdkVersion, IRCRTCResultDataCallback<String> statusCall) {
        // The start report is written before validation, so a call rejected for empty arguments
        // still appears in reports, followed by its error.
        ReportUtil.libTask(ReportUtil.TAG.RTCCONFIG, "model|osVersion|timestamp|sdkVersion", model, osVersion, timeStamp, sdkVersion);
        // Model, OS version and SDK version must be non-empty. The timestamp is not checked and is
        // sent as given, including zero.
        if (TextUtils.isEmpty(model) || TextUtils.isEmpty(osVersion) || TextUtils.isEmpty(sdkVersion)) {
            ReportUtil.libError(ReportUtil.TAG.RTCCONFIG, "errorCode", RTCErrorCode.RongRTCCodeParameterError.getValue());
            if (statusCall != null) {
                statusCall.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbConfig.RCRTCPBConfigRequest.newBuilder()
                    .setDeviceModel(model)
                    .setOsVersion(osVersion)
                    .setTimestamp(timeStamp)
                    .setSdkVersion(sdkVersion)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // No room is involved, so the check reports an empty room id, and the signal itself is
            // sent with a null target.
            if (protocolIllegalStateException("", QRY_SPEC_RTC_CONF, param, statusCall)) {
                return;
            }
        }
        IMLibRTCClient.getInstance().RTCSignaling(null, QRY_SPEC_RTC_CONF, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    // The configuration comes back as one string. It is reported in full and then
                    // passed to the callback without being parsed here.
                    RcRtcPbConfig.RCRTCPBConfigResponse response = RcRtcPbConfig.RCRTCPBConfigResponse.newBuilder().mergeFrom(bytes).build();
                    String config = response.getConfig();
                    ReportUtil.libRes(ReportUtil.TAG.RTCCONFIG, "config", config);
                    if (statusCall != null) {
                        statusCall.onSuccess(config);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    invalidProtocolException("", QRY_SPEC_RTC_CONF, e.getMessage(), statusCall);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.RTCCONFIG, "errorCode", coreErrorCode.getValue());
                if (statusCall != null) {
                    statusCall.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    public void sendIMSignal(String roomId, MessageContent messageContent, IRongCoreCallback.ISendMessageCallback sendMessageCallback) {
        // Sends an ordinary IM message into the RTC room conversation with two empty string
        // arguments. The sending callback is passed through untouched, so its events come from
        // RongCoreClient directly.
        RongCoreClient.getInstance().sendMessage(Conversation.ConversationType.RTC_ROOM, roomId, messageContent, "", "", sendMessageCallback);
    }

    // region request,cancel,answer,finish
    public void requestJoinOtherRoom(String otherRoomId, String otherUserId, String roomId, int rtcTimeout, String inviteSessionId, String content, IRCRTCResultCallback callback) {
        // The invite is sent on roomId, the inviter's own room. inviteSessionId and content, the
        // invite info, are both sent as given.
        ReportUtil.libTask(ReportUtil.TAG.REQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "inviteInfo"), inviteSessionId, content);
        // Starts as an empty array rather than null. The zero-length test in the check still
        // rejects it when building fails.
        byte[] param = new byte[0];
        try {
            // The invitee's room and user, the timeout and the session id all go into the request,
            // so the receiving side gets the invite without this class keeping any record of it.
            param = RcRtcPbLiveInvite.RCRTCPBLiveInvite.newBuilder()
                    .setInviteeRoomId(otherRoomId)
                    .setInviteeUserId(otherUserId)
                    .setTimeoutTime(rtcTimeout)
                    .setInviteSessionId(inviteSessionId)
                    .setInviteInfo(content)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, RTC_INVITE, param, callback)) {
                return;
            }
        }

        // Success is reported with the session id only; failure adds the core code.
        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_INVITE, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.REQUESTJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.REQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "code"), inviteSessionId, coreErrorCode.getValue());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * Builds the cancel message as JSON naming both sides. For example, room r1 and user u1
     * cancelling an invite to user u2 in room r2 give
     * {"inviterRoomId":"r1","inviterUserId":"u1","inviteeRoomId":"r2","inviteeUserId":"u2"}. The
     * extra key is added only when extra is non-empty.
     */
    public void cancelRequestJoinOtherRoom(String otherRoomId, String otherUserId, String roomId, String userId, String inviteSessionId, String extra, IRCRTCResultCallback callback) {
        String content = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips a key whose value is null, so a null id is left out of the JSON instead
            // of being written as null.
            jsonObject.putOpt("inviterRoomId", roomId);
            jsonObject.putOpt("inviterUserId", userId);
            jsonObject.putOpt("inviteeRoomId", otherRoomId);
            jsonObject.putOpt("inviteeUserId", otherUserId);
            if (!TextUtils.isEmpty(extra)) {
                jsonObject.putOpt("extra", extra);
            }
            content = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The content is empty only when a JSONException stopped the build before toString ran,
        // because even an empty JSONObject prints as {}.
        if (TextUtils.isEmpty(content)) {
            ReportUtil.libError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "code"), inviteSessionId, RTCErrorCode.RongRTCCodeParameterError);
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "inviteInfo"), inviteSessionId, content);
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            // The JSON text travels as the invite info alongside the invitee ids and session id,
            // and the signal is sent on the inviter's room.
            param = RcRtcPbLiveCancel.RCRTCPBLiveCancel.newBuilder()
                    .setInviteeUserId(otherUserId)
                    .setInviteeRoomId(otherRoomId)
                    .setInviteInfo(content)
                    .setInviteSessionId(inviteSessionId)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, RTC_CANCEL_INVITE, param, callback)) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_CANCEL_INVITE, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {

            @Override
            public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "code"), inviteSessionId, coreErrorCode.getValue());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });
    }

    /**
     * Answers an invite from the invitee's side. myResponse is read even when agree is false, so
     * it must not be null. The answer goes out on otherRoomId, while roomId and userId name the
     * inviter.
     */
    public void responseJoinOtherRoom(String roomId, String userId, boolean agree, String extra, boolean autoMix, String otherRoomId, InviteInfo myResponse, String key, String inviteSessionId, IRCRTCResultCallback callback) {
        String MultiRoomValue = "";
        // Only an accepted invite gets a value here, made from the inviter's auto-mix flag in
        // myResponse, the invitee, this side's auto-mix flag and the session id. A declined one
        // keeps the empty string.
        if (agree) {
            PKInfo pkInfo = new PKInfo(userId, roomId, myResponse.getInviterUserAutoMix(), myResponse.getInviteeUserId(), otherRoomId, autoMix, inviteSessionId);
            MultiRoomValue = pkInfo.getJSON();
        }
        String content = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("inviteeUserId", myResponse.getInviteeUserId());
            jsonObject.putOpt("inviteeRoomId", otherRoomId);
            jsonObject.putOpt("inviterRoomId", roomId);
            jsonObject.putOpt("inviterUserId", userId);
            // The auto-mix flag is stored as a JSON boolean, not as text.
            jsonObject.putOpt("inviteeUserAutoMix", autoMix);
            if (!TextUtils.isEmpty(extra)) {
                jsonObject.putOpt("extra", extra);
            }
            // The multi-room key and value are written into the JSON only when accepting. A
            // decline sends just the ids, the auto-mix flag and any extra.
            if (agree) {
                jsonObject.putOpt("MultiRoomKey", key);
                jsonObject.putOpt("MultiRoomValue", MultiRoomValue);
            }
            content = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The report runs before the empty-content check, so it records the key, value and content
        // even for a call that is about to fail.
        ReportUtil.libTask(ReportUtil.TAG.RESPONSEJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "key", "value", "content"), inviteSessionId, key, MultiRoomValue, content);
        if (TextUtils.isEmpty(content)) {
            ReportUtil.libError(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId|code", inviteSessionId, RTCErrorCode.RongRTCCodeParameterError.getValue());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            // The answer code is 1 for accept and 0 for decline. The same key and value are sent
            // both in their own fields and inside the JSON content. A null key makes the build
            // throw, so the call fails with a parameter error.
            param = RcRtcPbLiveAnswer.RCRTCPBLiveAnswer.newBuilder()
                    .setAnswerCode(agree ? 1 : 0)
                    .setInviterUserId(userId)
                    .setInviterRoomId(roomId)
                    .setInviteSessionId(inviteSessionId)
                    .setContent(content)
                    .setKey(key)
                    .setValue(MultiRoomValue)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(otherRoomId, RTC_INVITE_ANSWER, param, callback)) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(otherRoomId, RTC_INVITE_ANSWER, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId|code", inviteSessionId, coreErrorCode.getValue());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });

    }

    /**
     * Ends a cross-room session by sending the hang-up on mainRoomId. The JSON stores mainRoomId
     * under inviteeRoomId and otherRoomId under inviterRoomId. For example, mainRoomId m and
     * otherRoomId o give {"inviteeRoomId":"m","inviterRoomId":"o","userId":...}.
     */
    public void finishOtherRoom(String otherRoomId, String extra, String mainRoomId, String inviteSessionId, String userId, String[] keys, IRCRTCResultCallback callback) {
        String content = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("inviteeRoomId", mainRoomId);
            jsonObject.putOpt("inviterRoomId", otherRoomId);
            jsonObject.putOpt("userId", userId);
            if (!TextUtils.isEmpty(extra)) {
                jsonObject.putOpt("extra", extra);
            }
            content = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Arrays.toString accepts a null array and prints null, so this report is written even
        // when keys is null.
        ReportUtil.libTask(ReportUtil.TAG.FINISHOTHERROOM, "roomId|mainRoomId|keys", otherRoomId, mainRoomId, Arrays.toString(keys));
        if (TextUtils.isEmpty(content)) {
            ReportUtil.libError(ReportUtil.TAG.FINISHOTHERROOM, "roomId|mainRoomId|code", otherRoomId, mainRoomId, RTCErrorCode.RongRTCCodeParameterError.getValue());

            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            // A null keys array makes Arrays.asList throw inside the try block, which leaves the
            // request null and ends the call with a parameter error.
            param = RcRtcPbLiveHangup.RCRTCPBLiveHangup.newBuilder()
                    .setOtherRoomId(otherRoomId)
                    .setInviteSessionId(inviteSessionId)
                    .setContent(content)
                    .addAllKey(Arrays.asList(keys))
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(mainRoomId, RTC_END_INVITE, param, callback)) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(mainRoomId, RTC_END_INVITE, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The success report passes only the main room id, with no field label.
                ReportUtil.libRes(ReportUtil.TAG.FINISHOTHERROOM, mainRoomId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.FINISHOTHERROOM, "roomId|mainRoomId|code", otherRoomId, mainRoomId, coreErrorCode.getValue());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                }
            }
        });

    }
    // endregion

    public void viewerJoinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<Object[]> callback) {
        // Viewers may join only live rooms. The meeting type is rejected before any request is
        // built, after the start report has been written.
        ReportUtil.libTask(ReportUtil.TAG.VIEWERJOINROOM, "roomId|uid|roomType|mediaType", roomId, getUserId(), roomType.getRoomType(), roomType.getMediaType());
        if(roomType == RCRTCRoomType.MEETING) {
            ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError, "Wrong room type");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // The defaults are video broadcast in a live-broadcast room. LIVE_AUDIO switches to audio,
        // LIVE_AUDIO_VIDEO stays video, and any other non-meeting type keeps the video default.
        // The room type sent is always live broadcast.
        RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType broadcastType = RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType.VIDEO;
        RcRtcPbViewerJoinRoom.RCRTCPBRoomType rtcPbRoomType = RcRtcPbViewerJoinRoom.RCRTCPBRoomType.LIVE_BROADCAST;
        if (roomType == RCRTCRoomType.LIVE_AUDIO) {
            broadcastType = RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType.AUDIO;
        } else if (roomType == RCRTCRoomType.LIVE_AUDIO_VIDEO) {
            broadcastType = RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType.VIDEO;
        }
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomRequest
                    .newBuilder()
                    .setRoomType(rtcPbRoomType)
                    .setBroadcastType(broadcastType)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, VIEWER_JOIN, param, callback)) {
                return;
            }
        }
        IMLibRTCClient.getInstance().RTCSignaling(roomId, VIEWER_JOIN, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Success is reported as soon as the reply arrives, before the token is checked
                // and before the key/value pull, so a later failure here adds an error report
                // after it.
                ReportUtil.libRes(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code", roomId, 0);
                try {
                    RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomResponse response = RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomResponse
                            .newBuilder()
                            .mergeFrom(bytes)
                            .build();
                    String token = response.getToken();
                    // An empty token means the viewer cannot use the join. The viewer is quit
                    // again with no result callback, and the caller gets a parameter error.
                    if(TextUtils.isEmpty(token)) {
                        viewerQuitRoom(roomId, null);
                        ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "The token received is empty.");
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                        }
                        return;
                    }

                    // Joining finishes only after the room's key/values are pulled. On success the
                    // callback receives an array holding the token first and the key/value map
                    // second.
                    pullKV(roomId, new IRCRTCResultDataCallback<Map<String, String>>() {
                        @Override
                        public void onSuccess(Map<String, String> keyValues) {
                            if(callback != null) {
                                callback.onSuccess(new Object[]{token, keyValues});
                            }
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            // When the pull fails, the viewer leaves the room and the caller gets
                            // the pull's own error code, not a join error.
                            viewerQuitRoom(roomId, null);
                            ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getReason());
                            if(callback != null) {
                                callback.onFailed(errorCode);
                            }
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    // Here a reply that cannot be decoded is reported as
                    // InvalidProtocolMessageError without quitting the room, unlike the
                    // empty-token and failed-pull paths.
                    invalidProtocolException(roomId, VIEWER_JOIN, e.getMessage(), callback);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.code));
                }
            }
        });
    }

    /**
     * Uses the same quit request message as a normal exit, but the VIEWER_EXIT signal name selects
     * the viewer variant.
     */
    public void viewerQuitRoom(String roomId, IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.VIEWERQUITROOM, "roomId|uid", roomId, getUserId());
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            param = RcRtcPbQuitRoom.RCRTCPBQuitRoom
                    .newBuilder()
                    .setRoomId(roomId)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (protocolIllegalStateException(roomId, VIEWER_EXIT, param, callback)) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(roomId, VIEWER_EXIT, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {

            @Override
            public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.VIEWERQUITROOM, "roomId|code", roomId, 0);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.VIEWERQUITROOM, "roomId|code|desc", roomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.code));
                }
            }
        });
    }

    public void pullKV(String roomId, IRCRTCResultDataCallback<Map<String, String>> callback) {
        ReportUtil.libTask(ReportUtil.TAG.PULL_KV, "roomId|uid", roomId, getUserId());
        // An empty room id fails here, before any request is built, because the room is named only
        // inside the request body.
        if (TextUtils.isEmpty(roomId)) {
            ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError, "roomId is empty.");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        byte[] param = EMPTY_ELEMENT_DATA;
        try {
            // The request always carries the room id and a timestamp of 0, whatever keys the
            // caller may already hold.
            param = RcRtcPbPullKv.RCRTCPBPullKVRequest
                    .newBuilder()
                    .setRoomId(roomId)
                    .setTimestamp(0L)
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The signal is addressed to no room; the room id travels only in the request body.
            // The report in the check therefore shows a null room id.
            if (protocolIllegalStateException(null, RTC_PULL_KV, param, callback)) {
                return;
            }
        }

        IMLibRTCClient.getInstance().RTCSignaling(null, RTC_PULL_KV, true, param, new IRongCoreCallback.ResultCallback<byte[]>() {

            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    RcRtcPbPullKv.RCRTCPBPullKVResponse response = RcRtcPbPullKv.RCRTCPBPullKVResponse
                            .newBuilder()
                            .mergeFrom(bytes)
                            .build();

                    if (response != null) {
                        ReportUtil.libRes(ReportUtil.TAG.PULL_KV, "roomId|response", roomId, response.toString());
                        if (callback != null) {
                            // The map is sized from the entry count. A key that appears more than
                            // once keeps its last value.
                            Map<String, String> entriesMap = new HashMap<>(response.getEntriesCount());
                            for (RcRtcPbPullKv.RCRTCPBKVEntity entity : response.getEntriesList()) {
                                entriesMap.put(entity.getKey(), entity.getValue());
                            }
                            callback.onSuccess(entriesMap);
                        }
                    } else {
                        ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "The return value of pull kV is null.");
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    invalidProtocolException(roomId, RTC_PULL_KV, e.getMessage(), callback);
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|code|desc", roomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.code));
                }
            }
        });
    }

    // region 错误处理，Helper
    private void invalidProtocolException(String roomId, String signalName, String message, IRCRTCFailedCallback failedCallback) {
        // Reports an undecodable reply under the given room and signal name, then fails the
        // callback with InvalidProtocolMessageError. It sends nothing and undoes nothing; any
        // cleanup is done by the caller.
        ReportUtil.libError(ReportUtil.TAG.INVALID_PROTOCOL, "roomId|signalingName|desc", roomId, signalName, message);
        if (failedCallback != null) {
            failedCallback.onFailed(RTCErrorCode.InvalidProtocolMessageError);
        }
    }

    /**
     * Returns true when the request buffer is null or zero-length, after reporting it and failing
     * the callback with RongRTCCodeParameterError. Every caller returns immediately on true.
     * Because the test is on length, a request that serializes to zero bytes is refused just like
     * one left null by a failed build.
     */
    private boolean protocolIllegalStateException(String roomId, String signalName, byte[] content, IRCRTCFailedCallback failedCallback) {
        if (content == null || content.length == 0) {
            ReportUtil.libError(ReportUtil.TAG.INVALID_PROTOCOL, "roomId|signalingName|desc", roomId, signalName, "Did not write as much data as expected.");
            if (failedCallback != null) {
                failedCallback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return true;
        }
        return false;
    }
    //endregion

    private Pair<String, String> parseMessageContent(MessageContent messageContent) {
        String objName = "";
        String content = "";
        if (messageContent != null) {
            // The object name is taken from the MessageTag annotation on the content's class.
            // getAnnotation returns null for a class without it, which then throws here.
            MessageTag messageTag = messageContent.getClass().getAnnotation(MessageTag.class);
            objName = messageTag.value();
            // The encoded bytes are decoded with the platform default charset, which is UTF-8 on
            // Android, and the result is sent as the text content.
            content = new String(messageContent.encode());
        }

        // The pair is object name first and content second. For null input, both are empty
        // strings.
        return Pair.create(objName, content);
    }

}
