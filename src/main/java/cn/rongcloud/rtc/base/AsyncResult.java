/*
 * Hands the outcome of a call from the thread that delivers it to the thread that waits. A
 * TemporaryResult is created first, with the waiting thread if that thread will block. The
 * delivering thread calls setAndNotify, and the waiter calls waitForGetResult, or getResult to
 * poll. Each call produces an immutable AsyncResult, whose error code alone decides failure.
 * Waiting uses LockSupport park and unpark rather than a lock.
 */
package cn.rongcloud.rtc.base;

import java.util.concurrent.locks.LockSupport;

/**
 * Result of a call that one thread waits for while another thread delivers it. Failure depends
 * only on errorCode being non-null, as in DataResult.
 */
public class AsyncResult<T> {

    private final RTCErrorCode errorCode;
    private final T data;

    private AsyncResult(RTCErrorCode errorCode, T data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public boolean isFailed() {
        return errorCode != null;
    }

    public T getData() {
        return data;
    }

    public RTCErrorCode getErrorCode() {
        return errorCode;
    }

    public static <V> TemporaryResult<V> create() {
        return new TemporaryResult<>(null, null);
    }

    public static <V> TemporaryResult<V> create(Thread waiter) {
        return new TemporaryResult<>(waiter, null);
    }

    /**
     * defaultErr is the result when the wait is interrupted before a result is set.
     */
    public static <V> TemporaryResult<V> create(Thread waiter, RTCErrorCode defaultErr) {
        return new TemporaryResult<>(waiter, defaultErr);
    }

    public static class TemporaryResult<T> {
        private final Thread waiter;
        private final RTCErrorCode defaultErr;
        /**
         * Both fields are volatile and done is written after value, so a reader that sees done as
         * true also sees the value.
         */
        private volatile boolean done;
        private volatile Object value;

        private TemporaryResult(Thread waiter, RTCErrorCode defaultErr) {
            this.waiter = waiter;
            this.defaultErr = defaultErr;
        }

        /**
         * An RTCErrorCode means failure; anything else, null included, is the success data.
         */
        public void setAndNotify(Object dataOrError) {
            value = dataOrError;
            done = true;
            if (waiter != null) {
                // If this runs before the waiter parks, the unpark permit makes the waiter's next
                // park return at once, so the wake-up is not lost.
                LockSupport.unpark(waiter);
            }
        }

        /**
         * Returns at once when the result is already set, else parks until it is.
         */
        public AsyncResult<T> waitForGetResult() {
            // The loop re-checks done because park can return without a result having been set.
            while (!done) {
                LockSupport.park(this);
                // Thread.interrupted clears the interrupt flag. An interrupt is looked at only
                // while no result is set; once done is true, the loop ends and the result is
                // returned.
                if (!done && Thread.interrupted()) {
                    // Without a defaultErr, an interrupted wait fails with CANCEL_OPERATOR.
                    return new AsyncResult<>(defaultErr != null ? defaultErr : RTCErrorCode.CANCEL_OPERATOR, null);
                }
            }
            return getResult();
        }

        /**
         * Does not block: with nothing set it is a success with null data.
         */
        @SuppressWarnings("unchecked")
        public AsyncResult<T> getResult() {
            Object v = value;
            if (v instanceof RTCErrorCode) {
                return new AsyncResult<>((RTCErrorCode) v, null);
            }
            return new AsyncResult<>(null, (T) v);
        }
    }
}
