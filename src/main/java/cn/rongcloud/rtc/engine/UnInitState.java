/*
 * Sets the engine up on the init message: it fills the engine's shared fields with the context,
 * config, a main-thread handler, the WebRTC client, an EGL context and the default mic and camera
 * streams with audio effects. It then hooks the engine to IM connection status, room signalling,
 * network changes and RTC room messages. The engine then moves to its idle state, and the caller's
 * Runnable runs.
 */
package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.module.camera.CameraManager;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.signal.SignalEventListener;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.webrtc.WebRTCClient;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;

/**
 * Before init and after un-init. init sets the engine up and registers what
 * DisconnectingState.unInit removes, then moves to IdleState.
 */
public class UnInitState extends AbstractBaseState {
    private static final String TAG = "UnInitState";
    private static final String DEFAULT_TAG = "RongCloudRTC";

    /**
     * Set true only as init's last step, after every registration above has run; an exception
     * partway through leaves it false.
     */
    boolean mCallInited;
    ModuleManager.MessageRouter mMessageRouter;
    SignalEventListener signalEventListener;
    NetworkConnectChangedReceiver networkConnectChangedReceiver;

    public UnInitState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        // Any other message is reported as not handled and changes no state.
        if (message.what != RTCEngineImpl.MSG_INIT) {
            return false;
        }
        // Data slots: 0 holds the context, 1 the config and 2 the Runnable.
        init(wraper.getData(0), wraper.getData(1));
        // The move comes after init so the idle state starts with a set-up engine, and before the
        // Runnable so its caller already sees the engine idle.
        transitionTo(mEngine.mIdleState);
        ((Runnable) wraper.getData(2)).run();
        return true;
    }

    private void init(Context context, RCRTCConfig config) {
        mEngine.mContext = context.getApplicationContext();
        mEngine.mConfig = config;
        mEngine.mCallbackHandler = new Handler(Looper.getMainLooper());
        mEngine.mRTCCore = new WebRTCClient();
        mEngine.mEglBase = EglBase.create();
        mEngine.mEglContext = mEngine.mEglBase.getEglBaseContext();
        // Stereo gives 2 channels, otherwise 1; the same count feeds the mic stream and the effect
        // manager so their buffers agree.
        int channelCount = mEngine.isStereo() ? 2 : 1;
        mEngine.mDefaultAudioStream = new RCMicOutputStreamImpl(DEFAULT_TAG, mEngine.getAudioSampleRate(), channelCount);
        AudioMixer.getInstance().setDefaultAudioStream(mEngine.mDefaultAudioStream);
        // An effect manager left from an earlier init is released before it is replaced.
        if (mEngine.mAudioEffectManager != null) {
            mEngine.mAudioEffectManager.release();
        }
        mEngine.mAudioEffectManager = new AudioEffectManager(mEngine.mContext, mEngine.getAudioSampleRate(),
                channelCount, AudioFormat.ENCODING_PCM_16BIT);
        mEngine.mDefaultAudioStream.registerAudioBufferListener(mEngine.mAudioEffectManager);
        mEngine.mDefaultVideoStream = new RCCameraOutputStreamImpl(MediaStreamTrack.VIDEO_TRACK_KIND, new CameraManager());

        // Every status goes to signalling. CONNECTED also refreshes the user id, and signing out
        // or being kicked by another client sends message 1011 with the status to the engine.
        RongCoreClient.setConnectionStatusListener(status -> {
            if (status == ConnectionStatus.CONNECTED) {
                mEngine.mUserId = RongCoreClient.getInstance().getCurrentUserId();
            }
            SignalManager.getInstance().onIMConnectChanged(status);
            if (status == ConnectionStatus.SIGN_OUT || status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
                mEngine.sendMessage(1011, status);
            }
        });
        // A listener set now misses a connection made before init, so an existing login is
        // replayed as CONNECTED by hand; a null id means no login, and nothing is replayed.
        String userId = RongCoreClient.getInstance().getCurrentUserId();
        if (userId != null) {
            mEngine.mUserId = userId;
            SignalManager.getInstance().onIMConnectChanged(ConnectionStatus.CONNECTED);
        }
        signalEventListener = new SignalEventListener();
        SignalManager.getInstance().setRTCRoomEventListener(signalEventListener);
        networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
        mEngine.mContext.registerReceiver(networkConnectChangedReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Messages of RTC rooms are the engine's (7000, handled in a room).
        mMessageRouter = message -> {
            // Returning false leaves messages of other conversation types to other routers;
            // returning true claims an RTC room message.
            if (message.getConversationType() != Conversation.ConversationType.RTC_ROOM) {
                return false;
            }
            mEngine.sendMessage(7000, message);
            return true;
        };
        ModuleManager.addMessageRouter(mMessageRouter);
        mCallInited = true;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
