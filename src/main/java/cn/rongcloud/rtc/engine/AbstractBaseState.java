/*
 * The base of the engine's states. Each state gets the engine's messages through handleMessage and
 * says whether it took them. Transitions, message posting and result callbacks all go through the
 * shared RTCEngineImpl, so subclasses never reach the handler or callbacks directly. enter and
 * exit only log here, and subclasses that override them call up first. reportKicked is the one
 * piece of shared behaviour: it reports the event and tells the app when the IM connection status
 * ends a session.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCKickedReason;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;

/** A state of the engine. Its helpers hand on to the engine. */
public abstract class AbstractBaseState {
    protected RTCEngineImpl mEngine;

    public AbstractBaseState(RTCEngineImpl engine) {
        mEngine = engine;
    }

    /**
     * Subclasses call this first and then set up their own state, as InRoomState does.
     */
    public void enter() {
        FinLog.d(getName(), "enter");
    }

    public void exit() {
        FinLog.d(getName(), "exit");
    }

    /** Returns true when the state handled the message. */
    protected abstract boolean handleMessage(Message message, MsgObjectWraper wraper);

    public abstract String getName();

    protected void transitionTo(AbstractBaseState state) {
        mEngine.transitionTo(state);
    }

    protected void sendMessage(int what, Object... args) {
        mEngine.sendMessage(what, args);
    }

    protected void postCallback(Runnable runnable) {
        mEngine.postCallback(runnable);
    }

    protected <T> void onSuccessCallback(T data, IRCRTCResultDataCallback<T> callback) {
        mEngine.onSuccessCallback(data, callback);
    }

    protected void onSuccessCallback(IRCRTCResultCallback callback) {
        mEngine.onSuccessCallback(callback);
    }

    protected void onFailedCallback(RTCErrorCode errorCode, IRCRTCFailedCallback callback) {
        mEngine.onFailedCallback(errorCode, callback);
    }

    /** Tells the app why the engine stops (1011): a sign-out, or any other status as another login. */
    protected void reportKicked(String roomId, ConnectionStatus status) {
        // Only SIGN_OUT counts as a logout; every other status is treated as a login on another
        // client.
        RCRTCKickedReason reason = status == ConnectionStatus.SIGN_OUT
                ? RCRTCKickedReason.IM_LOGOUT : RCRTCKickedReason.OTHER_CLIENT_LOGIN;
        ReportUtil.libError(reason == RCRTCKickedReason.IM_LOGOUT ? ReportUtil.TAG.IMLOGOUT
                : ReportUtil.TAG.KICKEDBYOTHERCLIENT, "roomId", roomId);
        // The app listener is optional; without one the event is only reported.
        IRCRTCEngineEventListener listener = mEngine.getEngineEventListener();
        if (listener != null) {
            listener.onKicked(roomId, reason);
        }
    }
}
