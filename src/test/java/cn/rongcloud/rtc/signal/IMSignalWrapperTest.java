/*
 * Drives IMSignalWrapper against an in-process RTCSignalServer while the client is connected as
 * "me". Each call reports to a TestCallback: success() returns the delivered data and failure()
 * returns the error code. The test then reads the server's state directly: room members, roomData,
 * stored messages, userStates, viewers and the requests received under each signal name. The tests
 * cover joining and leaving a meeting room, room attributes and per-user data, a viewer's join of
 * a live room, cross-room invitation signals, and the errors the wrapper reports itself.
 */
package cn.rongcloud.rtc.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RTCSignalServer;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so the Android framework classes the client library loads are available
 * on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class IMSignalWrapperTest {

    /**
     * A minimal message whose tag is what the server records as the second element of each stored
     * message, as messages.get(0)[1] shows below.
     */
    @MessageTag("RC:TestMsg")
    static class TestMessage extends MessageContent {
        @Override
        public byte[] encode() {
            return "{\"text\":\"hi\"}".getBytes();
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so no wrapper state carries from one
     * test to the next.
     */
    private final IMSignalWrapper wrapper = new IMSignalWrapper();
    private RTCSignalServer server;

    @Before
    public void setUp() {
        // install returns the server it puts in place, which gives the test a handle for
        // inspecting rooms and received requests; installing a new one per test keeps one test's
        // rooms out of the next.
        server = RTCSignalServer.install(new RTCSignalServer());
        // Every request below is made as "me"; tokens and member entries carry this id, e.g.
        // token-room-me.
        RongCoreClient.getInstance().connect("me");
    }

    /**
     * Joins a meeting room and fails the test unless the join succeeds; the join's extra data is
     * ignored.
     */
    private void join(String roomId) {
        TestCallback<Object[]> joined = new TestCallback<>();
        wrapper.joinRoom(roomId, RCRTCRoomType.MEETING, false, joined);
        joined.success();
    }

    @Test
    public void joinGetTokenAndLeave() {
        // Seeds another member with a uris entry and the room with one roomData key, so the join
        // reply has both to report.
        server.addMember("room", "other", Collections.singletonMap("uris", "[{\"tag\":\"t\"}]"));
        server.room("room").roomData.put("pk", "{}");

        TestCallback<Object[]> joined = new TestCallback<>();
        wrapper.joinRoom("room", RCRTCRoomType.MEETING, false, joined);
        // success() returns the join's extra data: the RTC token, a session id and the room's
        // roomData map, in that order.
        Object[] extra = joined.success();
        assertEquals(3, extra.length);
        assertTrue(((String) extra[0]).startsWith("token-room-me"));
        assertTrue(((String) extra[1]).startsWith("session-"));
        assertEquals(Collections.singletonMap("pk", "{}"), extra[2]);
        // Both members come back, the seeded one first and the joiner last, each with its stored
        // data.
        assertEquals(2, joined.users.size());
        assertEquals("other", joined.users.get(0).getUid());
        assertEquals("[{\"tag\":\"t\"}]", joined.users.get(0).getData().get("uris"));
        assertEquals("me", joined.users.get(1).getUid());

        // The sync form blocks and returns an AsyncResult instead of calling back; for the joined
        // room its token has the same prefix as the join's.
        AsyncResult<String> token = wrapper.syncGetRTCToken("room", 0, 1);
        assertFalse(token.isFailed());
        assertTrue(token.getData().startsWith("token-room-me"));

        TestCallback<Void> left = new TestCallback<>();
        wrapper.leaveRoom("room", left);
        left.success();
        // Leaving removes "me" from the server's member map, which is why the second leave below
        // fails.
        assertFalse(server.room("room").members.containsKey("me"));
        // A second leave finds no member: the server's code comes back.
        TestCallback<Void> again = new TestCallback<>();
        wrapper.leaveRoom("room", again);
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, again.failure());
    }

    @Test
    public void attributesInnerDataUserResourceStateAndConfig() {
        join("room");
        TestCallback<Void> set = new TestCallback<>();
        // A write that carries a message also posts that message to the room; the write below
        // carries none, so exactly one message is stored afterwards.
        wrapper.setAttributeValue("room", RCAttributeType.USER, "a", "1", new TestMessage(), set);
        set.success();
        TestCallback<Void> set2 = new TestCallback<>();
        wrapper.setAttributeValue("room", RCAttributeType.USER, "b", "2", null, set2);
        set2.success();
        assertEquals(1, server.room("room").messages.size());
        assertEquals("RC:TestMsg", server.room("room").messages.get(0)[1]);

        TestCallback<Map<String, String>> read = new TestCallback<>();
        // Reading named keys returns both values just written.
        wrapper.getAttributes("room", RCAttributeType.USER, Arrays.asList("a", "b"), read);
        assertEquals(2, read.success().size());
        assertEquals("1", read.data.get("a"));

        TestCallback<Void> deleted = new TestCallback<>();
        // The delete also passes a null message, so no new message is posted.
        wrapper.deleteAttributes("room", RCAttributeType.USER, Collections.singletonList("a"), null, deleted);
        deleted.success();
        TestCallback<Map<String, String>> reread = new TestCallback<>();
        // A null key list reads every attribute of the type; after deleting "a", only "b" remains.
        wrapper.getAttributes("room", RCAttributeType.USER, null, reread);
        assertEquals(Collections.singletonMap("b", "2"), reread.success());

        TestCallback<Void> inner = new TestCallback<>();
        // Inner data lands in the member's own data map on the server rather than among the room
        // attributes.
        wrapper.rtcPutInnerData("room", RCAttributeType.USER.getValue(), "uris", "[]", null, inner);
        inner.success();
        assertEquals("[]", server.room("room").members.get("me").get("uris"));

        // The sync form writes the first array into the member's data; the second array becomes
        // the message body as a JSON object. It is stored as the third element of the room's
        // second message, after the one posted by setAttributeValue.
        AsyncResult result = wrapper.rtcSetUserResource("room", new RTCStatusDate[]{new RTCStatusDate("extra", "x")},
                "RC:TestMsg", new RTCStatusDate[]{new RTCStatusDate("k", "v")}, true, null);
        assertFalse(result.isFailed());
        assertEquals("x", server.room("room").members.get("me").get("extra"));
        assertEquals("{\"k\":\"v\"}", server.room("room").messages.get(1)[2]);

        TestCallback<Void> state = new TestCallback<>();
        wrapper.setRTCUserState("room", "busy", state);
        state.success();
        assertEquals("busy", server.room("room").userStates.get("me"));

        // The config string set on the server comes back unchanged.
        server.setConfig("{\"audio\":1}");
        TestCallback<String> config = new TestCallback<>();
        wrapper.getRTCConfig("model", "15", 1L, "5.1.3", config);
        assertEquals("{\"audio\":1}", config.success());
    }

    @Test
    public void viewerJoinPullAndExit() {
        // The anchor list is stored in the live room's KV before the viewer arrives.
        server.putKV("live", "RC_ANCHOR_LIST", "[\"anchor\"]");

        TestCallback<Object[]> joined = new TestCallback<>();
        wrapper.viewerJoinRoom("live", RCRTCRoomType.LIVE_AUDIO_VIDEO, joined);
        // A viewer join's extra data is the token followed by the room's KV map.
        Object[] result = joined.success();
        assertTrue(((String) result[0]).startsWith("token-live-me"));
        assertEquals(Collections.singletonMap("RC_ANCHOR_LIST", "[\"anchor\"]"), result[1]);
        // The viewer is recorded in the room's viewers set.
        assertTrue(server.room("live").viewers.contains("me"));

        // A KV entry added after the join shows up in pullKV, which then returns both entries.
        server.putKV("live", "RC_RES_anchor", "{}");
        TestCallback<Map<String, String>> pulled = new TestCallback<>();
        wrapper.pullKV("live", pulled);
        assertEquals(2, pulled.success().size());

        TestCallback<Void> exit = new TestCallback<>();
        wrapper.viewerQuitRoom("live", exit);
        exit.success();
        assertFalse(server.room("live").viewers.contains("me"));
    }

    @Test
    public void crossRoomSignals() {
        join("mine");
        // This callback is never checked: the invite is read back from what the server received.
        wrapper.requestJoinOtherRoom("theirs", "them", "mine", 30, "session1", "come", new TestCallback<>());
        TestCallback<Void> cancel = new TestCallback<>();
        wrapper.cancelRequestJoinOtherRoom("theirs", "them", "mine", "me", "session1", null, cancel);
        cancel.success();
        // received(name) gives the decoded protobuf requests the server got under that signal
        // name.
        RcRtcPbLiveInvite.RCRTCPBLiveInvite invite = server.<RcRtcPbLiveInvite.RCRTCPBLiveInvite>received("rtcInvite").get(0);
        assertEquals("them", invite.getInviteeUserId());
        assertEquals("session1", invite.getInviteSessionId());
        assertEquals("come", invite.getInviteInfo());
        RcRtcPbLiveCancel.RCRTCPBLiveCancel canceled = server.<RcRtcPbLiveCancel.RCRTCPBLiveCancel>received("rtcCancelInvite").get(0);
        assertEquals("session1", canceled.getInviteSessionId());

        // The other broadcaster invited "me": agreeing is sent on my own room and stores the entry.
        TestCallback<Void> answer = new TestCallback<>();
        wrapper.responseJoinOtherRoom("theirs", "them", true, null, false, "mine",
                new InviteInfo("me", true), "pk1", "session2", answer);
        answer.success();
        RcRtcPbLiveAnswer.RCRTCPBLiveAnswer sent = server.<RcRtcPbLiveAnswer.RCRTCPBLiveAnswer>received("rtcInviteAnswer").get(0);
        assertEquals(1, sent.getAnswerCode());
        // The value stored under the PK key parses into a PKInfo that names "theirs" as the
        // inviter's room and "mine" as the invitee's.
        PKInfo stored = new PKInfo("pk1", server.room("mine").roomData.get("pk1"));
        assertEquals("theirs", stored.getInviterRoomId());
        assertEquals("mine", stored.getInviteeRoomId());

        TestCallback<Void> hangup = new TestCallback<>();
        // The hangup lists the PK keys to drop; afterwards neither room holds pk1.
        wrapper.finishOtherRoom("theirs", null, "mine", "session2", "me", new String[]{"pk1"}, hangup);
        hangup.success();
        List<RcRtcPbLiveHangup.RCRTCPBLiveHangup> hangups = server.received("rtcEndInvite");
        assertEquals(Collections.singletonList("pk1"), hangups.get(0).getKeyList());
        assertNull(server.room("mine").roomData.get("pk1"));
        assertNull(server.room("theirs").roomData.get("pk1"));
    }

    @Test
    public void errorPathsTheWrapperChecks() {
        // An empty key and a null value are both refused with a parameter error.
        TestCallback<Void> emptyKey = new TestCallback<>();
        wrapper.setAttributeValue("room", RCAttributeType.USER, "", "1", null, emptyKey);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, emptyKey.failure());
        TestCallback<Void> emptyValue = new TestCallback<>();
        wrapper.setAttributeValue("room", RCAttributeType.USER, "a", null, null, emptyValue);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, emptyValue.failure());

        TestCallback<Map<String, String>> pull = new TestCallback<>();
        // An empty room id is refused with a parameter error.
        wrapper.pullKV("", pull);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, pull.failure());

        TestCallback<Object[]> meeting = new TestCallback<>();
        // A viewer join is refused for a MEETING room, and the empty viewerJoinR list shows that
        // it never reached the server.
        wrapper.viewerJoinRoom("room", RCRTCRoomType.MEETING, meeting);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, meeting.failure());
        assertTrue(server.received("viewerJoinR").isEmpty());

        // A join whose reply does not parse is left again and fails with the protocol error.
        RTCSignalServer garbling = RTCSignalServer.install(new RTCSignalServer() {
            @Override
            protected synchronized byte[] handle(String userId, String roomId, String name, byte[] data) {
                try {
                    byte[] reply = super.handle(userId, roomId, name, data);
                    return name.equals("rtcRJoin_data") ? new byte[]{(byte) 0xff, 1} : reply;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        TestCallback<Object[]> garbled = new TestCallback<>();
        wrapper.joinRoom("room", RCRTCRoomType.MEETING, false, garbled);
        assertEquals(RTCErrorCode.InvalidProtocolMessageError, garbled.failure());
        // Awaiting a later request lets the exit, sent after the failed join, be counted.
        TestCallback<String> drained = new TestCallback<>();
        wrapper.getRTCConfig("model", "15", 1L, "5.1.3", drained);
        drained.success();
        // The wrapper left exactly once: one rtcRExit, and "me" is no longer a member.
        assertEquals(1, garbling.received("rtcRExit").size());
        assertFalse(garbling.room("room").members.containsKey("me"));
    }
}
