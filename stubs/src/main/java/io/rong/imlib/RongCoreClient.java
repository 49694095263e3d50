/*
 * Stand-in for the IM client library's client (the maker's library is not served). It does what
 * an app does with the real one: connect as a user, sign out, be kicked by another login, and
 * send messages into an RTC room, which the in-process RTC server (RTCSignalServer) keeps.
 */
package io.rong.imlib;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public class RongCoreClient {
    private static final RongCoreClient INSTANCE = new RongCoreClient();

    private volatile String appKey;
    private volatile String currentUserId;
    private volatile ConnectionStatusListener connectionStatusListener;

    public static RongCoreClient getInstance() {
        return INSTANCE;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        INSTANCE.connectionStatusListener = listener;
    }

    /** What an app does first: set up the client with its app key. */
    public static void init(android.content.Context context, String appKey) {
        // The context is ignored here; the library's init uses it.
        INSTANCE.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Connects as userId; the listener hears CONNECTED on the IM thread. */
    public void connect(String userId) {
        // Takes a user id and always connects here; the library's connect takes a token and a
        // callback, and can fail.
        currentUserId = userId;
        report(ConnectionStatus.CONNECTED);
    }

    /** Signs out; the listener hears SIGN_OUT. */
    public void logout() {
        currentUserId = null;
        report(ConnectionStatus.SIGN_OUT);
    }

    /** Another client logs in as the same user and this one is dropped. */
    public void kickedByOtherClient() {
        currentUserId = null;
        report(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
    }

    /**
     * pushContent and pushData are ignored here; the library uses them for push notifications.
     */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
            String pushContent, String pushData, IRongCoreCallback.ISendMessageCallback callback) {
        String userId = currentUserId;
        IMLibRTCClient.IM_THREAD.execute(() -> {
            if (userId == null) {
                if (callback != null) {
                    callback.onError(content, IRongCoreEnum.CoreErrorCode.NOT_CONNECTED);
                }
                return;
            }
            MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
            RTCSignalServer.getInstance().onMessage(targetId, userId,
                    tag == null ? "" : tag.value(), new String(content.encode()));
            if (callback != null) {
                callback.onSuccess(content);
            }
        });
    }

    private void report(ConnectionStatus status) {
        IMLibRTCClient.IM_THREAD.execute(() -> {
            ConnectionStatusListener listener = connectionStatusListener;
            if (listener != null) {
                listener.onChanged(status);
            }
        });
    }
}
