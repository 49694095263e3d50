/*
 * Plays a WAV file back as raw PCM chunks for a listener. init parses the RIFF header once to find
 * the format, data offset and size, and builds a MediaFormat from them. start then runs decode on
 * its own thread. It reads the data in chunks of about 20 ms, restarts at offset 0 for each pass,
 * and checks the shared volatile flags on every chunk. These are stopped, repeatCount, listener
 * and a pending seek. Calls must come in the order init, then start, with seekTo and stop allowed
 * from any thread after that.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaFormat;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads a PCM WAV file (8-bit or 16-bit integer, or 32-bit float; mono or stereo) and hands its
 * samples to an {@link OnPcmAvailableListener} on its own thread, one pass per repeat. Other
 * files are refused by {@link #init}.
 */
public class MediaAudioDecoder {

    private static final String TAG = "MediaAudioDecoder";
    private static final int WAVE_FORMAT_PCM = 1;
    private static final int WAVE_FORMAT_IEEE_FLOAT = 3;
    // Each onPcm chunk holds this much audio.
    private static final int CHUNK_MS = 20;

    private String path;
    private int sampleRate;
    private int channelCount;
    private int audioFormat;
    private int frameSize;
    private long dataOffset;
    private long dataSize;
    private long durationUs;
    private MediaFormat mediaFormat;

    private volatile OnPcmAvailableListener listener;
    private volatile int repeatCount = 1;
    private volatile boolean stopped = false;
    // Pending seek in µs, or -1.
    private final AtomicLong seekUs = new AtomicLong(-1);
    private Thread thread;

    /**
     * Reads the file's header.
     *
     * @param context unused: path is a file path
     * @return false if the file is missing or is not a PCM WAV file with audio in it
     */
    public boolean init(String path, Context context) {
        if (path == null || !new File(path).isFile()) {
            FinLog.e(TAG, "init: no file " + path);
            return false;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (!readHeader(file)) {
                FinLog.e(TAG, "init: not a PCM WAV file " + path);
                return false;
            }
        } catch (IOException e) {
            FinLog.e(TAG, "init: " + e.getMessage());
            return false;
        }
        this.path = path;
        // Whole frames times one million over the rate: 176400 bytes of 16-bit stereo at 44100 Hz
        // is 44100 frames, or 1000000 µs.
        durationUs = dataSize / frameSize * 1000000L / sampleRate;
        mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, audioFormat);
        mediaFormat.setLong(MediaFormat.KEY_DURATION, durationUs);
        return true;
    }

    /**
     * Walks the RIFF chunks up to "data"; "fmt " must come first.
     */
    private boolean readHeader(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < 12 || !"RIFF".equals(readId(file))) {
            return false;
        }
        // The RIFF size field is skipped; the real file length bounds the chunk walk instead.
        readUInt32(file);
        if (!"WAVE".equals(readId(file))) {
            return false;
        }
        boolean hasFormat = false;
        // A chunk header needs 8 bytes, so trailing bytes shorter than a header end the walk.
        while (file.getFilePointer() + 8 <= length) {
            String id = readId(file);
            long size = readUInt32(file);
            long bodyStart = file.getFilePointer();
            if ("fmt ".equals(id)) {
                if (size < 16) {
                    return false;
                }
                int formatTag = readUInt16(file);
                channelCount = readUInt16(file);
                sampleRate = (int) readUInt32(file);
                // Byte rate and block align are skipped; frameSize is worked out from channels and
                // bits instead.
                readUInt32(file);
                readUInt16(file);
                int bits = readUInt16(file);
                if (formatTag == WAVE_FORMAT_PCM && bits == 8) {
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                } else if (formatTag == WAVE_FORMAT_PCM && bits == 16) {
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                } else if (formatTag == WAVE_FORMAT_IEEE_FLOAT && bits == 32) {
                    audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                } else {
                    return false;
                }
                if (channelCount < 1 || channelCount > 2 || sampleRate <= 0) {
                    return false;
                }
                // Any extra bytes in the fmt chunk beyond these 16 are passed over by the seek at
                // the end of the loop.
                frameSize = channelCount * bits / 8;
                hasFormat = true;
            } else if ("data".equals(id)) {
                if (!hasFormat) {
                    return false;
                }
                dataOffset = bodyStart;
                // A truncated file (or a size left unset by a streaming writer) ends at EOF.
                dataSize = Math.min(size, length - bodyStart);
                // A partial frame at the end is dropped: 1003 bytes with 4-byte frames leaves
                // 1000.
                dataSize -= dataSize % frameSize;
                return dataSize > 0;
            }
            // Chunks are padded to an even size.
            file.seek(bodyStart + size + (size & 1));
        }
        // No data chunk was found before the end of the file.
        return false;
    }

    private static String readId(RandomAccessFile file) throws IOException {
        byte[] id = new byte[4];
        file.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static int readUInt16(RandomAccessFile file) throws IOException {
        // Little-endian: the first byte read is the low byte.
        return file.readUnsignedByte() | file.readUnsignedByte() << 8;
    }

    private static long readUInt32(RandomAccessFile file) throws IOException {
        // Java evaluates operands left to right, so the first 16 bits read form the low half.
        return (long) readUInt16(file) | (long) readUInt16(file) << 16;
    }

    /**
     * Format of the PCM given to onPcm: sample rate, channel count, KEY_PCM_ENCODING and
     * KEY_DURATION (µs).
     */
    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * @return an AudioFormat.ENCODING_PCM_* value
     */
    public int getAudioFormat() {
        return audioFormat;
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        this.listener = listener;
    }

    /**
     * @param count number of passes over the file; 0 or less repeats until stop. Default 1.
     */
    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    /**
     * Starts decoding on a new thread and returns at once. Call after a successful init.
     */
    public synchronized void start() {
        // thread is never cleared, so a decoder can run at most once; a start before a successful
        // init does nothing.
        if (thread != null || path == null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, TAG);
        thread.start();
    }

    /**
     * Moves the current pass to positionUs (clamped to the file); the next chunk starts there.
     */
    public void seekTo(long positionUs) {
        // A negative position becomes 0. Before init, durationUs is 0, so every seek becomes 0.
        seekUs.set(Math.max(0, Math.min(positionUs, durationUs)));
    }

    /**
     * Ends decoding after the chunk being delivered, without waiting for the thread, so it may be
     * called from a listener callback. No callback follows except one already running.
     */
    public void stop() {
        stopped = true;
    }

    private void decode() {
        // 44100 Hz stereo 16-bit gives 882 frames * 4 = 3528 bytes; at very low rates at least one
        // frame is read.
        int chunkSize = Math.max(1, sampleRate * CHUNK_MS / 1000) * frameSize;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int passes = 0;
            while (!stopped) {
                long offset = 0;
                while (!stopped) {
                    // getAndSet consumes the request, so each seek is applied once even if seekTo
                    // runs while a chunk is being read.
                    long seek = seekUs.getAndSet(-1);
                    if (seek >= 0) {
                        // A time is turned into a byte offset on a frame boundary: 500000 µs at
                        // 44100 Hz with 4-byte frames is 22050 frames, or 88200 bytes.
                        offset = Math.min(dataSize, seek * sampleRate / 1000000L * frameSize);
                    }
                    if (offset >= dataSize) {
                        break;
                    }
                    byte[] pcm = new byte[(int) Math.min(chunkSize, dataSize - offset)];
                    file.seek(dataOffset + offset);
                    file.readFully(pcm);
                    // Taken before offset advances, so it is the time of the chunk's first frame:
                    // byte 88200 gives 500000 µs.
                    long presentationTimeUs = offset / frameSize * 1000000L / sampleRate;
                    offset += pcm.length;
                    // The volatile listener is read once, so a listener swapped mid-chunk never
                    // gets a null call.
                    OnPcmAvailableListener l = listener;
                    // The chunk is dropped if stop was called while it was being read.
                    if (l != null && !stopped) {
                        l.onPcm(pcm, presentationTimeUs);
                    }
                }
                passes++;
                // Read after each pass, so a change to the repeat count takes effect at the next
                // boundary. A count of 0 or less never ends the loop.
                int count = repeatCount;
                // The last pass breaks out here before onOneLoopEnd, so that callback only comes
                // between passes.
                if (stopped || (count > 0 && passes >= count)) {
                    break;
                }
                OnPcmAvailableListener l = listener;
                if (l != null) {
                    l.onOneLoopEnd();
                }
            }
        } catch (IOException e) {
            FinLog.e(TAG, "decode: " + e.getMessage());
        } finally {
            // Also reached after an error, so a caller waiting for the end is always released.
            OnPcmAvailableListener l = listener;
            // Skipped after stop, so a caller that stopped the decoder gets no end callback.
            if (l != null && !stopped) {
                l.onPcmEnd();
            }
        }
    }
}
