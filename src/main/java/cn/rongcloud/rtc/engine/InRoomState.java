package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCKickedReason;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;

/** In a joined room as a member (or a live room's broadcaster). */
public class InRoomState extends AbstractBaseState {
    private static final String TAG = "InRoomState";
    private RCRoomImpl room;
    private MultiRoomManager multiRoomManager;

    public InRoomState(RTCEngineImpl engine) {
        super(engine);
    }

    /** The cross-room entries of the room being joined, handed over before the transition. */
    void setMultiRoomManager(MultiRoomManager multiRoomManager) {
        this.multiRoomManager = multiRoomManager;
    }

    @Override
    public void enter() {
        super.enter();
        room = mEngine.mRoom;
    }

    @Override
    protected boolean handleMessage(Message message, MsgObjectWraper wraper) {
        switch (message.what) {
            case 2000:
                onFailedCallback(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, (IRCRTCResultDataCallback) wraper.getData(2));
                return true;
            case 2010:
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) wraper.getData());
                return true;
            case 2011:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                return true;
            case 9000:
                leaveRoom((IRCRTCResultCallback) wraper.getData());
                return true;
            case 1011:
                // The IM link is gone: the room is dropped here without signalling.
                RCRTCKickedReason reason = wraper.getData() == ConnectionStatus.SIGN_OUT
                        ? RCRTCKickedReason.IM_LOGOUT : RCRTCKickedReason.OTHER_CLIENT_LOGIN;
                ReportUtil.libError(reason == RCRTCKickedReason.IM_LOGOUT ? ReportUtil.TAG.IMLOGOUT
                        : ReportUtil.TAG.KICKEDBYOTHERCLIENT, "roomId", room.getRoomId());
                if (mEngine.getEngineEventListener() != null) {
                    mEngine.getEngineEventListener().onKicked(room.getRoomId(), reason);
                }
                releaseRoom();
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(message);
                transitionTo(mEngine.mDisConnectingState);
                return true;
            case 10000:
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(message);
                leaveRoom(null);
                return true;
            default:
                return false;
        }
    }

    /** Leaves the room at the IM link and the media server, releases it, then disconnects. */
    private void leaveRoom(final IRCRTCResultCallback callback) {
        final String roomId = room.getRoomId();
        ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM, "roomId", roomId);
        SignalManager.getInstance().leaveRoom(roomId, room.getRoomType(), room.getClientSessionId(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, roomId);
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libErrorW(ReportUtil.TAG.LEAVEROOM, errorCode, "roomId", roomId);
                        onFailedCallback(errorCode, callback);
                    }
                });
        releaseRoom();
        transitionTo(mEngine.mDisConnectingState);
    }

    private void releaseRoom() {
        RongRtcStatMagr.instance.release();
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        ((RCLocalUserImpl) room.getLocalUser()).release();
        room.release();
        mEngine.mRoom = null;
        room = null;
        multiRoomManager = null;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
