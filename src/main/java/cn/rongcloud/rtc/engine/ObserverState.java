/*
 * Engine state for watching a live stream outside any room. Track arrivals become subscribed input
 * stream objects that reach the app's live callback on the main thread. Join or subscribe requests
 * fail, and the status listener is forwarded to the core. Unsubscribe, a kick or un-init asks the
 * media server to leave and moves the engine to the disconnecting state. setLiveParams must run
 * before the engine enters this state, and exit clears those fields, so they hold only while this
 * state is current.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.signal.SignalManager;

/**
 * Watching a live stream by address, outside any room. Each track the address carries (2060,
 * deferred from IdleState) is handed to the live callback as a received stream; unsubscribing
 * (5010) leaves through the media server, and the engine disconnects, as on un-init or a kick.
 * A join or another live subscription meanwhile is refused.
 */
public class ObserverState extends AbstractBaseState {
    private static final String TAG = "ObserverState";
    private RCRTCAVStreamType type;
    private String liveUrl;
    /**
     * Null before setLiveParams and again after exit; onAddTrack then drops every track.
     */
    private RCRTCLiveCallback callback;

    public ObserverState(RTCEngineImpl engine) {
        super(engine);
    }

    /** The live stream subscribed, set before the transition. */
    void setLiveParams(RCRTCAVStreamType type, String liveUrl, RCRTCLiveCallback callback) {
        this.type = type;
        this.liveUrl = liveUrl;
        this.callback = callback;
    }

    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        switch (message.what) {
            case 2060:
                // The arguments are user id, tag, media type and track, in that order. getData
                // casts unchecked, so a wrong order only shows up as a ClassCastException at this
                // call.
                onAddTrack(wraper.getData(0), wraper.getData(1), wraper.getData(2), wraper.getData(3));
                return true;
            case RTCEngineImpl.MSG_UNSUBSCRIBE_LIVE:
                // Any other url fails with a parameter error and keeps the subscription;
                // TextUtils.equals counts two nulls as equal.
                if (!TextUtils.equals(liveUrl, wraper.getData(0))) {
                    onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, (IRCRTCFailedCallback) wraper.getData(1));
                    return true;
                }
                // Argument 1 is the caller's result callback, which gets the media server's answer
                // to the leave.
                quit(wraper.getData(1));
                return true;
            case 2000:
            case 5000:
                // Join (2000) and live subscribe (5000) both send their callback third, so index 2
                // serves both.
                onFailedCallback(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, (IRCRTCFailedCallback) wraper.getData(2));
                return true;
            case 2010:
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) wraper.getData());
                return true;
            case 2011:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                return true;
            case 1011:
                // Older deferred messages are dropped and the kick is deferred, so after the
                // transition that quit requests, the kick is the first message the next state
                // handles.
                reportKicked("", wraper.getData());
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(message);
                quit(null);
                return true;
            case 10000:
                // Un-init takes the same path as a kick: it is replayed to the disconnecting state
                // once the transition is done.
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(message);
                quit(null);
                return true;
            default:
                return false;
        }
    }

    /**
     * Any media type other than AUDIO gets a video input stream. The stream is marked subscribed
     * before the app sees it.
     */
    private void onAddTrack(String userId, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
        if (callback == null) {
            return;
        }
        String streamId = RCStreamImpl.makeStreamId(userId, tag);
        RCInputStreamImpl stream = mediaType == RCRTCMediaType.AUDIO
                ? new RCRTCAudioInputStreamImpl(userId, tag, streamId)
                : new RCVideoInputStreamImpl(userId, tag, streamId);
        stream.setTrack(track);
        stream.setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        // Held in a local so the posted runnable still reaches this callback even if exit nulls
        // the field before the main thread runs it.
        final RCRTCLiveCallback liveCallback = callback;
        postCallback(() -> {
            if (stream instanceof RCVideoInputStreamImpl) {
                liveCallback.onVideoStreamReceived((RCVideoInputStreamImpl) stream);
            } else {
                liveCallback.onAudioStreamReceived((RCRTCAudioInputStreamImpl) stream);
            }
        });
    }

    /** Leaves the live stream at the media server, then disconnects; callback may be null. */
    private void quit(final IRCRTCResultCallback callback) {
        // liveUrl is read now, before exit clears it. The room type is LIVE_AUDIO_VIDEO whatever
        // type was subscribed, and a null callback means the server's answer is dropped.
        SignalManager.getInstance().quitLive(liveUrl, RCRTCRoomType.LIVE_AUDIO_VIDEO.getRoomType(), null, null,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        onFailedCallback(errorCode, callback);
                    }
                });
        // The transition does not wait for the server's answer; it takes effect once the current
        // message has been handled.
        transitionTo(mEngine.mDisConnectingState);
    }

    @Override
    public void exit() {
        super.exit();
        // States are reused, so the live parameters are cleared here to keep them from leaking
        // into a later subscription.
        setLiveParams(null, null, null);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
