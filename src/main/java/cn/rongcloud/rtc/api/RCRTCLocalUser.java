package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;

import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;

/**
 * 本地用户对象
 */
public interface RCRTCLocalUser extends RCRTCUser {


    /**
     * 发布默认音频流与视频流，当前方法用于方便开发者发布 SDK 默认音视频流，默认音视频流
     * 由引擎采集获得，默认视频流支持渲染。通过当前方法可快速发布一个房间默认音视频流。
     *
     * @param callback 发布结果回调. {@link IRCRTCResultCallback}
     */
    void publishDefaultStreams(IRCRTCResultCallback callback);

    /**
     * 发布默认的 RTMP 流。
     *
     * @param listener 结果回调. 成功返回可配置的 RTMP 流数据信息 {@link RCRTCLiveInfo}
     *                 失败返回错误码和错误信息
     */
    void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> listener);

    /**
     * 发布一路本地流，注意，此方法仅用于音视频流发布至普通房间，不可直接用于发布至大房间，
     * 若要使用大房间互动功能，详情请参考文档中“主播连麦指南”与“观众连麦指南”
     *
     * @param localStream 需要发布的本地流对象 {@link RCRTCOutputStream}
     * @param callback    发布结果回调. {@link IRCRTCResultCallback}
     */
    void publishStream(RCRTCOutputStream localStream, IRCRTCResultCallback callback);

    /**
     * 发布多路本地流，注意，此方法仅用于音视频流发布至普通房间，不可直接用于发布至大房间，
     * 若要使用大房间互动功能，详情请参考文档中“主播连麦指南”与“观众连麦指南”
     *
     * @param localStreams 需要发布的多路本地流 {@link RCRTCOutputStream}
     * @param callback     发布结果回调. {@link IRCRTCResultCallback}
     */
    void publishStreams(List<? extends RCRTCOutputStream> localStreams, IRCRTCResultCallback callback);

    /**
     * 发布一路 RTMP 流。
     *
     * @param localStream 需要发布的 RTMP 的本地流对象 {@link RCRTCOutputStream}
     * @param listener    结果回调. 成功返回可配置的 RTMP 流数据信息 {@link RCRTCLiveInfo}
     *                    失败返回错误码和错误信息
     */
    void publishLiveStream(RCRTCOutputStream localStream, IRCRTCResultDataCallback<RCRTCLiveInfo> listener);

    /**
     * 取消发布默认音频流与视频流，该方法与 {@link RCRTCLocalUser#publishDefaultStreams(IRCRTCResultCallback)}
     * 自动对应，无需从流列表中获取移除.
     *
     * @param callback 取消发布结果回调. {@link IRCRTCResultCallback}
     */
    void unpublishDefaultStreams(IRCRTCResultCallback callback);

    /**
     * 取消发布一路本地流.
     *
     * @param stream   需要取消发布的本地流对象 {@link RCRTCOutputStream}
     * @param callback 操作结果回调. {@link IRCRTCResultCallback}
     */
    void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback);

    /**
     * 取消发布多路本地流.
     *
     * @param streams  取消发布的多路本地流对象 {@link RCRTCOutputStream}
     * @param callback 操作结果回调. {@link IRCRTCResultCallback}
     */
    void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback);

    /**
     * 订阅多路远端集合.
     *
     * @param remoteStreams 远端流对象 {@link RCRTCInputStream}，远端流对象需从远端用户对
     *                      象或远端流列表中获取
     * @param callback      操作结果回调. {@link IRCRTCResultCallback}
     */
    void subscribeStreams(List<? extends RCRTCInputStream> remoteStreams, IRCRTCResultCallback
            callback);

    /**
     * 订阅一路远端流
     *
     * @param remoteStream 远端流对象 {@link RCRTCInputStream}，远端流对象需从远端用户对象或
     *                     远端流列表中获取
     * @param callback     操作结果回调. {@link IRCRTCResultCallback}
     */
    void subscribeStream(RCRTCInputStream remoteStream, IRCRTCResultCallback callback);


    /**
     * 取消订阅多路远端流
     *
     * @param streams  远端流对象 {@link RCRTCInputStream}，远端流对象需从远端用户对象或远端
     *                 流列表中获取
     * @param callback 操作结果回调. {@link IRCRTCResultCallback}
     */
    void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback);

    /**
     * 取消订阅一路远端流
     *
     * @param remoteStream 远端流对象 {@link RCRTCInputStream}，远端流对象需从远端用户对象或
     *                     远端流列表中获取
     * @param callback     操作结果回调. {@link IRCRTCResultCallback}
     */
    void unsubscribeStream(RCRTCInputStream remoteStream, IRCRTCResultCallback callback);

    /**
     * 订阅一路 RTMP 流。
     *
     * @param url      RTMP 流播放地址
     * @param type     RTMP 资源流类型 {@link RCRTCAVStreamType}
     * @param listener 结果回调 {@link RCRTCLiveCallback}
     */
    void subscribeLiveUrl(String url, RCRTCAVStreamType type, RCRTCLiveCallback listener);

    /**
     * 获取默认音频流
     *
     * @return 默认的音频流 {@link RCRTCMicOutputStream}
     */
    RCRTCMicOutputStream getDefaultAudioStream();

    /**
     * 获取默认视频流
     *
     * @return 默认的视频流 {@link RCRTCCameraOutputStream}
     */
    RCRTCCameraOutputStream getDefaultVideoStream();

    /**
     * 获取输出流列表
     *
     * @return 输出流列表 {@link RCRTCOutputStream}
     */
    List<RCRTCOutputStream> getStreams();

    /**
     * 判断是否包含对应的流
     * @param stream 流对象{@link RCRTCOutputStream}
     * @return true：包含 false 不包含
     */
    boolean containsStream(RCRTCOutputStream stream);

    /**
     * 设置用户属性.
     *
     * @param key             属性 key
     * @param value           属性 value
     * @param v3MessageObject 使用普通房间消息发送设置用户属性。可以不设置，那么会使用默
     *                        认的 MessageContent
     * @param callback        设置用户属性结果回调. {@link IRCRTCResultCallback}
     */
    void setAttributeValue(String key, String value, MessageContent v3MessageObject, IRCRTCResultCallback callback);

    /**
     * 删除用户属性.
     *
     * @param keys            属性 key 列表
     * @param v3MessageObject 使用普通房间消息发送设置用户属性。可以不设置，那么会使用默
     *                        认的 MessageContent
     * @param callback        删除用户属性结果回调. {@link IRCRTCResultCallback}
     */
    void deleteAttributes(List<String> keys, MessageContent v3MessageObject, IRCRTCResultCallback callback);

    /**
     * 获取用户属性.
     *
     * @param keys     属性 key 列表
     * @param callback 获取用户属性结果回调. {@link IRCRTCResultDataCallback}
     */
    void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback);

    /**
     * 申请加入指定房间互动，互动失败会自动移除互动列表.
     *
     * @param otherRoomId 可通过邀请自动加入房间，房间 ID 在邀请信息中获取
     * @param inviteeId   被邀请用户 ID
     * @param force       邀请时强制互动，因邀请方和被邀请方只能互动一个，选择强制互动将移除被邀请方当前的互动对象
     * @param message     邀请消息
     * @param callback    操作结果回调 {@link IRCRTCResultCallback}
     */
    void requestJoinOtherRoom(String otherRoomId, String inviteeId, boolean force, String message,
                              IRCRTCResultCallback callback);

    /**
     * 取消申请加入指定房间进行互动.
     *
     * @param inviteeId           被邀请用户 ID
     * @param otherRoomId         可通过邀请自动加入房间，房间 ID 在邀请信息中获取
     * @param cancelToInviteeJson 取消时发送的消息
     * @param callback            操作结果回调 {@link IRCRTCResultCallback}
     */
    void cancelRequestJoinOtherRoom(String otherRoomId, String inviteeId, String cancelToInviteeJson,
                                    IRCRTCResultCallback callback);

    /**
     * 处理加入指定房间互动.
     *
     * @param otherRoomId      申请互动的房间 ID
     * @param inviterId        邀请方用户 ID
     * @param autoJoin         是否自动加入房间进行互动
     * @param agree            是否同意互动
     * @param responseToCaller 传递给邀请方的返回数据
     * @param callback         操作结果回调. {@link IRCRTCResultCallback}
     */
    void responseJoinOtherRoom(String otherRoomId, String inviterId, boolean autoJoin, boolean agree,
                               String responseToCaller,
                               IRCRTCResultCallback callback);
}
