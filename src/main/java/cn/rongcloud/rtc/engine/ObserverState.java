package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;

/** Watching a live stream by address, outside any room. */
public class ObserverState extends AbstractBaseState {
    private static final String TAG = "ObserverState";
    private RCRTCAVStreamType type;
    private String liveUrl;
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
        throw new UnsupportedOperationException("issue 11");
    }

    @Override
    public String getName() {
        return TAG;
    }
}
