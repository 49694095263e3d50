/*
 * Records a live subscription's callbacks so a test can check that success came first and which
 * streams followed; both lists are copy-on-write because the test thread reads them while
 * callbacks add to them.
 */
package cn.rongcloud.rtc.engine;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A live callback recording, in order, its success and the streams received. */
class LiveStreamCallback extends TestCallback<Void> implements RCRTCLiveCallback {
    /**
     * Holds "success", "video" and "audio" in the order the callbacks ran.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds only the received streams, video and audio, in arrival order.
     */
    final List<RCRTCInputStream> streams = new CopyOnWriteArrayList<>();

    @Override
    public void onSuccess() {
        // Added before calling the base class so the entry is already in place when the base
        // callback records the success.
        events.add("success");
        super.onSuccess();
    }

    @Override
    public void onVideoStreamReceived(RCRTCVideoInputStream stream) {
        events.add("video");
        streams.add(stream);
    }

    @Override
    public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
        events.add("audio");
        streams.add(stream);
    }
}
