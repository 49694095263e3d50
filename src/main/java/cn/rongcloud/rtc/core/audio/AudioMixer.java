/*
 * Mixes audio from a media file, or PCM pushed in through write, into the outgoing microphone
 * stream, and can also play it locally through an AudioTrack. startMix builds a decoder, an
 * AudioTrack and an AudioBufferStream that converts to the engine's sample rate and channel count.
 * The decoder's onPcm callback fills that buffer stream and the local track. onAudioBuffer
 * receives mic buffers, reads the same number of frames back, scales them by mixingVolume, and
 * then either adds them to the mic data or replaces it. A three-value state guarded by
 * operationBlock coordinates the threads, and a handler thread reports progress to the listener
 * every processInterval milliseconds.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;

/**
 * Implements both listener interfaces so one object can receive mic buffers from the stream and
 * decoded PCM from the decoder.
 */
public class AudioMixer extends RCRTCAudioMixer implements OnAudioBufferAvailableListener, OnPcmAvailableListener {


    private static final String TAG = "RongRTCAudioMixer";
    /**
     * In START, onAudioBuffer mixes. In PAUSE, onPcm blocks in a wait on operationBlock. In STOP,
     * both callbacks return early.
     */
    private static final int STATE_START = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_STOP = 2;
    /**
     * The setters and write clamp volume percentages into this 0..100 range.
     */
    private static final int MAX_VOL = 100;
    private static final int MIN_VOL = 0;

    private static final AudioMixer sInstance = new AudioMixer();
    private int mState = STATE_STOP;
    private RCMicOutputStreamImpl mDefaultAudioStream;
    /**
     * mixingVolume scales the mixed-in samples through linearToLog, while playbackVolume sets only
     * the gain of the local AudioTrack.
     */
    private int mixingVolume = MAX_VOL;
    private int playbackVolume = MAX_VOL;
    private AudioBufferStream mAudioBufferStream;
    private MediaAudioDecoder mAudioDecoder;
    private AudioTrack mAudioTrack;
    private RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener;
    /**
     * Set by startMix and reset to zero by stop, so getDurationMillis and onPcm's position both
     * give 0 when no file mix is running.
     */
    private long totalDurationUs = 0;
    /**
     * This is the fraction 0..1 of the file already decoded. The decoder thread writes it and the
     * progress thread reads it.
     */
    private float currentPosition = 0F;
    private boolean playback = false;
    /**
     * All state transitions and seeks lock on this object, and onPcm waits on it while paused.
     */
    private final Object operationBlock = new Object();
    private RCRTCAudioMixer.Mode mode;
    private Handler processHandler;
    /**
     * Milliseconds between progress reports; setMixingProcessInterval accepts only 200..2000.
     */
    private int processInterval = 200;

    @Deprecated
    public static AudioMixer getInstance() {
        return sInstance;
    }

    /**
     * startMix and write register with the stream set here, and stop unregisters from it. Changing
     * it during a mix does not move the registration.
     */
    public void setDefaultAudioStream(RCMicOutputStreamImpl audioStream) {
        this.mDefaultAudioStream = audioStream;
    }

    /**
     * A running or paused mix is first stopped with stop(false), which fires the STOPPED_BY_USER
     * events. The method returns false if there is no context, the decoder fails to init, or no
     * AudioTrack can be created.
     */
    @Override
    public boolean startMix(String filePath, RCRTCAudioMixer.Mode mode, boolean playback, int loopCount) {
        synchronized (operationBlock) {
            RCMicOutputStreamImpl defaultAudioStream = mDefaultAudioStream;
            ReportUtil.appTask(ReportUtil.TAG.STARTMIX, "path|mode|playback|loopCount|mixingVolume|playbackVolume", filePath, mode, playback, loopCount, mixingVolume, playbackVolume);
            if (mState != STATE_STOP) {
                stop(false);
            }
            this.mode = mode;
            this.playback = playback;
            MediaAudioDecoder audioDecoder = new MediaAudioDecoder();

            Context context = RTCEngineImpl.getInstance().getContext();
            if (context == null) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "context", "context is null");
                return false;
            }
            if (!audioDecoder.init(filePath, context)) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "init", "audioDecoder init failed");
                return false;
            }
            mAudioTrack = AudioUtil.createAudioTrack(audioDecoder.getMediaFormat(), AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (mAudioTrack == null) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "init", "failed to create audio track");
                return false;
            }
            // The progress thread is created only when none exists. stop quits it, so each new mix
            // after a stop starts a fresh one.
            if (processHandler == null) {
                startMixingProcessHandler();
            }

            // Maps 0..100 onto the track's gain range. With the platform range of 0 to 1, a
            // playbackVolume of 50 gives 0.5.
            float realVolume = ((float) playbackVolume / 100F) * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume());
            mAudioTrack.setStereoVolume(realVolume, realVolume);
            currentPosition = 0F;
            totalDurationUs = audioDecoder.getDurationUs();
            // Converts from the file's rate, channels and format to the engine's rate, with 2
            // channels if the engine is stereo and 1 otherwise.
            mAudioBufferStream = new AudioBufferStream(audioDecoder.getSampleRate(), audioDecoder.getChannelCount(), audioDecoder.getAudioFormat(), RTCEngineImpl.getInstance().getAudioSampleRate(), RTCEngineImpl.getInstance().isStereo() ? 2 : 1, 2);
            audioDecoder.setPcmAvailableListener(this);
            audioDecoder.setRepeatCount(loopCount);
            mAudioDecoder = audioDecoder;
            if (defaultAudioStream != null) {
                // Once registered, onAudioBuffer starts receiving mic buffers; it mixes them only
                // after mState becomes START below.
                defaultAudioStream.registerAudioBufferListener(this);
            }
            mState = STATE_START;
            // The decoder starts only now, as onPcm drops what comes before START.
            audioDecoder.start();
            // The listener is read once into a local, and both onStateChanged overloads are
            // called.
            RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener = this.audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            if (audioMixingStateChangeListener != null) {
                audioMixingStateChangeListener.onStateChanged(MixingState.PLAY);
                audioMixingStateChangeListener.onStateChanged(MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            }
            ReportUtil.appRes(ReportUtil.TAG.STARTMIX, "path", filePath);
            return true;

        }
    }

    /**
     * Starts a dedicated HandlerThread and posts a runnable that re-posts itself. The chain ends
     * when stop or setMixingProcessInterval quits the looper.
     */
    private void startMixingProcessHandler() {
        HandlerThread handlerThread = new HandlerThread("AudioMixerProcess");
        handlerThread.start();
        processHandler = new Handler(handlerThread.getLooper());
        processHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        //Reporting current playing progress
                        RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                        if (listener != null) {
                            listener.onReportPlayingProgress(getCurrentPosition());
                        }
                        // The field is read on every run, so the chain stops re-posting once stop
                        // has set it to null.
                        Handler handler = processHandler;
                        if (handler != null) {
                            handler.postDelayed(this, processInterval);
                        }

                    }
                },
                processInterval);
    }

    /**
     * Pushes caller-supplied PCM. With a default stream and no buffer stream yet, the first call
     * builds one from the caller's format, registers for mic buffers, enters START and creates a
     * track. Later calls only append data. Without a default stream or an existing buffer stream,
     * the data is dropped. mixingPercentage is clamped, so 150 becomes 100 and -5 becomes 0.
     */
    @Override
    public void write(byte[] buffer, int sampleRate, int channelCount, int audioFormat, int mixingPercentage, RCRTCAudioMixer.Mode mode) {
        synchronized (operationBlock) {
            mixingVolume = Math.max(MIN_VOL, Math.min(MAX_VOL, mixingPercentage));
            this.mode = mode;
            RCMicOutputStreamImpl defaultAudioStream = mDefaultAudioStream;
            AudioBufferStream audioBufferStream = mAudioBufferStream;
            if (audioBufferStream == null && defaultAudioStream != null) {
                audioBufferStream = mAudioBufferStream = new AudioBufferStream(sampleRate, channelCount, audioFormat, RTCEngineImpl.getInstance().getAudioSampleRate(), RTCEngineImpl.getInstance().isStereo() ? 2 : 1, 2);
                defaultAudioStream.registerAudioBufferListener(this);
                mState = STATE_START;
                mAudioTrack = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            if (audioBufferStream != null) {
                audioBufferStream.write(buffer);
            }
        }
    }
    @Override
    public void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener) {
        this.audioMixingStateChangeListener = listener;

    }

    /**
     * Runs without the lock and reads each field once into a local, so a concurrent stop cannot
     * null it halfway through.
     */
    @Override
    public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channelCount, int bits) {
        if (mState != STATE_START) {
            return;
        }
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        if (audioBufferStream == null) {
            return;
        }
        // Converts bytes to frames assuming two bytes per sample; bits is not consulted. For
        // example, 1920 bytes of stereo gives 480 frames requested.
        int srcDataLen = size / (channelCount * 2);
        byte[] mixingData = audioBufferStream.read(srcDataLen);
        // A null read leaves the mic buffer unchanged.
        if (mixingData == null) {
            return;
        }
        // Volume is applied before the mode check, so MIX and REPLACE both use the scaled data.
        AudioUtil.adjustVolumeAsShort(mixingData, AudioUtil.linearToLog(mixingVolume));
        switch (mode) {
            case MIX:
                AudioUtil.mixAsShort(mixingData, buffer);
                break;
            case REPLACE:
                // clear resets position to 0 and limit to capacity, so put overwrites the mic data
                // from the start of the buffer.
                buffer.clear();
                buffer.put(mixingData);
                break;
            // Other modes leave the mic data unchanged.
            default:
        }
    }
    @Override
    public void onPcm(byte[] buffer, long presentationTimeUs) {
        synchronized (operationBlock) {
            // A paused mix holds the decoder here until resume or stop.
            while (mState == STATE_PAUSE) {
                try {
                    operationBlock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Checked after leaving the lock because stop sets STOP before calling notifyAll, and that
        // wakes this wait.
        if (mState == STATE_STOP) {
            return;
        }
        try {
            // For example, 30,000,000 µs into a 120,000,000 µs file gives 0.25. A zero duration
            // gives 0.
            currentPosition = totalDurationUs > 0 ? (float) ((double) presentationTimeUs / (double) totalDurationUs) : 0F;
        } catch (ArithmeticException e) {
            currentPosition = 0F;
        }
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        if (audioBufferStream != null) {
            audioBufferStream.write(buffer);
        }
        AudioTrack audioTrack = mAudioTrack;
        // The playback flag is read for every buffer, so setPlayback takes effect in the middle of
        // a mix.
        if (playback) {
            if (audioTrack != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 the ByteBuffer overload is used with WRITE_BLOCKING, which
                        // waits until the whole buffer is queued.
                        audioTrack.write(ByteBuffer.wrap(buffer), buffer.length, AudioTrack.WRITE_BLOCKING);
                    } else {
                        audioTrack.write(buffer, 0, buffer.length);
                    }
                } catch (IllegalStateException e) {

                }

            }
        }
    }

    @Override
    public void onPcmEnd() {
        stop(true);
    }

    @Override
    public void onOneLoopEnd() {
        synchronized (operationBlock) {
            RCRTCAudioMixingStateChangeListener listener = this.audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
            // one cycle reached
            if (listener != null) {
                listener.onReportPlayingProgress(1F);
                listener.onStateChanged(MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
                listener.onStateChanged(MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
            }

        }

    }

    @Override
    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    @Override
    public void setMixingVolume(final int mixingPercentageVolume) {
        mixingVolume = Math.max(Math.min(mixingPercentageVolume, MAX_VOL), MIN_VOL);
        ReportUtil.appStatus(ReportUtil.TAG.SETMIXINGVOLUME, "volume|actual", mixingPercentageVolume, mixingVolume);
    }

    @Override
    public int getMixingVolume() {
        return mixingVolume;
    }

    @Override
    public void setPlaybackVolume(final int playbackPercentageVolume) {
        synchronized (operationBlock) {
            playbackVolume = Math.max(Math.min(playbackPercentageVolume, MAX_VOL), MIN_VOL);
            ReportUtil.appStatus(ReportUtil.TAG.SETMIXINGVOLUME, "volume|actual", playbackPercentageVolume, playbackVolume);
            AudioTrack audioTrack = mAudioTrack;
            if (audioTrack != null) {
                float realVolume = ((float) playbackVolume / 100F) * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume());
                audioTrack.setStereoVolume(realVolume, realVolume);
            }
        }
    }

    @Override
    public int getPlaybackVolume() {
        return playbackVolume;
    }

    @Override
    public int getDurationMillis() {
        return (int) (totalDurationUs / 1000);
    }

    @Override
    public int getDurationMillis(String filePath) {
        return AudioUtil.durationOfMediaFile(filePath);
    }
    @Override
    public float getCurrentPosition() {

        return currentPosition;
    }

    @Override
    public void seekTo(float position) {
        synchronized (operationBlock) {
            {
                ReportUtil.appTask(ReportUtil.TAG.SEEKTO, "position", position);
                long positionUs = (long) (totalDurationUs * position);
                MediaAudioDecoder audioDecoder = mAudioDecoder;
                if (audioDecoder != null) {
                    audioDecoder.seekTo(positionUs);
                    currentPosition = position;
                    ReportUtil.appRes(ReportUtil.TAG.SEEKTO, "position", position);
                }
                else {
                    ReportUtil.appError(ReportUtil.TAG.SEEKTO, "error", "audio decoder is null");
                }
                final AudioTrack at = mAudioTrack;
                if (at != null) {
                    // Pausing, flushing and replaying the track discards audio already queued from
                    // the old position.
                    at.pause();
                    at.flush();
                    at.play();
                }
            }
        }
    }

    @Override
    public void stop() {
        ReportUtil.appStatus(ReportUtil.TAG.STOPMIX, "", "");
        stop(false);
    }
    /**
     * finished is true only when called from onPcmEnd. It selects which events are sent to the
     * listener.
     */
    private void stop(boolean finished) {
        synchronized (operationBlock) {

            // Makes repeated stops harmless: after the first one, later calls only log.
            if (mState == STATE_STOP) {
                ReportUtil.libError(ReportUtil.TAG.STOPMIX, "errorState", mState);
                return;
            }
            ReportUtil.libStatus(ReportUtil.TAG.STOPMIX, "mixEnd", finished);
            mState = STATE_STOP;
            // STOP is set before the notify, so an onPcm that wakes sees STOP and returns without
            // writing.
            operationBlock.notifyAll();
            final RCMicOutputStreamImpl defaultAudioStream = this.mDefaultAudioStream;
            if (defaultAudioStream != null) {
                defaultAudioStream.unregisterAudioBufferListener(this);
            }
            MediaAudioDecoder audioDecoder = mAudioDecoder;
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            AudioBufferStream audioBufferStream = mAudioBufferStream;
            if (audioBufferStream != null) {
                audioBufferStream.release();
            }
            AudioTrack audioTrack = this.mAudioTrack;
            if (audioTrack != null) {
                audioTrack.pause();
                audioTrack.release();
            }
            // Clearing the fields makes later callbacks and seekTo see null and skip their work.
            mAudioDecoder = null;
            mAudioBufferStream = null;
            mAudioTrack = null;
            totalDurationUs = 0L;
            currentPosition = 0F;
            // Quitting the looper ends the progress chain. Clearing the field lets the next
            // startMix create a new thread.
            if (processHandler != null) {
                processHandler.getLooper().quit();
                processHandler = null;
            }

            RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener = this.audioMixingStateChangeListener;
            if (!finished) {
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                if (audioMixingStateChangeListener != null) {
                    audioMixingStateChangeListener.onStateChanged(MixingState.STOPPED);
                    audioMixingStateChangeListener.onStateChanged(MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                }
            } else {
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                if (audioMixingStateChangeListener != null) {
                    audioMixingStateChangeListener.onMixEnd();
                    audioMixingStateChangeListener.onReportPlayingProgress(1F);
                    audioMixingStateChangeListener.onStateChanged(MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                }
            }
        }
    }
    @Override
    public void resume() {
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.RESUMEMIX, "", "");
            if (mState != STATE_PAUSE) {
                ReportUtil.appError(ReportUtil.TAG.RESUMEMIX, "errorState", mState);
                return;
            }
            ReportUtil.appRes(ReportUtil.TAG.RESUMEMIX, "", "");
            mState = STATE_START;
            operationBlock.notifyAll();
            RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener = this.audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
            if (audioMixingStateChangeListener != null) {
                audioMixingStateChangeListener.onStateChanged(MixingState.PLAY);
                audioMixingStateChangeListener.onStateChanged(MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
            }

        }
    }

    @Override
    public void pause() {
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.PAUSEMIX, "", "");
            // Pausing is allowed only from START, and resuming only from PAUSE. onAudioBuffer
            // mixes only in START, and onPcm holds the decoder in PAUSE.
            if (mState != STATE_START) {
                ReportUtil.appError(ReportUtil.TAG.PAUSEMIX, "errorState", mState);
                return;
            }
            ReportUtil.appRes(ReportUtil.TAG.PAUSEMIX, "", "");
            // Only the state changes here; the decoder blocks at its next onPcm, and the
            // AudioTrack is not paused.
            mState = STATE_PAUSE;
            RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener = this.audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
            if (audioMixingStateChangeListener != null) {
                audioMixingStateChangeListener.onStateChanged(MixingState.PAUSED);
                audioMixingStateChangeListener.onStateChanged(MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
            }

        }
    }

    @Override
    public void setVolume(final int percentage) {
        setPlaybackVolume(percentage);
        setMixingVolume(percentage);
    }

    /**
     * Values outside 200..2000 are ignored, for example 100 or 5000. If a progress thread is
     * running, it is replaced with a new one so the interval applies at once. Otherwise the value
     * is used by the next startMix.
     */
    public void setMixingProcessInterval(int interval) {
        synchronized (operationBlock) {
            if (interval > 2000 || interval < 200) {
                return;
            }
            processInterval = interval;
            if (processHandler != null) {
                processHandler.getLooper().quit();
                startMixingProcessHandler();
            }
        }
    }

}
