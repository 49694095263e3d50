/*
 * Plays short sound effects over a stream of audio frames. preloadEffect reserves an id, then
 * decodes the file on a single background HandlerThread into a direct buffer, resampled to the
 * manager's rate, channels and format. The play, pause, resume, stop and volume calls change
 * per-effect state while holding effectsLock; playEffect also queues the effect in
 * pendingPlayingEffects. For each incoming frame, onAudioBuffer moves queued effects into
 * playingEffects and pulls one frame-sized chunk from each one. It writes that chunk to the
 * effect's own AudioTrack and combines the chunks into the incoming buffer with
 * AudioUtil.mixAsShort. Finished effects are reported to observers through the same handler
 * thread.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class AudioEffectManager implements IAudioEffectManager, OnAudioBufferAvailableListener {

    /**
     * 观察者
     */
    private final List<IStateObserver> stateObservers = new ArrayList<>();
    /**
     * 所有被加载过的媒体文件
     */
    private final Map<Integer, AudioEffect> allEffects = new HashMap<>();
    /**
     * Added to and removed from only inside onAudioBuffer, so the frame loop can iterate it
     * without the lock.
     */
    private final List<AudioEffect> playingEffects = new ArrayList<>();
    /**
     * Filled by playEffect while holding effectsLock and drained at the start of the next
     * onAudioBuffer call.
     */
    private final List<AudioEffect> pendingPlayingEffects = new ArrayList<>();
    /**
     * 用于更新列表
     */
    private final Object effectsLock = allEffects;

    /**
     * Global factor in 0..1, applied on top of each effect's own volume in
     * AudioEffect.updateVolume.
     */
    private float effectsVolume = 1;
    private Context context;
    private int sampleRate, channelCount, audioFormat;
    /**
     * Scratch frame reused across calls and reallocated only when the incoming buffer's capacity
     * changes.
     */
    private byte[] buffer;

    public AudioEffectManager(Context context,
                              int sampleRate,
                              int channelCount,
                              int audioFormat) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioFormat = audioFormat;
        // Loads and observer callbacks run here one at a time, in the order they were posted, so a
        // second preload waits until the first decode finishes.
        HandlerThread thread = new HandlerThread("AudioEffectLoader");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    private Handler handler;

    /**
     * 释放资源
     */
    public void release() {
        // Quitting the looper drops any loads and finish notifications that have not run yet; the
        // effects are unloaded afterwards on the calling thread.
        handler.getLooper().quit();
        unloadAllEffects();
    }

    @Override
    public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channelCount, int bits) {
        // The sizes are read without the lock; an effect queued during this check is picked up by
        // a later frame.
        if (playingEffects.size() == 0 && pendingPlayingEffects.size() == 0) {
            return;
        }
        synchronized (effectsLock) {
            while (pendingPlayingEffects.size() > 0) {
                AudioEffect effect = pendingPlayingEffects.remove(pendingPlayingEffects.size() - 1);
                // An effect stopped and played again between two frames is still in playingEffects
                // and is also queued; this check keeps it in the list only once.
                if (!playingEffects.contains(effect)) {
                    playingEffects.add(effect);
                }
            }
        }

        //check capacity
        if (this.buffer == null || this.buffer.length != buffer.capacity()) {
            this.buffer = new byte[buffer.capacity()];
        }
        ByteBuffer effectsBuffer = null;
        Iterator<AudioEffect> iterator = playingEffects.iterator();
        while (iterator.hasNext()) {
            AudioEffect effect = iterator.next();
            // A paused effect keeps its list slot and buffer position, and its track gets no data
            // until it is resumed.
            if (effect.getPlayingState() == AudioEffect.PLAYING_STATE_PAUSED) {
                continue;
            }
            int len;
            // stop and unload hold effectsLock too, so they never release the track or rewind the
            // data of an effect while it is mixed.
            synchronized (effectsLock) {
                len = effect.playAndGetData(this.buffer);
            }
            // An effect that just finished still adds the part it wrote this frame, then leaves
            // the list; one stopped by the user wrote nothing and adds nothing. Its finish is
            // reported once.
            if (effect.getPlayingState() == AudioEffect.PLAYING_STATE_STOPPED
                    || effect.getLoadingState() == AudioEffect.LOAD_STATE_UNLOAD) {
                iterator.remove();
                handleEffectFinished(effect.getEffectId());
            }
            if (len == 0) {
                continue;
            }
            // The first contributing effect is copied as is; every later one is combined into that
            // copy.
            if (effectsBuffer == null) {
                effectsBuffer = ByteBuffer.allocate(this.buffer.length);
                effectsBuffer.put(this.buffer);
            } else {
                AudioUtil.mixAsShort(this.buffer, effectsBuffer);
            }
        }
        if (effectsBuffer != null) {
            // The combined effects go into the caller's buffer once, after all effects have been
            // read.
            AudioUtil.mixAsShort(effectsBuffer.array(), buffer);
        }
    }

    /**
     * Observers are called on the handler thread rather than the audio thread, and while holding
     * the stateObservers lock.
     */
    private void handleEffectFinished(final int effectId) {
        ReportUtil.libTask(ReportUtil.TAG.EFFECTFINISHED, "effectId", effectId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateObservers) {
                    for (IStateObserver observer : stateObservers) {
                        observer.onEffectFinished(effectId);
                    }
                }
                ReportUtil.libRes(ReportUtil.TAG.EFFECTFINISHED, "effectId|code", effectId, 0);
            }
        });
    }

    @Override
    public int registerStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            if (!stateObservers.contains(observer)) {
                stateObservers.add(observer);
                return 0;
            } else {
                return -1;
            }
        }
    }

    @Override
    public int unregisterStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            if (stateObservers.remove(observer)) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    @Override
    public int preloadEffect(final String path, final int effectId, final ILoadingStateCallback callback) {
        ReportUtil.appTask(ReportUtil.TAG.PRELOADEFFECT, "path|effectId", path, effectId);
        final AudioEffect effect;
        synchronized (allEffects) {
            if (allEffects.containsKey(effectId)) {
                ReportUtil.appError(ReportUtil.TAG.PRELOADEFFECT, "effectId|code|msg", -1, effectId, "effect id " + effectId + " is already in use");
                return -1;
            }
            effect = new AudioEffect(effectId, sampleRate, channelCount, audioFormat);
            effect.markLoading();
            allEffects.put(effectId, effect);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int res = effect.load(context, path);
                callback.complete(res);
                if (res == 0) {
                    ReportUtil.appRes(ReportUtil.TAG.PRELOADEFFECT, "effectId|code", effectId, 0);
                } else {
                    ReportUtil.appError(ReportUtil.TAG.PRELOADEFFECT, "effectId|code|msg", effectId, res, "preloadEffect: " + effectId + " Failed");
                }
            }
        });
        return 0;
    }

    @Override
    public int unloadEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.UNLOADEFFECT, "effectId", effectId);
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.remove(effectId);
            if (effect == null) {
                int resCode = -1;
                String resMsg = "effect:" + effectId + " not exist";
                ReportUtil.appError(ReportUtil.TAG.UNLOADEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            }
            effect.unload();
        }
        ReportUtil.appRes(ReportUtil.TAG.UNLOADEFFECT, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int unloadAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.UNLOADALLEFFECTS, "effectSize", allEffects.size());
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.unload();
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.UNLOADALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int playEffect(int effectId, int loopCount, int volume) {
        ReportUtil.appTask(ReportUtil.TAG.PLAYEFFECT, "effectId|loopCount|volume", effectId, loopCount, volume);
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                int resCode = -1;
                String resMsg = "effect:" + effectId + " have not call preload";
                ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else if (effect.getLoadingState() == AudioEffect.LOAD_STATE_FAILED
                    || effect.getLoadingState() == AudioEffect.LOAD_STATE_UNLOAD) {
                int resCode = -1;
                String resMsg = "current effect:" + effectId + " LoadingState is " + effect.getLoadingState();
                ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else if (effect.getLoadingState() == AudioEffect.LOAD_STATE_LOADING) {
                int resCode = -1;
                String resMsg = "current effect:" + effectId + " LoadingState is " + effect.getLoadingState();
                ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else if (effect.getPlayingState() != AudioEffect.PLAYING_STATE_STOPPED) {
                int resCode = -1;
                String resMsg = "current effect:" + effectId + " PlayingState is " + effect.getPlayingState();
                ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else {
                // The count is decremented each time the data runs out, so 0, 1 or a negative
                // count all play the effect once, and 3 plays it three times.
                effect.setLoopCount(loopCount);
                effect.play();
                effect.updateVolume(toFloatVolume(volume));
                pendingPlayingEffects.add(effect);
            }
        }

        ReportUtil.appRes(ReportUtil.TAG.PLAYEFFECT, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int pauseEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.PAUSEEFFECT, "effectId", effectId);
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                int resCode = -1;
                String resMsg = "effect:" + effectId + " not exist";
                ReportUtil.appError(ReportUtil.TAG.PAUSEEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else {
                effect.pause();
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.PAUSEEFFECT, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int pauseAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.PAUSEALLEFFECTS, "effectSize", allEffects.size());
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.pause();
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.PAUSEALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int resumeEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.RESUMEEFFECT, "effectId", effectId);
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                int resCode = -1;
                String resMsg = "effect:" + effectId + " not exist";
                ReportUtil.appError(ReportUtil.TAG.RESUMEEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else {
                int res = effect.resume();
                if (res == 0) {
                    ReportUtil.appRes(ReportUtil.TAG.RESUMEEFFECT, "effectId|code", effectId, 0);
                } else {
                    ReportUtil.appError(ReportUtil.TAG.RESUMEEFFECT, "code|msg", res, "current effect:" + effectId + " PlayingState is " + effect.getPlayingState());
                }
                return res;
            }
        }
    }

    @Override
    public int resumeAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.RESUMEALLEFFECTS, "effectSize", allEffects.size());
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.resume();
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.RESUMEALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int stopEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.STOPEFFECT, "effectId", effectId);
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                int resCode = -1;
                String resMsg = "effect:" + effectId + " not exist";
                ReportUtil.appError(ReportUtil.TAG.STOPEFFECT, "code|msg", resCode, resMsg);
                return resCode;
            } else {
                effect.stop();
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.STOPEFFECT, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int stopAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.STOPALLEFFECTS, "effectSize", allEffects.size());
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.stop();
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.STOPALLEFFECTS, "code", 0);
        return 0;
    }

    @Override
    public int setEffectsVolume(int volume) {
        ReportUtil.appOperate(ReportUtil.TAG.SETEFFECTSVOLUME, "volume", volume);
        this.effectsVolume = toFloatVolume(volume);
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.updateVolume(effect.getVolume());
            }
        }
        return 0;
    }

    @Override
    public int getEffectsVolume() {
        return toIntVolume(effectsVolume);
    }

    @Override
    public int setEffectVolume(int effectId, int volume) {
        ReportUtil.appTask(ReportUtil.TAG.SETEFFECTVOLUMEBYID, "effectId|volume", effectId, volume);
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                int resCode = -1;
                String resMsg = "effect:" + effectId + " not exist";
                ReportUtil.appError(ReportUtil.TAG.SETEFFECTVOLUMEBYID, "code|msg", resCode, resMsg);
                return resCode;
            } else {
                effect.updateVolume(toFloatVolume(volume));
            }
        }
        ReportUtil.appRes(ReportUtil.TAG.SETEFFECTVOLUMEBYID, "effectId|code", effectId, 0);
        return 0;
    }

    @Override
    public int getEffectVolume(int effectId) {
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                return -1;
            } else {
                return toIntVolume(effect.getVolume());
            }
        }
    }

    /**
     * 将volume 转换成0~1之间
     *
     * @param volume 0~100
     * @return 0~1
     */
    private float toFloatVolume(int volume) {
        // Clamps before scaling: -5 gives 0, 37 gives 0.37, and 250 gives 1.
        return Math.max(0, Math.min(100, volume)) / 100f;
    }

    /**
     * 将volume 转换成0~100之间
     *
     * @param volume 0~1
     * @return 0~100
     */
    private int toIntVolume(float volume) {
        // Rounds, so a volume set as k / 100f reads back as k.
        return Math.round(Math.max(0, Math.min(1, volume)) * 100);
    }

    /**
     * Holds one decoded sound. The buffer's position is the playback cursor and realBufferSize is
     * the decoded length. The AudioTrack exists only from play until stop. The class is an inner
     * class, so updateVolume can read the manager's global volume.
     */
    private class AudioEffect {
        private int effectId;
        private int loopCount = 1;
        private float volume = 1;
        /**
         * Changes from STOPPED to PLAYING on play, between PLAYING and PAUSED on pause and resume,
         * and back to STOPPED on stop or when the last loop ends.
         */
        private int playingState = PLAYING_STATE_STOPPED;
        /**
         * Written by the decoder callback, by unload and by markLoading, and read by the parked
         * loader loop, so it is volatile.
         */
        private volatile int loadingState = LOAD_STATE_UNLOAD;

        private ByteBuffer effectBuffer;
        private int realBufferSize;
        private AudioTrack audioTrack;
        private int sampleRate, channelCount, audioFormat;

        AudioEffect(int effectId, int sampleRate, int channelCount, int audioFormat) {
            this.effectId = effectId;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.audioFormat = audioFormat;
        }

        void markLoading() {
            this.loadingState = LOAD_STATE_LOADING;
        }

        /**
         * Runs on the handler thread and blocks it for the whole decode. Returns 0 only if
         * decoding completes while the effect is still in the LOADING state.
         */
        int load(Context context, String path) {
            MediaAudioDecoder decoder = new MediaAudioDecoder();
            if (!decoder.init(path, context)) {
                this.loadingState = LOAD_STATE_FAILED;
                return -1;
            }
            // The duration is truncated to whole seconds; the buffer is then sized for one second
            // more. For example, 2.7 s at 48000 Hz, 2 channels and 2 bytes per sample gives 576000
            // bytes, room for 3 s where 518400 are needed.
            int duration = (int) (decoder.getDurationUs() / 1000000);
            int decodeSampleRate = decoder.getSampleRate();
            int decodeChannelCount = decoder.getChannelCount();
            int decodeAudioFormat = decoder.getAudioFormat();
            // Decoded audio is converted to the manager's format so that effect chunks line up
            // byte for byte with the frames they are combined with.
            final AudioResample resample = new AudioResample(
                    decodeSampleRate,
                    decodeChannelCount,
                    decodeAudioFormat,
                    sampleRate,
                    channelCount,
                    audioFormat);
            effectBuffer = ByteBuffer.allocateDirect(calculateBufferSize(
                    duration + 1,
                    sampleRate,
                    channelCount,
                    audioFormat));
            // The listener runs outside this method and needs a reference to this thread so it can
            // unpark it.
            final Thread currentThread = Thread.currentThread();
            decoder.setPcmAvailableListener(new OnPcmAvailableListener() {

                @Override
                public void onPcm(byte[] pcm, long presentationTimeUs) {
                    // no longer loading: wake up the waiting loader thread
                    if (loadingState != LOAD_STATE_LOADING) {
                        LockSupport.unpark(currentThread);
                        return;
                    }
                    pcm = resample.resample(pcm);
                    if (pcm == null || pcm.length == 0) {
                        return;
                    }
                    effectBuffer.put(pcm);
                }

                @Override
                public void onPcmEnd() {
                    // 解码结束
                    effectBuffer.flip();
                    // flip sets position 0 and limit to the bytes written; realBufferSize keeps
                    // that limit for every later rewind.
                    realBufferSize = effectBuffer.limit();
                    // An effect unloaded meanwhile stays unloaded.
                    if (loadingState == LOAD_STATE_LOADING) {
                        loadingState = LOAD_STATE_LOADED;
                    }

                    LockSupport.unpark(currentThread);
                }

                @Override
                public void onOneLoopEnd() {

                }
            });
            decoder.start();
            // Blocks the loader thread until onPcmEnd, or an onPcm call seen after unloading,
            // unparks it; an earlier wakeup parks again. The decoder is stopped only after that,
            // and a load that was unloaded meanwhile fails.
            while (loadingState == LOAD_STATE_LOADING) {
                LockSupport.park();
            }
            decoder.stop();
            resample.destroy();
            // An effect unloaded during the decode returns -1, and so does one whose decode could
            // not start.
            return loadingState == LOAD_STATE_LOADED ? 0 : -1;
        }

        /**
         * Stopping first releases the track. The UNLOAD state also makes a decode still running in
         * load wake its thread and return.
         */
        int unload() {
            stop();
            this.loadingState = LOAD_STATE_UNLOAD;
            return 0;
        }

        /**
         * @return 0: 成功 -1： 失败
         */
        int play() {
            if (playingState == PLAYING_STATE_STOPPED) {
                // A new track is made on each start from STOPPED, and the stored volume is applied
                // to it at once.
                audioTrack = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.STREAM_MUSIC);
                updateVolume(volume);
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * @return 0: 成功 -1： 失败
         */
        int stop() {
            if (playingState != PLAYING_STATE_STOPPED) {
                if (audioTrack != null) {
                    // The track is paused, stopped, flushed and released, in that order, and the
                    // reference is cleared so appendToAudioTrack skips writing until the next
                    // play.
                    audioTrack.pause();
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
                // Rewinding here makes the next play start from the beginning of the sound.
                resetEffectBuffer();
                playingState = PLAYING_STATE_STOPPED;
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * @return 0: 成功 -1： 失败
         */
        int pause() {
            if (playingState == PLAYING_STATE_PLAYING) {
                playingState = PLAYING_STATE_PAUSED;
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * @return 0: 成功 -1： 失败
         */
        int resume() {
            if (playingState == PLAYING_STATE_PAUSED) {
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            } else {
                return -1;
            }
        }

        int getPlayingState() {
            return playingState;
        }

        float getVolume() {
            return volume;
        }

        int getEffectId() {
            return effectId;
        }

        int getLoadingState() {
            return loadingState;
        }

        void updateVolume(float volume) {
            // The global factor goes through getEffectsVolume and toFloatVolume, so it is rounded
            // to hundredths. For example, global 50 and effect 0.8 give 0.4, which is then mapped
            // onto the track's volume range.
            float trackVolume = toFloatVolume(getEffectsVolume()) * volume;
            float min = AudioTrack.getMinVolume();
            float max = AudioTrack.getMaxVolume();
            float mapVolume = min + (max - min) * trackVolume;
            if (audioTrack != null) {
                audioTrack.setStereoVolume(mapVolume, mapVolume);
            }
            // The value is stored even with no track, so the next play applies it.
            this.volume = volume;
        }

        private int calculateBufferSize(int duration, int sampleRate, int channelCount, int audioFormat) {
            int bytesPerSample = AudioUtil.bytesPerSample(audioFormat);
            // Bytes for the given number of whole seconds of PCM in the target format.
            return sampleRate * channelCount * bytesPerSample * duration;
        }

        int playAndGetData(byte[] buffer) {
            // Paused or stopped effects return 0 and leave both the buffer and the cursor
            // untouched.
            if (playingState != PLAYING_STATE_PLAYING) return 0;
            int len;
            int remaining = effectBuffer.remaining();
            // With a 1920-byte frame, 1000 bytes left and a loop count of 2, the 1000 bytes are
            // copied, the count drops to 1, and 920 bytes from the start fill the rest, giving
            // 1920. With a count of 1, the remaining 920 bytes are zeroed, the effect stops, and
            // 1000 is returned.
            if (remaining < buffer.length) {
                effectBuffer.get(buffer, 0, remaining);
                resetEffectBuffer();
                loopCount--;
                if (loopCount > 0) {
                    //还能继续拷贝
                    effectBuffer.get(buffer, remaining, buffer.length - remaining);
                    len = buffer.length;
                } else {
                    // Silences the rest, which still holds the previous chunk.
                    Arrays.fill(buffer, remaining, buffer.length, (byte) 0);
                    playingState = PLAYING_STATE_STOPPED;
                    len = remaining;
                }
            } else {
                effectBuffer.get(buffer);
                len = buffer.length;
            }
            // The whole frame, including any zeroed tail, also goes to the effect's own track, so
            // the sound is played locally as well as returned for mixing.
            appendToAudioTrack(buffer);
            return len;
        }

        private void appendToAudioTrack(byte[] buffer) {
            if (audioTrack == null) return;
            try {
                // On API 21 and up the write does not block, so the audio thread is never held by
                // a full track; bytes that do not fit are not written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    audioTrack.write(ByteBuffer.wrap(buffer), buffer.length, AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    audioTrack.write(buffer, 0, buffer.length);
                }
            } catch (IllegalStateException e) {
            }
        }

        void setLoopCount(int loopCount) {
            this.loopCount = loopCount;
        }

        /**
         * Restoring the limit is needed as well as the position, so a rewind always covers exactly
         * the decoded data.
         */
        private void resetEffectBuffer() {
            effectBuffer.position(0);
            effectBuffer.limit(realBufferSize);
        }

        static final int PLAYING_STATE_STOPPED = 0x1;
        static final int PLAYING_STATE_PAUSED = 0x2;
        static final int PLAYING_STATE_PLAYING = 0x3;

        static final int LOAD_STATE_UNLOAD = 0x1;
        static final int LOAD_STATE_LOADING = 0x2;
        static final int LOAD_STATE_LOADED = 0x3;
        static final int LOAD_STATE_FAILED = 0x4;
    }
}
