package cn.rongcloud.rtc.api;

import android.content.Context;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * 引擎对象
 */
public abstract class RCRTCEngine {

  /**
   * 获取引擎实例对象
   *
   * @return 引擎单例对象
   */
  public static RCRTCEngine getInstance() {
    // The public entry point hands back RTCEngineImpl, so RTCEngineImpl must extend RCRTCEngine.
    // The single-instance promise in the doc comment above rests entirely on
    // RTCEngineImpl.getInstance(), since this method keeps no field of its own. It performs no
    // initialization itself. Per the class documentation, init(Context, RCRTCConfig) is still a
    // separate call required before the SDK is used. Code that caches the returned object
    // therefore relies on that delegate returning the same object each time.
    return RTCEngineImpl.getInstance();
  }

  /**
   * 使用 SDK 前，必须初始化。
   *
   * @param context 安卓上下文，建议传入 ApplicationContext
   * @param config  初始化参数 {@link RCRTCConfig}，SDK 各项功能配置
   */
  public abstract void init(Context context, RCRTCConfig config);

  /**
   * Stops the engine: leaves the room and releases the streams. init starts it again.
   */
  public abstract void unInit();

  /**
   * 返回当前 SDK 版本号.
   *
   * @return 版本号.
   */
  public static String getVersion() {
    // The version is a string literal written directly into the method, not read from the build or
    // package metadata, so it only changes when this line is edited. It is static and does not
    // touch the engine, so it can be called before getInstance() or init(). Every call returns the
    // same "5.1.3". Anything that compares or logs SDK versions sees only this literal, so it must
    // be kept in step with each release by hand.
    return "5.1.3";
  }

  /**
   * 注册引擎级事件监听器，用于监听引擎相关事件回调.
   *
   * @param engineEventListener {@link IRCRTCEngineEventListener}
   */
  public abstract void registerEventListener(IRCRTCEngineEventListener engineEventListener);

  /**
   * 解注册引擎级事件监听器，调用 {@link RCRTCEngine#registerEventListener(IRCRTCEngineEventListener)}
   * 方法后，可以通过此方法取消监听器.
   */
  public abstract void unregisterEventListener();

  /**
   * 注册 QoS 状态监听，用于实时获取网络 QoS 信息.
   *
   * @param listener {@link IRCRTCStatusReportListener}
   */
  public abstract void registerStatusReportListener(IRCRTCStatusReportListener listener);

  /**
   * 解注册 QoS 状态监听，调用
   * {@link RCRTCEngine#registerStatusReportListener(IRCRTCStatusReportListener)} 之后，
   * 可以使用此方法取消注册.
   */
  public abstract void unregisterStatusReportListener();

  /**
   * 设置房间服务器地址.
   *
   * <p>SDK 支持部署到私有云，用于部署私有云的服务器地址设置.
   *
   * @param url 服务器地址
   */
  public abstract void setMediaServerUrl(String url);

  /**
   * 设置扬声器开启/关闭.
   *
   * @param enable 扬声器开关
   */
  public abstract void enableSpeaker(boolean enable);

  /**
   * 获取可用于在引擎内创建 OpenGL 离屏渲染的 EglContext，用于多用户切屏.
   *
   * @return Egl Opengl 环境上下文.
   */
  public abstract EglBase.Context getEglBaseContext();

  /**
   * 获取音效管理器
   *
   * @return {@link IAudioEffectManager} 音效管理器.
   */
  public abstract IAudioEffectManager getAudioEffectManager();

  /**
   * 获取当前房间操作接口
   *
   * @return {@link RCRTCRoom} 房间接口
   */
  public abstract RCRTCRoom getRoom();

  /**
   * 获取默认的音频流
   *
   * @return 默认音频流实例
   */
  public abstract RCRTCMicOutputStream getDefaultAudioStream();

  /**
   * 获取默认的视频流
   *
   * @return 默认视频流实例
   */
  public abstract RCRTCCameraOutputStream getDefaultVideoStream();

  /**
   * 加入指定房间
   *
   * @param roomId   房间 ID
   * @param listener IRCRTCResultDataCallback<T> {@link IRCRTCResultDataCallback}
   */
  public abstract void joinRoom(String roomId,
                                IRCRTCResultDataCallback<RCRTCRoom> listener);

  /**
   * 加入指定房间
   *
   * @param roomId     房间 ID
   * @param roomConfig 入会配置参数 {@link RCRTCRoomConfig}.
   * @param listener   IRCRTCResultDataCallback<T> {@link IRCRTCResultDataCallback}
   */
  public abstract void joinRoom(String roomId,
                                RCRTCRoomConfig roomConfig,
                                IRCRTCResultDataCallback<RCRTCRoom> listener);

  /**
   * 加入指定房间
   *
   * @param roomId   房间 ID
   * @param listener IRCRTCResultDataCallback<T> {@link IRCRTCResultDataCallback}
   * @param roomType 房间类型 {@link RCRTCRoomType}
   */
  @Deprecated
  public abstract void joinRoom(String roomId, RCRTCRoomType roomType,
                                IRCRTCResultDataCallback<RCRTCRoom> listener);


  /**
   * 加入其他 RTC 房间，具体流程请参考文档中“主播连麦指南”。
   *
   * @param otherRoomId RTC 房间 ID。
   * @param listener    用于返回结果的回调监听。{@link IRCRTCResultDataCallback}
   */
  public abstract void joinOtherRoom(String otherRoomId, IRCRTCResultDataCallback<RCRTCOtherRoom> listener);

  /**
   * 离开其他 RTC 房间。退出后与该房间主播取消连麦。 如果该房间只有您在房间内，则会使房间销毁。 具体流程请参考文档中“主播连麦指南”。
   *
   * @param otherRoomId 其他 RTC 房间 ID。
   * @param destroy     强制销毁房间，该房间只能由提示您可以销毁该房间后再调用。
   * @param listener    用于返回结果的回调监听。{@link IRCRTCResultCallback}
   */
  public abstract void leaveOtherRoom(String otherRoomId, boolean destroy, IRCRTCResultCallback listener);

  /**
   * 离开当前连接的 SDK 房间
   *
   * @param listener 用于返回调用结果的监听回调 {@link IRCRTCResultCallback}
   */
  public abstract void leaveRoom(IRCRTCResultCallback listener);

  /**
   * 订阅 RTMP 直播流，适用于普通用户从 RTMP 资源下载音视频流
   *
   * @param url      RTMP 直播流 url
   * @param type     订阅直播流类型 {@link RCRTCAVStreamType}
   * @param callback 订阅结果回调 {@link RCRTCLiveCallback}
   * @deprecated 不建议使用
   */
  @Deprecated
  public abstract void subscribeLiveStream(String url, RCRTCAVStreamType type, RCRTCLiveCallback callback);


  /**
   * 取消订阅 RTMP 直播流，适用于普通用户从 RTMP 资源下载音视频流
   *
   * @param url          RTMP 直播流 url
   * @param callback 取消订阅直播流结果回调 {@link IRCRTCResultCallback}
   * @deprecated 不建议使用
   */
  @Deprecated
  public abstract void unsubscribeLiveStream(String url, IRCRTCResultCallback callback);

  /**
   * 创建文件流
   *
   * @param path       媒体路径
   * @param tag        设置流标识
   * @param playback   true-是否播放
   * @param repeat     是否循环
   * @param videoConfig 视频配置参数
   * @return {@link RCRTCFileVideoOutputStream}
   */
  public abstract RCRTCFileVideoOutputStream createFileVideoOutputStream(String path, boolean repeat, boolean playback, String tag, RCRTCVideoStreamConfig videoConfig);

  /**
   * 创建视频流
   *
   * @param tag    标识
   * @param videoConfig 视频配置参数
   * @return {@link RCRTCVideoOutputStream}
   */
  public abstract RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig videoConfig);

}
