/*
 * Adapts the IM library's ResultCallback for either blocking or callback-style use. Each outcome
 * stores the value or the mapped error code in a TemporaryResult and informs the optional
 * IRCRTCResultCallback, dropping the data on success. In sync mode it then unparks the thread that
 * built it, and getResult parks that same thread before reading the stored result. Construction
 * and getResult must therefore happen on the same thread, because only the constructing thread is
 * unparked.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;

import java.util.concurrent.locks.LockSupport;

public class SyncIMResultCallback<T> extends IRongCoreCallback.ResultCallback<T> {

    private AsyncResult.TemporaryResult mRes = AsyncResult.create();
    private IRCRTCResultCallback mCallback;
    private boolean mIsSync = true;
    private Thread mThread;

    public SyncIMResultCallback(IRCRTCResultCallback callback, boolean sync) {
        mCallback = callback;
        this.mIsSync = sync;

        if (mIsSync) {
            // The thread is recorded only in sync mode. In async mode it stays null, and neither
            // unpark nor park is reached.
            mThread = Thread.currentThread();
        }
    }

    @Override
    public void onSuccess(T t) {
        // The result is stored before unpark, so a parked getResult that wakes up finds it already
        // set.
        mRes.setAndNotify(t);
        IRCRTCResultCallback callback = mCallback;
        if (callback != null) {
            callback.onSuccess();
        }
        if (mIsSync) {
            LockSupport.unpark(mThread);
        }
    }

    @Override
    public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
        // The core error is converted through its integer value into the matching RTCErrorCode.
        RTCErrorCode errorCode = RTCErrorCode.valueOf(coreErrorCode.getValue());
        mRes.setAndNotify(errorCode);
        IRCRTCResultCallback callback = mCallback;
        if (callback != null) {
            callback.onFailed(errorCode);
        }

        if (mIsSync) {
            LockSupport.unpark(mThread);
        }
    }

    public AsyncResult getResult() {
        if (mIsSync) {
            // Under LockSupport semantics, an unpark that already happened leaves a permit, so
            // park returns at once. If the callback fires before getResult, the call does not
            // block.
            LockSupport.park();
        }

        return mRes.getResult();
    }
}
