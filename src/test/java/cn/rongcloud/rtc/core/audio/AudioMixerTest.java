/*
 * Tests the singleton audio mixer, which plays a WAV file or written PCM into the microphone
 * stream in MIX or REPLACE mode, with loops, seeking, pause, resume and stop. The listener set in
 * setUp logs each callback as text into events: END for onMixEnd, the bare state name, and
 * state/reason. Tests compare those sequences exactly. start writes the file, starts the mix and
 * then attaches the probe, so the probe reads frames after the mixer has changed them. tearDown
 * stops the mixer and drops the listener before stopping the environment.
 */
package cn.rongcloud.rtc.core.audio;

import static cn.rongcloud.rtc.core.audio.MicProbe.ramp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.RCRTCAudioMixer.MixingState;
import cn.rongcloud.rtc.api.RCRTCAudioMixer.MixingStateReason;
import cn.rongcloud.rtc.api.RCRTCAudioMixer.Mode;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * A shared instance across tests, which is why setUp resets the volume and tearDown stops and
     * detaches it.
     */
    private final RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private MicProbe probe;

    @Before
    public void setUp() {
        RTCTestEnv.start("alice");
        probe = new MicProbe();
        // Reset to 100 every time, because one test sets the volume to 0.
        mixer.setMixingVolume(100);
        mixer.setAudioMixingStateChangeListener(new RCRTCAudioMixingStateChangeListener() {
            @Override
            public void onMixEnd() {
                events.add("END");
            }

            @Override
            public void onStateChanged(MixingState state) {
                events.add(state.name());
            }

            @Override
            public void onStateChanged(MixingState state, MixingStateReason reason) {
                events.add(state + "/" + reason);
            }
        });
    }

    @After
    public void tearDown() {
        mixer.stop();
        mixer.setAudioMixingStateChangeListener(null);
        RTCTestEnv.stop();
    }

    /** Starts a mix of the samples (48 kHz) and reads the frames after the mixer. */
    private String start(int[] samples, Mode mode, int loops) throws Exception {
        String path = MicProbe.wav(dir, 48000, samples);
        assertTrue(mixer.startMix(path, mode, false, loops));
        // attach moves the probe's reader behind the listeners that startMix registered, so it
        // sees the mixed frames.
        probe.attach();
        return path;
    }

    private void awaitEnd() {
        // END comes from onMixEnd; settle then records the frame still on its way.
        assertTrue(RTCTestEnv.waitFor(() -> events.contains("END")));
        probe.settle();
    }

    /** The file from about its start: a frame may pass before the probe reads after the mixer. */
    private static void assertRamp(int to, int[] carried) {
        // Up to 960 leading samples may go unseen, so the first carried value may be at most 961.
        assertTrue(carried.length > 0 && carried[0] <= 961);
        // From wherever it starts, the carried data must be the consecutive ramp up to the file's
        // last value.
        assertArrayEquals(ramp(carried[0], to), carried);
    }

    @Test
    public void startMixAddsTheFileToTheMicrophone() throws Exception {
        String path = start(ramp(1, 12000), Mode.MIX, 1);
        // 12000 samples at 48 kHz last 250 ms.
        assertEquals(250, mixer.getDurationMillis());
        assertEquals(250, mixer.getDurationMillis(path));
        awaitEnd();
        // Each state change fires both callbacks: the bare state first, then the state with its
        // reason.
        assertEquals(Arrays.asList("PLAY", "PLAY/STARTED_BY_USER"), events.subList(0, 2));
        assertRamp(12000, probe.carried(0, false));
    }

    @Test
    public void replaceHoldsOnlyTheFileAndVolumeZeroAddsNothing() throws Exception {
        start(ramp(1, 4800), Mode.REPLACE, 1);
        awaitEnd();
        // With holding set, whole frames are compared, so in REPLACE mode the frames must hold
        // only the file's samples, with none of the mic tone left.
        assertRamp(4800, probe.carried(0, true));

        int from = probe.frames();
        events.clear();
        // At volume 0, no frame after from may carry anything.
        mixer.setMixingVolume(0);
        start(ramp(1, 4800), Mode.MIX, 1);
        awaitEnd();
        assertEquals(0, probe.carried(from, false).length);
    }

    @Test
    public void loopsAreReported() throws Exception {
        start(ramp(1, 4800), Mode.MIX, 2);
        awaitEnd();
        // Two loops report the end of the first loop and the start of the next; the final loop
        // ends with END before ALL_LOOPS_COMPLETED.
        assertEquals(Arrays.asList("PLAY", "PLAY/STARTED_BY_USER", "STOPPED/ONE_LOOP_COMPLETED",
                "PLAY/START_NEW_LOOP", "END", "STOPPED/ALL_LOOPS_COMPLETED"), events);
    }

    @Test
    public void seekPauseResumeAndStop() throws Exception {
        // 0.49 s: its middle, sample 11760, starts no frame of a plain run.
        start(ramp(1, 23520), Mode.MIX, 1);
        // Waits until mixing is seen before seeking.
        assertTrue(RTCTestEnv.waitFor(() -> probe.carried(0, false).length > 0));
        // Half of 23520 samples is sample 11760, whose ramp value is 11761. A carried 11761 not
        // preceded by 11760 can only come from the seek.
        mixer.seekTo(0.5f);
        // The position reads back as the requested fraction immediately after the seek.
        assertEquals(0.5f, mixer.getCurrentPosition(), 0f);
        assertTrue(RTCTestEnv.waitFor(() -> {
            int[] carried = probe.carried(0, false);
            return IntStream.range(1, carried.length).anyMatch(k -> carried[k] == 11761 && carried[k - 1] != 11760);
        }));

        mixer.pause();
        // The + 1 skips the frame possibly in flight when pause took effect.
        int paused = probe.frames() + 1;
        assertTrue(RTCTestEnv.waitFor(() -> probe.frames() > paused + 5));
        assertEquals(0, probe.carried(paused, false).length);
        // The decoder waits too: the position holds.
        float position = mixer.getCurrentPosition();
        int held = probe.frames();
        // Twenty more frames pass while paused; the position must not move.
        assertTrue(RTCTestEnv.waitFor(() -> probe.frames() > held + 20));
        assertEquals(position, mixer.getCurrentPosition(), 0f);
        mixer.resume();
        // Frames after the one in flight at resume must carry the file again.
        int resumed = probe.frames() + 1;
        assertTrue(RTCTestEnv.waitFor(() -> probe.carried(resumed, false).length > 0));
        mixer.stop();
        assertEquals(Arrays.asList("PLAY", "PLAY/STARTED_BY_USER", "PAUSED", "PAUSED/PAUSED_BY_USER", "PLAY",
                "PLAY/RESUMED_BY_USER", "STOPPED", "STOPPED/STOPPED_BY_USER"), events);
    }

    @Test
    public void aNewMixStopsTheRunningOneWithoutAMicStream() throws Exception {
        // Clears the mixer's default audio stream, so both starts run without a mic stream; the
        // second start stops the first with STOPPED_BY_USER.
        AudioMixer.getInstance().setDefaultAudioStream(null);
        String path = MicProbe.wav(dir, 48000, ramp(1, 48000));
        assertTrue(mixer.startMix(path, Mode.MIX, false, 1));
        assertTrue(mixer.startMix(path, Mode.MIX, false, 1));
        assertEquals(Arrays.asList("PLAY", "PLAY/STARTED_BY_USER", "STOPPED", "STOPPED/STOPPED_BY_USER", "PLAY",
                "PLAY/STARTED_BY_USER"), events);
    }

    @Test
    public void writtenPcmIsMixed() {
        // The first write registers the mixer on the mic; each returns once the mic has taken it.
        mixer.write(new byte[960], 48000, 1, AudioFormat.ENCODING_PCM_16BIT, 100, Mode.MIX);
        // Attached after the first write, so the reader follows the listener that the write
        // registered.
        probe.attach();
        // pcm encodes the ramp as little-endian 16-bit samples; exactly that ramp must come out on
        // the mic.
        mixer.write(MicProbe.pcm(ramp(1, 4800)), 48000, 1, AudioFormat.ENCODING_PCM_16BIT, 100, Mode.MIX);
        probe.settle();
        assertArrayEquals(ramp(1, 4800), probe.carried(0, false));
    }

    @Test
    public void missingFileIsRefused() {
        // A missing file makes startMix return false and fire no callback at all.
        assertFalse(mixer.startMix(dir.getRoot() + "/none.wav", Mode.MIX, true, 1));
        assertTrue(events.isEmpty());
    }
}
