/*
 * Robolectric tests of the engine's default camera stream. Each test starts the engine as alice,
 * takes the camera stream and attaches a sink to its video track that counts frames and keeps the
 * latest. Tests use the sink to check frame sizes and whether frames still flow. tearDown stops
 * the engine unless a test already did. Camera results come through TestCallback or the
 * SwitchResult handler, and every check waits through waitFor rather than assuming synchronous
 * delivery.
 */
package cn.rongcloud.rtc.center.stream;

import static cn.rongcloud.rtc.RTCTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest {
    private RTCEngineImpl engine;
    private RCRTCCameraOutputStream camera;
    private VideoTrack track;
    /**
     * Counts every frame that reaches the track, whatever its source.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Written by the sink and read by the test thread, hence volatile.
     */
    private volatile VideoFrame last;

    /** Records a switch result. */
    private static class SwitchResult implements CameraVideoCapturer.CameraSwitchHandler {
        /**
         * Stays null until the switch completes, which is what the tests wait on.
         */
        volatile Boolean front;
        volatile String error;

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            front = isFrontCamera;
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
            error = errorDescription;
        }
    }

    @Before
    public void setUp() {
        engine = RTCTestEnv.start("alice");
        camera = engine.getDefaultVideoStream();
        // The implementation class exposes the track, so the sink sees frames exactly as they
        // would be sent.
        track = (VideoTrack) ((RCOutputStreamImpl) camera).getTrack();
        track.addSink(frame -> {
            last = frame;
            frames.incrementAndGet();
        });
    }

    @After
    public void tearDown() {
        // stopAndRelease stops the engine itself, so here it is stopped only if still running.
        if (engine.getDefaultAudioStream() != null) {
            RTCTestEnv.stop();
        }
    }

    private boolean capturing() {
        return ((RCCameraOutputStreamImpl) camera).isCapturing();
    }

    private NV21Buffer nextFrame() {
        // Clearing first makes the wait return a frame delivered after this call, not one left
        // from before a config change.
        last = null;
        assertTrue(waitFor(() -> last != null));
        return (NV21Buffer) last.getBuffer();
    }

    @Test
    public void startAndSwitchCamera() {
        TestCallback<Boolean> start = new TestCallback<>();
        camera.startCamera(start);
        assertEquals(Boolean.TRUE, start.success());
        assertTrue(capturing());
        // The default config is 480x640; the camera runs at its landscape size.
        NV21Buffer buffer = nextFrame();
        // The portrait 480x640 config arrives as 640x480 frames. NV21 holds width*height luma
        // bytes plus half as many chroma bytes: 307200 + 153600 = 460800.
        assertEquals(640, buffer.getWidth());
        assertEquals(480, buffer.getHeight());
        assertEquals(640 * 480 * 3 / 2, buffer.getData().length);
        RCRTCVideoView view = new RCRTCVideoView(RuntimeEnvironment.getApplication());
        camera.setVideoView(view);
        // The first start used the front camera (the result was TRUE), and the front camera is
        // mirrored.
        assertTrue(view.isMirror());

        SwitchResult switched = new SwitchResult();
        // Without an id the switch toggles cameras, so front goes to back and the view stops
        // mirroring.
        camera.switchCamera(switched);
        assertTrue(waitFor(() -> switched.front != null));
        assertFalse(switched.front);
        assertFalse(camera.isFrontCamera());
        assertFalse(view.isMirror());

        // A switch's mirror is kept as a start's is: the front camera is not mirrored now.
        SwitchResult unmirrored = new SwitchResult();
        // Camera id 1 is the front one here. Its mirror flag is false, so the view stays
        // unmirrored.
        camera.switchCamera(1, false, unmirrored);
        assertTrue(waitFor(() -> unmirrored.front != null));
        assertTrue(unmirrored.front);
        assertFalse(camera.isPreviewMirror());
        assertFalse(view.isMirror());
    }

    @Test
    public void mirrorAndStartRules() {
        RCRTCVideoView view = new RCRTCVideoView(RuntimeEnvironment.getApplication());
        camera.setVideoView(view);
        // Switching needs a running camera.
        SwitchResult notCapturing = new SwitchResult();
        camera.switchCamera(notCapturing);
        assertTrue(waitFor(() -> notCapturing.error != null));

        // The back camera is not mirrored, though preview mirror is on.
        TestCallback<Boolean> back = new TestCallback<>();
        // Camera 0 reports FALSE, the back camera; the mirror setting only affects the front
        // camera.
        camera.startCamera(0, true, back);
        assertEquals(Boolean.FALSE, back.success());
        assertTrue(camera.isPreviewMirror());
        assertFalse(view.isMirror());

        // Asking for the camera already open does not switch.
        SwitchResult same = new SwitchResult();
        // Done is still reported, with the current camera unchanged.
        camera.switchCamera(0, true, same);
        assertTrue(waitFor(() -> same.front != null));
        assertFalse(same.front);

        // A start's mirror is kept: without it the front camera is not mirrored either.
        TestCallback<Boolean> front = new TestCallback<>();
        // A start is accepted while the camera is already running and moves it to camera 1.
        camera.startCamera(1, false, front);
        assertEquals(Boolean.TRUE, front.success());
        assertFalse(camera.isPreviewMirror());
        assertFalse(view.isMirror());

        TestCallback<Boolean> badId = new TestCallback<>();
        // An id that no camera has is rejected as a parameter error.
        camera.startCamera(7, true, badId);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, badId.failure());
    }

    @Test
    public void frameListenerReplacesTheData() {
        AtomicInteger seen = new AtomicInteger();
        // The replacement is sized like one 640x480 NV21 frame, 460800 bytes.
        byte[] replacement = new byte[640 * 480 * 3 / 2];
        camera.setVideoFrameListener(frame -> {
            assertEquals(-1, frame.getTextureId());
            assertEquals(640, frame.getWidth());
            assertEquals(480, frame.getHeight());
            assertEquals(replacement.length, frame.getData().length);
            seen.incrementAndGet();
            frame.setData(replacement);
            return frame;
        });
        camera.startCamera(new TestCallback<>());
        assertTrue(waitFor(() -> frames.get() >= 3));
        // The track gets the very array the listener set, not a copy.
        assertSame(replacement, ((NV21Buffer) last.getBuffer()).getData());
        camera.stopCamera();
        // Equal counts mean every frame that reached the track passed through the listener once.
        assertEquals(frames.get(), seen.get());
    }

    @Test
    public void videoConfigChangesWhileCapturing() {
        camera.startCamera(new TestCallback<>());
        assertTrue(waitFor(() -> frames.get() > 0));
        // A larger size restarts the camera at once.
        camera.setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCVideoResolution.RESOLUTION_720_1280).build());
        // 720x1280 exceeds the 640x480 capture, so the camera restarts and frames arrive at
        // 1280x720.
        NV21Buffer buffer = nextFrame();
        assertEquals(1280, buffer.getWidth());
        assertEquals(720, buffer.getHeight());

        // A smaller one only adapts the source's output.
        camera.setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCVideoResolution.RESOLUTION_360_640).build());
        // The capture stays at 1280 wide; only the source's output is adapted, to 640x360.
        assertEquals(1280, nextFrame().getWidth());
        VideoSource source = track.getVideoSource();
        assertEquals(640, source.getAdaptedWidth());
        assertEquals(360, source.getAdaptedHeight());

        // Setting the current tiny config reports no change, and a new one is accepted and kept.
        assertFalse(camera.setTinyVideoConfig(camera.getTinyVideoConfig()));
        RCRTCVideoStreamConfig tiny = RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCVideoResolution.RESOLUTION_144_256).build();
        assertTrue(camera.setTinyVideoConfig(tiny));
        assertSame(tiny, camera.getTinyVideoConfig());
        // Null is refused.
        assertFalse(camera.setTinyVideoConfig(null));
    }

    @Test
    public void stopAndRelease() throws InterruptedException {
        camera.startCamera(new TestCallback<>());
        assertTrue(waitFor(() -> frames.get() > 0));
        camera.stopCamera();
        assertFalse(capturing());
        int stoppedAt = frames.get();
        Thread.sleep(300); // about four frame periods: no frame may come
        // An unchanged count shows that stopCamera halted delivery at once.
        assertEquals(stoppedAt, frames.get());

        // Stopping the engine releases its camera stream.
        RTCTestEnv.stop();
        // The engine drops its camera stream, but the test still holds the old object and can call
        // it.
        assertNull(engine.getDefaultVideoStream());
        TestCallback<Boolean> start = new TestCallback<>();
        camera.startCamera(start);
        // After release, start reports CAMERA_IS_RELEASED through the callback, and switch reports
        // the same code's reason text through the handler.
        assertEquals(RTCErrorCode.CAMERA_IS_RELEASED, start.failure());
        SwitchResult switched = new SwitchResult();
        camera.switchCamera(switched);
        assertTrue(waitFor(() -> switched.error != null));
        assertEquals(RTCErrorCode.CAMERA_IS_RELEASED.getReason(), switched.error);
        assertFalse(capturing());
    }
}
