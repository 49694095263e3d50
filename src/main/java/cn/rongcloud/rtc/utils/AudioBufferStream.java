/*
 * Queues converted PCM in one byte array between start and end, guarded by a single lock that both
 * sides share. write converts through AudioResample, appends, then blocks on the lock until reads
 * drain the queue or a deadline passes. read records its size, wakes the writer and copies out a
 * whole block or nothing. release empties the queue, destroys the resampler and wakes the writer
 * for good.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.core.audio.AudioResample;

/**
 * Thread-safe PCM FIFO between a producer (a file decoder or pushed data) and the microphone's
 * audio thread. Written data is converted to the destination rate, channel count and format
 * before it is queued; reads take whole destination frames.
 */
public class AudioBufferStream {

    // How much longer than the audio it wrote a write waits for the reader (see write).
    private static final int MAX_WAIT_MS = 100;

    private final Object lock = new Object();
    private final AudioResample resample;
    /**
     * Bytes per destination frame; e.g. stereo 16-bit gives 4, so 48000 Hz gives 192000 bytes per
     * second.
     */
    private final int dstFrameSize;
    private final int bytesPerSecond;
    // Size of the last read; 1 until the first.
    private int readSize = 1;
    /**
     * Queued bytes are data[start, end); bytes before start are already read and are reclaimed by
     * append.
     */
    private byte[] data = new byte[0];
    private int start = 0;
    private int end = 0;
    private boolean released = false;

    /**
     * @param srcAudioFormat an AudioFormat.ENCODING_PCM_* value
     * @param dstAudioFormat an AudioFormat.ENCODING_PCM_* value (2 is 16-bit)
     */
    public AudioBufferStream(int srcSampleRate, int srcChannelCount, int srcAudioFormat,
                             int dstSampleRate, int dstChannelCount, int dstAudioFormat) {
        this.resample = new AudioResample(srcSampleRate, srcChannelCount, srcAudioFormat,
                dstSampleRate, dstChannelCount, dstAudioFormat);
        this.dstFrameSize = dstChannelCount * AudioUtil.bytesPerSample(dstAudioFormat);
        this.bytesPerSecond = dstSampleRate * dstFrameSize;
    }

    /**
     * Converts and queues a copy of pcm, then waits until the reader has taken all it can (less
     * than one read is left), but no longer than the written audio lasts plus MAX_WAIT_MS. So a
     * decoder feeding this stream runs at the reader's pace (slower when nothing reads), and when
     * its last write returns the file has been mixed: releasing the stream then drops nothing.
     */
    public void write(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        synchronized (lock) {
            if (released) {
                return;
            }
            byte[] converted = resample.resample(pcm);
            if (converted == null || converted.length == 0) {
                return;
            }
            append(converted);
            // Example: 3840 converted bytes at 192000 bytes/s last 20 ms, so the write waits at
            // most 120 ms; integer division rounds the ms down.
            long deadline = System.nanoTime()
                    + (converted.length * 1000L / bytesPerSecond + MAX_WAIT_MS) * 1000000L;
            // Loops on the condition because wait can return early or spuriously. With readSize
            // still 1 before any read, a write waits until all it queued is read or time runs out.
            while (!released && end - start >= readSize) {
                long leftNs = deadline - System.nanoTime();
                if (leftNs <= 0) {
                    break;
                }
                try {
                    lock.wait(leftNs / 1000000L, (int) (leftNs % 1000000L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns; the data stays queued.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Never waits for data.
     *
     * @return exactly frames destination frames (frames * channels * 2 bytes for 16-bit), or
     * null when fewer are queued or the stream is released
     */
    public byte[] read(int frames) {
        synchronized (lock) {
            int size = frames * dstFrameSize;
            // A write waits for less than this to be left (see write).
            readSize = Math.max(1, size);
            // Wakes a waiting write even when this read returns null, so it rechecks against the
            // new size.
            lock.notifyAll();
            if (released || size <= 0 || end - start < size) {
                return null;
            }
            byte[] out = new byte[size];
            System.arraycopy(data, start, out, 0, size);
            start += size;
            // Resetting an empty queue to 0 lets later appends reuse the array from the front.
            if (start == end) {
                start = end = 0;
            }
            return out;
        }
    }

    /**
     * Drops the queued data and wakes a waiting write. Later writes and reads do nothing.
     */
    public void release() {
        synchronized (lock) {
            released = true;
            data = new byte[0];
            start = end = 0;
            resample.destroy();
            lock.notifyAll();
        }
    }

    private void append(byte[] bytes) {
        int queued = end - start;
        // Example: length 8, start 6, end 8, 4 new bytes. The 2 queued bytes fit with the 4 in 8,
        // so they move to the front of the same array and the new bytes go at 2; arraycopy handles
        // the overlapping copy.
        if (data.length - end < bytes.length) {
            // Move the queued bytes to the front, growing the array if they still do not fit.
            byte[] target = data.length - queued < bytes.length
                    ? new byte[Math.max(data.length * 2, queued + bytes.length)] : data;
            System.arraycopy(data, start, target, 0, queued);
            data = target;
            start = 0;
            end = queued;
        }
        System.arraycopy(bytes, 0, data, end, bytes.length);
        end += bytes.length;
    }
}
