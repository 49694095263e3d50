/*
 * Checks what the local user does in a joined room: publishing and unpublishing, subscribing to a
 * remote member's streams, and user attributes. setUp starts the engine as "alice" and keeps the
 * signal server, whose room data (each member's "uris" JSON and the sent messages) the tests read
 * back. The media server's recorded /exchange requests show what each publish or subscribe
 * offered. join waits for the room, and done turns any call that takes a callback into a blocking
 * call that returns the result.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RTCSignalServer;
import io.rong.imlib.model.MessageContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class LocalUserTest {
    private final MediaServer media = RTCTestEnv.mediaServer();
    private RTCEngineImpl engine;
    private RTCSignalServer server;

    /**
     * The tag "RC:TestMsg" is what userAttributes finds on the room message; encode returns an
     * empty JSON object.
     */
    @MessageTag("RC:TestMsg")
    static class TestMessage extends MessageContent {
        @Override
        public byte[] encode() {
            return "{}".getBytes();
        }
    }

    @Before
    public void setUp() {
        engine = RTCTestEnv.start("alice");
        server = RTCTestEnv.server;
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
    }

    /**
     * Blocks until the join callback succeeds and returns the room it delivers.
     */
    private RCRTCRoom join(String roomId, RCRTCRoomConfig config) {
        TestCallback<RCRTCRoom> joined = new TestCallback<>();
        engine.joinRoom(roomId, config, joined);
        return joined.success();
    }

    private RCRTCLocalUser joinMeeting(String roomId) {
        return join(roomId, RCRTCRoomConfig.Builder.create().build()).getLocalUser();
    }

    /**
     * Parses alice's "uris" entry from the signal server's room data into a JSON array.
     */
    private JSONArray uris(String roomId) throws Exception {
        return new JSONArray(server.room(roomId).members.get("alice").get("uris"));
    }

    /**
     * Casts to IStreamResource to read the URI, so any object that is not one throws
     * ClassCastException.
     */
    private static String uri(Object stream) {
        return ((IStreamResource) stream).getUri();
    }

    /**
     * Builds a callback, hands it to the call, and waits for success; for example,
     * done(user::publishDefaultStreams) blocks until publishing finishes.
     */
    private static <T> T done(java.util.function.Consumer<TestCallback<T>> call) {
        TestCallback<T> callback = new TestCallback<>();
        call.accept(callback);
        return callback.success();
    }

    @Test
    public void publishDefaultStreams() throws Exception {
        RCRTCLocalUser user = joinMeeting("room");
        done(user::publishDefaultStreams);
        // Audio comes before video in the user's stream list.
        assertEquals(Arrays.asList(engine.getDefaultAudioStream(), engine.getDefaultVideoStream()), user.getStreams());
        // The URI is media URL + "/rtc/" + room + "/" + user + "_" + tag + "/" + kind; here room
        // "room", user alice, tag RongCloudRTC and kind audio.
        assertEquals(media.url() + "/rtc/room/alice_RongCloudRTC/audio", uri(engine.getDefaultAudioStream()));
        assertEquals(media.url() + "/rtc/room/alice_RongCloudRTC/video", uri(engine.getDefaultVideoStream()));
        assertTrue(user.containsStream(engine.getDefaultVideoStream()));

        // A member joining afterwards reads both streams from the room data.
        RCRTCRemoteUser seen = RCRemoteUserImpl.parseRemoteUsers("alice", uris("room").toString());
        // Both streams are parsed back from alice's published "uris".
        assertEquals(2, seen.getStreams().size());
        assertEquals(uri(engine.getDefaultVideoStream()), seen.getStream("RongCloudRTC", RCRTCMediaType.VIDEO).getUri());
    }

    @Test
    public void publishLiveStreamGivesTheLiveAddress() {
        RCRTCLocalUser user = join("live", RCRTCRoomConfig.Builder.create().setRoomType(RCRTCRoomType.LIVE_AUDIO_VIDEO)
                .setLiveRole(RCRTCLiveRole.BROADCASTER).build()).getLocalUser();
        RCRTCLiveInfo info = done(cb -> user.publishLiveStream(engine.getDefaultVideoStream(), cb));
        // The live address is the media URL + "/live/" + room id, so room "live" gives
        // ".../live/live".
        assertEquals(media.url() + "/live/live", info.getLiveUrl());
    }

    @Test
    public void unpublishCameraTellsTheRoom() throws Exception {
        RCRTCLocalUser user = joinMeeting("room");
        done(user::publishDefaultStreams);
        done(cb -> user.unpublishStream(engine.getDefaultVideoStream(), cb));
        assertEquals(Collections.singletonList(engine.getDefaultAudioStream()), user.getStreams());
        // Unpublishing clears the stream's URI.
        assertNull(uri(engine.getDefaultVideoStream()));
        JSONArray uris = uris("room");
        assertEquals(1, uris.length());
        // Only the audio entry is left, and it has mediaType 0.
        assertEquals(0, uris.getJSONObject(0).getInt("mediaType"));
        String[] message = server.room("room").messages.get(0);
        assertEquals("RCRTC:UnpublishResource", message[1]);
        // The first room message announces the unpublish, and its one resource carries mediaType
        // 1, the video that was removed.
        assertEquals(1, new JSONObject(message[2]).getJSONArray("resources").getJSONObject(0).getInt("mediaType"));
    }

    @Test
    public void publishRules() throws Exception {
        RCRTCLocalUser user = joinMeeting("room");
        // The tiny stream goes beside the camera; a stopped camera is marked disabled.
        engine.getDefaultVideoStream().enableTinyStream(true);
        done(user::publishDefaultStreams);
        List<JSONObject> exchanges = media.requests("/exchange");
        String offer = exchanges.get(exchanges.size() - 1).getJSONObject("sdp").getString("sdp");
        // Splitting on "a=track:" and subtracting one counts its occurrences; 3 means audio,
        // camera and tiny video were offered.
        assertEquals(3, offer.split("a=track:").length - 1);
        engine.getDefaultVideoStream().stopCamera();
        // Index 1 is the video entry, because audio is published first; the lambda returns false
        // on any exception so a parse failure keeps it polling.
        assertTrue(RTCTestEnv.waitFor(() -> {
            try {
                return uris("room").getJSONObject(1).getInt("state") == 0;
            } catch (Exception e) {
                return false;
            }
        }));

        // A new camera resolution reaches the media server.
        engine.getDefaultVideoStream().setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCVideoResolution.RESOLUTION_720_1280).build());
        // The resolution change is matched by alice's stream id "alice_RongCloudRTC" inside
        // resolutionInfo, whose value must contain "720X1280".
        assertTrue(RTCTestEnv.waitFor(() -> media.requests("/server/resolution/change").stream().anyMatch(
                r -> String.valueOf(r.optJSONObject("resolutionInfo").optJSONArray("alice_RongCloudRTC")).contains("720X1280"))));

        // Outside the room publishing fails.
        done(engine::leaveRoom);
        TestCallback<Void> outside = new TestCallback<>();
        // The user object kept from before leaving fails with NotInRoom instead of publishing.
        user.publishDefaultStreams(outside);
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, outside.failure());
        // Turned back off because tinyStream was enabled on the engine's default video stream, not
        // on a per-test object.
        engine.getDefaultVideoStream().enableTinyStream(false);
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        // bob is placed with his streams before the join, so the room holds him from the start.
        RTCTestEnv.placeMember("room", "bob");
        RCRTCRoom room = join("room", RCRTCRoomConfig.Builder.create().build());
        String[] videoAdded = new String[1];
        // The one-element array gives the anonymous listener a slot it can write into while the
        // local stays final.
        room.registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onVideoTrackAdd(String userId, String tag) {
                videoAdded[0] = userId + "/" + tag;
            }

            @Override
            public void onFirstRemoteVideoFrame(String userId, String tag) {
            }
        });
        List<RCRTCInputStream> bobStreams = room.getRemoteUser("bob").getStreams();
        done(cb -> room.getLocalUser().subscribeStreams(bobStreams, cb));
        for (RCRTCInputStream stream : bobStreams) {
            assertEquals(RCRTCSubscribeState.SUBSCRIBED, ((RCInputStreamImpl) stream).getSubscribeState());
            // Each subscribed stream's track kind must match its media type, "video" or "audio".
            assertEquals(stream.getMediaType() == RCRTCMediaType.VIDEO ? "video" : "audio", stream.getTrack().kind());
        }
        assertEquals("bob/RongCloudRTC", videoAdded[0]);
        List<JSONObject> exchanges = media.requests("/exchange");
        // The last exchange lists both of bob's streams under subscribeList.
        assertEquals(2, exchanges.get(exchanges.size() - 1).getJSONArray("subscribeList").length());

        RCRTCInputStream video = room.getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.VIDEO);
        done(cb -> room.getLocalUser().unsubscribeStream(video, cb));
        assertEquals(RCRTCSubscribeState.INIT, ((RCInputStreamImpl) video).getSubscribeState());
        exchanges = media.requests("/exchange");
        JSONArray subscribed = exchanges.get(exchanges.size() - 1).getJSONArray("subscribeList");
        assertEquals(1, subscribed.length());
        // After the unsubscribe, the exchange lists one stream, and it is not the video URI.
        assertFalse(subscribed.toString().contains(video.getUri()));

        TestCallback<Void> missing = new TestCallback<>();
        // carol is not in the room, so a stream built by hand for her fails with
        // SubscribeNotExistResources.
        room.getLocalUser().subscribeStream(new RCVideoInputStreamImpl("carol", "RongCloudRTC", "carol_RongCloudRTC"), missing);
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, missing.failure());
    }

    @Test
    public void userAttributes() {
        RCRTCLocalUser user = joinMeeting("room");
        done(cb -> user.setAttributeValue("a", "1", new TestMessage(), cb));
        done(cb -> user.setAttributeValue("b", "2", null, cb));
        Map<String, String> both = done(cb -> user.getAttributes(Arrays.asList("a", "b"), cb));
        assertEquals(2, both.size());
        // The message passed with the first set reaches the room, and its tag is the one declared
        // on TestMessage.
        assertEquals("RC:TestMsg", server.room("room").messages.get(0)[1]);
        done(cb -> user.deleteAttributes(Collections.singletonList("a"), null, cb));
        Map<String, String> left = done(cb -> user.getAttributes(Arrays.asList("a", "b"), cb));
        // Deleting "a" leaves only "b" with value "2".
        assertEquals(Collections.singletonMap("b", "2"), left);

        TestCallback<Void> emptyKey = new TestCallback<>();
        // An empty key fails with a parameter error.
        user.setAttributeValue("", "1", null, emptyKey);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, emptyKey.failure());
    }
}
