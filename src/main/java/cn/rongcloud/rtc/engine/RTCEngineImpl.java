/*
 * Implements the public engine API as a singleton whose work runs on one HandlerThread. Most calls
 * post a message whose obj is the argument array. dispatch hands each message to the current
 * state, then applies any transition the state asked for: it calls exit and enter, and puts
 * deferred copies ahead of everything queued. Results and errors reach the app through
 * postCallback on the main looper. Getters, the event listener and a few direct calls use fields
 * from the caller's thread instead of the queue, which is why some fields are volatile.
 */
package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCFileVideoOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.WebRTCClient;

import io.rong.imlib.RongCoreClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine: a state machine on its own thread. Public calls become messages; the current state
 * handles each one, a transition takes effect after that, and deferred messages then go first.
 * App callbacks run on the main thread.
 */
public class RTCEngineImpl extends RCRTCEngine {
    private static final String TAG = "RTCEngineImpl";
    /** init, handled by UnInitState: context, config, a Runnable run once handled. */
    static final int MSG_INIT = 1000;
    /** The app's stop of a live stream watched by address: url, callback. */
    static final int MSG_UNSUBSCRIBE_LIVE = 5010;
    /** Cross-room: join another room (room id, callback), then its result (room, callback). */
    static final int MSG_JOIN_OTHER_ROOM = 2020;
    static final int MSG_OTHER_ROOM_JOINED = 2021;
    /** Cross-room: leave another room (room id, destroy, callback). */
    static final int MSG_LEAVE_OTHER_ROOM = 2030;
    /** Cross-room: answer an invite (room id, inviter id, auto join, agree, answer, callback). */
    static final int MSG_RESPONSE_JOIN_OTHER_ROOM = 3040;
    /** The size of a published camera stream changed. */
    static final int MSG_CHANGE_VIDEO_SIZE = 3020;
    /** A published stream's resource state changed: stream. */
    static final int MSG_MODIFY_RESOURCE = 3030;
    /**
     * Returned by getAudioSampleRate; together with isStereo returning false, audio is 48000 Hz
     * mono.
     */
    private static final int AUDIO_SAMPLE_RATE = 48000;
    /**
     * Created eagerly, so loading the class starts the engine thread.
     */
    private static final RTCEngineImpl INSTANCE = new RTCEngineImpl();

    private final HandlerThread mEngineThread;
    private final Handler mEngineHandler;
    /**
     * Every app callback is posted here, so it runs on the main thread in posting order, after the
     * engine work that produced it.
     */
    Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    /**
     * One instance of each state lives as long as the engine; each is re-entered many times and
     * must reset its own fields on exit.
     */
    final UnInitState mUnInitState = new UnInitState(this);
    final IdleState mIdleState = new IdleState(this);
    final InRoomState mInRoomState = new InRoomState(this);
    final AudienceState mAudienceState = new AudienceState(this);
    final ObserverState mObserverState = new ObserverState(this);
    final DisconnectingState mDisConnectingState = new DisconnectingState(this);
    private AbstractBaseState mCurrentState = mUnInitState;
    /**
     * Target set by transitionTo while a message is handled; null when no transition is pending.
     */
    private AbstractBaseState mDestState;
    /**
     * Copies made by deferMessage, replayed in their original order on the next transition and
     * then cleared.
     */
    private final List<Message> mDeferredMessages = new ArrayList<>();

    WebRTCClient mRTCCore;
    RCRTCConfig mConfig;
    /**
     * Volatile because app threads read it through getters while the engine thread writes it.
     */
    volatile String mUserId;
    Context mContext;
    volatile RCRoomImpl mRoom;
    RCMicOutputStreamImpl mDefaultAudioStream;
    RCCameraOutputStreamImpl mDefaultVideoStream;
    AudioEffectManager mAudioEffectManager;
    EglBase mEglBase;
    EglBase.Context mEglContext;
    final Set<String> version2UserIDs = new HashSet<>();
    private volatile IRCRTCEngineEventListener mEngineEventListener;
    private volatile boolean mEnableTinyStream;

    private RTCEngineImpl() {
        // The thread must run before getLooper, which waits for the looper to exist and returns
        // null for a thread that was never started.
        mEngineThread = new HandlerThread("RTCEngine");
        mEngineThread.start();
        mEngineHandler = new Handler(mEngineThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    public static RTCEngineImpl getInstance() {
        return INSTANCE;
    }

    private void dispatch(Message msg) {
        AbstractBaseState state = mCurrentState;
        // A repeated init would reach a state that ignores it, and the caller would wait out
        // init's full timeout. Running the Runnable at index 2 releases that caller at once.
        if (msg.what == MSG_INIT && state != mUnInitState) {
            // Already initialised: only the caller waiting for init is released.
            ((Runnable) new MsgObjectWraper(msg.obj).getData(2)).run();
            return;
        }
        // An unhandled message is only logged and then dropped.
        if (!state.handleMessage(msg, new MsgObjectWraper(msg.obj))) {
            FinLog.w(TAG, "message " + msg.what + " not handled in " + state.getName());
        }
        // A loop, because a state's enter may call transitionTo again; each pass makes one step.
        // Example: a state handles 1011, defers it and asks for DisconnectingState. The pass exits
        // the old state, enters DisconnectingState and queues the copy of 1011 at the front, so it
        // is handled before anything already waiting.
        while (mDestState != null) {
            AbstractBaseState dest = mDestState;
            // Cleared before exit and enter run, so a transitionTo inside them is picked up by the
            // next pass instead of being overwritten.
            mDestState = null;
            FinLog.d(TAG, "transition " + mCurrentState.getName() + " -> " + dest.getName());
            mCurrentState.exit();
            mCurrentState = dest;
            dest.enter();
            // Walking backwards while pushing each message to the front keeps their order: for
            // deferred A then B, B is queued first and A lands ahead of it, so A runs first.
            for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
                mEngineHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
            }
            // Without this, the same messages would be queued again on the next transition.
            mDeferredMessages.clear();
        }
    }

    /** Takes effect once the current message has been handled. */
    void transitionTo(AbstractBaseState state) {
        // Only the last call before the current handler returns counts.
        mDestState = state;
    }

    /** Keeps a copy of the message for the state after the next transition. */
    void deferMessage(Message message) {
        // A copy is needed because the Looper recycles the original Message once handleMessage
        // returns.
        Message copy = obtainMessage();
        copy.copyFrom(message);
        mDeferredMessages.add(copy);
    }

    void clearDeferredMessage() {
        mDeferredMessages.clear();
    }

    Message obtainMessage() {
        return mEngineHandler.obtainMessage();
    }

    /** Posts a message to the engine thread; msg.obj is the argument array. */
    public void sendMessage(int what, Object... args) {
        // With no arguments, an empty array is sent, so every getData on it reads null.
        mEngineHandler.obtainMessage(what, args).sendToTarget();
    }

    public void postCallback(Runnable runnable) {
        mCallbackHandler.post(runnable);
    }

    public <T> void onSuccessCallback(T data, IRCRTCResultDataCallback<T> callback) {
        if (callback != null) {
            // A null callback is skipped. Otherwise the result reaches the app on the main thread,
            // after the current engine step.
            postCallback(() -> callback.onSuccess(data));
        }
    }

    public void onSuccessCallback(IRCRTCResultCallback callback) {
        if (callback != null) {
            postCallback(callback::onSuccess);
        }
    }

    public void onFailedCallback(RTCErrorCode errorCode, IRCRTCFailedCallback callback) {
        if (callback != null) {
            postCallback(() -> callback.onFailed(errorCode));
        }
    }

    public void checkIsOnEngineThread() {
        // Lets code that touches engine state fail fast when it is called from the wrong thread.
        if (Thread.currentThread() != mEngineThread) {
            throw new IllegalStateException("not on the engine thread: " + Thread.currentThread().getName());
        }
    }

    /** Initialises the engine and waits until the engine thread has done it. */
    @Override
    public void init(Context context, RCRTCConfig config) {
        CountDownLatch done = new CountDownLatch(1);
        // The cast gives the method reference a target type so it can travel in the Object varargs
        // array. Index 2 is the Runnable that dispatch or UnInitState runs.
        sendMessage(MSG_INIT, context, config, (Runnable) done::countDown);
        try {
            // On a timeout init only logs and returns, and the engine may still finish
            // initialising later. On an interrupt it restores the flag and stops waiting.
            if (!done.await(10, TimeUnit.SECONDS)) {
                FinLog.e(TAG, "init timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void unInit() {
        // Carries no arguments. A state that cannot handle it leaves it logged and dropped.
        sendMessage(10000);
    }

    @Override
    public void registerEventListener(IRCRTCEngineEventListener engineEventListener) {
        // Set directly rather than through the queue; the volatile field makes the new listener
        // visible to the engine thread at once.
        mEngineEventListener = engineEventListener;
    }

    @Override
    public void unregisterEventListener() {
        mEngineEventListener = null;
    }

    public IRCRTCEngineEventListener getEngineEventListener() {
        return mEngineEventListener;
    }

    @Override
    public void registerStatusReportListener(IRCRTCStatusReportListener listener) {
        // Queued so the current state decides; ObserverState passes it to the core as is.
        sendMessage(2010, listener);
    }

    @Override
    public void unregisterStatusReportListener() {
        sendMessage(2011);
    }

    @Override
    public void setMediaServerUrl(String url) {
        SignalManager.getInstance().setMediaServerUrl(url);
    }

    @Override
    public void enableSpeaker(boolean enable) {
        // mContext is null before init, and then the speaker change is silently skipped.
        Context context = mContext;
        if (context != null) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enable);
        }
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        return mEglContext;
    }

    @Override
    public IAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    @Override
    public RCRTCRoom getRoom() {
        return mRoom;
    }

    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return mDefaultAudioStream;
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return mDefaultVideoStream;
    }

    @Override
    public void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> listener) {
        // An empty builder gives the default room configuration.
        joinRoom(roomId, RCRTCRoomConfig.Builder.create().build(), listener);
    }

    @Override
    public void joinRoom(String roomId, RCRTCRoomConfig roomConfig, IRCRTCResultDataCallback<RCRTCRoom> listener) {
        // The argument order matters to the states: the callback must stay at index 2, where
        // ObserverState reads it.
        sendMessage(2000, roomId, roomConfig, listener);
    }

    @Override
    public void joinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<RCRTCRoom> listener) {
        joinRoom(roomId, RCRTCRoomConfig.Builder.create().setRoomType(roomType).build(), listener);
    }

    @Override
    public void joinOtherRoom(String otherRoomId, IRCRTCResultDataCallback<RCRTCOtherRoom> listener) {
        sendMessage(MSG_JOIN_OTHER_ROOM, otherRoomId, listener);
    }

    @Override
    public void leaveOtherRoom(String otherRoomId, boolean destroy, IRCRTCResultCallback listener) {
        sendMessage(MSG_LEAVE_OTHER_ROOM, otherRoomId, destroy, listener);
    }

    @Override
    public void leaveRoom(IRCRTCResultCallback listener) {
        // The leave is carried only by message 9000; it is not handled by ObserverState.
        sendMessage(9000, listener);
    }

    @Override
    public void subscribeLiveStream(String url, RCRTCAVStreamType type, RCRTCLiveCallback callback) {
        // The callback sits at index 2, like in joinRoom, so a state that refuses both can read it
        // at the same index.
        sendMessage(5000, url, type, callback);
    }

    @Override
    public void unsubscribeLiveStream(String url, IRCRTCResultCallback callback) {
        sendMessage(MSG_UNSUBSCRIBE_LIVE, url, callback);
    }

    @Override
    public RCRTCFileVideoOutputStream createFileVideoOutputStream(String path, boolean repeat, boolean playback,
            String tag, RCRTCVideoStreamConfig videoConfig) {
        // playback plays the file's audio locally: the Y4M files read here carry none.
        RCFileVideoOutputStreamImpl stream;
        try {
            // A file that cannot be opened gives null instead of an exception, so callers must
            // check the result.
            stream = new RCFileVideoOutputStreamImpl(path, repeat, tag);
        } catch (IOException e) {
            FinLog.e(TAG, "file video stream not created: " + e.getMessage());
            return null;
        }
        if (videoConfig != null) {
            stream.setVideoConfig(videoConfig);
        }
        // Capture starts as soon as the stream is created, before it is published.
        stream.startCapture();
        return stream;
    }

    @Override
    public RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig videoConfig) {
        RCVideoOutStreamImpl stream = new RCVideoOutStreamImpl(tag, MediaStreamTrack.VIDEO_TRACK_KIND);
        if (videoConfig != null) {
            stream.setVideoConfig(videoConfig);
        }
        return stream;
    }

    public boolean isInRoom() {
        // Being in a room means only that mRoom is set. Live watching by address never sets it, so
        // it counts as not in a room.
        return mRoom != null;
    }

    /** The IM app key, sent to the media server. */
    public String getAppKey() {
        return RongCoreClient.getInstance().getAppKey();
    }

    public Context getContext() {
        return mContext;
    }

    public int getAudioSampleRate() {
        return AUDIO_SAMPLE_RATE;
    }

    public boolean isStereo() {
        return false;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getRoomId() {
        RCRoomImpl room = mRoom;
        return room == null ? null : room.getRoomId();
    }

    /** A stream's camera started (enabled) or stopped (disabled): a published stream republishes its state. */
    public void modifyResource(RCOutputStreamImpl stream, boolean disabled) {
        // The resource state is updated on the calling thread every time. The engine is told only
        // when a room exists to republish it.
        stream.setResourceState(disabled ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL);
        if (isInRoom()) {
            sendMessage(MSG_MODIFY_RESOURCE, stream);
        }
    }

    /** The camera stream's size changed: a published stream tells the media server. */
    public void changeVideoSize() {
        if (isInRoom()) {
            // No arguments: the state handling it reads the camera stream's size itself.
            sendMessage(MSG_CHANGE_VIDEO_SIZE);
        }
    }

    public void setEnableTinyStream(boolean enable) {
        // Volatile, since the app sets it from any thread and the engine thread reads it through
        // isEnableTinyStream.
        mEnableTinyStream = enable;
    }

    boolean isEnableTinyStream() {
        return mEnableTinyStream;
    }

    /** An error no call reports goes to the engine's event listener. */
    public void engineError(RTCErrorCode errorCode) {
        // Read once into a local so an unregister between the check and the post cannot leave the
        // runnable with null.
        IRCRTCEngineEventListener listener = mEngineEventListener;
        if (listener != null) {
            postCallback(() -> listener.onError(errorCode));
        }
    }
}
