package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;

/**
 * 混音状态回调. Every method has an empty body, so only the ones needed are overridden. Start,
 * pause, resume and a user stop are reported to both onStateChanged overloads; the end of a loop
 * and of all loops only to the one with a reason.
 */
public abstract class RCRTCAudioMixingStateChangeListener {

    /**
     * 混音结束: all loops of the file have been played.
     */
    public void onMixEnd() {
    }

    /**
     * @param state new mixing state
     */
    public void onStateChanged(RCRTCAudioMixer.MixingState state) {
    }

    /**
     * @param state  new mixing state
     * @param reason why it changed
     */
    public void onStateChanged(RCRTCAudioMixer.MixingState state, RCRTCAudioMixer.MixingStateReason reason) {
    }

    /**
     * @param progress played part of the current loop, 0 to 1
     */
    public void onReportPlayingProgress(float progress) {
    }
}
