/*
 * Shared setup for the Robolectric tests. One media server is started lazily and kept for the
 * whole run. reset installs a fresh signalling server each time and points its navigation at that
 * media server. reset, or start, must run before placeMember, which uses the static server field
 * that reset assigns. waitFor is the polling loop the tests and TestCallback use; it runs the main
 * looper when called there, so posted callbacks can fire.
 */
package cn.rongcloud.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import io.rong.imlib.RTCSignalServer;
import io.rong.imlib.RongCoreClient;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.MediaServer;

/**
 * The remote side for tests: one media server for the whole run, a fresh signalling server per
 * test whose navigation names it, and the engine started and stopped as an app does.
 */
public class RTCTestEnv {
    /**
     * Sent in the navigation as its stream count.
     */
    public static final int MAX_STREAM_COUNT = 12;
    /**
     * Started on first use and never stopped, so every test shares its recorded state.
     */
    private static MediaServer mediaServer;
    public static RTCSignalServer server;

    /**
     * Synchronized, so concurrent first calls start only one media server.
     */
    public static synchronized MediaServer mediaServer() {
        if (mediaServer == null) {
            mediaServer = MediaServer.start();
        }
        return mediaServer;
    }

    /** A fresh signalling server naming the media server, and the engine pointed at it. */
    public static RTCSignalServer reset() {
        // A new signalling server per call, so no members or state carry over from an earlier
        // test.
        server = RTCSignalServer.install(new RTCSignalServer());
        server.setNavigation(MAX_STREAM_COUNT, mediaServer().url());
        RCRTCEngine.getInstance().setMediaServerUrl("");
        return server;
    }

    /** Another member of a room who publishes an audio and a video stream; answers its "uris". */
    public static String placeMember(String roomId, String userId) {
        String uris = mediaServer().publish(roomId, userId, "RongCloudRTC", false).toString();
        // The member's extra data carries the media server's answer under "uris", so the engine
        // can find the member's streams.
        server.addMember(roomId, userId, java.util.Collections.singletonMap("uris", uris));
        return uris;
    }

    /** What an app does: connect the IM client as the user, then start the engine. */
    public static RTCEngineImpl start(String userId) {
        // reset runs before the IM connect, so the connection goes to the fresh server.
        reset();
        RongCoreClient.getInstance().connect(userId);
        RTCEngineImpl engine = RTCEngineImpl.getInstance();
        engine.init(RuntimeEnvironment.getApplication(), RCRTCConfig.Builder.create().build());
        // The engine reports alice's user id only once init has finished, so this wait marks it
        // ready.
        assertTrue(waitFor(() -> userId.equals(engine.getUserId())));
        return engine;
    }

    /** Stops a started engine and waits until it has released its streams. */
    public static void stop() {
        RTCEngineImpl engine = RTCEngineImpl.getInstance();
        // A null default audio stream means the engine was never started or is already stopped, so
        // calling stop twice is harmless.
        if (engine.getDefaultAudioStream() == null) {
            return;
        }
        engine.unInit();
        // unInit finishes asynchronously; the released audio stream is the sign that it is done.
        assertTrue(waitFor(() -> engine.getDefaultAudioStream() == null));
    }

    private static void assertTrue(boolean condition) {
        org.junit.Assert.assertTrue("timed out", condition);
    }

    /** Waits up to 10 s for the condition, running what is posted to the main thread meanwhile. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is 10,000 ms from the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Robolectric does not run main-looper posts on its own, so they are run here. Calls
            // from other threads only sleep.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and is reported like a timeout.
                return false;
            }
        }
        // A final run lets callbacks posted just before the condition turned true finish before
        // the caller goes on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }
}
