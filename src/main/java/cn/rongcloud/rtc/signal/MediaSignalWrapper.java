/*
 * Sends JSON POST requests to a media server to exchange SDP, report changed video resolutions,
 * leave a room, subscribe to or leave a live broadcast, and push an MCU configuration. The address
 * comes from getMediaServer. It prefers a clusterId learned from a successful SDP or live
 * response, then a URL set at runtime, then an ordered address list. parseVoIPInfo builds that
 * list from configuration or IM navigation data, and a sniff after the IM connection comes up may
 * re-rank it. When a request fails, most calls move to the next entry of that list by index. SDP
 * exchange also fetches a new RTC token once when the server rejects the current one.
 */
package cn.rongcloud.rtc.signal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferListener;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.DeviceUtils;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address state lives partly in instance fields (clusterId, mOrderedMediaServer, mediaServerIndex,
 * rtcToken) and partly in static fields (mediaServer and the two server URLs), so the static part
 * is shared by every instance in the process.
 */
public class MediaSignalWrapper {

    /**
     * The engineType value that parseVoIPInfo looks for in the navigation "callEngine" array;
     * entries with any other type are ignored.
     */
    private static final int ENGINE_RTC = 4;
    /**
     * Sent as the RoomType header on live subscription requests, which have no room type of their
     * own at the call site.
     */
    private static final int LIVE_ROOM_TYPE = 2;
    private static final String TAG = "MediaSignalWrapper";
    /**
     * Sent both as the Token header of every request built by getRequestBuilder and as the "token"
     * field of SDP and exit bodies. sendSDPOffer replaces it after a token refresh, and quit
     * clears it.
     */
    private String rtcToken;

    private IMSignalWrapper mImSignal;
    /**
     * Set true when a sniff starts and back to false in either the success or the failure
     * callback.
     */
    private boolean isSniffing;

    /**
     * Static, so setMediaServerUrl on any instance affects all of them. An empty value means no
     * URL was set. When non-empty it outranks the ordered list in getMediaServer and outranks the
     * configured URL in parseVoIPInfo.
     */
    private static String RONG_RTC_MEDIA_SERVER_URL = "";
    /**
     * parseVoIPInfo uses this as the media server only when its text contains "http"; otherwise it
     * is ignored.
     */
    private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";
    private static String mediaServer; // 配置或导航得到的 media server 首选地址
    /**
     * Only the sniff success handler writes this index. The next sniff merge keeps list entries
     * from this position onward and drops those before it.
     */
    private int mediaServerIndex; // 当前选择的 address 的索引位置
    private String clusterId;      // 若 SDP 交换等请求的响应中有 clusterId 则使用，否则使用请求时的 media server 地址
    private String[] mOrderedMediaServer;   // request media url
    /**
     * Filled from the navigation entry's "maxStreamCount". It stays 0 until navigation is parsed,
     * and getMaxStreamCount maps 0 to a default.
     */
    private int maxStreamCount;
    /**
     * Starting at 0 lets the first CONNECTED event pass the two-hour check, because the current
     * time minus 0 is far above two hours.
     */
    private long lastSnifferTime = 0;

    /* restApi */
    private static String EXCHANGE_SDP = "/exchange";
    private static String CHANGERESOLUTION = "/server/resolution/change";
    private static String EXIT = "/exit";
    private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

    /**
     * The constructor does no network or parsing work. The address list is built later, on the
     * first CONNECTED event or the first getMediaServer call that finds it empty.
     */
    public MediaSignalWrapper(
            IMSignalWrapper imSignal,
            IUpdateUdpObfuscationKeyListener obfuscationListener) {
        mObfuscationKeyListener = obfuscationListener;
        mImSignal = imSignal;
    }

    public String getRtcToken() {
        return rtcToken;
    }

    public void setRtcToken(String rtcToken) {
        FinLog.i(TAG, "setRtcToken :: "+rtcToken);
        this.rtcToken = rtcToken;
    }

    /**
     * The new URL is used by the next getMediaServer call only if no clusterId has been learned
     * yet, because clusterId is checked first.
     */
    public void setMediaServerUrl(String url) {
        RONG_RTC_MEDIA_SERVER_URL = url;
        FinLog.d(TAG, "setMediaServerUrl as:: " + url);
    }

    /**
     * 返回一个可用的 MediaServerAddress 用来请求
     * 1.优先使用 SDPExchange 返回的集群地址
     * 2.通过 setMediaServerUrl 设置的地址
     * 3.mOrderedMediaServer 中第一个非空的地址
     */
    private String getMediaServer() {
        // Once a response has set clusterId, it wins over every other source until reset() clears
        // it.
        if (!TextUtils.isEmpty(clusterId)) {
            return clusterId;
        }

        if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            return RONG_RTC_MEDIA_SERVER_URL;
        }

        // The list is built lazily. If it is still null or empty after one parse attempt, null is
        // returned to the caller.
        if (mOrderedMediaServer == null || mOrderedMediaServer.length==0) {
            FinLog.i(TAG, "getMediaServer() return null !");
            parseVoIPInfo();
            if (mOrderedMediaServer == null || mOrderedMediaServer.length==0) {
                return null;
            }
        }

        String nextAddress = "";
        for (int i=0 ; i<mOrderedMediaServer.length ; i++) {
            if (!TextUtils.isEmpty(mOrderedMediaServer[i])) {
                nextAddress = mOrderedMediaServer[i];
                break;
            }
        }
        FinLog.i(TAG, "Valid media server address :" + nextAddress);
        return nextAddress;
    }

    /**
     * 连接状态改变，如果连接成功，进行一次嗅探
     *
     * @param status 连接状态
     */
    public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        RLog.i(TAG, "onIMConnectChanged status "+status);
        // Navigation is parsed here only while the list has never been built and the IM link has
        // just connected, so later reconnects keep the existing list.
        if (mOrderedMediaServer == null &&
                status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            parseVoIPInfo();
        }
        // 两个小时内没有进行过嗅探，并且不在房间内，就进行嗅探
        if (((System.currentTimeMillis() - lastSnifferTime) >= TWO_HOURS) &&
                status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED &&
                !RTCEngineImpl.getInstance().isInRoom() &&
                mediaServer != null && !TextUtils.isEmpty(mediaServer)) {
            RLog.i(TAG, "onIMConnectChanged sniff ");
            isSniffing = true;
            lastSnifferTime = System.currentTimeMillis();
            SnifferManager.getInstance().snifferServer(mediaServer, new SnifferListener() {
                @Override
                public void onSuccess(SnifferInfo snifferInfo) {
                    RLog.i(TAG, "sniff success() :");
                    printOrderedServer("before sniff host add ", mOrderedMediaServer);
                    try {
                        // Merge example: list [A, B, C] with mediaServerIndex 1 and sniffed hosts
                        // [X, Y] gives servers = 2 and newOrdered = [X, Y, B, C]. A is dropped and
                        // the index becomes 2. A later sniff therefore drops X and Y, keeping only
                        // B, C and its own hosts.
                        int servers = mOrderedMediaServer.length - mediaServerIndex;
                        String[] newOrdered = new String[snifferInfo.getOrderedHosts().size() + servers];
                        String[] hosts = snifferInfo.getOrderedHosts().toArray(new String[0]);
                        System.arraycopy(hosts, 0, newOrdered, 0, hosts.length);
                        System.arraycopy(mOrderedMediaServer,
                                mediaServerIndex,
                                newOrdered,
                                hosts.length,
                                servers);
                        mediaServerIndex = hosts.length;
                        mOrderedMediaServer = newOrdered;
                    }catch (Exception e) {
                        FinLog.e(TAG, "handle sniffer result error: "+e.getMessage());
                    }
                    printOrderedServer("after sniff host add ", mOrderedMediaServer);
                    isSniffing = false;
                }

                @Override
                public void onFailed() {
                    isSniffing = false;
                    RLog.i(TAG, "sniff failed()");
                }
            });
        }
    }

    /**
     * Logs the entries joined by ", " after removing the final separator. A null array only logs a
     * note.
     */
    private void printOrderedServer(String prefix, String[] orderedServer) {
        if (orderedServer == null ) {
            FinLog.i(TAG, "printOrderedServer orderedServer is null!");
            return;
        }
        StringBuilder orderedAddr = new StringBuilder();
        for (String s: orderedServer) {
            orderedAddr.append(s).append(", ");
        }
        FinLog.i(TAG, prefix + "printOrderedServer: " + orderedAddr.substring(0, orderedAddr.length() - 2));
    }

    /**
     * 根据配置项或导航信息，确定 mOrderedMediaServer 顺序，并把首选地址赋给 mediaServer
     * 1.配置的 server 地址
     * 2.通过 setMediaServerUrl 设置的地址
     * 3.导航信息中 RTC 引擎的 mediaServer 及 backupMediaServer
     */
    private void parseVoIPInfo() {

        // Priority order: the configured URL is taken first, and a runtime URL set with
        // setMediaServerUrl overrides it. If either yields an address, the list holds just that
        // one entry and navigation data is not read at all.
        if (RONG_RTC_CONFIG_SERVER_URL.contains("http")){
            mediaServer = RONG_RTC_CONFIG_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as configured: "+mediaServer);
        }

        if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            mediaServer = RONG_RTC_MEDIA_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as set: "+mediaServer);
        }

        if (!TextUtils.isEmpty(mediaServer)) {
            mOrderedMediaServer = new String[] {mediaServer};
            mediaServer = solveAddress();
            return;
        }

        try {
            // The navigation info is a JSON string from the IM library. When it is empty the
            // method returns and leaves the list untouched, so getMediaServer may still return
            // null.
            String info = IMLibRTCClient.getInstance().getVoIPInfo();

            if (TextUtils.isEmpty(info)) {
                FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
                return;
            }
            ReportUtil.libStatus(ReportUtil.TAG.RTCNAVIDATA, "navi", info);
            boolean isCallEngineExisted = false;
            JSONObject json = new JSONObject(info);
            // callEngine 的 类型 RTC 和 Call
            JSONArray callEngine = json.getJSONArray("callEngine");
            for (int i = 0; i < callEngine.length(); i++) {
                JSONObject single = (JSONObject) callEngine.get(i);
                // Each matching entry rebuilds the list from scratch, so if several entries have
                // the RTC engine type, the last one determines the addresses and maxStreamCount.
                if (single.getInt("engineType") == ENGINE_RTC) {
                    isCallEngineExisted = true;
                    mediaServer = single.getString("mediaServer");
                    mOrderedMediaServer = new String[1];
                    mOrderedMediaServer[0] = mediaServer;
                    maxStreamCount = single.getInt("maxStreamCount");

                    // Backups are appended after the primary, giving [primary, backup1, backup2,
                    // ...]. Failover walks them in that order.
                    JSONArray backupArray = single.optJSONArray("backupMediaServer");
                    FinLog.i(TAG, "backupMediaServers::" + backupArray);
                    if (backupArray != null) {
                        int bSize = backupArray.length();
                        int oSize = mOrderedMediaServer.length;
                        String[] newSet = new String[bSize + oSize];
                        for (int j = 0; j < oSize; j++) newSet[j] = mOrderedMediaServer[j];
                        for (int j = 0; j < bSize; j++) newSet[oSize+j] = backupArray.optString(j);
                        mOrderedMediaServer = newSet;
                    }

                    // "timeOut" is in seconds and is turned into milliseconds on the shared
                    // default HttpClient, so it changes the connect timeout for every request made
                    // through HttpClient.getDefault(). For example, 5 becomes 5000.
                    if (single.has("timeOut")) {
                        int timeOut = single.optInt("timeOut");
                        if (timeOut > 0) {
                            FinLog.d(TAG, "change timeOut as nav config : " + timeOut);
                            HttpClient.getDefault().CONNECT_TIME_OUT = timeOut * 1000;
                        }
                    }
                    mediaServer = solveAddress();
                    printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
                }
            }
            if (!isCallEngineExisted) {
                FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " + info);
            }
        } catch (Exception e) {
            FinLog.e(TAG, "parseVoIPInfo error: "+e.getMessage());
        }
    }

    private String solveAddress() {
        if (mOrderedMediaServer!=null) {
            for (int i=0; i<mOrderedMediaServer.length; i++) {
                String address = mOrderedMediaServer[i];
                if (!address.contains("http"))
                    mOrderedMediaServer[i] =PREFIX_HTTPS + address;
            }
            FinLog.d(TAG, "mOrderedMediaServer = "+Arrays.toString(mOrderedMediaServer));
            return mOrderedMediaServer[0];
        } else return mediaServer;
    }


    /**
     * 与音视频服务器交换 SDP
     *
     * @param roomId      房间号
     * @param offerSdp    SDP 信息 json
     * @param pubResource 发布的资源列表
     * @param subResource 订阅的资源列表
     * @param roomType    房间模式
     * @param autoMixInfo 跨房间合流规则
     * @param callback    返回成功，服务器解析的信息
     */
    public void sendSDPOffer(
            final String roomId,
            SessionDescription offerSdp,
            final String clientSessionId,
            List<? extends IStreamResource> pubResource,
            List<? extends IStreamResource> subResource,
            RCRTCRoomType roomType,
            String autoMixInfo,
            String scenario,
            final IRCRTCResultDataCallback<ExchangeSDPDataResult> callback
    ) {
        // Starts at the preferred address with index getBackupMediaServerIndex(), which is 0. The
        // first failover therefore goes to list entry 1, even when the address first tried was a
        // clusterId or the runtime URL.
        sendSDPOffer(roomId, offerSdp, getMediaServer(), false, clientSessionId,
                getBackupMediaServerIndex(),
                pubResource, subResource, roomType.getRoomType(), roomType.getMediaType(),
                autoMixInfo, scenario, callback);
    }

    private void sendSDPOffer(
            final String roomId,
            SessionDescription offerSdp,
            final String mediaServerAddress,
            final boolean isRetry,
            final String clientSessionId,
            final int backupMediaServerIndex,
            final List<? extends IStreamResource> pubResource,
            final List<? extends IStreamResource> subResource,
            final int roomType,
            final int mediaType,
            final String autoMixInfo,
            final String scenario,
            final IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {

        // Input is checked in order, room id then token. Either failure answers the callback at
        // once and sends no request.
        if (TextUtils.isEmpty(roomId)) {
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }

        if (TextUtils.isEmpty(rtcToken)) {
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                    "roomId|code|desc",
                    roomId,
                    RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(),
                    RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
            return;
        }

        JSONObject body = new JSONObject();

        try {
            JSONObject jsonSdp = new JSONObject();

            // The scenario string travels as the "role" field of the extend object, next to
            // per-track resolutions and the audio scenario of the published streams.
            JSONObject extendInfo = getExtentInfo(pubResource, scenario);
            JSONArray subscribeListArray = parseSubscribeList(subResource);

            ReportUtil.libTask(ReportUtil.TAG.SDPEXCHANGE,
                    "roomId|mediaUrl|isRetry|subList|sdp",
                    roomId,
                    mediaServerAddress,
                    isRetry,
                    subscribeListArray.toString(),
                    offerSdp.toJsonString());

            // The SDP type is sent as the lower-cased enum name, so OFFER becomes "offer".
            jsonSdp.put("type",offerSdp.type.name().toLowerCase());
            jsonSdp.put("sdp", offerSdp.description);

            body.put("sdp", jsonSdp);
            body.put("subscribeList", subscribeListArray);
            body.put("resolutionInfo",getResolutionInfo(pubResource));
            body.put("token", rtcToken);
            body.put("extend", extendInfo);

            // 设置跨房间合流规则
            if ((roomType==RCRTCRoomType.LIVE_AUDIO.getRoomType() || roomType==RCRTCRoomType.LIVE_AUDIO_VIDEO.getRoomType())
                    && !TextUtils.isEmpty(autoMixInfo)) {
                body.put("pushOtherRooms", new JSONArray(autoMixInfo));
                FinLog.i(TAG, "sendSDPOffer autoMixJSON: "+autoMixInfo);
                ReportUtil.libStatus(ReportUtil.TAG.SDPEXCHANGE, "pushOtherRooms", autoMixInfo);
            }
            FinLog.i(TAG, "sendSDPOffer extend: "+extendInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc",
                    roomId,
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            return;
        }

        // start request
        Request request = getRequest(roomId, roomType, clientSessionId, EXCHANGE_SDP, mediaServerAddress, body);
        HttpClient.getDefault().request(
                request,
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            String errorCode = response.getString("resultCode");
                            int code = Integer.parseInt(errorCode);
                            // On success the shared retry counter is cleared and the cluster
                            // address is updated before the answer is parsed. If parsing then
                            // fails, later requests already use the new address.
                            if (code == RESPONSE_OK) {
                                retry = 0;
                                changeMediaServer2ClusterId(mediaServerAddress, response);

                                JSONObject jsonSdp = response.getJSONObject("sdp");
                                String sdp = jsonSdp.getString("sdp");
                                String type = jsonSdp.getString("type");
                                // Any type other than "offer", including a missing or unknown one,
                                // is treated as an answer.
                                SessionDescription.Type sdpType = SessionDescription.Type.ANSWER;

                                if (!TextUtils.isEmpty(type)) {
                                    if (type.equals("answer")) {
                                        sdpType = SessionDescription.Type.ANSWER;
                                    } else if (type.equals("offer")) {
                                        sdpType = SessionDescription.Type.OFFER;
                                    }
                                }
                                SessionDescription answerSdp = new SessionDescription(sdpType, sdp);
                                JSONArray publishListArray = response.getJSONArray("publishList");
                                FinLog.d(TAG, "sendSDPOffer success res = \n" + publishListArray.toString());
                                JSONObject urls = null;
                                String urlsInfo = "";
                                // "urls" is optional. The result carries null when it is absent or
                                // not an object, and the report then shows an empty string.
                                if (response.has("urls")) {
                                    urls = response.optJSONObject("urls");
                                    if(urls != null) urlsInfo = urls.toString();
                                }
                                parseUDPObfuscation(response);

                                List<MediaResourceInfo> publish = parsePublishList(publishListArray);
                                List<MediaResourceInfo> publishMcu = null;
                                // publishListArray is reassigned to the MCU list when present, so
                                // the report below logs the MCU list rather than the normal
                                // publish list.
                                if (response.has("mcuPublishList")) {
                                    publishListArray = response.getJSONArray("mcuPublishList");
                                    publishMcu = parsePublishList(publishListArray);
                                }
                                ReportUtil.libRes(ReportUtil.TAG.SDPEXCHANGE,
                                        "roomId|liveInfo|clusterId|code|pubList|sdp",
                                        roomId,
                                        urlsInfo,
                                        clusterId,
                                        0,
                                        publishListArray.toString(),
                                        answerSdp.toJsonString());
                                if (callback != null)
                                    callback.onSuccess(new ExchangeSDPDataResult(answerSdp, publish,
                                            urls, publishMcu));
                            } else {
                                // Codes are mapped through RTCErrorCode.valueOf. Only the two
                                // token-related codes lead to a token refresh; every other code
                                // fails the call directly.
                                RTCErrorCode errorCodeEnum = RTCErrorCode.valueOf(code);
                                if (errorCodeEnum == RTCErrorCode.RongRTCCodeTokenExpired ||
                                        errorCodeEnum == RTCErrorCode.RongRTCCodeTokenNotInRoom) {
                                    ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                                            "roomId|code|desc",
                                            roomId,
                                            errorCodeEnum.getValue(),
                                            result);
                                    // retry is a field shared by every SDP exchange on this
                                    // wrapper. The first token-expired or not-in-room answer
                                    // fetches a fresh token and resends to the same server. A
                                    // second one in a row fails with that code and resets the
                                    // counter, as a success does.
                                    if (retry > 0) {
                                        retry = 0;
                                        if (callback != null) callback.onFailed(errorCodeEnum);
                                    } else {
                                        retry++;
                                        // The token is fetched synchronously on the thread running
                                        // this response callback, using the room type and media
                                        // type that the public method split out of RCRTCRoomType.
                                        AsyncResult<String> asyncResult = mImSignal.syncGetRTCToken(
                                                roomId,
                                                roomType,
                                                mediaType);

                                        if (asyncResult.isFailed()) {
                                            retry = 0;
                                            if (callback != null) callback.onFailed(asyncResult.getErrorCode());
                                            return;
                                        }

                                        rtcToken = asyncResult.getData();
                                        // The resend goes to the same address with the same
                                        // isRetry flag and backup index, so the failover position
                                        // is kept while the token changes.
                                        sendSDPOffer(roomId, offerSdp, mediaServerAddress, isRetry, clientSessionId,
                                                backupMediaServerIndex, pubResource, subResource,
                                                roomType, mediaType, autoMixInfo, scenario,
                                                callback);
                                    }
                                } else {
                                    ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                                            "roomId|code|desc",
                                            roomId,
                                            errorCodeEnum.getValue(),
                                            result);
                                    if (callback != null) callback.onFailed(errorCodeEnum);
                                }
                            }
                        } catch (JSONException e) {
                            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                                    "roomId|code|desc",
                                    roomId,
                                    RTCErrorCode.JsonParseError.getValue(),
                                    "Exception: " + e.getMessage() +" , result: "+result);
                            // A response that is not valid JSON, or that lacks a required field,
                            // is treated like a transport failure and moves on to the next
                            // address.
                            retrySendSDPOffer(roomId, offerSdp, clientSessionId,
                                    backupMediaServerIndex, RTCErrorCode.JsonParseError,
                                    pubResource, subResource,
                                    roomType, mediaType, autoMixInfo, scenario,
                                    callback);
                        } catch (Exception e) {
                            // Other exceptions, such as a non-numeric "resultCode" rejected by
                            // Integer.parseInt, fail with UnknownError and do not try another
                            // address.
                            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                                    "roomId|code|desc",
                                    roomId,
                                    RTCErrorCode.UnknownError.getValue(),
                                    "Exception: " + e.getMessage() + " , result: " + result);
                            if (callback != null) callback.onFailed(RTCErrorCode.UnknownError);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, 2,
                                "roomId|code|desc",
                                roomId,
                                code,
                                "sendSDPOffer onFailure");
                        // Transport failures map the HTTP-level code to an RTCErrorCode. That code
                        // is reported only once no further address is left.
                        retrySendSDPOffer(roomId, offerSdp, clientSessionId,
                                backupMediaServerIndex, RTCErrorCode.valueOf(code),
                                pubResource, subResource,
                                roomType, mediaType, autoMixInfo, scenario,
                                callback);

                    }
                });
    }

    /**
     * Reports the new resolutions, then sends them starting at the preferred address with index
     * -1. The resultCode is parsed here, while changeResolution only handles transport failover.
     */
    public void onResolutionChanged(final String roomId, RCRTCRoomType roomType, String clientSessionId, List<? extends IStreamResource> streamList, final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.RESOLUTIONCHANGED,
                "roomId|roomType|resolutionInfo",
                roomId,
                roomType,
                getResolutionInfo(streamList).toString());
        changeResolution(roomId, roomType.getRoomType(), clientSessionId, getMediaServer(), streamList,-1,
                new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            String resultCode = object.getString("resultCode");
                            int code = Integer.parseInt(resultCode);
                            // Only 10000 counts as success. An unparsable body or resultCode ends
                            // in RongRTCCodeParameterError.
                            if (code == RESPONSE_OK) {
                                FinLog.v(TAG, "onResolutionChanged() success");
                                ReportUtil.libRes(ReportUtil.TAG.RESOLUTIONCHANGED,
                                        "code",
                                        0);
                                if (callback != null) callback.onSuccess();
                            } else {
                                RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
                                ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED,
                                        "code|msg",
                                        errorCode.getValue(), result);
                                if (callback != null) callback.onFailed(errorCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED,
                                    "code|msg",
                                    RTCErrorCode.RongRTCCodeParameterError.getReason(),
                                    result);
                            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED,
                                "code|msg",
                                errorCode.getValue(), errorCode.getReason());
                        if (callback != null) callback.onFailed(errorCode);
                    }
                });
    }

    /**
     * The body carries only "resolutionInfo", and the token travels in the header. Index example
     * with list [A, B] starting at -1: needRetry(-1) checks 2 > 0, so A (index 0) is tried;
     * needRetry(0) checks 2 > 1, so B is tried; needRetry(1) fails, so the last code is reported.
     */
    private void changeResolution(final String roomId, final int roomType, final String clientSessionId, final String serverAddress, final List<? extends IStreamResource> streamList, final int backupMediaServerIndex, final IRCRTCResultDataCallback<String> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("resolutionInfo",getResolutionInfo(streamList));
            FinLog.i(TAG, "changeResolution:: "+body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            return ;
        }

        Request request = getRequest(roomId, roomType, clientSessionId, CHANGERESOLUTION, serverAddress,body,false);
        HttpClient.getDefault().request(
                request,
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResponse(String result) {
                        // Every HTTP response is passed on raw, so a server error code in the body
                        // never triggers failover.
                        if (callback != null) callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (needRetry(backupMediaServerIndex)) {
                            changeResolution(roomId, roomType, clientSessionId, mOrderedMediaServer[backupMediaServerIndex+1],
                                    streamList, backupMediaServerIndex+1, callback);
                        } else {
                            if (callback != null) callback.onFailed(RTCErrorCode.valueOf(code));
                        }
                    }
                });
    }

    public void quit(final String roomId, RCRTCRoomType roomType, final String clientSessionId, final IRCRTCResultCallback callback) {
        // Leaves the room through the preferred address. The generic request helper then fails
        // over from index 0 onwards.
        quit(roomId, roomType.getRoomType(), clientSessionId, getMediaServer(), callback);
    }

    /** requests **/
    private void quit(final String roomId, final int roomType, final String clientSessionId, final String serverAddress, final IRCRTCResultCallback callback) {
        // With no room id the call fails as not-in-room and no exit request is sent.
        if (TextUtils.isEmpty(roomId)) {
            if(callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }

        ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM,
                "roomId|mediaUrl ",
                roomId,
                serverAddress);

        JSONObject body = new JSONObject();
        // The token is captured now so that the response handler can tell whether a newer token
        // has replaced it in the meantime.
        final String token = getRtcToken();
        try {
            body.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                    RTCErrorCode.RongRTCCodeParameterError,
                    "roomId", roomId);
            if(callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
        }

        request(roomId, roomType, clientSessionId, EXIT, serverAddress, body, false, getBackupMediaServerIndex(), new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String resultCode = object.getString("resultCode");
                    // The token sent is cleared as soon as a resultCode is read, whether or not
                    // it means success, unless a later join has set another one meanwhile. It
                    // survives only when the response cannot be parsed.
                    if (TextUtils.equals(getRtcToken(), token)) setRtcToken(null);
                    // The string "10000" matches RESPONSE_OK. Other codes are parsed to an int for
                    // the error callback.
                    if (resultCode.equals("10000")) {
                        ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, roomId);
                        if (callback != null) callback.onSuccess();
                    } else {
                        ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                                "roomId|code|desc",
                                roomId,
                                resultCode,
                                "Server Result: " + result);
                        if (callback != null) {
                            // A resultCode that is not a number becomes -1 before it is mapped to
                            // an RTCErrorCode.
                            int res = -1;
                            try{
                                res = Integer.valueOf(resultCode);
                            }catch (Exception e) { e.printStackTrace(); }
                            callback.onFailed(RTCErrorCode.valueOf(res));
                        }
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                            "roomId|code|desc",
                            roomId,
                            RTCErrorCode.JsonParseError.getValue(),
                            "JSONException:" + e.getMessage());
                    if (callback != null) callback.onFailed(RTCErrorCode.JsonParseError);
                }

            }

            @Override
            public void onFailure(int code) {
                ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                        "roomId|code|desc",
                        roomId,
                        code,
                        "Http Request Failed");
                // After every address has failed, the token is cleared unconditionally, unlike the
                // response path, which keeps a token that replaced the one sent.
                setRtcToken(null);
                if (callback != null) callback.onFailed(RTCErrorCode.valueOf(code));
            }
        });
    }


    /**
     * Generic failover wrapper. Any HTTP response, whatever its content, goes straight to the
     * caller. A transport failure resends the same body to the next list entry, and the caller's
     * onFailure is called only once needRetry reports the list exhausted.
     */
    private void request(final String roomId, final int roomType, final String clientSessionId,
                         final String url, final String serverAddress,
                         final JSONObject body, final boolean isHeartHeat,
                         final int backupMediaServerIndex,
                         final HttpClient.ResultCallback callback) {
        Request request = getRequest(roomId, roomType, clientSessionId, url, serverAddress, body, isHeartHeat);
        HttpClient.getDefault().request(
                request,
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResponse(String result) {
                        if (callback != null) callback.onResponse(result);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (needRetry(backupMediaServerIndex)) {
                            request(roomId, roomType, clientSessionId,
                                    url, mOrderedMediaServer[backupMediaServerIndex+1],
                                    body, isHeartHeat,
                                    backupMediaServerIndex+1,
                                    callback);
                            return;
                        }
                        if (callback != null) callback.onFailure(code);
                    }
                });
    }

    /**
     * 将发布列表解析为 MediaResourceInfo 列表，数组为 null 时返回 null
     */
    private List<MediaResourceInfo> parsePublishList(JSONArray publishListArray) {
        // Each element is parsed with the current user id. Elements that are not objects or fail
        // to parse are logged and skipped, so the result can be shorter than the array. A null
        // array gives null, not an empty list.
        final List<MediaResourceInfo> result;
        if (publishListArray != null) {
            result = new ArrayList<>();
            for (int i = 0; i < publishListArray.length(); i++) {
                try {
                    JSONObject json = (JSONObject) publishListArray.get(i);
                    MediaResourceInfo resource = new MediaResourceInfo(json, getUserId());
                    result.add(resource);
                } catch (JSONException e) {
                    FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
                }
            }
            FinLog.v(TAG, "parsePublishList size: " + result.size());
        } else result = null;
        return result;
    }

    private static final String FEATURE_SUPPORT_OBFUSCATION = "Udp-Obfuscation";

    /**
     * Carries the caller's client session id on every request built by getRequestBuilder.
     */
    private static final String HEAD_CLIENT_SESSION_ID = "Client-Session-Id";
    /**
     * Filled with the current time in milliseconds when each request is built, so a retry gets a
     * new value.
     */
    private static final String HEAD_REQUEST_ID = "Request-Id";
    private static final String PREFIX_HTTPS = "https://";
    /**
     * Equals 7,200,000 ms, the minimum gap between two sniffs in onIMConnectChanged.
     */
    private static final int TWO_HOURS = 2 * 60 * 60 * 1000; // ms
    /**
     * Numeric success value of "resultCode". The string comparisons with "10000" elsewhere test
     * the same value.
     */
    private static final int RESPONSE_OK = 10000;
    /**
     * It only ever holds 0 or 1, because it is incremented only from 0 and every other path sets
     * it back to 0.
     */
    private int retry = 0 ;

    /**
     * 如果响应中带有 udpObfuscationKey，则通知监听者更新 UDP 混淆密钥
     *
     * @param object 服务器响应
     */
    private void parseUDPObfuscation(JSONObject object) {
        // Does nothing when no listener is registered, the response is null or the key is absent.
        // A key that is not a string-convertible value is silently ignored.
        try {
            if (mObfuscationKeyListener == null || object == null)
                return;
            if (!object.has("udpObfuscationKey")) {
                return;
            }
            String key = object.getString("udpObfuscationKey");
            mObfuscationKeyListener.onUpdate(key);
        } catch (JSONException ignored) {
        }
    }

    /**
     * True when an entry exists after mediaIndex. For a list of length 3, index 1 gives 3 > 2,
     * true, and index 2 gives false. Index -1 asks only whether the list has any entry.
     */
    private boolean needRetry(int mediaIndex) {
        return mOrderedMediaServer!=null && mOrderedMediaServer.length>mediaIndex+1;
    }

    /**
     * 如果存在替代地址可以使用，则重发一个 SDP 协商的请求
     */
    private void retrySendSDPOffer(
            final String roomId,
            final SessionDescription offerSdp,
            final String clientSessionId,
            final int backupMediaServerIndex,
            RTCErrorCode errorCode,
            final List<? extends IStreamResource> pubResource,
            final List<? extends IStreamResource> subResource, final int roomType, final int mediaType,
            final String autoMixInfo, final String scenario,
            final IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
        // Tries the next address with isRetry set to true. Once the list is exhausted, the error
        // code passed in, not a generic one, goes to the caller. The token-retry counter is left
        // as it is.
        if (needRetry(backupMediaServerIndex)) {
            String nextServer = mOrderedMediaServer[backupMediaServerIndex+1];
            FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: "+nextServer);
            sendSDPOffer(roomId, offerSdp, nextServer, true,
                    clientSessionId, backupMediaServerIndex+1, pubResource, subResource, roomType, mediaType, autoMixInfo, scenario, callback);
        } else {
            if (callback != null) callback.onFailed(errorCode);
        }
    }

    /**
     * Builds a map from stream id to a one-element array {simulcast, resolution}, using only local
     * video streams; for example 640 by 480 becomes "640X480". An empty list gives an empty
     * object. A JSONException partway keeps the entries already added.
     */
    private JSONObject getResolutionInfo(List<? extends IStreamResource> streamInfo) {
        JSONObject resolutionInfo = new JSONObject();

        if (RongRTCUtils.isEmpty(streamInfo)) {
            return resolutionInfo;
        }

        try {
            for (IStreamResource streamResource : streamInfo) {
                if (!(streamResource instanceof ILocalVideoStreamResource))
                    continue;
                ILocalVideoStreamResource resource = (ILocalVideoStreamResource) streamResource;
                JSONObject resolutionDetailsInfo = new JSONObject();
                JSONArray resolutionArray = new JSONArray();
                resolutionDetailsInfo.put("simulcast", resource.getStreamType().getValue());
                resolutionDetailsInfo.put("resolution", resource.getWidth() + "X" + resource.getHeight());
                resolutionArray.put(resolutionDetailsInfo);
                resolutionInfo.put(streamResource.getStreamId(), resolutionArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolutionInfo;
    }

    /**
     * Gives an empty object for an empty stream list, so neither "audioScenario" nor "role" is
     * sent then. Otherwise audioScenario comes from the last microphone stream in the list, or the
     * default when there is none, and each local video stream adds its track id, simulcast value
     * and "WxH" resolution.
     */
    private JSONObject getExtentInfo(List<? extends IStreamResource> streamInfo, String role) {
        JSONObject object = new JSONObject();
        JSONArray resolutionInfoArray = new JSONArray();
        try {
            if (RongRTCUtils.isEmpty(streamInfo))
                return object;

            int scenario =  RCRTCParamsType.AudioScenario.DEFAULT.getValue();
            for (IStreamResource resource : streamInfo) {
                if (resource instanceof RCMicOutputStreamImpl) {
                    RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) resource;
                    scenario = mic.getAudioScenario().getValue();
                }
                if (!(resource instanceof ILocalVideoStreamResource))
                    continue;
                ILocalVideoStreamResource localStream = (ILocalVideoStreamResource) resource;
                JSONObject resolution = new JSONObject();
                resolution.put("trackId",localStream.getStreamId());
                resolution.put("simulcast", localStream.getStreamType().getValue());
                resolution.put("resolution",  localStream.getWidth() + "X" + localStream.getHeight());
                resolutionInfoArray.put(resolution);
            }
            object.put("resolutionInfo", resolutionInfoArray);
            object.put("audioScenario",scenario);
            if (!TextUtils.isEmpty(role)) {
                object.put("role", role);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Every stream contributes its uri, and remote video streams also add their simulcast value.
     * An entry that throws is skipped silently, which is why the log compares the total with the
     * subscribed count.
     */
    private JSONArray parseSubscribeList(List<? extends IStreamResource> streamInfos) {
        JSONArray jsonArray = new JSONArray();
        for (IStreamResource streamInfo : streamInfos) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uri", streamInfo.getUri());
                if (streamInfo instanceof IRemoteVideoStreamResource) {
                    IRemoteVideoStreamResource resource = (IRemoteVideoStreamResource) streamInfo;
                    jsonObject.put("simulcast", resource.getStreamType().getValue());
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
            }
        }

        FinLog.i(TAG, "subscribe stream total:" + streamInfos.size() + " / subscribed:" + jsonArray.length());
        Log.i("MediaSignalWrapper", "parseSubscribeList () SubscribeList : " + jsonArray.toString());
        return jsonArray;
    }

    /**
     * Shorthand that always passes false for the heartbeat flag.
     */
    private Request getRequest(String roomId, int roomType, String clientSessionId, String url, String serverAddress, JSONObject body) {
        return getRequest(roomId, roomType, clientSessionId, url, serverAddress, body, false);
    }

    private Request getRequest(String roomId, int roomType, String clientSessionId, String url, String serverAddress, JSONObject body, boolean isHeartHeat) {
        return getRequestBuilder(roomId, roomType, clientSessionId, url, serverAddress, isHeartHeat)
                .body(body.toString())
                .build();
    }

    /**
     * Each request is a POST to serverAddress plus path, with identity headers (app key, token,
     * room, user, client session) and a Request-Id taken from the current time. The live calls
     * pass the user id as the room id here.
     */
    private Request.Builder getRequestBuilder(String roomId, int roomType, String clientSessionId, String url, String serverAddress, boolean isHeartHeat) {
        return new Request.Builder()
                .url(serverAddress + url)
                .method("POST")
                .header("clientVersion", "5.1.3")
                .header("App-Key", getAppKey())
                .header("Token", getRtcToken())
                .header("RoomId", roomId)
                .header("clientType", "Android|" + DeviceUtils.getBuildModel() + "|" + Build.VERSION.RELEASE)
                .header("RoomType", String.valueOf(roomType))
                .header("UserId", getUserId())
                .header(FEATURE_SUPPORT_OBFUSCATION, "XOR")
                .header(HEAD_CLIENT_SESSION_ID, clientSessionId)
                .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
    }

    private String getUserId() {
        // Read from the IM signal on every call and logged each time, so the value always follows
        // the current IM login.
        String userId = mImSignal.getUserId();
        FinLog.i(TAG, "userId = "+userId);
        return userId;
    }

    /**
     * A navigation value of 0, or no navigation at all, is reported as 30 streams.
     */
    public int getMaxStreamCount() {
        if (maxStreamCount == 0) {
            return 30;
        } else {
            return maxStreamCount;
        }
    }

    /**
     * Relative paths for the live broadcast requests, appended to the server address like the REST
     * paths above.
     */
    private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe ";
    private final String EXIT_LIVE = "/broadcast/exit ";

    /**
     * @param offerSDP    本地的 SDP
     * @param liveUrl     旁路直播的URL
     * @param avStreamType 当前的 Type
     * @param subStream   订阅的资源列表
     * @param sessionId   服务器分配的 Session-Id
     * @param callback    返回服务器的响应
     */
    public void subscribeLive(final SessionDescription offerSDP,
                       final String liveUrl,
                       RCRTCAVStreamType avStreamType,
                       List<? extends IStreamResource> subStream,
                       String sessionId,
                       String clientSessionId,
                       IRCRTCResultDataCallback<SubscribeLiveDataResult> callback) {
        // Starts at the preferred address with index -1, so the first failover goes to list entry
        // 0, as in changeResolution.
        subscribeLive(offerSDP, liveUrl, avStreamType, subStream, false, getMediaServer(),
                sessionId, clientSessionId,-1, callback);
    }

    /**
     * @param offerSDP           offerSDP
     * @param liveUrl            liveUrl
     * @param mediaServerAddress 本次请求使用的 media server 地址
     * @param backupIndex        当前地址在 mOrderedMediaServer 中的索引，用来重新发送使用
     * @param callback           回调
     */
    private void subscribeLive(final SessionDescription offerSDP,
                      final String liveUrl,
                      RCRTCAVStreamType avStreamType,
                      List<? extends IStreamResource> subStream,
                      boolean isRetry,
                      final String mediaServerAddress,
                      final String sessionId,
                      final String clientSessionId,
                      final int backupIndex,
                      final IRCRTCResultDataCallback<SubscribeLiveDataResult> callback) {
        // Reports the attempt, including whether it is a failover resend, before the body is
        // built.
        ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                "liveUrl|mediaUrl|userId|isRetry|sdp",
                liveUrl,
                mediaServerAddress,
                getUserId(),
                isRetry,
                offerSDP.toJsonString());
        JSONObject body = new JSONObject();
        try {
            JSONObject jsonSdp = new JSONObject();
            jsonSdp.put("type", offerSDP.type.name().toLowerCase());
            jsonSdp.put("sdp", offerSDP.description);
            body.put("sdp", jsonSdp);
            // Two body forms: with a live URL the body names the URL, the media type and, unless
            // it is -1, the simulcast layer; without one it sends newVersionFlag and an explicit
            // subscribe list.
            if (!TextUtils.isEmpty(liveUrl)) {
                body.put("liveUrl", liveUrl);

                if (avStreamType.getSimulcast() != -1) {
                    body.put("simulcast", avStreamType.getSimulcast());
                }
                body.put("mediaType", avStreamType.getMediaType());
            } else {
                body.put("newVersionFlag",true);
                body.put("subscribeList",parseSubscribeList(subStream));
            }
            FinLog.i(TAG, "subscribeLive sdpInfo: " + body + "   \nuserId:"+getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                    "liveUrl|code|desc",
                    liveUrl,
                    RTCErrorCode.RongRTCCodeParameterError.getValue(),
                    "JSONException: " + e.getMessage());
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            return;
        }

        // The RoomId header carries the user id and the room type is fixed at LIVE_ROOM_TYPE. The
        // Session-Id header is added only when a session id is given.
        Request.Builder builder = getRequestBuilder(getUserId(), LIVE_ROOM_TYPE, clientSessionId, SUBSCRIBE_LIVE_SDP
                , mediaServerAddress, true);
        if (!TextUtils.isEmpty(sessionId))
            builder.header("Session-Id", sessionId);
        Request request = builder.body(body.toString()).build();
        HttpClient.getDefault().request(
                request,
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject response = new JSONObject(result);
                            String errorCode = response.getString("resultCode");
                            int code = Integer.parseInt(errorCode);
                            if (code == RESPONSE_OK) {
                                FinLog.d(TAG, "subscribeLive SDP success");
                                // A successful live subscription updates the cluster address just
                                // as a successful SDP exchange does.
                                changeMediaServer2ClusterId(mediaServerAddress, response);
                                List<MediaResourceInfo> publishList = null;
                                // publishList stays null when the response has no
                                // "mcuPublishList"; that is logged but not treated as an error.
                                if (response.has("mcuPublishList")) {
                                    publishList = parsePublishList(response.optJSONArray("mcuPublishList"));
                                } else {
                                    FinLog.e(TAG, "subscribeLive: not have <mcuPublishList> Field");
                                }
                                // A missing roomId is logged only, and the result then carries the
                                // empty string returned by optString.
                                String roomId = response.optString("roomId");
                                FinLog.d(TAG, "subscribeLive: roomId ="+roomId);
                                if (TextUtils.isEmpty(roomId)) {
                                    FinLog.e(TAG, "subscribeLive response roomId is Null");
                                }

                                JSONObject jsonSdp = response.getJSONObject("sdp");
                                String sdp = jsonSdp.getString("sdp");
                                String type = jsonSdp.getString("type");
                                SessionDescription.Type sdpType = SessionDescription.Type.ANSWER;
                                if (!TextUtils.isEmpty(type)) {
                                    if (type.equals("answer")) {
                                        sdpType = SessionDescription.Type.ANSWER;
                                    } else if (type.equals("offer")) {
                                        sdpType = SessionDescription.Type.OFFER;
                                    }
                                }
                                SessionDescription answerSdp = new SessionDescription(sdpType, sdp);
                                ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                        "code|roomId|sdp",
                                        0,
                                        roomId,
                                        answerSdp.toJsonString());

                                parseUDPObfuscation(response);

                                if (callback != null)
                                    callback.onSuccess(new SubscribeLiveDataResult(answerSdp, publishList,
                                            roomId));
                            } else {
                                RTCErrorCode errorCodeEnum = RTCErrorCode.valueOf(code);
                                ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                        "liveUrl|code|desc",
                                        liveUrl,
                                        errorCodeEnum.getValue(),
                                        result);
                                if (callback != null) callback.onFailed(errorCodeEnum);
                            }
                        } catch (JSONException e) {
                            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                    "liveUrl|code|desc",
                                    liveUrl,
                                    RTCErrorCode.JsonParseError.getValue(),
                                    "JSONException: " + e.getMessage() + " , result: " + result);
                            // As in SDP exchange, an unparsable response moves on to the next
                            // address, and JsonParseError is reported only when none is left.
                            if (needRetry(backupIndex)) {
                                FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: "+mOrderedMediaServer[backupIndex+1]);
                                subscribeLive(offerSDP, liveUrl, avStreamType,subStream,
                                        true,  mOrderedMediaServer[backupIndex+1],sessionId, clientSessionId,
                                        backupIndex+1, callback);
                            } else {
                                if (callback != null) callback.onFailed(RTCErrorCode.JsonParseError);
                            }
                        } catch (Exception e) {
                            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                    "liveUrl|code|desc",
                                    liveUrl,
                                    RTCErrorCode.UnknownError.getValue(),
                                    "Exception: " + e.getMessage() + " , result: " + result);
                            if (callback != null) callback.onFailed(RTCErrorCode.UnknownError);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, 2,
                                "liveUrl|code|desc",
                                liveUrl,
                                code,
                                "HttpRequest Failed");
                        // Transport failures walk the same address list, carrying the session ids
                        // along unchanged.
                        if (needRetry(backupIndex)) {
                            FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: "+mOrderedMediaServer[backupIndex+1]);
                            subscribeLive(offerSDP, liveUrl, avStreamType,subStream,
                                    true, mOrderedMediaServer[backupIndex+1],
                                    sessionId, clientSessionId, backupIndex+1, callback);
                        } else {
                            if (callback != null) callback.onFailed(RTCErrorCode.valueOf(code));
                        }
                    }
                });
    }

    private int getBackupMediaServerIndex() {
        // Public entry points start failover from this index, so their first resend targets list
        // entry 1.
        return 0;
    }

    private void changeMediaServer2ClusterId(String mediaServerAddress, JSONObject response) {
        String cluster = response.optString("clusterId");
        if (TextUtils.isEmpty(cluster)) {
            clusterId = mediaServerAddress;
            FinLog.i(TAG, "Change media server to clusterId: "+clusterId);
        } else {
            if (!TextUtils.isEmpty(clusterId)) {
                if (clusterId.contains(cluster)) {
                    return;
                } else {
                    // 已有 clusterId 但与返回的不同，直接改写首选地址
                    mOrderedMediaServer[0] = cluster;
                }
            } else {
                // 如果 clusterId 的原始值为空 但 后台返回了新的 clusterId，此时则需要 预加一个地址
                String[] newSet = new String[mOrderedMediaServer.length + 1];
                System.arraycopy(mOrderedMediaServer, 0, newSet, 1, newSet.length - 1);
                newSet[0] = cluster;
                mOrderedMediaServer = newSet;
            }
            clusterId = solveAddress();
            FinLog.i(TAG,"Change media server to clusterId: "+clusterId);
        }
    }

    /**
     * 退出旁路直播的订阅
     */
    public void quitLive(final String liveUrl, int roomType, String sessionId, String clientSessionId, final IRCRTCResultCallback callback) {
        // The address is fixed once so that the request and both reports name the same server.
        // This call does not fail over to other addresses.
        final String mediaServer = getMediaServer();
        ReportUtil.libTask(ReportUtil.TAG.LEAVELIVE,
                "liveUrl|mediaUrl|userId",
                liveUrl,
                mediaServer,
                getUserId());
        JSONObject body = new JSONObject();
        try {
            // Without a live URL the body is sent as an empty JSON object.
            if (!TextUtils.isEmpty(liveUrl)) {
                body.put("liveUrl", liveUrl);
            }
        } catch (JSONException e) {
            ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                    "liveUrl|code|desc",
                    liveUrl,
                    RTCErrorCode.RongRTCCodeParameterError.getValue(),
                    e.getMessage());
            e.printStackTrace();
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
        }

        // As in subscribeLive, the user id fills the RoomId header, but here the room type comes
        // from the caller.
        Request.Builder builder = getRequestBuilder(getUserId(), roomType, clientSessionId, EXIT_LIVE
                , mediaServer, true);
        if (!TextUtils.isEmpty(sessionId))
            builder.header("Session-Id", sessionId);
        Request request = builder.body(body.toString()).build();
        HttpClient.getDefault().request(
                request,
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            String code = object.getString("resultCode");
                            if (code.equals("10000")) {
                                ReportUtil.libRes(ReportUtil.TAG.LEAVELIVE,
                                        "code",
                                        0);
                                if (callback != null) callback.onSuccess();
                            } else {
                                ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                                        "code|mediaUrl|liveUrl|desc",
                                        code,
                                        mediaServer,
                                        liveUrl,
                                        result);
                                if (callback != null) {
                                    // A non-numeric resultCode becomes -1 before it is mapped to
                                    // an RTCErrorCode.
                                    int res = -1;
                                    try {
                                        res = Integer.valueOf(code);
                                    }catch (Exception e) {e.printStackTrace();}
                                    callback.onFailed(RTCErrorCode.valueOf(res));
                                }
                            }
                        } catch (JSONException e) {
                            ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                                    "liveUrl|code|desc",
                                    liveUrl,
                                    RTCErrorCode.JsonParseError.getValue(),
                                    "JSONException: " + e.getMessage() + " , result: " + result);
                            if (callback != null) callback.onFailed(RTCErrorCode.JsonParseError);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                                "code|mediaUrl|liveUrl|desc",
                                code,
                                mediaServer,
                                liveUrl,
                                "HttpRequest Failed");
                        if (callback != null) callback.onFailed(RTCErrorCode.valueOf(code));
                    }
                });
    }

    /**
     * Posts the caller's MCU JSON unchanged to the given base URL plus "/server/mcu/config". It
     * does not use the media server list and has no failover. Its headers are set separately, with
     * names such as AppKey and SessionId, and omit the client session and request id headers.
     */
    public void setMCUConfig(String url,
                             String roomId,
                             String sessionId,
                             String mcuJson,
                             final IRCRTCResultDataCallback<String> callBack) {
        ReportUtil.libTask(ReportUtil.TAG.MCUCONFIGREQUEST,
                "serverUrl|roomId|sessionId|configJson",
                url,
                roomId,
                sessionId,
                mcuJson);
        final Request request = new Request.Builder()
                .url(url + "/server/mcu/config")
                .method("POST")
                .addHeader("RoomId", roomId)
                .addHeader("UserId", getUserId())
                .addHeader("AppKey",getAppKey())
                .addHeader("SessionId", sessionId)
                .addHeader("Token", getRtcToken())
                .body(mcuJson)
                .build();
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String code = object.getString("resultCode");
                    if (code.equals("10000")) {
                        ReportUtil.libRes(ReportUtil.TAG.MCUCONFIGREQUEST,
                                "code",
                                0);
                        if (callBack != null) callBack.onSuccess(result);
                    } else {
                        // A non-numeric resultCode is mapped as -1, and the report logs that
                        // number.
                        int res = -1;
                        try {
                            res = Integer.valueOf(code);
                        }catch (Exception e) {e.printStackTrace();}
                        RTCErrorCode errorCode = RTCErrorCode.valueOf(res);
                        ReportUtil.libError(ReportUtil.TAG.MCUCONFIGREQUEST,
                                "serverUrl|code|msg",
                                url,
                                res,
                                result);
                        if (callBack != null) callBack.onFailed(errorCode);
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.MCUCONFIGREQUEST,
                            "serverUrl|code|msg",
                            url,
                            RTCErrorCode.JsonParseError.getValue(),
                            result);
                    if (callBack != null) callBack.onFailed(RTCErrorCode.JsonParseError);
                }
            }

            @Override
            public void onFailure(int code) {
                // A transport failure is mapped straight to an RTCErrorCode, and its value and
                // reason are what gets reported.
                RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
                ReportUtil.libError(ReportUtil.TAG.MCUCONFIGREQUEST,
                        "serverUrl|code|msg",
                        url,
                        errorCode.getValue(),
                        errorCode.getReason());
                if (callBack != null) callBack.onFailed(errorCode);
            }
        });
    }

    private String getAppKey() {
        // The app key is read from the engine singleton each time a request is built.
        return RTCEngineImpl.getInstance().getAppKey();
    }

    // 状态重置
    public void reset(){
        // Only the preferred address and the cluster address are cleared; the ordered list, its
        // index and the token stay. Since mediaServer is static, every instance loses it. Sniffing
        // needs a non-empty mediaServer, so it stays off until parseVoIPInfo runs again, which the
        // shown code does only while the list is null or empty.
        mediaServer = null;
        clusterId = null;
    }
}
