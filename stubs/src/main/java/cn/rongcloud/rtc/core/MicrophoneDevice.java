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
        thread.quit();
        // From the record thread itself (inside onFrame) the loop ends when it returns.
        if (thread != Thread.currentThread()) {
            boolean interrupted = false;
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recordThread != null;
        }
    }

    private final class RecordThread extends Thread {
        private final Callback callback;
        private final Object waitLock = new Object();
        private boolean running = true; // guarded by waitLock

        RecordThread(Callback callback) {
            super("MicrophoneDevice");
            setDaemon(true);
            this.callback = callback;
        }

        void quit() {
            synchronized (waitLock) {
                running = false;
                waitLock.notifyAll();
            }
        }

        /** Waits until System.nanoTime() reaches the deadline; false once quit. */
        private boolean waitUntil(long deadlineNs) {
            synchronized (waitLock) {
                while (running) {
                    long left = deadlineNs - System.nanoTime();
                    if (left <= 0) {
                        return true;
                    }
                    try {
                        waitLock.wait(left / 1_000_000, (int) (left % 1_000_000));
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                return false;
            }
        }

        @Override
        public void run() {
            int samplesPerChannel = sampleRate / 100;
            int size = samplesPerChannel * channelCount * (BITS_PER_SAMPLE / 8);
            ByteBuffer frame = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
            long n = 0;
            long next = System.nanoTime();
            while (waitUntil(next)) {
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
                next += FRAME_NS;
                long now = System.nanoTime();
                if (now - next > FRAME_NS) {
                    next = now;
                }
            }
        }
    }
}
