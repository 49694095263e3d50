/*
 * Converts raw PCM chunks from one sample rate, channel layout and sample encoding to another.
 * Each chunk is cut to whole source frames, every frame is mapped to the destination channel count
 * as floats in the range -1 to 1, and output frames are linearly interpolated at positions spaced
 * by the rate ratio. The pending bytes, the last converted frame and the fractional read position
 * are the state carried between resample calls, so chunks must be fed in stream order. destroy
 * clears that state so the next call starts afresh.
 */
package cn.rongcloud.rtc.core.audio;

import android.media.AudioFormat;

import cn.rongcloud.rtc.utils.AudioUtil;

/**
 * Converts a PCM stream's sample rate (linear interpolation), channel count and sample format
 * (AudioFormat.ENCODING_PCM_8BIT, ENCODING_PCM_16BIT or ENCODING_PCM_FLOAT, little-endian).
 * Chunks are converted as one continuous stream: a partial frame at the end of a chunk and the
 * interpolation state carry over to the next call. Not thread-safe.
 */
public class AudioResample {

    private final int srcChannelCount, srcAudioFormat;
    private final int dstChannelCount, dstAudioFormat;
    private final int srcBytesPerSample, dstBytesPerSample;
    private final int srcFrameSize;
    // Source frames per output frame.
    private final double step;

    // Bytes of an incomplete source frame left from the last chunk.
    private byte[] pending = new byte[0];
    // Last source frame of the previous chunk (already in dst channels), index -1 of the next one.
    private float[] previous;
    // Position of the next output frame, in source frames of the current chunk.
    private double position = 0;

    public AudioResample(int srcSampleRate, int srcChannelCount, int srcAudioFormat,
                         int dstSampleRate, int dstChannelCount, int dstAudioFormat) {
        this.srcChannelCount = srcChannelCount;
        this.srcAudioFormat = srcAudioFormat;
        this.dstChannelCount = dstChannelCount;
        this.dstAudioFormat = dstAudioFormat;
        this.srcBytesPerSample = AudioUtil.bytesPerSample(srcAudioFormat);
        this.dstBytesPerSample = AudioUtil.bytesPerSample(dstAudioFormat);
        // For example, 16-bit stereo gives 2 * 2 = 4 bytes per source frame.
        this.srcFrameSize = srcBytesPerSample * srcChannelCount;
        // For example, 48000 Hz to 16000 Hz gives 3.0, so every third source frame is used; 16000
        // to 48000 gives 1/3, so three output frames come from each source frame.
        this.step = (double) srcSampleRate / (double) dstSampleRate;
    }

    /**
     * @return the converted frames available so far; empty when the chunk did not complete one
     */
    public byte[] resample(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return new byte[0];
        }
        byte[] input = pcm;
        // Bytes left from the previous chunk go first, so a frame split across two calls is read
        // as one frame.
        if (pending.length > 0) {
            input = new byte[pending.length + pcm.length];
            System.arraycopy(pending, 0, input, 0, pending.length);
            System.arraycopy(pcm, 0, input, pending.length, pcm.length);
        }
        // With 4-byte frames, an input of 10 bytes gives 2 frames; the 2 bytes after byte 8 become
        // pending for the next call.
        int frames = input.length / srcFrameSize;
        int used = frames * srcFrameSize;
        pending = new byte[input.length - used];
        System.arraycopy(input, used, pending, 0, pending.length);
        // The input is shorter than one frame: all of it is kept in pending, and position and
        // previous are left unchanged.
        if (frames == 0) {
            return new byte[0];
        }

        // Channels are mapped before interpolation, so previous and every src entry have
        // dstChannelCount values and can be mixed directly.
        float[][] src = new float[frames][];
        for (int i = 0; i < frames; i++) {
            src[i] = toDstChannels(input, i * srcFrameSize);
        }

        // Output frame k lies at position + k * step; it needs source frames floor(t) and
        // floor(t) + 1, where -1 is the previous chunk's last frame.
        int count = 0;
        double t = position;
        // Only positions up to the last frame are taken, because a later one would need the next
        // chunk's first frame. With step 3, position 0 and 10 frames, t is 0, 3, 6 and 9, so count
        // is 4.
        while (t <= frames - 1) {
            count++;
            t = position + count * step;
        }
        byte[] out = new byte[count * dstChannelCount * dstBytesPerSample];
        int offset = 0;
        for (int k = 0; k < count; k++) {
            t = position + k * step;
            int index = (int) Math.floor(t);
            float fraction = (float) (t - index);
            float[] a = index < 0 ? previous : src[index];
            // Past the last frame, b falls back to a; this can only happen when t is exactly
            // frames - 1, where fraction is 0 and b is not used.
            float[] b = index + 1 < frames ? src[index + 1] : a;
            for (int c = 0; c < dstChannelCount; c++) {
                float value = fraction == 0f ? a[c] : a[c] + (b[c] - a[c]) * fraction;
                offset = writeSample(out, offset, value);
            }
        }
        // Rebases to the next chunk: 0 + 4 * 3 - 10 = 2. Upsampling by 1/3 over 2 frames gives 4/3
        // - 2 = -2/3, so the next chunk's first output mixes previous with its frame 0. The result
        // stays above -1.
        position = position + count * step - frames;
        previous = src[frames - 1];
        return out;
    }

    /**
     * Frees the buffered state.
     */
    public void destroy() {
        // Afterwards the object acts as if it were new; the formats and step are kept.
        pending = new byte[0];
        previous = null;
        position = 0;
    }

    private float[] toDstChannels(byte[] data, int frameOffset) {
        float[] frame = new float[dstChannelCount];
        if (dstChannelCount == srcChannelCount) {
            for (int c = 0; c < dstChannelCount; c++) {
                frame[c] = readSample(data, frameOffset + c * srcBytesPerSample);
            }
        } else if (dstChannelCount == 1) {
            // Down to mono: the average of all channels.
            float sum = 0;
            for (int c = 0; c < srcChannelCount; c++) {
                sum += readSample(data, frameOffset + c * srcBytesPerSample);
            }
            frame[0] = sum / srcChannelCount;
        } else {
            // Up from mono (or fewer channels): extra channels repeat the last source channel.
            for (int c = 0; c < dstChannelCount; c++) {
                int srcChannel = Math.min(c, srcChannelCount - 1);
                frame[c] = readSample(data, frameOffset + srcChannel * srcBytesPerSample);
            }
        }
        return frame;
    }

    private float readSample(byte[] data, int offset) {
        switch (srcAudioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                // Unsigned 8-bit is centred on 128, so 0 maps to -1.0 and 255 to about 0.99.
                return ((data[offset] & 0xFF) - 128) / 128f;
            case AudioFormat.ENCODING_PCM_FLOAT:
                int bits = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                        | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
                return Float.intBitsToFloat(bits);
            default:
                // Every encoding other than 8-bit and float is read as signed 16-bit
                // little-endian; the high byte keeps its sign.
                return (short) ((data[offset] & 0xFF) | data[offset + 1] << 8) / 32768f;
        }
    }

    private int writeSample(byte[] out, int offset, float value) {
        switch (dstAudioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                // Full scale 1.0 rounds to 128, is clamped to 127 and is stored as 255; -1.0 is
                // stored as 0.
                out[offset] = (byte) (clamp(Math.round(value * 128f), -128, 127) + 128);
                return offset + 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                int bits = Float.floatToIntBits(value);
                out[offset] = (byte) bits;
                out[offset + 1] = (byte) (bits >> 8);
                out[offset + 2] = (byte) (bits >> 16);
                out[offset + 3] = (byte) (bits >> 24);
                return offset + 4;
            default:
                int sample = clamp(Math.round(value * 32768f), Short.MIN_VALUE, Short.MAX_VALUE);
                out[offset] = (byte) sample;
                out[offset + 1] = (byte) (sample >> 8);
                return offset + 2;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
