/*
 * Checks watching a live stream as a viewer. setUp signs in "viewer", has the media server publish
 * the anchor's stream in room "stage", and builds the live URL from it. Each test subscribes
 * through watch and checks the callbacks, the error codes, and the JSON bodies the media server
 * recorded for /broadcast/subscribe and /broadcast/exit. tearDown stops the environment so a watch
 * left open ends with its test.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.RongCoreClient;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamObserverTest {
    /**
     * Taken from the shared environment when the test object is built, before setUp starts the
     * engine.
     */
    private final MediaServer media = RTCTestEnv.mediaServer();
    private RTCEngineImpl engine;
    private String liveUrl;

    @Before
    public void setUp() {
        engine = RTCTestEnv.start("viewer");
        media.publish("stage", "anchor", "RongCloudRTC", true);
        // For example, a media server at URL u gives the address u + "/live/stage".
        liveUrl = media.url() + "/live/stage";
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
    }

    /**
     * Returns without waiting, so the caller decides whether to await success or failure.
     */
    private LiveStreamCallback watch(String url) {
        LiveStreamCallback watched = new LiveStreamCallback();
        engine.subscribeLiveStream(url, RCRTCAVStreamType.AUDIO_VIDEO, watched);
        return watched;
    }

    /**
     * Returns the most recent recorded request for the path; an empty list would throw
     * IndexOutOfBoundsException.
     */
    private JSONObject last(String path) {
        List<JSONObject> requests = media.requests(path);
        return requests.get(requests.size() - 1);
    }

    @Test
    public void watchAndStop() throws Exception {
        LiveStreamCallback watched = watch(liveUrl);
        watched.success();
        // Two streams, one video and one audio, are awaited; their order is not fixed, so events
        // is checked with containsAll.
        assertTrue(RTCTestEnv.waitFor(() -> watched.streams.size() == 2));
        assertEquals("success", watched.events.get(0));
        assertTrue(watched.events.containsAll(Arrays.asList("video", "audio")));
        for (RCRTCInputStream stream : watched.streams) {
            // The stream id joins the user and tag with an underscore: "anchor" and "RongCloudRTC"
            // give "anchor_RongCloudRTC".
            assertEquals("anchor_RongCloudRTC", stream.getStreamId());
            assertNotNull(stream.getTrack());
        }
        assertEquals(liveUrl, last("/broadcast/subscribe").getString("liveUrl"));
        // 2 is the mediaType the subscribe request carries when AUDIO_VIDEO is passed to
        // subscribeLiveStream.
        assertEquals(2, last("/broadcast/subscribe").getInt("mediaType"));

        // Counting first lets the check below prove that exactly one exit was sent.
        int exits = media.requests("/broadcast/exit").size();
        TestCallback<Void> stopped = new TestCallback<>();
        engine.unsubscribeLiveStream(liveUrl, stopped);
        stopped.success();
        assertEquals(exits + 1, media.requests("/broadcast/exit").size());
        assertEquals(liveUrl, last("/broadcast/exit").getString("liveUrl"));

        // A new watch succeeding after the stop shows the engine is free to subscribe again.
        watch(liveUrl).success();
    }

    @Test
    public void watchWithoutCallback() {
        // A subscription made without a callback watches all the same: another one is refused.
        engine.subscribeLiveStream(liveUrl, RCRTCAVStreamType.AUDIO_VIDEO, null);
        // The second watch fails at once with the repeated-join code, without reaching the media
        // server.
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, watch(liveUrl).failure());
    }

    @Test
    public void refusedAddresses() {
        // An empty address fails and the engine is idle again.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, watch("").failure());
        // An address the media server does not know fails; one asked meanwhile is tried next.
        LiveStreamCallback unknown = watch(media.url() + "/live/none");
        // Issued before the unknown address has failed; it proceeds after that failure and then
        // succeeds.
        LiveStreamCallback next = watch(liveUrl);
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, unknown.failure());
        next.success();
        // While watching, another subscription or stopping another address is refused.
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, watch(liveUrl).failure());
        TestCallback<Void> other = new TestCallback<>();
        // Stopping an address other than the one being watched fails with a parameter error and
        // leaves the watch running.
        engine.unsubscribeLiveStream(media.url() + "/live/none", other);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, other.failure());
        // A sign-out while watching leaves the stream and stops the engine.
        int exits = media.requests("/broadcast/exit").size();
        RongCoreClient.getInstance().logout();
        assertTrue(RTCTestEnv.waitFor(() -> engine.getDefaultAudioStream() == null));
        // The exit is awaited separately because it is sent after the engine stops, and the count
        // must rise by exactly one.
        assertTrue(RTCTestEnv.waitFor(() -> media.requests("/broadcast/exit").size() == exits + 1));
    }
}
