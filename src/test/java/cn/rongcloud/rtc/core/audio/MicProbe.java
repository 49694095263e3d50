/*
 * Measures what gets added to the default mono 48 kHz microphone stream by subtracting the mic's
 * known tone. Two listeners are registered in order. counter finds the tone's phase from the first
 * frame that matches it exactly and counts samples. reader, running after it, stores each frame
 * raw in held and minus the tone in added, at the same index. Tests read these through frames and
 * carried. ramp, pcm and wav build the input data and files.
 */
package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.MicrophoneDevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.rules.TemporaryFolder;

/**
 * Records the frames of the mono 48 kHz mic stream as the listeners before it leave them, and what
 * they carry beyond the microphone's tone. The tone repeats every 1200 samples: an untouched frame
 * gives its phase.
 */
class MicProbe {
    /**
     * Cast to the implementation, because registering buffer listeners needs it.
     */
    private final RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) RCRTCEngine.getInstance().getDefaultAudioStream();
    private final List<int[]> held = new CopyOnWriteArrayList<>();
    private final List<int[]> added = new CopyOnWriteArrayList<>();
    /**
     * The tone index of counted sample 0, which may be negative; it stays null until a frame
     * matches the tone, and reader needs it set.
     */
    private Long phase;
    private long count;
    private final OnAudioBufferAvailableListener counter = (buffer, size, rate, channels, bits) -> {
        int[] s = samples(buffer, size);
        if (phase == null) {
            // Tries each offset p from 0 to 1199 at which the whole frame equals the tone. Setting
            // phase = p - count makes phase + c the tone index of absolute sample c; for example,
            // with count 960 and p 240, phase is -720, so sample 960 maps to 240.
            IntStream.range(0, 1200).filter(p -> IntStream.range(0, s.length)
                    .allMatch(k -> s[k] == MicrophoneDevice.toneSample(p + k, rate)))
                    .findFirst().ifPresent(p -> phase = p - count);
        }
        count += s.length;
    };
    private final OnAudioBufferAvailableListener reader = (buffer, size, rate, channels, bits) -> {
        int[] s = samples(buffer, size);
        // counter has already added this frame to count, so count - s.length is the frame's first
        // absolute sample.
        long first = phase + count - s.length;
        held.add(s);
        added.add(IntStream.range(0, s.length).map(k -> s[k] - MicrophoneDevice.toneSample(first + k, rate)).toArray());
    };

    MicProbe() {
        // counter is registered first so count is up to date when reader runs.
        mic.registerAudioBufferListener(counter);
        mic.registerAudioBufferListener(reader);
    }

    /** Reads after the listeners registered since. */
    void attach() {
        // Unregistering and registering again moves reader to the end, behind listeners added
        // since, such as the mixer's.
        mic.unregisterAudioBufferListener(reader);
        mic.registerAudioBufferListener(reader);
    }

    int frames() {
        return added.size();
    }

    /** Waits until the frame on its way now is recorded. */
    void settle() {
        int n = frames();
        // At least one more frame must be recorded before this returns.
        org.junit.Assert.assertTrue(RTCTestEnv.waitFor(() -> frames() > n));
    }

    /** Joins the frames from index from on that carry something: what they carry, or hold. */
    int[] carried(int from, boolean holding) {
        // Keeps only frames whose added samples are not all zero, and returns either their added
        // or their raw samples, joined in order.
        return IntStream.range(from, frames()).filter(i -> IntStream.of(added.get(i)).anyMatch(v -> v != 0))
                .mapToObj(i -> (holding ? held : added).get(i)).flatMapToInt(IntStream::of).toArray();
    }

    private static int[] samples(ByteBuffer buffer, int size) {
        // Reads little-endian 16-bit samples at absolute indexes without moving the buffer's
        // position. The low byte is masked and the high byte is shifted with its sign, so bytes FF
        // FF give -1.
        return IntStream.range(0, size / 2).map(k -> (short) (buffer.get(2 * k) & 0xFF | buffer.get(2 * k + 1) << 8)).toArray();
    }

    static int[] ramp(int from, int to) {
        // Both ends are included: ramp(1, 3) gives 1, 2, 3, and ramp(2, 4800) gives 4799 values.
        return IntStream.rangeClosed(from, to).toArray();
    }

    static byte[] pcm(int[] samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short cast truncates values outside the 16-bit range.
        IntStream.of(samples).forEach(s -> pcm.putShort((short) s));
        return pcm.array();
    }

    /** A mono 16-bit WAV file. */
    static String wav(TemporaryFolder dir, int sampleRate, int[] samples) throws IOException {
        byte[] data = pcm(samples);
        // A 44-byte RIFF header followed by the data.
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data length. The fmt chunk is 16 bytes: PCM format 1, one
        // channel, the sample rate, a byte rate of rate times 2, block align 2 and 16 bits. The
        // data chunk gives its length and then the samples.
        wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length).put(data);
        // Each call creates a new, distinct file, so one test can write several.
        File file = dir.newFile();
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }
}
