/*
 * Exercises the audio effect manager: preloading WAV files under ids, playing, pausing, resuming
 * and stopping them, their volumes, and refusal of bad ids or undecodable files. A MicProbe
 * records what the effects add to the microphone stream, and the state observer registered in
 * setUp appends each finished effect's id to finished. preload turns the asynchronous load into a
 * returned code. carries checks one control call's result and the sum mixed into the frames after
 * it.
 */
package cn.rongcloud.rtc.core.audio;

import static cn.rongcloud.rtc.core.audio.MicProbe.ramp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCEngine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Filled by the state observer while tests poll it inside waitFor, hence a copy-on-write list.
     */
    private final List<Integer> finished = new CopyOnWriteArrayList<>();
    private IAudioEffectManager effects;
    private MicProbe probe;

    @Before
    public void setUp() {
        RTCTestEnv.start("alice");
        effects = RCRTCEngine.getInstance().getAudioEffectManager();
        effects.registerStateObserver(finished::add);
        probe = new MicProbe();
    }

    @After
    public void tearDown() {
        RTCTestEnv.stop();
    }

    /** Preloads the file and returns the code it completes with. */
    private int preload(int id, String path) {
        // 1 means not yet completed; the tests only expect 0 or -1 from the load callback.
        AtomicInteger code = new AtomicInteger(1);
        // A return of 0 only means the request was accepted; the decoding result comes later
        // through the callback.
        assertEquals(0, effects.preloadEffect(path, id, code::set));
        assertTrue(RTCTestEnv.waitFor(() -> code.get() != 1));
        return code.get();
    }

    /** The call succeeded, and the frames after it carry the value on every sample. */
    private void carries(int value, int code) {
        assertEquals(0, code);
        // The + 1 skips the frame that may already be in flight when the call takes effect.
        int from = probe.frames() + 1;
        assertTrue(RTCTestEnv.waitFor(() -> probe.frames() > from + 3));
        int[] carried = probe.carried(from, false);
        // A value of 0 requires that no frame carries anything; any other value requires at least
        // one carrying frame.
        assertEquals(value == 0, carried.length == 0);
        // Every carried sample must equal the expected sum, for example 1100 while the 1000 and
        // 100 effects both play.
        assertTrue(IntStream.of(carried).allMatch(v -> v == value));
    }

    @Test
    public void playEffectMixesTheResampledEffect() throws Exception {
        // At 24 kHz sample i is 2i + 2, so at 48 kHz sample k is k + 2: 4799 samples.
        int[] samples = IntStream.range(0, 2400).map(i -> 2 * i + 2).toArray();
        // The effect is decoded at 24 kHz and is expected to arrive resampled into the 48 kHz mic
        // stream.
        assertEquals(0, preload(1, MicProbe.wav(dir, 24000, samples)));
        // The second argument later passed as 100 makes the effect repeat, which the modulo check
        // at the end relies on.
        assertEquals(0, effects.playEffect(1, 1, 100));
        assertTrue(RTCTestEnv.waitFor(() -> finished.contains(1)));
        // settle records the frame holding the tail. The expected array is ramp(2, 4800), which
        // gives the 4799 values 2 to 4800, padded by one zero to 4800 samples.
        probe.settle();
        // The rest of the last frame carries nothing.
        assertArrayEquals(Arrays.copyOf(ramp(2, 4800), 4800), probe.carried(0, false));

        // Stopped while playing, it adds nothing more: no chunk comes twice.
        int from = probe.frames();
        // Cleared so that the finish caused by stopEffect is detected afresh.
        finished.clear();
        assertEquals(0, effects.playEffect(1, 100, 100));
        // More than 960 samples must be carried before stopping, so playback is well under way.
        assertTrue(RTCTestEnv.waitFor(() -> probe.carried(from, false).length > 960));
        assertEquals(0, effects.stopEffect(1));
        assertTrue(RTCTestEnv.waitFor(() -> finished.contains(1)));
        probe.settle();
        int[] carried = probe.carried(from, false);
        // Output sample n must be effect sample n mod 4799; at n = 4799 the value goes back to 2.
        // A chunk mixed twice or skipped breaks the sequence.
        assertArrayEquals(IntStream.range(0, carried.length).map(n -> n % 4799 + 2).toArray(), carried);
    }

    @Test
    public void pauseResumeStopAndVolumes() throws Exception {
        // Two constant effects, 1000 and 100, each 4800 samples at 48 kHz, so their sum is easy to
        // tell apart.
        preload(1, MicProbe.wav(dir, 48000, IntStream.generate(() -> 1000).limit(4800).toArray()));
        preload(2, MicProbe.wav(dir, 48000, IntStream.generate(() -> 100).limit(4800).toArray()));
        // The third argument, 53, is what getEffectVolume(1) reports at the end of the test.
        assertEquals(0, effects.playEffect(1, 100, 53));
        // carries evaluates the call first; each line then expects the sum left playing: 1100 for
        // both, 100 with effect 1 paused, 1000 with effect 2 stopped.
        carries(1100, effects.playEffect(2, 100, 100));
        carries(100, effects.pauseEffect(1));
        carries(1100, effects.resumeEffect(1));
        carries(1000, effects.stopEffect(2));
        carries(0, effects.pauseAllEffects());
        // Only effect 1 comes back with resumeAllEffects, because effect 2 was stopped rather than
        // paused.
        carries(1000, effects.resumeAllEffects());
        carries(0, effects.stopAllEffects());

        assertEquals(53, effects.getEffectVolume(1));
        assertEquals(0, effects.setEffectVolume(2, 59));
        assertEquals(59, effects.getEffectVolume(2));
        // Setting the volume of all effects changes the global value, yet effect 1 still reports
        // its own 53.
        assertEquals(0, effects.setEffectsVolume(59));
        assertEquals(59, effects.getEffectsVolume());
        assertEquals(53, effects.getEffectVolume(1));
    }

    @Test
    public void wrongIdsAndUndecodableFilesAreRefused() throws Exception {
        // 480 zero samples: a file that decodes.
        String path = MicProbe.wav(dir, 48000, new int[480]);
        assertEquals(0, preload(1, path));
        // Reusing a loaded id is refused synchronously with -1, so its callback is never awaited.
        assertEquals(-1, effects.preloadEffect(path, 1, code -> { }));
        // Id 2 was never loaded, so playing or unloading it fails.
        assertEquals(-1, effects.playEffect(2, 1, 100));
        assertEquals(-1, effects.unloadEffect(2));
        // A WAV file without audio in it.
        assertEquals(-1, preload(3, MicProbe.wav(dir, 48000, new int[0])));
        assertEquals(-1, effects.playEffect(3, 1, 100));

        // Unloaded before its decoding ends, an effect completes its load with an error.
        AtomicInteger code = new AtomicInteger(1);
        // Effect 5 is requested from inside effect 4's completion callback and unloaded at once,
        // before its own decoding can finish.
        effects.preloadEffect(path, 4, loaded -> {
            effects.preloadEffect(path, 5, code::set);
            effects.unloadEffect(5);
        });
        assertTrue(RTCTestEnv.waitFor(() -> code.get() != 1));
        assertEquals(-1, code.get());
        // After unloadAllEffects an effect keeps its id but cannot be played.
        assertEquals(0, effects.unloadAllEffects());
        // Id 1 had loaded successfully, yet after unloadAllEffects playing it is refused.
        assertEquals(-1, effects.playEffect(1, 1, 100));
    }
}
