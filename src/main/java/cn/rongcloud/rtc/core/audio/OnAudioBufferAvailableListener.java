package cn.rongcloud.rtc.core.audio;

import java.nio.ByteBuffer;

/**
 * In-place hook on captured microphone audio. The mic stream calls each registered listener once
 * per captured frame, on its audio thread, before the frame is sent.
 */
public interface OnAudioBufferAvailableListener {

    /**
     * @param buffer       the frame's 16-bit little-endian PCM, writable; its capacity is the frame
     *                     size. Listeners index it from 0 and may leave its position anywhere.
     * @param size         frame size in bytes
     * @param sampleRate   sample rate in Hz
     * @param channelCount 1 or 2
     * @param bits         bits per sample (16)
     */
    void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channelCount, int bits);
}
