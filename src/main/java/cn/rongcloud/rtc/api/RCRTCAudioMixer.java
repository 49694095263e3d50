package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.core.audio.AudioMixer;

/**
 * 混音器
 */
public abstract class RCRTCAudioMixer {

  /**
   * 获取混音器实例
   */
  public static RCRTCAudioMixer getInstance() {
    // Delegates to the core AudioMixer, so that class must extend RCRTCAudioMixer for this to
    // compile. Whether repeated calls share one mixer, and when it is created, is decided inside
    // AudioMixer.getInstance(), not here. Any caching or thread handling must live there. Callers
    // reach the mixer only through the abstract methods declared here, so a method added to
    // AudioMixer is invisible to them until it is also declared in this class. Mode and mixing
    // state are not checked here, so every rule about valid arguments lies in the implementation.
    return AudioMixer.getInstance();
  }

  /**
   * 混音模式
   */
  public enum Mode {
    /**
     * 不混音模式
     */
    NONE,
    /**
     * 混音模式,保留下行音频流与指定音频文件混
     */
    MIX,
    /**
     * 替换模式,弃下行音频流，只保留指定音频文件
     */
    REPLACE,
  }

  /**
   * 混音文件状态.
   */
  public enum MixingState {
    /**
     * 播放状态
     */
    PLAY,

    /**
     * 暂停状态
     */
    PAUSED,
    /**
     * 停止状态
     */
    STOPPED
  }

  /**
   * 混音状态改变原因.
   */
  public enum MixingStateReason {
    /**
     * 用户开始混音
     */
    STARTED_BY_USER,

    /**
     * 一次循环播放结束
     */
    ONE_LOOP_COMPLETED,

    /**
     * 新的一轮播放
     */
    START_NEW_LOOP,

    /**
     * 所有循环播放结束
     */
    ALL_LOOPS_COMPLETED,
    /**
     * 停止播放混音文件
     */
    STOPPED_BY_USER,
    /**
     * 暂停播放混音文件
     */
    PAUSED_BY_USER,
    /**
     * 恢复播放混音文件
     */
    RESUMED_BY_USER,
  }

  /**
   * 设置音频文件混音回调监听
   *
   * @param listener 回调监听
   */
  public abstract void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener);

  /**
   * 注入外部音频数据
   *
   * @param byteBuffer     音频原始数据
   * @param bytesPerSample 一个点占用 1 个还是 2 字节
   * @param channels       声道数	1:	单声道 2: 双声道
   * @param samplesPerSec  采样率
   * @param index          混音文件设置id ,多路使用id需要多一个管理
   * @param mode           混音模式
   */
  public abstract void write(byte[] byteBuffer, int bytesPerSample, int channels, int samplesPerSec, int index, Mode mode);


  /**
   * 开始播放或者混音本地音频文件
   *
   * @param path     播放的本地音频文件路径，支持的类型有 mp3、aac、m4a、3gp、wav
   * @param mode     播放的模式	混音模式 	替换模式
   * @param isRepeat 是否循环
   * @param cycles   播放循环次数，<= 0 时为无限循环
   * @return true (播放器正常)/false（播放异常，可能播放器还在播放上个资源）
   */
  public abstract boolean startMix(String path, Mode mode, boolean isRepeat, int cycles);


  /**
   * 停止播放或者混音本地音频文件
   */
  public abstract void stop();

  /**
   * 设置混音文件的混音音量
   *
   * @param volume 混音文件的混音音量 (0~100)
   */
  public abstract void setMixingVolume(int volume);

  /**
   * 设置当前混音文件的播放音量。
   *
   * @param volume 混音文件的播放音量.(0~100)
   */
  public abstract void setPlaybackVolume(int volume);

  /**
   * 获取混音音量
   */
  public abstract int getMixingVolume();

  /**
   * 获取播放音量
   */
  public abstract int getPlaybackVolume();


  /**
   * 设置混音文件播放的进度，单位毫秒。
   *
   * @param millisecond 新的播放位置.单位毫秒
   */
  public abstract void seekTo(float millisecond);

  /**
   * 是否播放混音音频文件给本地用户
   * - true，播放为本地用户播放音频文件 。 p.s. 默认是这个模式
   * - false 不播放混音文件给本地用户
   */
  public abstract void setPlayback(boolean enable);

  /**
   * 获取当前文件播放的时间，单位毫秒。
   *
   * @return 播放的时间.单位毫秒
   */
  public abstract float getCurrentPosition();

  /**
   * 获取混音文件总时长
   *
   * @return 混音文件时长 毫秒
   */
  public abstract int getDurationMillis();

  /**
   * 获取音频文件的时长，单位毫秒。
   *
   * @param url 指定要获取时长的音频文件路径
   * @return 音频文件的时长
   */
  public abstract int getDurationMillis(String url);

  /**
   * 设置混音文件音量 以满足应用场景中人声和音频文件音量的比例
   *
   * @param volumeRatio 1.如果 volumeRatio = 1， 两端音量不变 2.如果 volumeRatio>1，混音文件音量不变，麦音量衰减 3.如果 0<volumeRatio<1，麦音量不变，混音文件音量衰减
   */
  public abstract void setVolume(int volumeRatio);

  /**
   * 暂停播放本地音频文件
   */
  public abstract void pause();

  /**
   * 恢复播放混音文件。
   */
  public abstract void resume();

}
