/*
 * Owns a microphone recorder and an audio track for the default mic stream. Building the stream
 * wires every recorded frame to onFrame, which hands the same buffer to each registered listener
 * in registration order. release stops the recorder and drops the listeners. resetStream only
 * clears the uri and leaves recording and listeners in place.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MicrophoneDevice;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default microphone stream. The microphone records from the stream's creation until its
 * release; each captured 10 ms frame goes through the listeners, in place, before it is sent.
 */
public class RCMicOutputStreamImpl extends RCOutputStreamImpl implements RCRTCMicOutputStream {
    /**
     * Shared by all instances so each track gets its own name: the first is "audio-1", the next
     * "audio-2".
     */
    private static final AtomicInteger TRACK_COUNT = new AtomicInteger();
    private final List<OnAudioBufferAvailableListener> listeners = new CopyOnWriteArrayList<>();
    private final MicrophoneDevice microphone;

    public RCMicOutputStreamImpl(String tag, int sampleRate, int channelCount) {
        super(tag, RCRTCMediaType.AUDIO);
        microphone = new MicrophoneDevice(sampleRate, channelCount);
        track = new AudioTrack("audio-" + TRACK_COUNT.incrementAndGet());
        // Started last, once the microphone and the track are in place.
        microphone.startRecording(this::onFrame);
    }

    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        // A listener already present, by equals, is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        listeners.remove(listener);
    }

    public RCRTCParamsType.AudioScenario getAudioScenario() {
        // Always DEFAULT here.
        return RCRTCParamsType.AudioScenario.DEFAULT;
    }

    /** Back to the state of a stream that no room publishes. */
    public void resetStream() {
        // Unlike release, this keeps the microphone recording and the listeners registered.
        uri = null;
    }

    @Override
    public void release() {
        super.release();
        microphone.stopRecording();
        listeners.clear();
    }

    private void onFrame(ByteBuffer frame, int sizeInBytes, int sampleRate, int channelCount, int bitsPerSample) {
        // Every listener gets the same buffer object, so one listener's edits reach the next; a
        // listener added during a frame first receives the following frame.
        for (OnAudioBufferAvailableListener listener : listeners) {
            listener.onAudioBuffer(frame, sizeInBytes, sampleRate, channelCount, bitsPerSample);
        }
    }
}
