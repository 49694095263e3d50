/*
 * Checks the engine's life cycle under Robolectric. RTCTestEnv.start signs a user in and returns
 * the engine, and RTCTestEnv.stop un-initialises it. The tests drive the engine through its own
 * calls and through the IM client's kick and logout. They then check the default streams, the
 * kicked reasons gathered by the shared listener, and the requests the media server recorded.
 * tearDown always runs stop and then drops the engine listener, so no engine state or listener
 * carries into the next test.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCKickedReason;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.webrtc.WebRTCClient;

import io.rong.imlib.RongCoreClient;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class EngineStartStopTest {
    /**
     * Filled by the listener's onKicked and read by the test thread after waitFor; a copy-on-write
     * list lets both touch it without locking.
     */
    private final List<RCRTCKickedReason> kicks = new CopyOnWriteArrayList<>();
    /**
     * Only records kicked reasons and ignores errors; it is registered in
     * kickSignOutAndUnInitStopTheEngine alone.
     */
    private final IRCRTCEngineEventListener listener = new IRCRTCEngineEventListener() {
        @Override
        public void onKicked(String roomId, RCRTCKickedReason kickedReason) {
            kicks.add(kickedReason);
        }

        @Override
        public void onError(RTCErrorCode errorCode) {
        }
    };

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the engine is stopped and its listener
        // dropped before the next test starts.
        RTCTestEnv.stop();
        RTCEngineImpl.getInstance().unregisterEventListener();
    }

    @Test
    public void initSetsUpTheEngine() throws Exception {
        RTCEngineImpl engine = RTCTestEnv.start("alice");
        assertEquals("5.1.3", RCRTCEngine.getVersion());
        assertNotNull(engine.getEglBaseContext());
        assertNotNull(engine.getDefaultAudioStream());
        assertNotNull(engine.getDefaultVideoStream());
        assertNotNull(engine.getAudioEffectManager());

        engine.enableSpeaker(true);
        // Robolectric's AudioManager keeps the speakerphone flag, so reading it back shows that
        // enableSpeaker reached the system service.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        // The media server set here is where an exchange goes.
        int before = RTCTestEnv.mediaServer().requests("/exchange").size();
        // The count taken before excludes exchanges sent during start, so a rise of exactly one
        // shows the offer below went to the URL set here.
        RCRTCEngine.getInstance().setMediaServerUrl(RTCTestEnv.mediaServer().url());
        SignalManager.getInstance().setRtcToken("token");
        // A bare "v=0" offer with empty stream lists and nulls for the optional arguments is
        // enough to produce one exchange request.
        AsyncResult<ExchangeSDPDataResult> result = SignalManager.getInstance().syncSendSDPOffer("room",
                new SessionDescription(SessionDescription.Type.OFFER, "v=0"), null,
                Collections.emptyList(), Collections.emptyList(), RCRTCRoomType.MEETING, null, null);
        assertFalse(result.isFailed());
        assertEquals(before + 1, RTCTestEnv.mediaServer().requests("/exchange").size());

        // A status-report listener unregistered outside a room stays unregistered in it.
        engine.registerStatusReportListener(new IRCRTCStatusReportListener() {});
        engine.unregisterStatusReportListener();
        TestCallback<RCRTCRoom> joined = new TestCallback<>();
        engine.joinRoom("room", joined);
        joined.success();
        // The private field of the core client is read directly; null shows the earlier unregister
        // held when the join set up the room.
        Field statusListener = WebRTCClient.class.getDeclaredField("statusReportListener");
        statusListener.setAccessible(true);
        assertNull(statusListener.get(engine.mRTCCore));

        // After a restart, the media server set then is used, not the one the exchange pinned.
        RTCTestEnv.stop();
        MediaServer other = MediaServer.start();
        try {
            // The URL is set on what start returns, while the join and leave below go through the
            // engine reference kept from the first start.
            RTCTestEnv.start("alice").setMediaServerUrl(other.url());
            engine.joinRoom("room", joined = new TestCallback<>());
            joined.success();
            TestCallback<Void> left = new TestCallback<>();
            engine.leaveRoom(left);
            left.success();
            // waitFor is needed because the exit is sent after leave reports success; exactly one
            // exit on the fresh server shows where leave went.
            assertTrue(RTCTestEnv.waitFor(() -> other.requests("/exit").size() == 1));
        } finally {
            // Stopped in finally so the extra server does not outlive a failed assertion.
            other.stop();
        }
    }

    @Test
    public void connectingReadsTheNavigation() {
        RTCTestEnv.start("alice");
        assertTrue(SignalManager.getInstance().imSignalIsConnected());
        // The maximum stream count comes from the navigation data read on connect and must equal
        // the environment's constant.
        assertEquals(RTCTestEnv.MAX_STREAM_COUNT, SignalManager.getInstance().getMaxStreamCount());
    }

    @Test
    public void kickSignOutAndUnInitStopTheEngine() {
        RTCEngineImpl engine = RTCTestEnv.start("alice");
        engine.registerEventListener(listener);
        RongCoreClient.getInstance().kickedByOtherClient();
        // The engine stops after the kick rather than during the call, so the test polls until the
        // default audio stream is gone.
        assertTrue(RTCTestEnv.waitFor(() -> engine.getDefaultAudioStream() == null));
        // Exactly one reason so far, which shows a single kick is reported once.
        assertEquals(Collections.singletonList(RCRTCKickedReason.OTHER_CLIENT_LOGIN), kicks);
        assertFalse(engine.mUnInitState.mCallInited);
        assertNull(engine.getDefaultVideoStream());

        // Restarted so the logout below hits a running engine; its reason becomes the second
        // entry, kicks.get(1).
        RTCTestEnv.start("alice");
        RongCoreClient.getInstance().logout();
        assertTrue(RTCTestEnv.waitFor(() -> engine.getDefaultAudioStream() == null));
        assertEquals(RCRTCKickedReason.IM_LOGOUT, kicks.get(1));

        // Un-init stops it without a kick, and init starts it again.
        RTCTestEnv.start("alice");
        RTCTestEnv.stop();
        // Still two entries: stopping after a plain start adds no kick reason.
        assertEquals(2, kicks.size());
        // Calling init directly with a default config brings back the default streams and sets
        // mCallInited again.
        engine.init(RuntimeEnvironment.getApplication(), RCRTCConfig.Builder.create().build());
        assertNotNull(engine.getDefaultAudioStream());
        assertTrue(engine.mUnInitState.mCallInited);
    }
}
