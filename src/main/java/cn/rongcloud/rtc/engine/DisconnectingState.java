/*
 * Engine state that tears down the media connection and then sorts incoming messages. On entry it
 * closes the core's peer connection, if a core exists. Message 1010 is deferred and the engine
 * stays in this state. Messages 1011 and 10000 run unInit, which releases signalling hooks, the
 * network receiver, the default audio and video streams, the core and the EGL objects, and then
 * move the engine to the uninit state. Any other message is deferred and the engine moves back to
 * idle.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.ModuleManager;

public class DisconnectingState extends AbstractBaseState {
    private static final String TAG = "DisconnectingState";

    public DisconnectingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        // The close runs on every entry, so the peer connection is already gone whichever way the
        // next message sends the engine.
        closePeerConnection();
    }

    private void closePeerConnection() {
        // mRTCCore can be null here because unInit below sets it to null.
        if (mEngine.mRTCCore != null)
            mEngine.mRTCCore.closePeerConnection();
    }


    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        switch (message.what) {
            // Deferred, stays in this state
            case 1010:
                mEngine.deferMessage(message);
                break;
            // Connection status change or uninit: release everything and go to the uninit state
            case 1011:
            case 10000:
                unInit();
                mEngine.transitionTo(mEngine.mUnInitState);
                break;
            default:
                // The message is deferred before the transition, so this state does not consume
                // it.
                mEngine.deferMessage(message);
                mEngine.transitionTo(mEngine.mIdleState);
                break;
        }
        // Every code returns true, including the default branch, so no message is ever reported as
        // unhandled from this state.
        return true;
    }

    private void unInit() {
        FinLog.d(TAG, "unInit --> enter");
        final UnInitState unInitState = mEngine.mUnInitState;

        // These fields belong to the uninit state object, so this tears down what that state set
        // up. Each field is nulled after release, so a repeated unInit skips the parts it has
        // already released.
        unInitState.mCallInited = false;
        if (unInitState.mMessageRouter != null) {
            ModuleManager.removeMessageRouter(unInitState.mMessageRouter);
            unInitState.mMessageRouter = null;
        }

        if (unInitState.signalEventListener != null) {
            SignalManager.getInstance().setRTCRoomEventListener(null);
            unInitState.signalEventListener = null;
        }
        // The reset runs even when no listener was registered.
        SignalManager.getInstance().reset();

        final NetworkConnectChangedReceiver connectChangedReceiver = unInitState.networkConnectChangedReceiver;
        if (mEngine.mContext != null && connectChangedReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the catch lets the
                // rest of the teardown go on.
                mEngine.mContext.unregisterReceiver(connectChangedReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
            unInitState.networkConnectChangedReceiver = null;
        }
        if (mEngine.mDefaultAudioStream != null) {
            mEngine.mDefaultAudioStream.release();
            mEngine.mDefaultAudioStream = null;
        }

        // The mixer's reference is cleared even when no default audio stream existed.
        AudioMixer.getInstance().setDefaultAudioStream(null);
        if (mEngine.mDefaultVideoStream != null) {
            mEngine.mDefaultVideoStream.release();
            mEngine.mDefaultVideoStream = null;
        }

        if (mEngine.mRTCCore != null) {
            mEngine.mRTCCore.release();
            mEngine.mRTCCore = null;
        }
        if(mEngine.mEglBase != null) {
            // The EGL context is detached from the current thread before the EglBase is released.
            mEngine.mEglBase.detachCurrent();
            mEngine.mEglBase.release();
            mEngine.mEglBase = null;
            mEngine.mEglContext = null;
        }
        // The context is nulled last because the receiver unregistration above still needs it.
        mEngine.mContext = null;
        FinLog.d(TAG, "unInit --> over");
    }

    @Override
    public String getName() {
        return TAG;
    }
}
