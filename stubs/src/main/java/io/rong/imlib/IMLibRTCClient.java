/*
 * Stand-in for the IM client library's RTC channel (the maker's library is not served). Signals
 * go to the in-process RTC server (RTCSignalServer) and their replies come back on the IM thread.
 */
package io.rong.imlib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IMLibRTCClient {
    /** The IM library's own thread: replies and status changes are delivered on it. */
    static final ExecutorService IM_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "im-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final IMLibRTCClient INSTANCE = new IMLibRTCClient();

    public static IMLibRTCClient getInstance() {
        return INSTANCE;
    }

    public void RTCSignaling(String roomId, String signalName, boolean flag, byte[] data,
            IRongCoreCallback.ResultCallback<byte[]> callback) {
        String userId = RongCoreClient.getInstance().getCurrentUserId();
        IM_THREAD.execute(() -> {
            if (userId == null) {
                callback.onError(IRongCoreEnum.CoreErrorCode.NOT_CONNECTED);
                return;
            }
            byte[] reply;
            try {
                reply = RTCSignalServer.getInstance().handle(userId, roomId, signalName, data);
            } catch (RTCSignalServer.SignalException e) {
                callback.onError(IRongCoreEnum.CoreErrorCode.valueOf(e.code));
                return;
            }
            callback.onSuccess(reply);
        });
    }

    /** Navigation JSON of the RTC server, or null while it names no media server. */
    public String getVoIPInfo() {
        return RTCSignalServer.getInstance().getNavigation();
    }

    public void SetRTCRoomEventListener(IRTCRoomEventListener listener) {
        RTCSignalServer.getInstance().setRoomEventListener(listener);
    }
}
