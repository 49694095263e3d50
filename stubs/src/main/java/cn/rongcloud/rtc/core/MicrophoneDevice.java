/*
 * Stand-in for the audio device of the WebRTC fork: while recording it hands its callback a 10 ms
 * frame of 16-bit little-endian PCM every 10 ms on its own thread. The microphone hears a 440 Hz
 * tone (toneSample) on every channel.
 */
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MicrophoneDevice {

    public interface Callback {
        void onFrame(
                ByteBuffer frame, int sizeInBytes, int sampleRate, int channelCount, int bitsPerSample);
    }

    private static final int BITS_PER_SAMPLE = 16;
    private static final long FRAME_NS = 10_000_000L;

    private final int sampleRate;
    private final int channelCount;
    private final Object lock = new Object();
    private RecordThread recordThread; // guarded by lock

    public MicrophoneDevice(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    /**
     * Sample n (counted from startRecording) of each channel.
     */
    public static short toneSample(long n, int sampleRate) {
        return (short) Math.round(1000 * Math.sin(2 * Math.PI * 440 * n / sampleRate));
    }

    /**
     * A recording already running is stopped first.
     */
    public void startRecording(Callback callback) {
        stopRecording();
        synchronized (lock) {
            recordThread = new RecordThread(callback);
            recordThread.start();
        }
    }

    /**
     * No callback runs after this returns.
     */
    public void stopRecording() {
        RecordThread thread;
        synchronized (lock) {
            thread = recordThread;
            recordThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.halt();
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recordThread != null;
        }
    }

    private final class RecordThread extends PacedThread {
        private final Callback callback;
        private final int samplesPerChannel = sampleRate / 100;
        private final int size = samplesPerChannel * channelCount * (BITS_PER_SAMPLE / 8);
        private final ByteBuffer frame =
                ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        private long n;

        RecordThread(Callback callback) {
            super("MicrophoneDevice", FRAME_NS);
            this.callback = callback;
        }

        @Override
        void deliverFrame() {
            // Listeners may move position or limit; each frame starts clean.
            frame.clear();
            for (int i = 0; i < samplesPerChannel; i++) {
                short sample = toneSample(n + i, sampleRate);
                for (int c = 0; c < channelCount; c++) {
                    int index = (i * channelCount + c) * 2;
                    frame.put(index, (byte) sample);
                    frame.put(index + 1, (byte) (sample >> 8));
                }
            }
            n += samplesPerChannel;
            callback.onFrame(frame, size, sampleRate, channelCount, BITS_PER_SAMPLE);
        }
    }
}
