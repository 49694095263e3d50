/*
 * Holds the outcome of an operation as either a value or an RTCErrorCode. Callers build a mutable
 * DataResultInternal through the static create methods, then call getResult to get a read-only
 * DataResult over a copy, so later writes to the builder do not change results already handed out.
 */
package cn.rongcloud.rtc.base;

public class DataResult<T> {

    private final static String TAG = "DataResult";
    private final DataResultInternal<T> resultInternal;

    private DataResult(DataResultInternal<T> resultInternal) {
        this.resultInternal = resultInternal;
    }


    public boolean isFailed() {
        // Failure depends only on a non-null error code; data may still be set alongside it.
        return resultInternal.errorCode != null;
    }

    public T getData() {
        return resultInternal.data;
    }

    public RTCErrorCode getErrorCode() {
        return resultInternal.errorCode;
    }


    public static <V> DataResultInternal<V> create() {
        return new DataResultInternal<>();
    }

    /**
     * Returns the raw type so the error result can be assigned to any element type without a cast.
     */
    public static DataResultInternal create(RTCErrorCode errorCode) {
        DataResultInternal<?> result = create();
        result.errorCode = errorCode;
        return result;
    }

    public static <V> DataResultInternal<V> create(V data) {
        DataResultInternal<V> result = create();
        result.data = data;
        return result;
    }

    public static DataResult convert(DataResult dataResult) {
        return dataResult;
    }

    public static class DataResultInternal<T> {
        private DataResultInternal() {
        }

        /**
         * Volatile so fields written on one thread are visible to another thread calling
         * getResult.
         */
        public volatile RTCErrorCode errorCode;
        public volatile T data;

        private DataResultInternal<T> copy() {
            DataResultInternal<T> resultInternal = new DataResultInternal<>();
            resultInternal.data = this.data;
            resultInternal.errorCode = this.errorCode;
            return resultInternal;
        }

        public DataResult getResult() {
            return new DataResult(copy());
        }
    }


}
