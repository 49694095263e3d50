/*
 * Covers cross-room links between live rooms: alice broadcasts in roomA, while bob is placed in
 * roomB beforehand. The signal server records what the client sends, by signal name, as protocol
 * buffer messages (received). sendAs delivers a message as if another user sent it. Room data and
 * member data are then checked on the server for the link entry stored under pk_ plus the invite's
 * session id.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import io.rong.imlib.RTCSignalServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossRoomTest {
    private RTCEngineImpl engine;
    private RTCSignalServer server;
    private RCRTCLocalUser user;

    @Before
    public void setUp() {
        engine = RTCTestEnv.start("alice");
        server = RTCTestEnv.server;
        // bob must be in roomB before the tests invite him or join his room.
        RTCTestEnv.placeMember("roomB", "bob");
        TestCallback<RCRTCRoom> joined = new TestCallback<>();
        engine.joinRoom("roomA", RCRTCRoomConfig.Builder.create().setRoomType(RCRTCRoomType.LIVE_AUDIO_VIDEO)
                .setLiveRole(RCRTCLiveRole.BROADCASTER).build(), joined);
        user = joined.success().getLocalUser();
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
    }

    @Test
    public void inviteAndCancel() {
        TestCallback<Void> invited = new TestCallback<>();
        user.requestJoinOtherRoom("roomB", "bob", false, "let us connect", invited);
        invited.success();
        // The invite carries the invited room, user and info exactly as passed.
        RcRtcPbLiveInvite.RCRTCPBLiveInvite invite = server.<RcRtcPbLiveInvite.RCRTCPBLiveInvite>received("rtcInvite").get(0);
        assertEquals("roomB", invite.getInviteeRoomId());
        assertEquals("bob", invite.getInviteeUserId());
        assertEquals("let us connect", invite.getInviteInfo());

        TestCallback<Void> canceled = new TestCallback<>();
        user.cancelRequestJoinOtherRoom("roomB", "bob", "{\"why\":\"busy\"}", canceled);
        canceled.success();
        RcRtcPbLiveCancel.RCRTCPBLiveCancel cancel = server.<RcRtcPbLiveCancel.RCRTCPBLiveCancel>received("rtcCancelInvite").get(0);
        // The cancel refers to the invite by its session id.
        assertEquals(invite.getInviteSessionId(), cancel.getInviteSessionId());

        TestCallback<Void> noRoom = new TestCallback<>();
        user.requestJoinOtherRoom(null, "bob", false, "x", noRoom);
        // A null room id fails with a parameter error.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, noRoom.failure());
    }

    @Test
    public void answerAnInvite() throws Exception {
        // Bob, the other room's broadcaster, invites alice.
        server.sendAs("bob", "roomB", "rtcInvite", RcRtcPbLiveInvite.RCRTCPBLiveInvite.newBuilder()
                .setInviteeRoomId("roomA").setInviteeUserId("alice").setInviteSessionId("s1").setInviteInfo("hi").build());
        TestCallback<Map<String, String>> barrier = new TestCallback<>();
        // The test waits for this call to complete, so the invite sent as bob above has been
        // received before alice answers it.
        user.getAttributes(null, barrier);
        barrier.success();

        TestCallback<Void> agreed = new TestCallback<>();
        user.responseJoinOtherRoom("roomB", "bob", true, true, "yes", agreed);
        agreed.success();
        List<RcRtcPbLiveAnswer.RCRTCPBLiveAnswer> answers = server.received("rtcInviteAnswer");
        // The answer code is 1 when agreeing; the later refusal sends 0.
        assertEquals(1, answers.get(0).getAnswerCode());
        assertEquals("s1", answers.get(0).getInviteSessionId());
        // The entry stored in roomA's data, under pk_ plus the session id, names both rooms, and
        // roomB holds the same key.
        PKInfo entry = new PKInfo("pk_s1", server.room("roomA").roomData.get("pk_s1"));
        assertEquals("roomB", entry.getInviterRoomId());
        assertEquals("roomA", entry.getInviteeRoomId());
        assertTrue(server.room("roomB").roomData.containsKey("pk_s1"));
        // The agreed entry is kept: the auto-join carries it, and leaving with destroy ends it.
        assertTrue(RTCTestEnv.waitFor(() -> server.room("roomB").members.containsKey("alice")));
        // alice's member data in roomB carries the entry's JSON unchanged.
        assertEquals(entry.getJSON(), server.room("roomB").members.get("alice").get("pk_s1"));
        TestCallback<Void> ended = new TestCallback<>();
        // Leaving with destroy set removes the entry from both rooms and sends rtcEndInvite with
        // the invite's session id.
        engine.leaveOtherRoom("roomB", true, ended);
        ended.success();
        assertTrue(RTCTestEnv.waitFor(() -> !server.room("roomA").roomData.containsKey("pk_s1")));
        assertFalse(server.room("roomB").roomData.containsKey("pk_s1"));
        assertEquals("s1", server.<RcRtcPbLiveHangup.RCRTCPBLiveHangup>received("rtcEndInvite").get(0).getInviteSessionId());

        TestCallback<Void> declined = new TestCallback<>();
        user.responseJoinOtherRoom("roomB", "bob", false, false, "no", declined);
        declined.success();
        // The refusal is the second answer sent, with code 0.
        assertEquals(0, server.<RcRtcPbLiveAnswer.RCRTCPBLiveAnswer>received("rtcInviteAnswer").get(1).getAnswerCode());

        TestCallback<Void> unknown = new TestCallback<>();
        user.responseJoinOtherRoom("roomC", "carol", false, true, "yes", unknown);
        // An answer for a room and user that never sent an invite fails with a parameter error.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, unknown.failure());
    }

    @Test
    public void joinAndLeaveTheOtherRoom() {
        TestCallback<RCRTCOtherRoom> joined = new TestCallback<>();
        engine.joinOtherRoom("roomB", joined);
        RCRTCOtherRoom other = joined.success();
        assertEquals("roomB", other.getRoomId());
        // bob's two streams come from placeMember.
        assertEquals(2, other.getRemoteUser("bob").getStreams().size());
        assertEquals(1, other.getRemoteUsers().size());
        assertTrue(server.room("roomB").members.containsKey("alice"));

        // Its streams are received as the room's own.
        List<RCRTCInputStream> bobStreams = other.getRemoteUser("bob").getStreams();
        TestCallback<Void> subscribed = new TestCallback<>();
        // The other room's streams are subscribed through the main room's local user.
        user.subscribeStreams(bobStreams, subscribed);
        subscribed.success();
        assertTrue(RTCTestEnv.waitFor(() -> bobStreams.stream().allMatch(s -> s.getTrack() != null)));
        TestCallback<Void> unsubscribed = new TestCallback<>();
        user.unsubscribeStreams(bobStreams, unsubscribed);
        unsubscribed.success();
        // After unsubscribing, the tracks are gone as soon as the callback succeeds.
        assertTrue(bobStreams.stream().allMatch(s -> s.getTrack() == null));

        TestCallback<Void> left = new TestCallback<>();
        // Leaving without destroy removes alice from roomB only; her place in roomA stays.
        engine.leaveOtherRoom("roomB", false, left);
        left.success();
        assertFalse(server.room("roomB").members.containsKey("alice"));
        assertTrue(server.room("roomA").members.containsKey("alice"));
    }
}
