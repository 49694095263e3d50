package cn.rongcloud.rtc.signal;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import java.util.List;
import java.util.Map;

/**
 * Routes calls to the IM and media signal wrappers. It also relays UDP key updates from the media
 * wrapper to an optional listener.
 */
public class SignalManager implements IUpdateUdpObfuscationKeyListener {

    private MediaSignalWrapper mMediaSignal;
    private IMSignalWrapper mIMSignal;
    /**
     * Stays UNCONNECTED until the first onIMConnectChanged call.
     */
    private IRongCoreListener.ConnectionStatusListener.ConnectionStatus mConnectionStatus =
            IRongCoreListener.ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

    private SignalManager() {
        init();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static class SignalManagerHolder {
        private static SignalManager instance = new SignalManager();
    }

    public static SignalManager getInstance() {
        return SignalManagerHolder.instance;
    }

    public IUpdateUdpObfuscationKeyListener getObfuscationKeyListener() {
        return mObfuscationKeyListener;
    }

    /**
     * May be null; updates arriving while no listener is set are dropped.
     */
    public void setObfuscationKeyListener(
            IUpdateUdpObfuscationKeyListener mObfuscationKeyListener) {
        this.mObfuscationKeyListener = mObfuscationKeyListener;
    }

    public int getMaxStreamCount() {
        return mMediaSignal.getMaxStreamCount();
    }

    /**
     * Only CONNECTED counts; every other status returns false.
     */
    public boolean imSignalIsConnected() {
        return mConnectionStatus == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    public void quitLive(String roomId, int roomType, String taskId, String clientSessionId,
            IRCRTCResultCallback callback) {
        mMediaSignal.quitLive(roomId, roomType, taskId, clientSessionId, callback);
    }

    /**
     * The IM wrapper must exist first because the media wrapper is given it, together with this
     * object as its key-update listener.
     */
    private void init() {
        mIMSignal = new IMSignalWrapper();
        mMediaSignal = new MediaSignalWrapper(mIMSignal, this);
    }

    public void onIMConnectChanged(
            IRongCoreListener.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        // The status is cached before forwarding, so imSignalIsConnected already reflects it while
        // the media wrapper reacts.
        this.mConnectionStatus = connectionStatus;
        mMediaSignal.onIMConnectChanged(connectionStatus);
    }

    public void setMediaServerUrl(String url) {
        mMediaSignal.setMediaServerUrl(url);
    }

    /**
     * 同步，发送成功后返回给WebRTCClient端的ExchangeSDPDataResult对象，失败返回错误码对象
     */
    public AsyncResult<ExchangeSDPDataResult> syncSendSDPOffer(String roomId,
            SessionDescription description, String taskId,
            List<? extends IStreamResource> publishList,
            List<? extends IStreamResource> mcuPublishList, RCRTCRoomType roomType,
            String tinyStreamIds, String clientSessionId) {

        // Blocks the calling thread in waitForGetResult until a callback stores a result: the data
        // on success, the error code on failure.
        final AsyncResult.TemporaryResult res = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal.sendSDPOffer(roomId, description, taskId, publishList, mcuPublishList,
                roomType, tinyStreamIds, clientSessionId,
                new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        res.setAndNotify(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        res.setAndNotify(errorCode);
                    }
                });

        return res.waitForGetResult();
    }

    public void rtcPutInnerData(String roomId, RCAttributeType attributeType,
            String uuid, String clientSessionId, final MessageContent msg,
            final IRCRTCResultCallback callback) {
        mIMSignal
                .rtcPutInnerData(roomId, attributeType.getValue(), uuid, clientSessionId, msg,
                        callback);

    }

    /**
     * 同步，发送成功后返回对象失败返回错误码对象
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AsyncResult syncRtcPutInnerData(String roomId, RCAttributeType attributeType,
            String uuid, String clientSessionId, final MessageContent msg) {

        final AsyncResult.TemporaryResult res = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        // Success stores null. Any failure is reported as RongRTCCodeIMError, so the original
        // error code is not passed on.
        mIMSignal
                .rtcPutInnerData(roomId, attributeType.getValue(), uuid, clientSessionId, msg,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                res.setAndNotify(null);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                res.setAndNotify(RTCErrorCode.RongRTCCodeIMError);
                            }
                        });
        return res.waitForGetResult();
    }

    public boolean voipIsEnable() {
        // A null or empty VoIP info string means VoIP is off.
        return !TextUtils.isEmpty(mIMSignal.getVoIPInfo());
    }

    public void joinRoom(final String roomId, final RCRTCRoomType type,
            boolean userEncrypt,
            final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinRoom(roomId, type, userEncrypt, callback);
    }

    public void viewerJoinRoom(final String roomId, final RCRTCRoomType type,
            final IRCRTCResultDataCallback<Object[]> callback) {
        mIMSignal.viewerJoinRoom(roomId, type, callback);
    }

    public void joinOtherRoom(final String fromRoomId, final RCRTCRoomType type,
            final String extra, final String map,
            final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinOtherRoom(fromRoomId, type, extra, map, callback);
    }

    public AsyncResult syncRTCSetUserResource(String targetId, RTCStatusDate[] statusDates,
            String uuid,
            RTCStatusDate[] statusDatesEx) {
        // The true flag with a null callback is the synchronous form, and its AsyncResult is
        // returned directly. The async variant passes false with the caller's callback.
        return mIMSignal
                .rtcSetUserResource(targetId, statusDates, uuid, statusDatesEx, true, null);
    }

    public void rtcSetUserResource(String targetId, RTCStatusDate[] statusDates,
            String uuid, RTCStatusDate[] statusDatesEx,
            final IRCRTCResultCallback callback) {
        mIMSignal
                .rtcSetUserResource(targetId, statusDates, uuid, statusDatesEx, false, callback);
    }

    /**
     * 同步，成功会返回SubscribeLiveDataResult失败以后返回错误码
     */
    public AsyncResult<SubscribeLiveDataResult> syncSubscribeLive(final SessionDescription offer,
            final String taskId,
            RCRTCAVStreamType rtcavStreamType,
            List<? extends IStreamResource> streams, final String roomId,
            String tinyStreamIds) {

        // Same blocking pattern: the caller waits until subscribeLive reports a
        // SubscribeLiveDataResult or an error code.
        final AsyncResult.TemporaryResult tmp = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);

        mMediaSignal.subscribeLive(offer, taskId, rtcavStreamType, streams, roomId, tinyStreamIds,
                new IRCRTCResultDataCallback<SubscribeLiveDataResult>() {
                    @Override
                    public void onSuccess(SubscribeLiveDataResult data) {
                        tmp.setAndNotify(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        tmp.setAndNotify(errorCode);
                    }
                });

        return tmp.waitForGetResult();
    }

    public AsyncResult syncResolutionChanged(String taskId, RCRTCRoomType type,
            String clientSessionId, List<? extends IStreamResource> streamResources) {
        // Success yields a null result; failure passes the error code through unchanged.
        final AsyncResult.TemporaryResult tmp = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal
                .onResolutionChanged(taskId, type, clientSessionId, streamResources,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                tmp.setAndNotify(null);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                tmp.setAndNotify(errorCode);
                            }
                        });

        return tmp.waitForGetResult();
    }

    public void leaveRoom(final String roomId, final RCRTCRoomType roomType,
            final String clientSessionId,
            final IRCRTCResultCallback callback) {
        // The media side quits whether the IM leave succeeds or fails, and before the caller is
        // told. The callback may be null.
        mIMSignal.leaveRoom(roomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                // With a null callback the media quit result is neither waited for nor reported.
                mMediaSignal.quit(roomId, roomType, clientSessionId, null);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                mMediaSignal.quit(roomId, roomType, clientSessionId, null);
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
    }

    public void sendleaveOtherRoomMessage(final String extra,
            final IRCRTCResultCallback callback) {
        mIMSignal.sendleaveOtherRoomMessage(extra, callback);
    }

    public void getRTCConfig(String mediaServerUrl, String token, long timestamp, String nonce,
            IRCRTCResultDataCallback<String> callback) {
        mIMSignal.getRTCConfig(mediaServerUrl, token, timestamp, nonce, callback);
    }

    public void setAttributeValue(String targetId, RCAttributeType attributeType,
            String attributeKey,
            String attributeValue, MessageContent messageContent,
            IRCRTCResultCallback callback) {
        mIMSignal
                .setAttributeValue(targetId, attributeType, attributeKey, attributeValue,
                        messageContent, callback);
    }

    public void deleteAttributes(String targetId, RCAttributeType type,
            List<String> keys, MessageContent msg,
            IRCRTCResultCallback callback) {
        mIMSignal.deleteAttributes(targetId, type, keys, msg, callback);
    }

    public void getAttributes(String targetId, RCAttributeType type,
            List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.getAttributes(targetId, type, keys, callback);
    }

    public void sendIMSignal(final String targetId, MessageContent messageContent,
            IRongCoreCallback.ISendMessageCallback callback) {
        mIMSignal.sendIMSignal(targetId, messageContent, callback);
    }

    public void requestJoinOtherRoom(final String theirRoomId, final String inviterRoomInfo,
            final String inviterId, int inviterRoomType, String uid, String invitationExtra,
            final IRCRTCResultCallback callback) {
        mIMSignal.requestJoinOtherRoom(theirRoomId, inviterRoomInfo, inviterId, inviterRoomType,
                uid, invitationExtra, callback);
    }

    public void cancelRequestJoinOtherRoom(final String theirRoomId,
            final String inviterRoomInfo,
            final String inviterId, String inviterExtra,
            String invitationExtra, String attach,
            final IRCRTCResultCallback callback) {
        mIMSignal.cancelRequestJoinOtherRoom(theirRoomId, inviterRoomInfo, inviterId, inviterExtra,
                invitationExtra, attach, callback);
    }

    public void responseJoinOtherRoom(final String targetId, final String inviteeRoomInfo,
            final boolean isAccept, final String inviterRoomInfo,
            boolean isReplace, String liveUrl, InviteInfo inviteInfo, String uid,
            String tinyStreamIds, final IRCRTCResultCallback callback) {
        mIMSignal
                .responseJoinOtherRoom(targetId, inviteeRoomInfo, isAccept, inviterRoomInfo,
                        isReplace, liveUrl, inviteInfo, uid, tinyStreamIds, callback);
    }

    public void finishOtherRoom(final String theirRoomId, final String inviterRoomInfo,
            final String inviteeId, String fromRoomSessionId,
            String iinvitationExtra, String[] canceledIds,
            final IRCRTCResultCallback callback) {
        mIMSignal.finishOtherRoom(theirRoomId, inviterRoomInfo, inviteeId, fromRoomSessionId,
                iinvitationExtra, canceledIds, callback);
    }

    public void setMCUConfig(String roomId, String taskId, String tinyStreamIds,
            String clientSessionId, IRCRTCResultDataCallback<String> callback) {
        mMediaSignal.setMCUConfig(roomId, taskId, tinyStreamIds, clientSessionId, callback);
    }

    public void viewerQuitRoom(final String taskId, IRCRTCResultCallback callback) {

        mIMSignal.viewerQuitRoom(taskId, callback);
    }

    public void setRTCRoomEventListener(SignalEventListener listener) {
        mIMSignal.setRTCRoomEventListener(listener);
    }

    public void pullKV(String roomId, IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.pullKV(roomId, callback);
    }

    @Override
    public void onUpdate(String value) {
        IUpdateUdpObfuscationKeyListener listener = mObfuscationKeyListener;
        if (listener != null) {
            listener.onUpdate(value);
        }
    }

    public void setRtcToken(String rtcToken) {
        mMediaSignal.setRtcToken(rtcToken);
    }

    public void reset() {
        mMediaSignal.reset();
    }

    public void setRTCUserState(String state, String uid, IRCRTCResultCallback callback) {
        mIMSignal.setRTCUserState(state, uid, callback);
    }
}
