/*
 * Holds one queued stream request with its own copy of the streams and an optional extra. A
 * subclass does the work in execute and must end it through getCallback, which reports to the app
 * and then hands control back to the queue.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscribe (type 3), unsubscribe (5) or switch (6) request waiting its turn in a
 * PubSubActionQueue. Its callback tells the app and then lets the queue start the next action.
 */
public abstract class PubSubAction {
    private final int type;
    private final List<RCRTCInputStream> streams;
    private final Object extra;
    private final IRCRTCResultCallback callback;
    private Runnable onDone;

    private final IRCRTCResultDataCallback<Object> doneCallback = new IRCRTCResultDataCallback<Object>() {
        @Override
        public void onSuccess(Object data) {
            // The app hears the outcome before onDone lets the queue start the next action.
            RTCEngineImpl.getInstance().onSuccessCallback(callback);
            onDone.run();
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            RTCEngineImpl.getInstance().onFailedCallback(errorCode, callback);
            onDone.run();
        }
    };

    public PubSubAction(int type, List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        this(type, streams, null, callback);
    }

    public PubSubAction(int type, List<? extends RCRTCInputStream> streams, Object extra, IRCRTCResultCallback callback) {
        this.type = type;
        // Copied, so later changes to the caller's list don't reach the action.
        this.streams = new ArrayList<>(streams);
        this.extra = extra;
        this.callback = callback;
    }

    protected abstract void execute();

    public List<RCRTCInputStream> getStreams() {
        return streams;
    }

    public Object getExtra() {
        return extra;
    }

    /** The callback to end this action with. */
    public IRCRTCResultDataCallback<Object> getCallback() {
        return doneCallback;
    }

    /**
     * onDone is stored before execute because execute may end at once and call the callback, which
     * runs onDone; an action that never calls it leaves the queue stalled.
     */
    void run(Runnable onDone) {
        this.onDone = onDone;
        execute();
    }
}
