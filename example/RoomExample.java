/*
 * Runs the SDK end to end under Robolectric, as an app would use it. A media server and a
 * signalling server are started with bob already publishing. Alice then connects, joins the room,
 * publishes, subscribes bob's streams, writes and reads an attribute, mixes a generated WAV tone
 * and leaves. Each asynchronous SDK call is made blocking by await or done: these complete a
 * CompletableFuture from the SDK callback and poll it in waitFor. The steps must run in this
 * order, since each uses what the one before returned.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.RTCSignalServer;
import io.rong.imlib.RongCoreClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaServer;

/**
 * The SDK as an app uses it, on the stand-ins (see README): join a room where bob publishes,
 * publish, subscribe bob's streams, set and read an attribute, mix a WAV file, leave.
 * Run: mvn -B -q test -Dtest=RoomExample
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    @Test
    public void run() throws Exception {
        // The remote side: a media server, the signalling server naming it, and bob publishing.
        MediaServer media = MediaServer.start();
        RTCSignalServer server = RTCSignalServer.install(new RTCSignalServer());
        // Gives the signalling server the media server's address, so that the engine's join can
        // reach it.
        server.setNavigation(12, media.url());
        String bobStreams = media.publish("room", "bob", "RongCloudRTC", false).toString();
        // Bob's published stream description goes in as his "uris" member attribute, which is how
        // alice learns of his streams when she joins.
        server.addMember("room", "bob", Collections.singletonMap("uris", bobStreams));

        // The app: connect the IM client as alice, start the engine, join.
        Context context = RuntimeEnvironment.getApplication();
        RongCoreClient.init(context, "example-app-key");
        RongCoreClient.getInstance().connect("alice");
        RCRTCEngine engine = RCRTCEngine.getInstance();
        engine.init(context, RCRTCConfig.Builder.create().build());
        // await returns the room from joinRoom's data callback. A failed join throws out of run,
        // and a join that takes more than 10 seconds yields null.
        RCRTCRoom room = this.<RCRTCRoom>await(cb -> engine.joinRoom("room", cb));
        RCRTCLocalUser alice = room.getLocalUser();
        print("joined " + room.getRoomId() + " as " + alice.getUserId() + "; members: " + room.getRemoteUsers().size());

        // The method reference passes done's callback as the only argument of
        // publishDefaultStreams.
        done(alice::publishDefaultStreams);
        print("published " + alice.getStreams().size() + " streams");

        RCRTCRemoteUser bob = room.getRemoteUser("bob");
        // Subscribes every stream bob has; the getTrack calls in the loop have a received track
        // only after this succeeds.
        done(cb -> alice.subscribeStreams(bob.getStreams(), cb));
        for (RCRTCInputStream stream : bob.getStreams()) {
            print("receiving bob's " + stream.getMediaType() + " track " + stream.getTrack().id());
        }

        done(cb -> alice.setAttributeValue("mood", "happy", null, cb));
        // Reads back the attribute just set; the Map is getAttributes' success data, unchanged.
        Map<String, String> attributes = await(cb -> alice.getAttributes(Collections.singletonList("mood"), cb));
        print("attributes: " + attributes);

        CompletableFuture<String> mixEnd = new CompletableFuture<>();
        // The future completes only from onMixEnd, after all loops have played; the other listener
        // methods keep their empty bodies.
        RCRTCAudioMixer.getInstance().setAudioMixingStateChangeListener(new RCRTCAudioMixingStateChangeListener() {
            @Override
            public void onMixEnd() {
                mixEnd.complete("mixed to the end");
            }
        });
        // The tone lasts 0.3 seconds, so the end of the mix arrives well inside waitFor's
        // 10-second limit; if it did not, the line would print null.
        boolean mixing = RCRTCAudioMixer.getInstance().startMix(writeTone().getPath(), RCRTCAudioMixer.Mode.MIX, true, 1);
        print("mixing a WAV file into the microphone: " + mixing + ", " + waitFor(mixEnd));

        done(engine::leaveRoom);
        print("left; room now " + engine.getRoom());
        // The engine is uninitialised after leaving, and the media server is stopped last, once
        // nothing uses it.
        engine.unInit();
        media.stop();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** A 0.3 s 440 Hz mono WAV file at 48 kHz. */
    private static File writeTone() throws Exception {
        // 0.3 s at 48000 samples per second is 14400 samples.
        int samples = 14400;
        // A 44-byte header plus 2 bytes per 16-bit sample gives 44 + 28800 = 28844 bytes,
        // little-endian as WAV requires.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields, in order: RIFF size 36 + 28800 (the file size minus 8), a 16-byte fmt
        // chunk, PCM format 1, one channel, 48000 Hz, byte rate 48000 × 2 = 96000, block align 2,
        // 16 bits, then a data chunk of 28800 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Sample i is 8000 × sin(2π·440·i/48000), about a quarter of the 16-bit range, so it
            // never clips.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000)));
        }
        File file = File.createTempFile("tone", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /** Waits for a result, running the SDK's callbacks on this (main) thread meanwhile. */
    private static <T> T waitFor(CompletableFuture<T> future) throws Exception {
        // Gives up after 10 seconds; getNow(null) then returns null instead of throwing a timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            // SDK callbacks are posted to the main looper, which this thread must run itself;
            // without idle, no callback would ever complete the future.
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep lets work on other threads progress before the next poll.
            Thread.sleep(5);
        }
        // A future that completed exceptionally makes getNow throw a CompletionException wrapping
        // the IllegalStateException.
        return future.getNow(null);
    }

    /**
     * Turns a call that takes a data callback into a blocking call that returns the success data.
     */
    private <T> T await(Consumer<IRCRTCResultDataCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new IRCRTCResultDataCallback<T>() {
            @Override
            public void onSuccess(T data) {
                result.complete(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // The error code's text becomes the exception message, so the failure names its
                // code.
                result.completeExceptionally(new IllegalStateException(errorCode.toString()));
            }
        });
        return waitFor(result);
    }

    /**
     * Works like await for calls whose callback carries no data; the Boolean only marks completion
     * and is discarded.
     */
    private void done(Consumer<IRCRTCResultCallback> call) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        call.accept(new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                result.complete(true);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                result.completeExceptionally(new IllegalStateException(errorCode.toString()));
            }
        });
        waitFor(result);
    }
}
