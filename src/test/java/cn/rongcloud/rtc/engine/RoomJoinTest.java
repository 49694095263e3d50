/*
 * Checks joining and leaving rooms against the signal server. Members can be put into a room's
 * data before a join. The tests then read back the room object the engine builds, the members and
 * messages the server holds, and the join requests it received. setUp starts the engine as
 * "alice"; tearDown stops it and then unregisters the listener that leaveJoinAsBroadcasterAndKick
 * registers.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCKickedReason;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom;

import io.rong.imlib.RTCSignalServer;
import io.rong.imlib.RongCoreClient;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomJoinTest {
    /** A member's published audio and video, as its "uris" data. */
    static String uris(String userId) {
        // For "bob" this gives audio uri "bob-a" with mediaType 0 and video uri "bob-v" with
        // mediaType 1, both with msid "bob_RongCloudRTC" and state 1.
        return "[{\"msid\":\"" + userId + "_RongCloudRTC\",\"mediaType\":0,\"uri\":\"" + userId + "-a\",\"state\":1},"
                + "{\"msid\":\"" + userId + "_RongCloudRTC\",\"mediaType\":1,\"uri\":\"" + userId + "-v\",\"state\":1}]";
    }

    private RTCEngineImpl engine;
    private RTCSignalServer server;

    @Before
    public void setUp() {
        engine = RTCTestEnv.start("alice");
        server = RTCTestEnv.server;
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
        engine.unregisterEventListener();
    }

    private RCRTCRoom join(String roomId) {
        TestCallback<RCRTCRoom> joined = new TestCallback<>();
        engine.joinRoom(roomId, joined);
        return joined.success();
    }

    @Test
    public void joinHoldsTheRoomsMembers() {
        // bob is added before the join, so the join reads his published streams from the room
        // data.
        server.addMember("room", "bob", Collections.singletonMap("uris", uris("bob")));
        RCRTCRoom room = join("room");
        assertSame(room, engine.getRoom());
        assertEquals("alice", room.getLocalUser().getUserId());
        RCRTCRemoteUser bob = room.getRemoteUser("bob");
        assertEquals(2, bob.getStreams().size());
        assertEquals("bob-a", bob.getStream("RongCloudRTC", RCRTCMediaType.AUDIO).getUri());
        assertEquals("bob-v", bob.getStream("RongCloudRTC", RCRTCMediaType.VIDEO).getUri());
        // Only bob counts; the local user alice is not among the remote users.
        assertEquals(1, room.getRemoteUsers().size());
    }

    @Test
    public void streamsLeftFromAnEarlierSessionAreUnpublished() throws Exception {
        // alice is already listed with streams, as if left from an earlier session, before she
        // joins again.
        server.addMember("room", "alice", Collections.singletonMap("uris", uris("alice")));
        join("room");
        // The join clears them, so her "uris" becomes "[]"; waitFor is needed because this happens
        // after the join succeeds.
        assertTrue(RTCTestEnv.waitFor(() -> "[]".equals(server.room("room").members.get("alice").get("uris"))));
        String[] message = server.room("room").messages.get(0);
        assertEquals("RCRTC:UnpublishResource", message[1]);
        JSONArray resources = new JSONObject(message[2]).getJSONArray("resources");
        assertEquals(2, resources.length());
        // Both resources are sent in the order listed, so index 1 is the video "alice-v".
        assertEquals("alice-v", resources.getJSONObject(1).getString("uri"));
    }

    @Test
    public void repeatedAndRefusedJoins() {
        TestCallback<RCRTCRoom> first = new TestCallback<>();
        TestCallback<RCRTCRoom> second = new TestCallback<>();
        engine.joinRoom("room", first);
        // A second join while the first is still pending is refused at once.
        engine.joinRoom("room", second);
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, second.failure());
        first.success();
        TestCallback<RCRTCRoom> inRoom = new TestCallback<>();
        // Joining another room while inside one is refused with the same code.
        engine.joinRoom("other", inRoom);
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, inRoom.failure());
        TestCallback<Void> left = new TestCallback<>();
        engine.leaveRoom(left);
        left.success();

        // A live room refuses a meeting join, and the engine can join again afterwards.
        server.room("live").roomType = 2;
        TestCallback<RCRTCRoom> refused = new TestCallback<>();
        engine.joinRoom("live", refused);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, refused.failure());
        // The refused join leaves no member entry for alice.
        assertFalse(server.room("live").members.containsKey("alice"));
        join("room");
    }

    @Test
    public void leaveJoinAsBroadcasterAndKick() throws Exception {
        // A room with an empty id is left like any other.
        join("");
        TestCallback<Void> leftEmpty = new TestCallback<>();
        engine.leaveRoom(leftEmpty);
        leftEmpty.success();

        join("room");
        TestCallback<Void> left = new TestCallback<>();
        engine.leaveRoom(left);
        left.success();
        assertNull(engine.getRoom());
        assertFalse(server.room("room").members.containsKey("alice"));
        // The exit is matched by its "roomid" header and polled for, because it is sent after
        // leave reports success.
        assertTrue(RTCTestEnv.waitFor(() -> RTCTestEnv.mediaServer().requests("/exit").stream()
                .anyMatch(r -> "room".equals(r.optJSONObject("headers").optString("roomid")))));

        TestCallback<RCRTCRoom> live = new TestCallback<>();
        engine.joinRoom("live", RCRTCRoomConfig.Builder.create().setRoomType(RCRTCRoomType.LIVE_AUDIO_VIDEO)
                .setLiveRole(RCRTCLiveRole.BROADCASTER).build(), live);
        live.success();
        List<RcRtcPbJoinRoom.RCRTCPBJoinRequest> joins = server.received("rtcRJoin_data");
        // The latest join request for the broadcaster's live room has syncData set.
        assertTrue(joins.get(joins.size() - 1).getSyncData());
        assertTrue(server.room("live").members.containsKey("alice"));

        // A kick in the room reports the room and stops the engine.
        String[] kickedRoom = new String[1];
        engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onKicked(String roomId, RCRTCKickedReason kickedReason) {
                kickedRoom[0] = roomId + ":" + kickedReason;
            }

            @Override
            public void onError(RTCErrorCode errorCode) {
            }
        });
        RongCoreClient.getInstance().kickedByOtherClient();
        assertTrue(RTCTestEnv.waitFor(() -> engine.getDefaultAudioStream() == null));
        // The listener joins room id and reason with a colon, so a kick in "live" gives
        // "live:OTHER_CLIENT_LOGIN".
        assertEquals("live:OTHER_CLIENT_LOGIN", kickedRoom[0]);
        // After the kick stops the engine, it holds no room.
        assertNull(engine.getRoom());
    }
}
