/*
 * Defines the contract for sound effects. An id is reserved by preloadEffect, which decodes the
 * file in the background and reports 0 or -1 through ILoadingStateCallback. The play, pause,
 * resume, stop, unload and volume calls then address effects by that id, or all at once.
 * Registered state observers learn when an effect has played all its loops. Both kinds of callback
 * arrive on the loader thread, so a caller that touches UI or shared state must move that work to
 * the right thread itself.
 */
package cn.rongcloud.rtc.api;

/**
 * 音效管理. Effects are decoded once into memory and then mixed into the microphone audio. Every
 * method returns 0 on success and -1 on error; volumes are 0~100.
 */
public interface IAudioEffectManager {

    /**
     * @return -1 if the observer is already registered
     */
    int registerStateObserver(IStateObserver observer);

    /**
     * @return -1 if the observer was not registered
     */
    int unregisterStateObserver(IStateObserver observer);

    /**
     * Reserves effectId and decodes the file in the background.
     *
     * @param callback gets the load result, 0 or -1, on the loader thread
     * @return 0 when the id was free, -1 when it is in use
     */
    int preloadEffect(String path, int effectId, ILoadingStateCallback callback);

    int unloadEffect(int effectId);

    int unloadAllEffects();

    /**
     * @param loopCount number of plays
     * @param volume    0~100
     */
    int playEffect(int effectId, int loopCount, int volume);

    int pauseEffect(int effectId);

    int pauseAllEffects();

    int resumeEffect(int effectId);

    int resumeAllEffects();

    int stopEffect(int effectId);

    int stopAllEffects();

    /**
     * Global volume applied on top of each effect's own volume.
     */
    int setEffectsVolume(int volume);

    int getEffectsVolume();

    int setEffectVolume(int effectId, int volume);

    /**
     * @return the effect's volume, or -1 if it is unknown
     */
    int getEffectVolume(int effectId);

    /**
     * 音效播放状态观察者
     */
    interface IStateObserver {
        /**
         * An effect played all its loops. Called on the loader thread.
         */
        void onEffectFinished(int effectId);
    }

    /**
     * 音效加载结果回调
     */
    interface ILoadingStateCallback {
        /**
         * @param code 0: loaded, -1: failed. Called on the loader thread.
         */
        void complete(int code);
    }
}
