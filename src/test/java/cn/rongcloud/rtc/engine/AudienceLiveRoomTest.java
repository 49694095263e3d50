/*
 * Tests joining a LIVE_AUDIO_VIDEO room as audience, where the room is described by key-values on
 * the signal server: the anchor list, each anchor's resources under RC_RES_ plus its id, and a
 * session id. setUp publishes the anchor's two streams on the media server, stores those
 * key-values and joins. Subscriptions reach the media server as /broadcast/subscribe requests,
 * which subscribes reads back and lastList reduces to uri and simulcast pairs. done passes a fresh
 * callback to a call and returns what its success yields.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;

import io.rong.imlib.RTCSignalServer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudienceLiveRoomTest {
    private final MediaServer media = RTCTestEnv.mediaServer();
    private RTCEngineImpl engine;
    private RTCSignalServer server;
    private JSONArray resources;
    private RCRTCRoom room;
    private RCRTCRemoteUser anchor;
    private RCLocalUserImpl user;
    private RCVideoInputStreamImpl video;

    /** A live room whose anchor publishes, its key-values in the server, joined as audience. */
    @Before
    public void setUp() {
        engine = RTCTestEnv.start("viewer");
        server = RTCTestEnv.server;
        // The returned resources list the audio first and the video at index 1, as
        // joinAsAudienceAndLeave checks.
        resources = media.publish("show", "anchor", "RongCloudRTC", true);
        server.putKV("show", "RC_ANCHOR_LIST", "[\"anchor\"]");
        server.putKV("show", "RC_RES_anchor", resources.toString());
        // This session id is expected back as a header on the exit request when the viewer leaves.
        server.putKV("show", "RC_RTC_SESSIONID", "session-1");
        room = done(cb -> engine.joinRoom("show", RCRTCRoomConfig.Builder.create()
                .setRoomType(RCRTCRoomType.LIVE_AUDIO_VIDEO).setLiveRole(RCRTCLiveRole.AUDIENCE).build(), cb));
        anchor = room.getRemoteUser("anchor");
        user = (RCLocalUserImpl) room.getLocalUser();
        video = (RCVideoInputStreamImpl) anchor.getStream("RongCloudRTC", RCRTCMediaType.VIDEO);
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
    }

    private static <T> T done(Consumer<TestCallback<T>> call) {
        TestCallback<T> callback = new TestCallback<>();
        call.accept(callback);
        return callback.success();
    }

    private static RCRTCSubscribeState state(RCRTCInputStream stream) {
        return ((RCInputStreamImpl) stream).getSubscribeState();
    }

    private List<JSONObject> subscribes() {
        return media.requests("/broadcast/subscribe");
    }

    /** The last subscribe sent: each uri with its simulcast value (-1 without). */
    private String lastList() throws Exception {
        JSONArray list = subscribes().get(subscribes().size() - 1).getJSONArray("subscribeList");
        String text = "";
        for (int i = 0; i < list.length(); i++) {
            // Each entry becomes "uri simulcast;". Audio has no simulcast, so it shows -1; video
            // shows 1 for the normal stream and 2 for the tiny one.
            text += list.getJSONObject(i).getString("uri") + " " + list.getJSONObject(i).optInt("simulcast", -1) + ";";
        }
        return text;
    }

    @Test
    public void joinAsAudienceAndLeave() throws Exception {
        assertEquals(Arrays.asList(anchor), room.getRemoteUsers());
        assertEquals(2, anchor.getStreams().size());
        assertEquals(resources.getJSONObject(1).getString("uri"), video.getUri());
        // The server counts the joined audience member among the room's viewers.
        assertTrue(server.room("show").viewers.contains("viewer"));

        done(engine::leaveRoom);
        assertFalse(server.room("show").viewers.contains("viewer"));
        // The exit request must carry the session id taken from the key-value.
        assertTrue(RTCTestEnv.waitFor(() -> media.requests("/broadcast/exit").stream().anyMatch(
                r -> "session-1".equals(r.optJSONObject("headers").optString("session-id")))));
    }

    @Test
    public void subscribeLiveUrl() throws Exception {
        String liveUrl = media.url() + "/live/show";
        LiveStreamCallback watched = new LiveStreamCallback();
        user.subscribeLiveUrl(liveUrl, RCRTCAVStreamType.AUDIO_VIDEO, watched);
        // Three events are expected: success first, then a video and an audio event in either
        // order.
        assertTrue(RTCTestEnv.waitFor(() -> watched.events.size() == 3));
        assertEquals("success", watched.events.get(0));
        assertTrue(watched.events.containsAll(Arrays.asList("video", "audio")));
        for (RCRTCInputStream stream : watched.streams) {
            assertEquals(RCRTCSubscribeState.SUBSCRIBED, state(stream));
            assertNotNull(stream.getTrack());
        }
        // The live URL is passed unchanged into the subscribe request.
        assertEquals(liveUrl, subscribes().get(subscribes().size() - 1).getString("liveUrl"));

        LiveStreamCallback empty = new LiveStreamCallback();
        user.subscribeLiveUrl("", RCRTCAVStreamType.AUDIO_VIDEO, empty);
        // An empty URL fails with a parameter error.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, empty.failure());
    }

    @Test
    public void twoAnchorsTracksAndLiveUrl() throws Exception {
        // carol's resources are stored before the list names her, so they are already there when
        // she appears.
        server.putKV("show", "RC_RES_carol", media.publish("show", "carol", "cam", true).toString());
        server.putKV("show", "RC_ANCHOR_LIST", "[\"anchor\",\"carol\"]");
        assertTrue(RTCTestEnv.waitFor(() -> room.getRemoteUser("carol") != null));
        RCRTCRemoteUser carol = room.getRemoteUser("carol");
        assertTrue(RTCTestEnv.waitFor(() -> carol.getStreams().size() == 2));
        LiveStreamCallback watched = new LiveStreamCallback();
        user.subscribeLiveUrl(media.url() + "/live/show", RCRTCAVStreamType.AUDIO_VIDEO, watched);
        // At least three events, because more may follow.
        assertTrue(RTCTestEnv.waitFor(() -> watched.events.size() >= 3));

        // The anchors' tracks reach the streams the app holds.
        done(cb -> user.subscribeStreams(anchor.getStreams(), cb));
        done(cb -> user.subscribeStreams(carol.getStreams(), cb));
        // Index 0 of an anchor's streams is the audio, and carol's index 1 is her video.
        for (RCRTCInputStream stream : Arrays.asList(video, anchor.getStreams().get(0), carol.getStreams().get(1))) {
            assertNotNull(stream.getTrack());
        }
        // The live address carried the first anchor's streams, with their tracks.
        assertEquals(2, watched.streams.size());
        for (RCRTCInputStream stream : watched.streams) {
            assertEquals("anchor_RongCloudRTC", stream.getStreamId());
            assertNotNull(stream.getTrack());
        }
    }

    @Test
    public void subscribeSwitchAndUnsubscribe() throws Exception {
        String audio = anchor.getStream("RongCloudRTC", RCRTCMediaType.AUDIO).getUri() + " -1;";
        done(cb -> user.subscribeStreams(anchor.getStreams(), cb));
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, state(anchor.getStreams().get(0)));
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, state(video));
        // Subscribing both streams sends audio without simulcast and the video as normal (1).
        assertEquals(audio + video.getUri() + " 1;", lastList());

        // Switching to the tiny stream sends the same list again, with simulcast 2 for the video.
        done(cb -> user.switchStream(video, true, cb));
        assertEquals(RCRTCStreamType.TINY, video.getStreamType());
        assertEquals(audio + video.getUri() + " 2;", lastList());
        done(cb -> user.switchStream(video, false, cb));
        assertEquals(RCRTCStreamType.NORMAL, video.getStreamType());
        assertEquals(audio + video.getUri() + " 1;", lastList());

        // Unsubscribing the video sends a list holding only the audio and resets the video's state
        // to INIT.
        done(cb -> user.unsubscribeStream(video, cb));
        assertEquals(RCRTCSubscribeState.INIT, state(video));
        assertEquals(audio, lastList());
    }

    @Test
    public void pushedKeyValuesUpdateTheRoom() throws Exception {
        RCRTCInputStream audio = anchor.getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
        // A copy of the anchor's resources with the two screen resources appended, so the
        // key-value update adds streams.
        JSONArray both = new JSONArray(resources.toString());
        JSONArray screen = media.publish("show", "anchor", "screen", true);
        both.put(screen.get(0)).put(screen.get(1));
        server.putKV("show", "RC_RES_anchor", both.toString());
        assertTrue(RTCTestEnv.waitFor(() -> anchor.getStreams().size() == 4));
        // The existing audio stream object is kept across the update, not replaced.
        assertSame(audio, anchor.getStream("RongCloudRTC", RCRTCMediaType.AUDIO));

        // An anchor no longer listed keeps no stream.
        server.putKV("show", "RC_ANCHOR_LIST", "[]");
        // Emptying the anchor list removes the anchor's streams.
        assertTrue(RTCTestEnv.waitFor(() -> anchor.getStreams().isEmpty()));
    }

    @Test
    public void queuedActionsMissingStreamsAndReconnect() throws Exception {
        // Actions asked at once run one after another.
        int before = subscribes().size();
        TestCallback<Void> subscribed = new TestCallback<>();
        TestCallback<Void> unsubscribed = new TestCallback<>();
        user.subscribeStreams(anchor.getStreams(), subscribed);
        user.unsubscribeStream(video, unsubscribed);
        subscribed.success();
        unsubscribed.success();
        // Both calls were issued without waiting and both succeed. Exactly two subscribe requests
        // were sent, the last holding only audio, so they ran in order.
        assertEquals(before + 2, subscribes().size());
        String audio = anchor.getStreams().get(0).getUri() + " -1;";
        assertEquals(audio, lastList());

        TestCallback<Void> missing = new TestCallback<>();
        // carol is not in this room, so subscribing her stream fails.
        user.subscribeStream(new RCVideoInputStreamImpl("carol", "RongCloudRTC", "carol_RongCloudRTC"), missing);
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, missing.failure());

        // When the network comes back, the streams received are subscribed again.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network drops and the main looper is idled to deliver the broadcast. It is then
        // restored and broadcast again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reconnecting sends one more subscribe, holding what was still subscribed: only the
        // audio.
        assertTrue(RTCTestEnv.waitFor(() -> subscribes().size() == before + 3));
        assertEquals(audio, lastList());
    }
}
