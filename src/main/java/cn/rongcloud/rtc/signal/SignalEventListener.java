/*
 * Parses room notifications that arrive as raw bytes through the IM library's room event stub into
 * a protobuf notify message. It then reports the message's room id, time and type to ReportUtil.
 * When the type is 1, it posts message 2086 with the room id to the engine singleton. Bytes that
 * fail to parse are caught and printed, so nothing is reported or forwarded for them.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proto.RcRtcPbNotifyMsg;
import com.google.protobuf.InvalidProtocolBufferException;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IRTCRoomEventListener;

public final class SignalEventListener extends IRTCRoomEventListener.Stub {

    @Override
    public void OnEventReceived(byte[] message) {
        try {
            // mergeFrom on a fresh builder parses the whole array. It throws
            // InvalidProtocolBufferException on malformed input before any field is read.
            RcRtcPbNotifyMsg.RCRTCPBNotifyMsg notifyMsg = RcRtcPbNotifyMsg.RCRTCPBNotifyMsg.newBuilder()
                    .mergeFrom(message).build();
            int type = notifyMsg.getType();
            long time = notifyMsg.getTime();
            String roomId = notifyMsg.getRoomId();
            // The key string "roomId|time|type" names the three values that follow, in the same
            // order.
            ReportUtil.libStatus(ReportUtil.TAG.SIGNAL_NOTIFY_MSG, "roomId|time|type",
                    roomId, time, type);
            if (type == 1) {
                RTCEngineImpl.getInstance().sendMessage(2086,
                        roomId);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }
}
