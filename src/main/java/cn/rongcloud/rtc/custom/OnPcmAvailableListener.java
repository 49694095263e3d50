package cn.rongcloud.rtc.custom;

/**
 * Receives the PCM of a {@link MediaAudioDecoder}, on the decoder's thread.
 */
public interface OnPcmAvailableListener {

    /**
     * @param pcm                a chunk in the decoder's format; the array is not reused
     * @param presentationTimeUs position of the chunk's first frame within the current pass, in µs
     */
    void onPcm(byte[] pcm, long presentationTimeUs);

    /**
     * Called once when decoding ends: after the last pass, or after a read error. Not called after
     * {@link MediaAudioDecoder#stop()}.
     */
    void onPcmEnd();

    /**
     * Called at the end of each pass that another pass follows.
     */
    void onOneLoopEnd();
}
