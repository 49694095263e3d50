/*
 * One object serves as the RTC result callback, the data callback and the IM join-room callback.
 * Whichever answer comes first stores its values and releases a one-shot latch. Tests then call
 * await, success or failure, which poll through RTCTestEnv.waitFor so main-thread posts still run
 * while they wait.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Records one answer of an asynchronous call and lets a test wait for it. */
public class TestCallback<T> implements IRCRTCResultCallback, IRCRTCResultDataCallback<T>,
        IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<T> {
    /**
     * The count is one, so only the first answer releases waiting tests; later answers just
     * overwrite the fields.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * The fields are volatile because answers can arrive on threads other than the test's.
     */
    public volatile T data;
    public volatile List<RTCUser> users;
    public volatile RTCErrorCode error;
    public volatile int errorValue;

    @Override
    public void onSuccess() {
        done.countDown();
    }

    @Override
    public void onSuccess(T data) {
        this.data = data;
        done.countDown();
    }

    @Override
    public void onSuccess(List<RTCUser> users, T extra) {
        this.users = users;
        this.data = extra;
        done.countDown();
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        error = errorCode;
        errorValue = errorCode.getValue();
        done.countDown();
    }

    @Override
    public void onError(IRongCoreEnum.CoreErrorCode e) {
        errorValue = e.getValue();
        // A core error maps to the RTCErrorCode with the same numeric value.
        error = RTCErrorCode.valueOf(e.getValue());
        done.countDown();
    }

    /** Waits up to 10 s, running what is posted to the main thread meanwhile. */
    public TestCallback<T> await() {
        assertTrue("no answer", RTCTestEnv.waitFor(() -> done.getCount() == 0));
        return this;
    }

    /** Waits and returns the data, failing the test on an error. */
    public T success() {
        await();
        // A no-data success leaves data null, so success() then returns null.
        if (error != null) {
            fail("failed with " + error);
        }
        return data;
    }

    /** Waits and returns the error, failing the test on a success. */
    public RTCErrorCode failure() {
        await();
        // An onError answer also counts as failure, because it sets error as well.
        if (error == null) {
            fail("succeeded");
        }
        return error;
    }
}
