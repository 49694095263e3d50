/*
 * Static PCM helpers: AudioTrack creation, a volume curve, in-place gain and mixing of 16-bit
 * samples, a duration via MediaAudioDecoder, and sample sizes per encoding. Both public
 * createAudioTrack overloads funnel into one private builder that picks the channel mask, sizes
 * the buffer, checks the track and starts it. Sample code builds each 16-bit value from two bytes,
 * low first, and clips results to the short range.
 */
package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

import cn.rongcloud.rtc.custom.MediaAudioDecoder;

import java.nio.ByteBuffer;

/**
 * PCM helpers. Sample data is little-endian; "AsShort" methods work on 16-bit samples.
 */
public class AudioUtil {

    private static final String TAG = "AudioUtil";
    // Volume 1 is this many dB below volume 100.
    private static final float VOLUME_RANGE_DB = 40F;

    /**
     * A playing track for the format's sample rate, channel count and PCM encoding (16-bit when
     * the format has no encoding), on the music stream.
     *
     * @return null if the track cannot be created
     */
    public static AudioTrack createAudioTrack(MediaFormat format, int sessionId) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int audioFormat = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        return createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.STREAM_MUSIC, sessionId);
    }

    /**
     * A playing track with a new session id.
     *
     * @param audioFormat an AudioFormat.ENCODING_PCM_* value
     * @param streamType  an AudioManager.STREAM_* value
     * @return null if the track cannot be created
     */
    public static AudioTrack createAudioTrack(int sampleRate, int channelCount, int audioFormat, int streamType) {
        return createAudioTrack(sampleRate, channelCount, audioFormat, streamType, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    private static AudioTrack createAudioTrack(int sampleRate, int channelCount, int audioFormat, int streamType, int sessionId) {
        int channelConfig;
        // Only mono and stereo are mapped; any other count returns null before AudioTrack is
        // touched.
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            FinLog.e(TAG, "createAudioTrack: unsupported channel count " + channelCount);
            return null;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // getMinBufferSize returns a negative error code for an unsupported rate, channel mask or
        // encoding.
        if (minBufferSize <= 0) {
            FinLog.e(TAG, "createAudioTrack: bad format " + sampleRate + "/" + channelCount + "/" + audioFormat);
            return null;
        }
        AudioTrack audioTrack = null;
        try {
            audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat,
                    minBufferSize * 2, AudioTrack.MODE_STREAM, sessionId);
            // A constructed track can still be uninitialized without throwing, so its state is
            // checked and it is released to free native resources.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                FinLog.e(TAG, "createAudioTrack: track not initialized");
                audioTrack.release();
                return null;
            }
            // Callers write without calling play first.
            audioTrack.play();
            return audioTrack;
        } catch (IllegalArgumentException | IllegalStateException e) {
            FinLog.e(TAG, "createAudioTrack: " + e.getMessage());
            if (audioTrack != null) {
                audioTrack.release();
            }
            return null;
        }
    }

    /**
     * Maps a 0..100 volume onto a gain: 0 is silence, 100 is 1, and each step between is the same
     * number of dB (50 gives -20 dB, 0.1).
     */
    public static float linearToLog(int volume) {
        if (volume <= 0) {
            return 0F;
        }
        if (volume >= 100) {
            return 1F;
        }
        // Example: 75 gives 40 * (75 - 100) / 100 / 20 = -0.5, so 10^-0.5, about 0.316; volume 1
        // gives 10^-1.98, about 0.0105.
        return (float) Math.pow(10, VOLUME_RANGE_DB * (volume - 100) / 100F / 20F);
    }

    /**
     * Multiplies every 16-bit sample of pcm by gain, in place, clipping to the 16-bit range.
     */
    public static void adjustVolumeAsShort(byte[] pcm, float gain) {
        // i + 1 < length leaves a trailing odd byte unchanged.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to stop sign extension; the high byte keeps its sign through
            // the shift. Example: bytes 0x00, 0x80 give -32768.
            int sample = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
            // Example: sample 20000 at gain 2 is 40000, clipped to 32767; Math.round rounds halves
            // up.
            int scaled = clip16(Math.round(sample * gain));
            pcm[i] = (byte) scaled;
            pcm[i + 1] = (byte) (scaled >> 8);
        }
    }

    /**
     * Adds the 16-bit samples of src into dst, in place, clipping to the 16-bit range. dst is
     * indexed from 0 to its capacity whatever its position, limit and byte order; the shorter of
     * the two lengths is mixed.
     */
    public static void mixAsShort(byte[] src, ByteBuffer dst) {
        // & ~1 rounds down to an even byte count, so a half sample at the end is never mixed; e.g.
        // lengths 7 and 10 give 6.
        int length = Math.min(src.length, dst.capacity()) & ~1;
        for (int i = 0; i < length; i += 2) {
            int a = (short) ((src[i] & 0xFF) | src[i + 1] << 8);
            int b = (short) ((dst.get(i) & 0xFF) | dst.get(i + 1) << 8);
            // Example: 30000 + 10000 clips to 32767 instead of wrapping negative.
            int sum = clip16(a + b);
            dst.put(i, (byte) sum);
            dst.put(i + 1, (byte) (sum >> 8));
        }
    }

    /**
     * @return the length of a PCM WAV file in ms, or -1 if it cannot be read
     */
    public static int durationOfMediaFile(String path) {
        MediaAudioDecoder decoder = new MediaAudioDecoder();
        // -1 when the decoder cannot init; otherwise the duration is read in microseconds and
        // truncated to ms.
        if (!decoder.init(path, null)) {
            return -1;
        }
        return (int) (decoder.getDurationUs() / 1000);
    }

    /**
     * @param audioFormat an AudioFormat.ENCODING_PCM_* value
     */
    public static int bytesPerSample(int audioFormat) {
        // Any other encoding, including 16-bit and unknown values, counts as 2 bytes.
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                return 2;
        }
    }

    private static int clip16(int sample) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }
}
