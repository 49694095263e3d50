/*
 * Exercises SignalManager and MediaSignalWrapper against two servers from RTCTestEnv: an
 * RTCSignalServer for the IM link and a MediaServer that keeps each request's JSON by path. Tests
 * connect RongCoreClient as a named user, build an SDP offer from a PeerConnection and exchange it
 * to publish or subscribe. They also change a stream's resolution, set an MCU config, leave a live
 * stream and call the IM-link signalling methods. Most calls go through the SignalManager
 * singleton. Its state outlives each test instance, so setUp gives it a fixed token and tearDown
 * resets it.
 */
package cn.rongcloud.rtc.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RTCSignalServer;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MediaSignalTest {
    /**
     * The MediaServer is shared and keeps requests from earlier tests, so assertions read the last
     * entry or compare against a count taken beforehand.
     */
    private final MediaServer media = RTCTestEnv.mediaServer();
    /**
     * A singleton: whatever one test sets on it stays unless tearDown resets it.
     */
    private final SignalManager signal = SignalManager.getInstance();
    private RTCSignalServer server;

    @MessageTag("RC:TestMsg")
    static class TestMessage extends MessageContent {
        @Override
        public byte[] encode() {
            return "{}".getBytes();
        }
    }

    /** A local camera stream of this size. */
    private static ILocalVideoStreamResource camera(String userId, int width, int height) {
        // The stream id, userId + "_cam", is the key under which the exchange request lists the
        // size as WIDTHXHEIGHT, e.g. 480X640 for alice_cam.
        return new ILocalVideoStreamResource() {
            public RCRTCStreamType getStreamType() {
                return RCRTCStreamType.NORMAL;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }

            public String getStreamId() {
                return userId + "_cam";
            }

            public RCRTCMediaType getMediaType() {
                return RCRTCMediaType.VIDEO;
            }

            public String getUri() {
                return null;
            }
        };
    }

    /**
     * One video track under the given stream id; a subscriber's answer later names this id in its
     * a=track line.
     */
    private static SessionDescription offer(String streamId) {
        PeerConnection pc = new PeerConnectionFactory().createPeerConnection(null);
        pc.addTrack(new VideoTrack("v", new VideoSource()), streamId);
        return pc.createOffer();
    }

    /**
     * A sync exchange for a meeting room whose client session id is "client-" + userId; the media
     * server sees it as the client-session-id header.
     */
    private AsyncResult<ExchangeSDPDataResult> exchange(String roomId, String userId, List<? extends IStreamResource> pub,
            List<? extends IStreamResource> sub) {
        return signal.syncSendSDPOffer(roomId, offer(userId + "_cam"), "client-" + userId, pub, sub,
                RCRTCRoomType.MEETING, null, null);
    }

    @Before
    public void setUp() {
        // reset returns the RTCSignalServer the tests inspect.
        server = RTCTestEnv.reset();
        signal.setRtcToken("token");
    }

    /** The wrappers made here share the address an engine would read; the engine's stop clears it. */
    @After
    public void tearDown() {
        signal.reset();
    }

    @Test
    public void exchangePublishesAndSubscribes() throws Exception {
        RongCoreClient.getInstance().connect("alice");
        // alice publishes one 480x640 camera and subscribes to nothing.
        AsyncResult<ExchangeSDPDataResult> published = exchange("room", "alice",
                Collections.singletonList(camera("alice", 480, 640)), Collections.emptyList());
        assertFalse(published.isFailed());
        // The first publish entry is the camera, tagged "cam" for stream alice_cam, and it carries
        // the uri a subscriber needs.
        MediaResourceInfo info = published.getData().getPublishList().get(0);
        assertEquals("cam", info.getTag());
        assertNotNull(info.getUri());
        // The last /exchange request is alice's: its headers hold the session id, and
        // resolutionInfo lists 480X640 under alice_cam.
        JSONObject request = media.requests("/exchange").get(media.requests("/exchange").size() - 1);
        assertEquals("client-alice", request.getJSONObject("headers").getString("client-session-id"));
        assertEquals("480X640", request.getJSONObject("resolutionInfo").getJSONArray("alice_cam")
                .getJSONObject(0).getString("resolution"));

        // The connection switches to bob, who subscribes to alice's stream through the
        // MediaResourceInfo returned by her publish.
        RongCoreClient.getInstance().connect("bob");
        AsyncResult<ExchangeSDPDataResult> subscribed = exchange("room", "bob", Collections.emptyList(),
                Collections.singletonList(new RCVideoInputStreamImpl("alice", info)));
        assertFalse(subscribed.isFailed());
        // The reply is an SDP answer whose video track carries alice's stream id.
        assertEquals(SessionDescription.Type.ANSWER, subscribed.getData().getSdp().type);
        assertTrue(subscribed.getData().getSdp().description.contains("a=track:video alice_cam "));
    }

    @Test
    public void fallbackTokenExpiryAndCluster() {
        // A second MediaServer receives requests redirected by a clusterId; it is stopped in
        // finally.
        MediaServer other = MediaServer.start();
        try {
            RongCoreClient.getInstance().connect("alice");
            // The first address refuses: the exchange goes to the next one in the navigation.
            server.setNavigation(RTCTestEnv.MAX_STREAM_COUNT, "http://127.0.0.1:1", media.url());
            // A separate wrapper, so token renewal and cluster routing are observed on it alone.
            MediaSignalWrapper wrapper = new MediaSignalWrapper(new IMSignalWrapper(), null);
            wrapper.setRtcToken("old-token");
            // Counted beforehand because the shared server holds earlier requests; one more
            // afterwards means the offer reached it once after the first address refused.
            int before = media.requests("/exchange").size();
            TestCallback<ExchangeSDPDataResult> first = new TestCallback<>();
            wrapper.sendSDPOffer("room", offer("alice_cam"), null, Collections.emptyList(), Collections.emptyList(),
                    RCRTCRoomType.MEETING, null, null, first);
            first.success();
            assertEquals(before + 1, media.requests("/exchange").size());

            // An expired token is renewed through the IM link and the offer sent once more.
            media.expireTokens();
            TestCallback<ExchangeSDPDataResult> renewed = new TestCallback<>();
            wrapper.sendSDPOffer("room", offer("alice_cam"), null, Collections.emptyList(), Collections.emptyList(),
                    RCRTCRoomType.MEETING, null, null, renewed);
            renewed.success();
            // The IM link was asked once for a token, and the wrapper now holds the returned token
            // in place of old-token.
            assertEquals(1, server.received("rtcToken").size());
            assertTrue(wrapper.getRtcToken().startsWith("token-room-alice"));
            // A later expiry, after successful exchanges, is renewed in the same way.
            media.expireTokens();
            TestCallback<ExchangeSDPDataResult> again = new TestCallback<>();
            wrapper.sendSDPOffer("room", offer("alice_cam"), null, Collections.emptyList(), Collections.emptyList(),
                    RCRTCRoomType.MEETING, null, null, again);
            again.success();
            // Each expiry costs one renewal, so there are two rtcToken requests in all.
            assertEquals(2, server.received("rtcToken").size());

            // A clusterId in an answer is where the next request goes.
            media.setClusterId(other.url());
            // This reply carries the clusterId, so only the following request goes to the other
            // server, giving exactly one /exchange there.
            TestCallback<ExchangeSDPDataResult> clustered = new TestCallback<>();
            wrapper.sendSDPOffer("room", offer("alice_cam"), null, Collections.emptyList(), Collections.emptyList(),
                    RCRTCRoomType.MEETING, null, null, clustered);
            clustered.success();
            TestCallback<ExchangeSDPDataResult> next = new TestCallback<>();
            wrapper.sendSDPOffer("room", offer("alice_cam"), null, Collections.emptyList(), Collections.emptyList(),
                    RCRTCRoomType.MEETING, null, null, next);
            next.success();
            assertEquals(1, other.requests("/exchange").size());
        } finally {
            // Cleared so later tests on the shared server get no clusterId in their answers.
            media.setClusterId(null);
            other.stop();
        }
    }

    @Test
    public void resolutionQuitLiveAndMcuConfig() throws Exception {
        RongCoreClient.getInstance().connect("alice");
        // A 480x640 publish in room2 comes first, so there is a stream whose resolution can
        // change.
        assertFalse(exchange("room2", "alice", Collections.singletonList(camera("alice", 480, 640)),
                Collections.emptyList()).isFailed());
        // The change request lists the new size, 720X1280, under the same stream id alice_cam.
        AsyncResult resized = signal.syncResolutionChanged("room2", RCRTCRoomType.MEETING, "client-alice",
                Collections.singletonList(camera("alice", 720, 1280)));
        assertFalse(resized.isFailed());
        List<JSONObject> changes = media.requests("/server/resolution/change");
        assertEquals("720X1280", changes.get(changes.size() - 1).getJSONObject("resolutionInfo")
                .getJSONArray("alice_cam").getJSONObject(0).getString("resolution"));

        TestCallback<String> mcu = new TestCallback<>();
        // The config string's fields arrive as top-level fields of the /server/mcu/config request,
        // e.g. mode 2.
        signal.setMCUConfig(media.url(), "room2", "session", "{\"mode\":2}", mcu);
        mcu.success();
        List<JSONObject> configs = media.requests("/server/mcu/config");
        assertEquals(2, configs.get(configs.size() - 1).getInt("mode"));

        // Leaving a live stream never watched is refused with the server's code.
        TestCallback<Void> quit = new TestCallback<>();
        signal.quitLive(media.url() + "/live/room2", 2, "session", "client-alice", quit);
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, quit.failure());
    }

    @Test
    public void signallingCallsOfTheImLink() {
        RongCoreClient.getInstance().connect("alice");
        server.setConfig("{\"audio\":48000}");
        TestCallback<String> config = new TestCallback<>();
        // Through the singleton, the config comes back exactly as set on the signal server.
        signal.getRTCConfig("model", "15", 1L, "5.1.3", config);
        assertEquals("{\"audio\":48000}", config.success());

        TestCallback<Object[]> joined = new TestCallback<>();
        // room3 is joined first; the resource calls below need it, as the refusal for "nowhere"
        // shows.
        signal.joinRoom("room3", RCRTCRoomType.MEETING, false, joined);
        joined.success();
        TestCallback<Void> state = new TestCallback<>();
        signal.setRTCUserState("room3", "busy", state);
        state.success();
        assertEquals("busy", server.room("room3").userStates.get("alice"));

        TestCallback<MessageContent> sent = new TestCallback<>();
        // Adapts the IM send callback to a TestCallback so its success can be awaited.
        signal.sendIMSignal("room3", new TestMessage(), new io.rong.imlib.IRongCoreCallback.ISendMessageCallback() {
            public void onSuccess(MessageContent content) {
                sent.onSuccess(content);
            }

            public void onError(MessageContent content, io.rong.imlib.IRongCoreEnum.CoreErrorCode e) {
                sent.onError(e);
            }
        });
        sent.success();
        assertEquals("RC:TestMsg", server.room("room3").messages.get(0)[1]);

        TestCallback<Void> resource = new TestCallback<>();
        // The async and sync forms both write into alice's member entry: one writes "extra", the
        // other "uris".
        signal.rtcSetUserResource("room3", new RTCStatusDate[]{new RTCStatusDate("extra", "a")}, "RC:TestMsg",
                new RTCStatusDate[0], resource);
        resource.success();
        assertFalse(signal.syncRTCSetUserResource("room3", new RTCStatusDate[]{new RTCStatusDate("uris", "[]")},
                "RC:TestMsg", new RTCStatusDate[0]).isFailed());
        assertEquals("a", server.room("room3").members.get("alice").get("extra"));
        assertEquals("[]", server.room("room3").members.get("alice").get("uris"));
        // Without the room the server refuses, and the sync form reports it.
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, signal.syncRTCSetUserResource("nowhere",
                new RTCStatusDate[0], "RC:TestMsg", new RTCStatusDate[0]).getErrorCode());
        // A request that cannot be built is a parameter error, in the sync form too.
        RTCStatusDate[] nullKey = {new RTCStatusDate(null, "a")};
        TestCallback<Void> unbuilt = new TestCallback<>();
        signal.rtcSetUserResource("room3", nullKey, "RC:TestMsg", new RTCStatusDate[0], unbuilt);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, unbuilt.failure());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError,
                signal.syncRTCSetUserResource("room3", nullKey, "RC:TestMsg", new RTCStatusDate[0]).getErrorCode());

        // voipIsEnable is true with the environment's navigation and false once the navigation is
        // set with a count of 0 and no address.
        assertTrue(signal.voipIsEnable());
        server.setNavigation(0);
        assertFalse(signal.voipIsEnable());
        // With a count of 0 in the navigation, the new wrapper still reports 30 after CONNECTED.
        server.setNavigation(0, media.url());
        MediaSignalWrapper wrapper = new MediaSignalWrapper(new IMSignalWrapper(), null);
        wrapper.onIMConnectChanged(io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        assertEquals(30, wrapper.getMaxStreamCount());
    }
}
