package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.engine.tools.MultiRoomManager;

/** In a joined room as a member (or a live room's broadcaster). */
public class InRoomState extends AbstractBaseState {
    private static final String TAG = "InRoomState";
    private MultiRoomManager multiRoomManager;

    public InRoomState(RTCEngineImpl engine) {
        super(engine);
    }

    /** The cross-room entries of the room being joined, handed over before the transition. */
    void setMultiRoomManager(MultiRoomManager multiRoomManager) {
        this.multiRoomManager = multiRoomManager;
    }

    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public String getName() {
        return TAG;
    }
}
