/*
 * Stand-in for the IM client library's callbacks (the maker's library is not served).
 */
package io.rong.imlib;

public interface IRongCoreCallback {

    /** Result of an asynchronous IM call. */
    abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(IRongCoreEnum.CoreErrorCode e);
    }

    /** A result callback that may be answered on the IM thread itself. */
    abstract class SyncCallback<T> extends ResultCallback<T> {
    }

    /** Result of sending a message into a conversation. */
    interface ISendMessageCallback {
        void onSuccess(io.rong.imlib.model.MessageContent content);

        void onError(io.rong.imlib.model.MessageContent content, IRongCoreEnum.CoreErrorCode e);
    }
}
