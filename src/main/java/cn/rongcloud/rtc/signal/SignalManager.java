/*
 * Acts as the single entry point for RTC signaling and splits the work between an IM-channel
 * wrapper and a media-server wrapper. The IM wrapper handles joins, leaves, attributes, KV pulls
 * and cross-room invitations. The media wrapper handles SDP offers, live subscription, resolution
 * changes and MCU config. Most methods pass their arguments on unchanged. The sync methods turn
 * callback APIs into blocking calls: they create a TemporaryResult for the calling thread, let the
 * callback store either data or an error code, then wait for it. The manager also keeps the last
 * IM connection status and passes onUpdate values to an optional listener.
 */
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

public class SignalManager implements IUpdateUdpObfuscationKeyListener {

    private MediaSignalWrapper mMediaSignal;
    private IMSignalWrapper mIMSignal;
    /**
     * Starts as UNCONNECTED, so imSignalIsConnected returns false until onIMConnectChanged
     * delivers CONNECTED.
     */
    private IRongCoreListener.ConnectionStatusListener.ConnectionStatus mConnectionStatus =
            IRongCoreListener.ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    /**
     * Optional receiver for values passed to onUpdate. While it is null, those values are dropped.
     */
    private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

    /**
     * The constructor is private, so the holder's instance is the only one. init must run here
     * because every other method dereferences the wrappers it creates.
     */
    private SignalManager() {
        init();
    }

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call. The
     * singleton is therefore created lazily, and class initialization ensures a single instance
     * even when the first calls come from several threads.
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

    public void setObfuscationKeyListener(
            IUpdateUdpObfuscationKeyListener mObfuscationKeyListener) {
        this.mObfuscationKeyListener = mObfuscationKeyListener;
    }

    public int getMaxStreamCount() {
        return mMediaSignal.getMaxStreamCount();
    }

    /**
     * Only the exact CONNECTED status counts. Every other status, including the initial
     * UNCONNECTED, gives false.
     */
    public boolean imSignalIsConnected() {
        return mConnectionStatus == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    public void quitLive(String liveUrl, int roomType, String sessionId, String clientSessionId,
            IRCRTCResultCallback callback) {
        mMediaSignal.quitLive(liveUrl, roomType, sessionId, clientSessionId, callback);
    }

    /**
     * Order matters: the IM wrapper must exist before the media wrapper, because the media
     * wrapper's constructor receives it. The manager also passes itself as the second argument.
     */
    private void init() {
        mIMSignal = new IMSignalWrapper();
        mMediaSignal = new MediaSignalWrapper(mIMSignal, this);
    }

    /**
     * The status is stored before the media wrapper is told, so imSignalIsConnected already shows
     * the new state when the media wrapper reacts.
     */
    public void onIMConnectChanged(
            IRongCoreListener.ConnectionStatusListener.ConnectionStatus connectionStatus) {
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
            SessionDescription description, String clientSessionId,
            List<? extends IStreamResource> publishList,
            List<? extends IStreamResource> subResource, RCRTCRoomType roomType,
            String autoMixInfo, String scenario) {

        // Binds the result holder to the current thread, with CANCEL_OPERATOR passed as the code
        // given at creation. onSuccess and onFailed each fill it through setAndNotify.
        final AsyncResult.TemporaryResult res = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal.sendSDPOffer(roomId, description, clientSessionId, publishList, subResource,
                roomType, autoMixInfo, scenario,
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

        // Blocks the caller in waitForGetResult. The result then carries either the
        // ExchangeSDPDataResult from onSuccess or the RTCErrorCode from onFailed, depending on
        // which callback fired.
        return res.waitForGetResult();
    }

    public void rtcPutInnerData(String roomId, RCAttributeType attributeType,
            String key, String value, final MessageContent msg,
            final IRCRTCResultCallback callback) {
        // Sends the enum's integer value, not the enum, to the IM wrapper.
        mIMSignal
                .rtcPutInnerData(roomId, attributeType.getValue(), key, value, msg,
                        callback);

    }

    /**
     * 同步，发送成功后返回对象失败返回错误码对象
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AsyncResult syncRtcPutInnerData(String roomId, RCAttributeType attributeType,
            String key, String value, final MessageContent msg) {

        // Same blocking pattern as syncSendSDPOffer, but no data is carried on success.
        final AsyncResult.TemporaryResult res = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mIMSignal
                .rtcPutInnerData(roomId, attributeType.getValue(), key, value, msg,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                // Success stores null, so callers must tell success from failure
                                // by whether an error code is set, not by the data.
                                res.setAndNotify(null);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                // The incoming errorCode is not passed on. Every failure reaches
                                // the caller as RongRTCCodeIMError, whatever the IM layer
                                // reported.
                                res.setAndNotify(RTCErrorCode.RongRTCCodeIMError);
                            }
                        });
        return res.waitForGetResult();
    }

    public boolean voipIsEnable() {
        // TextUtils.isEmpty treats both null and "" as empty. VoIP therefore counts as enabled
        // only when the IM wrapper returns a non-empty string.
        return !TextUtils.isEmpty(mIMSignal.getVoIPInfo());
    }

    public void joinRoom(final String roomId, final RCRTCRoomType type,
            boolean autoPublish,
            final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        // The callback receives an Object[] whose contents are defined by the IM wrapper. This
        // method passes them through untouched.
        mIMSignal.joinRoom(roomId, type, autoPublish, callback);
    }

    public void viewerJoinRoom(final String roomId, final RCRTCRoomType type,
            final IRCRTCResultDataCallback<Object[]> callback) {
        mIMSignal.viewerJoinRoom(roomId, type, callback);
    }

    public void joinOtherRoom(final String roomId, final RCRTCRoomType type,
            final String key, final String value,
            final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinOtherRoom(roomId, type, key, value, callback);
    }

    /**
     * Passes true with no callback, and the AsyncResult comes straight from the IM wrapper. The
     * async variant below passes false together with the caller's callback.
     */
    public AsyncResult syncRTCSetUserResource(String targetId, RTCStatusDate[] statusDates,
            String objectName,
            RTCStatusDate[] statusDatesEx) {
        return mIMSignal
                .rtcSetUserResource(targetId, statusDates, objectName, statusDatesEx, true, null);
    }

    public void rtcSetUserResource(String targetId, RTCStatusDate[] statusDates,
            String objectName, RTCStatusDate[] statusDatesEx,
            final IRCRTCResultCallback callback) {
        mIMSignal
                .rtcSetUserResource(targetId, statusDates, objectName, statusDatesEx, false, callback);
    }

    /**
     * 同步，成功会返回SubscribeLiveDataResult失败以后返回错误码
     */
    public AsyncResult<SubscribeLiveDataResult> syncSubscribeLive(final SessionDescription offer,
            final String liveUrl,
            RCRTCAVStreamType rtcavStreamType,
            List<? extends IStreamResource> streams, final String sessionId,
            String clientSessionId) {

        // Same pattern as syncSendSDPOffer. The result carries a SubscribeLiveDataResult on
        // success or the failure code as it was received.
        final AsyncResult.TemporaryResult tmp = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);

        mMediaSignal.subscribeLive(offer, liveUrl, rtcavStreamType, streams, sessionId, clientSessionId,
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

    public AsyncResult syncResolutionChanged(String roomId, RCRTCRoomType type,
            String clientSessionId, List<? extends IStreamResource> streamResources) {
        // Blocks until the media wrapper confirms the new stream resources. Unlike
        // syncRtcPutInnerData, the real failure code is kept.
        final AsyncResult.TemporaryResult tmp = AsyncResult
                .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal
                .onResolutionChanged(roomId, type, clientSessionId, streamResources,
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
        // The media session is quit on both success and failure of the IM leave, so the media side
        // is torn down even if the IM leave fails. The caller's callback runs only after quit has
        // been requested. quit receives a null callback, so its own outcome is ignored.
        mIMSignal.leaveRoom(roomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                mMediaSignal.quit(roomId, roomType, clientSessionId, null);
                // callback may be null, in which case the leave happens without notifying anyone.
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

    public void sendleaveOtherRoomMessage(final String roomId,
            final IRCRTCResultCallback callback) {
        // Only sends the leave message through the IM wrapper. Unlike leaveRoom, it does not quit
        // any media session.
        mIMSignal.sendleaveOtherRoomMessage(roomId, callback);
    }

    public void getRTCConfig(String model, String osVersion, long timestamp,
            String sdkVersion, IRCRTCResultDataCallback<String> callback) {
        mIMSignal.getRTCConfig(model, osVersion, timestamp, sdkVersion, callback);
    }

    /**
     * The attribute methods below pass the RCAttributeType enum as it is, unlike rtcPutInnerData,
     * which converts it to its integer value.
     */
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

    /**
     * The cross-room invitation steps (request, cancel, response, finish) are all passed to the IM
     * wrapper unchanged. The same inviteSessionId is threaded through each of them.
     */
    public void requestJoinOtherRoom(final String theirRoomId, final String otherUserId,
            final String roomId, int rtcTimeout, String inviteSessionId, String content,
            final IRCRTCResultCallback callback) {
        mIMSignal.requestJoinOtherRoom(theirRoomId, otherUserId, roomId, rtcTimeout,
                inviteSessionId, content, callback);
    }

    public void cancelRequestJoinOtherRoom(final String theirRoomId,
            final String otherUserId,
            final String roomId, String userId,
            String inviteSessionId, String extra,
            final IRCRTCResultCallback callback) {
        mIMSignal.cancelRequestJoinOtherRoom(theirRoomId, otherUserId, roomId, userId,
                inviteSessionId, extra, callback);
    }

    public void responseJoinOtherRoom(final String roomId, final String userId,
            final boolean isAccept, final String extra,
            boolean autoMix, String otherRoomId, InviteInfo inviteInfo, String key,
            String inviteSessionId, final IRCRTCResultCallback callback) {
        mIMSignal
                .responseJoinOtherRoom(roomId, userId, isAccept, extra,
                        autoMix, otherRoomId, inviteInfo, key, inviteSessionId, callback);
    }

    public void finishOtherRoom(final String theirRoomId, final String extra,
            final String mainRoomId, String inviteSessionId,
            String userId, String[] keys,
            final IRCRTCResultCallback callback) {
        mIMSignal.finishOtherRoom(theirRoomId, extra, mainRoomId, inviteSessionId,
                userId, keys, callback);
    }

    public void setMCUConfig(String url, String roomId, String sessionId,
            String mcuJson, IRCRTCResultDataCallback<String> callback) {
        // The only media-wrapper call in this group. Its callback receives the server's response
        // as a string.
        mMediaSignal.setMCUConfig(url, roomId, sessionId, mcuJson, callback);
    }

    public void viewerQuitRoom(final String roomId, IRCRTCResultCallback callback) {

        mIMSignal.viewerQuitRoom(roomId, callback);
    }

    public void setRTCRoomEventListener(SignalEventListener listener) {
        // Installs the listener on the IM wrapper. SignalEventListener is what parses and handles
        // the raw notifications.
        mIMSignal.setRTCRoomEventListener(listener);
    }

    public void pullKV(String roomId, IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.pullKV(roomId, callback);
    }

    @Override
    public void onUpdate(String value) {
        // Reads the field once into a local, so a concurrent setter that clears it between the
        // null check and the call cannot cause a NullPointerException.
        IUpdateUdpObfuscationKeyListener listener = mObfuscationKeyListener;
        if (listener != null) {
            listener.onUpdate(value);
        }
    }

    public void setRtcToken(String rtcToken) {
        mMediaSignal.setRtcToken(rtcToken);
    }

    public void reset() {
        // Resets only the media wrapper. The IM wrapper, the stored connection status and the
        // update listener are left as they are.
        mMediaSignal.reset();
    }

    public void setRTCUserState(String roomId, String userState, IRCRTCResultCallback callback) {
        mIMSignal.setRTCUserState(roomId, userState, callback);
    }
}
