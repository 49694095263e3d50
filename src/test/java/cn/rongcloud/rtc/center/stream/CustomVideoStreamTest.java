/*
 * Robolectric tests of app-fed video streams. A stream from createVideoStream carries frames the
 * test pushes into the capturer observer that setSource hands over. Publishing that stream in a
 * room makes the media server record its size. The engine is started before each test and stopped
 * after it.
 */
package cn.rongcloud.rtc.center.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoStreamTest {
    private RTCEngineImpl engine;
    /**
     * Set by the source lambda passed to setSource; stays null if a stream never calls it.
     */
    private CapturerObserver observer;

    @Before
    public void setUp() {
        engine = RTCTestEnv.start("alice");
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
    }

    @Test
    public void customStreamCarriesTheAppFramesAndIsPublished() throws Exception {
        RCRTCVideoOutputStream stream = engine.createVideoStream("screen", RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCVideoResolution.RESOLUTION_720_1280).build());
        assertEquals("screen", stream.getTag());
        VideoFrame[] seen = new VideoFrame[1];
        ((VideoTrack) ((RCOutputStreamImpl) stream).getTrack()).addSink(frame -> seen[0] = frame);
        stream.setSource(o -> observer = o);
        // The buffer is 720*1280*3/2 = 1382400 bytes, one NV21 frame at the config's size.
        VideoFrame frame = new VideoFrame(new NV21Buffer(new byte[720 * 1280 * 3 / 2], 720, 1280), 0, 1);
        observer.onFrameCaptured(frame);
        // Checked right after the push without waiting, so the frame reaches the sink on the
        // calling thread, unchanged.
        assertSame(frame, seen[0]);

        TestCallback<RCRTCRoom> joined = new TestCallback<>();
        engine.joinRoom("room", RCRTCRoomConfig.Builder.create().build(), joined);
        RCRTCLocalUser user = joined.success().getLocalUser();
        TestCallback<Void> published = new TestCallback<>();
        user.publishStream(stream, published);
        published.success();
        MediaServer media = RTCTestEnv.mediaServer();
        // The uri path holds the stream id, user id and tag joined as "alice_screen", then the
        // media type.
        assertEquals(media.url() + "/rtc/room/alice_screen/video", ((RCOutputStreamImpl) stream).getUri());
        // The media server is told the config's size.
        List<JSONObject> exchanges = media.requests("/exchange");
        JSONObject resolution = exchanges.get(exchanges.size() - 1).getJSONObject("extend")
                .getJSONArray("resolutionInfo").getJSONObject(0);
        assertEquals("alice_screen", resolution.getString("trackId"));
        // The size is sent as width "X" height from the config, not from the pushed frame.
        assertEquals("720X1280", resolution.getString("resolution"));
    }

    @Test
    public void configAndSourceRules() {
        // Without a config the stream has the default size.
        RCVideoOutStreamImpl plain = (RCVideoOutStreamImpl) engine.createVideoStream("plain", null);
        // A null config gives the default 480x640.
        assertEquals(480, plain.getWidth());
        assertEquals(640, plain.getHeight());
        // The camera takes no source.
        engine.getDefaultVideoStream().setSource(o -> observer = o);
        // The camera stream never calls the source, so observer stays null.
        assertNull(observer);
    }
}
