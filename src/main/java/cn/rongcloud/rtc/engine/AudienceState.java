/*
 * Drives the engine while the user is a viewer in a live room, turning engine messages into
 * subscribe, unsubscribe, stream-size switch, live-URL subscription, KV pull, reconnect and
 * release work. Subscribe, unsubscribe and switch requests are offered to a PubSubActionQueue;
 * when run, each sends a complete subscribed-stream list to the core through subscribeLiveStream.
 * The core callback then sends a result message (4001/4002, 4041/4042, 3091/3092, 8001/8002) back
 * into handleMessage, where stream subscribe states are updated and the caller's callback is
 * invoked. Tracks that arrive before their user or stream exists are kept in mCacheStreams and
 * attached to the virtual live user when a live-URL subscription succeeds. releaseRoom clears
 * shared engine state, drops the room and moves the engine to its disconnecting state.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AudienceState extends AbstractBaseState {

  /**
   * Serves both as the log tag and as the state name returned by getName.
   */
  private static final String TAG = "AudienceState";
  /**
   * Bound to mEngine.mRoom in enter, and set to null in releaseRoom together with the engine's own
   * room reference.
   */
  private RCRoomImpl room;
  /**
   * Holds the subscribe, unsubscribe and switch requests offered from handleMessage; each
   * PubSubAction's execute calls the matching method below. Cleared on enter, exit and release.
   */
  private PubSubActionQueue actionQueue = new PubSubActionQueue();
  /**
   * Created in enter for the current room and this state; it receives the KV maps from message
   * 2087 and is released in exit.
   */
  private HandleChatRoomKVTools chatRoomKVTools;

  public AudienceState(RTCEngineImpl engine) {
    super(engine);
  }

  /**
   * The cache and the queue are emptied before binding to the engine's current room, so nothing
   * queued or cached for a previous room reaches this one.
   */
  @Override
  public void enter() {
    super.enter();
    mCacheStreams.clear();
    actionQueue.clear();
    room = mEngine.mRoom;
    chatRoomKVTools = new HandleChatRoomKVTools(room, this);
  }

  @Override
  public String getName() {
    return TAG;
  }

  /**
   * Each case reads its payload by index in the order the sender passed it. Every handled case
   * returns true, except 2087, which breaks and so falls through to return false after passing the
   * update on.
   */
  @Override
  protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
    switch (msg.what) {
      // 3091 is sent on a successful switch and 4001 on a successful subscribe. Both mark the
      // streams in the payload as SUBSCRIBED.
      case 3091:
      case 4001:
        onSubscribeStreamSuccess(
            (List<? extends RCRTCInputStream>) obj.getData(0),
            (IRCRTCResultDataCallback) obj.getData(1));
        return true;
      case 5030:
        subscribeLiveUrl(
            (String) obj.getData(0),
            (RCRTCAVStreamType) obj.getData(1),
            (RCRTCLiveCallback) obj.getData(2));
        return true;
      case 5031:
        subscribeLiveUrlSuccess(
            (List<MediaResourceInfo>) obj.getData(0),
            (RCRTCAVStreamType) obj.getData(1),
            (RCRTCLiveCallback) obj.getData(2));
        return true;
      // 4002 (subscribe) and 4042 (unsubscribe) failures are sent by onSubscribeStreams with the
      // error code at index 0 and the callback at index 1.
      case 4002:
      case 4042:
        ((IRCRTCResultDataCallback) obj.getData(1)).onFailed((RTCErrorCode) obj.getData(0));
        return true;
      // The request is not run here; it is wrapped as action type 3, and execute later calls
      // subscribeStreams with the wrapped streams and callback.
      case 4000:
        actionQueue.offer(
            new PubSubAction(
                3,
                (List<? extends RCRTCInputStream>) obj.getData(0),
                (IRCRTCResultCallback) obj.getData(1)) {
              @Override
              protected void execute() {
                subscribeStreams(getStreams(), getCallback());
              }
            });
        return true;
      case 4041:
        onUnsubscribeResourcesSuccess(
            (List<? extends RCRTCInputStream>) obj.getData(0),
            (IRCRTCResultDataCallback) obj.getData(1));
        return true;
      case 4040:
        actionQueue.offer(
            new PubSubAction(
                5,
                (List<? extends RCRTCInputStream>) obj.getData(0),
                (IRCRTCResultCallback) obj.getData(1)) {
              @Override
              protected void execute() {
                unsubscribeStreams(getStreams(), getCallback());
              }
            });
        return true;
      // The payload holds isTiny at index 0, one stream at index 1 and the callback at index 2.
      // The stream is wrapped in a singleton list so switchStream handles it as a batch, and the
      // flag travels as the action's extra.
      case 3090:
        actionQueue.offer(
            new PubSubAction(
                6,
                Collections.singletonList((RCRTCInputStream) obj.getData(1)),
                obj.getData(0),
                (IRCRTCResultCallback) obj.getData(2)) {
              @Override
              protected void execute() {
                switchStream((boolean) getExtra(), getStreams(), getCallback());
              }
            });
        return true;
      // Delivers a remote track with its user id, tag and media type; see onAddTrack for how it is
      // matched or cached.
      case 2060:
        onAddTrack(
            (String) obj.getData(0),
            (String) obj.getData(1),
            (RCRTCMediaType) obj.getData(2),
            (MediaStreamTrack) obj.getData(3));
        return true;
      case 3092:
        onSwitchStreamFailed(
            (boolean) obj.getData(0),
            (List<RCRTCStream>) obj.getData(1),
            (RTCErrorCode) obj.getData(2),
            (IRCRTCResultDataCallback) obj.getData(3));
        return true;
      case 2010:
        mEngine
            .mRTCCore
            .setRTCStatusReportListener((IRCRTCStatusReportListener) obj.getData());
        return true;
      case 2011:
        mEngine.mRTCCore.setRTCStatusReportListener(null);
        return true;
      // Both codes resubscribe the current stream list through reconnect.
      case 1012:
      case 8000:
        reconnect();
        return true;
      case 9000:
        releaseRoom((IRCRTCResultCallback) obj.getData());
        return true;
      // Earlier deferred messages are cleared and this one is deferred before the room is released
      // with no user callback.
      case 10000:
        mEngine.clearDeferredMessage();
        mEngine.deferMessage(msg);
        releaseRoom(null);
        return true;
      case 3301:
        room.getEventsListener().onFirstRemoteVideoFrame((String)obj.getData(0),(String)obj.getData(1));
        return true;
      case 2086:
        // The KV reply for this room id comes back asynchronously as message 2087.
        String roomIdReq = (String) obj.getData();
        pullKV(roomIdReq);
        return true;
      case 2087:
        // The field is copied and null-checked; without it, the update is only reported as an
        // error.
        HandleChatRoomKVTools tempTools = chatRoomKVTools;
        if(tempTools != null){
          tempTools.handleChatRoomKVUpdate( (String) obj.getData(0), (Map<String, String>) obj.getData(1));
        }else{
          ReportUtil.libError(ReportUtil.TAG.PULL_KV,"roomId|desc",  "", "HandleChatRoomKVTools is empty");
        }
        break;
      case 8001:
        FinLog.d(TAG, "Live Reconnected onSuccess");
        return true;
      // A failed resubscribe after reconnect is raised to the engine as RECONNECT_ERROR.
      case 8002:
        FinLog.e(TAG, "Live Reconnected Failed: " + obj.getData(0));
        RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
        return true;

    }
    return false;
  }

  /**
   * On success the map is sent back as message 2087, so it is applied through handleMessage. On
   * failure nothing happens.
   */
  private void pullKV(String roomId) {
    SignalManager.getInstance().pullKV(roomId, new IRCRTCResultDataCallback<Map<String, String>>() {
      @Override
      public void onSuccess(Map<String, String> roomInfo) {
        sendMessage(2087, roomId, roomInfo);
      }

      @Override
      public void onFailed(RTCErrorCode errorCode) {
      }
    });
  }
  /**
   * The track's owner is looked up first as the virtual live user, matched by user id, and then
   * among the room's remote users. If the user or its stream for this tag and media type is
   * missing, the track is cached rather than dropped. Only video tracks fire onVideoTrackAdd.
   */
  private void onAddTrack(
          String uid, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {

    RCRTCRemoteUser remoteUser;
    if(room.getVirtualLiveUser()!=null
            && TextUtils.equals(room.getVirtualLiveUser().getUserId(),uid)){
      remoteUser=room.getVirtualLiveUser();
    }else{
      remoteUser=room.getRemoteUser(uid);
    }
    if (remoteUser == null) {
      cacheTracks(uid, tag, mediaType, track);
      FinLog.e(TAG, "addTrack Failed: not find remoteUser, userId=" + uid);
      return;
    }
    RCRTCInputStream inputStream = remoteUser.getStream(tag, mediaType);
    if (inputStream == null) {
      cacheTracks(uid, tag, mediaType, track);
      FinLog.e(
              TAG,
              "addTrack Failed: not find InputStream, tag="
                      + tag
                      + ", mediaType="
                      + mediaType);
      return;
    }
    FinLog.d(TAG, "addTrack : " + inputStream.getUri());
    inputStream.setTrack(track);
    if (mediaType == RCRTCMediaType.VIDEO) {
      room.getEventsListener().onVideoTrackAdd(uid, tag);
    }
  }

  /**
   * Builds a placeholder input stream whose id comes from makeStreamId(uid, tag). Any media type
   * other than AUDIO yields a video stream. The placeholder carries the track until
   * subscribeLiveUrlSuccess adds it to the virtual live user.
   */
  private void cacheTracks(
          String uid, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
    String streamId = RCStreamImpl.makeStreamId(uid, tag);
    boolean isAudio = mediaType == RCRTCMediaType.AUDIO;
    RCRTCInputStream inputStream =
            isAudio
                    ? new RCRTCAudioInputStreamImpl(uid, tag, streamId)
                    : new RCVideoInputStreamImpl(uid, tag, streamId);
    inputStream.setTrack(track);
    mCacheStreams.add(inputStream);
  }

  /**
   * Tracks waiting for their stream. The list is emptied on enter, on exit, and once its streams
   * are moved to the live user.
   */
  private List<RCRTCInputStream> mCacheStreams = new ArrayList<>();






  /**
   * An empty or null liveUrl fails with a parameter error before the core is called. On core
   * success, callBack.onSuccess is posted first and message 5031 is sent afterwards, carrying the
   * resource list so the streams are built in subscribeLiveUrlSuccess.
   */
  public void subscribeLiveUrl(
          final String liveUrl, final RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callBack) {
    ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVEURL,
            "roomId|liveUrl|liveType|simulcast",
            getRoomId(), liveUrl, avStreamType.getMediaType(), avStreamType.getSimulcast());

    if (TextUtils.isEmpty(liveUrl)) {

      ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL,2,
              "code|desc",RTCErrorCode.RongRTCCodeParameterError.getValue(),"liveUrl is null !");

      onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
      return;
    }
    mEngine.mRTCCore.subscribeLiveUrl(liveUrl, avStreamType, getRoomId(),
            new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {

              @Override
              public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL,
                        "code|desc",errorCode.getValue(),errorCode.getReason()
                        );
                onFailedCallback(errorCode, callBack);
              }

              @Override
              public void onSuccess(final List<MediaResourceInfo> mediaResourceInfoList) {

                ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVEURL, "code", 0);

                postCallback(new Runnable() {
                  @Override
                  public void run() {
                    callBack.onSuccess();
                  }
                });
                sendMessage(5031, mediaResourceInfoList, avStreamType, callBack);
              }
            });
  }

  /**
   * When no virtual live user exists, one is created from the first info, so infoList must not be
   * empty here. Cached streams are added to that user before the loop. A cached stream with the
   * same tag and type is then found by getStream and reused, keeping its track, instead of being
   * recreated.
   */
  public void subscribeLiveUrlSuccess(
          List<MediaResourceInfo> infoList, RCRTCAVStreamType type, RCRTCLiveCallback callBack) {
    FinLog.d(TAG, "subscribeLiveUrlSuccess: MediaResourceInfo Size is " + infoList.size());

    RCRemoteUserImpl remoteUser = (RCRemoteUserImpl) room.getVirtualLiveUser();
    if (remoteUser == null) {
      remoteUser = (RCRemoteUserImpl) HandleChatRoomKVTools.createUserByMediaInfo(infoList.get(0));
      room.setVirtualLiveUser(remoteUser);
    }

    for (RCRTCInputStream inputStream : mCacheStreams) {
      remoteUser.addStream(inputStream);
    }
    mCacheStreams.clear();

    for (MediaResourceInfo info : infoList) {
      RCRTCInputStream inputStream = remoteUser.getStream(info.getTag(), info.getType());
      if (inputStream == null) {
        inputStream =
                info.getType() == RCRTCMediaType.AUDIO
                        ? new RCRTCAudioInputStreamImpl(remoteUser.getUserId(), info)
                        : new RCVideoInputStreamImpl(remoteUser.getUserId(), info);
        remoteUser.addStream(inputStream);
      }

      RCInputStreamImpl streamInner = (RCInputStreamImpl) inputStream;

      // The previous state is captured before the reset to INIT. The helpers compare against it to
      // decide whether to notify.
      final RCRTCSubscribeState subscribeState = streamInner.getSubscribeState();
      streamInner.setSubscribeState(RCRTCSubscribeState.INIT);

      // For types 0 and 1 each helper returns early on streams of the other media type. An
      // audio-only request therefore leaves video streams in INIT.
      switch (type.getMediaType()) {
        case 0:
          //Send AUDIO
          onAudioStreamReceived(callBack, subscribeState, inputStream);
          break;
        case 1:
          //Send VIDEO
          onVideoStreamReceived(callBack, subscribeState, inputStream,type);
          break;
        case 2:
          //Send AV
          if (inputStream.getMediaType() == RCRTCMediaType.VIDEO) {
            onVideoStreamReceived(callBack, subscribeState, inputStream,type);
          } else {
            onAudioStreamReceived(callBack, subscribeState, inputStream);
          }
          break;
      }
    }
  }

  /**
   * Marks the stream SUBSCRIBED and sets its stream type from type's simulcast value. The callback
   * fires only when the stream was not already SUBSCRIBED. For example, the first 5031 for a
   * stream captured INIT and notifies, while a repeat captures SUBSCRIBED and stays silent.
   */
  private void onVideoStreamReceived(RCRTCLiveCallback callBack, RCRTCSubscribeState subscribeState, RCRTCInputStream finalStream,RCRTCAVStreamType type) {

    if (finalStream.getMediaType() != RCRTCMediaType.VIDEO) {
      return;
    }
    ((RCInputStreamImpl) finalStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
    ((RCRTCVideoInputStream) finalStream).setStreamType(RCRTCStreamType.valueOf(type.getSimulcast()));

    if (callBack != null && subscribeState!=RCRTCSubscribeState.SUBSCRIBED) {

      // 通知用户订阅结果
      postCallback(new Runnable() {
        @Override
        public void run() {
          callBack.onVideoStreamReceived((RCRTCVideoInputStream) finalStream);
        }
      });
    }
  }

  /**
   * Uses the same notify-once rule as the video path, but sets no stream type.
   */
  private void onAudioStreamReceived(RCRTCLiveCallback callBack, RCRTCSubscribeState subscribeState, RCRTCInputStream finalStream) {

    if (finalStream.getMediaType() != RCRTCMediaType.AUDIO) {
      return;
    }
    ((RCInputStreamImpl) finalStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);

    if (callBack != null && subscribeState!=RCRTCSubscribeState.SUBSCRIBED) {
      // 通知用户订阅结果
      postCallback(new Runnable() {
        @Override
        public void run() {
          callBack.onAudioStreamReceived((RCRTCAudioInputStream) finalStream);
        }
      });
    }
  }



  /**
   * Fails with SubscribeNotExistResources if any requested stream is missing from the union of all
   * remote users' streams and the room's live streams. Otherwise the requested streams are merged
   * into the subscribed list and the whole list is sent to the core.
   */
  public void subscribeStreams(
          List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
    ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
            "roomId|streams",
            room.getRoomId(),
            ReportUtil.resourceToString(streams));

    List remoteStreamList = new ArrayList<>();
    for (RCRTCRemoteUser remoteUser : room.getRemoteUsers()) {
      remoteStreamList.addAll(remoteUser.getStreams());
    }

    List<RCRTCInputStream> virtualLiveStreams = room.getLiveStreams();
    if( virtualLiveStreams!=null) {
      remoteStreamList.addAll(virtualLiveStreams);
    }
    if (RongRTCUtils.resourceNotExist(remoteStreamList, streams)) {
      ReportUtil.libErrorW(
              ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
              RTCErrorCode.RongRTCCodeSubscribeNotExistResources,
              "roomId", room.getRoomId());
      callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
      return;
    }
    // add to list
    List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
    // Entries are replaced rather than duplicated when both the stream id and the media type
    // match. For example, if the list holds A-audio and A-video and the request is A-video, the
    // old A-video is removed and the new one appended, so the list still holds two entries.
    for (RCRTCInputStream currentStream : streams) {
      Iterator<IStreamResource> streamIter = subscribedStreams.iterator();
      while (streamIter.hasNext()) {
        IStreamResource stream = streamIter.next();
        RCRTCMediaType mediaType = currentStream.getMediaType();
        if (TextUtils.equals(stream.getStreamId(), currentStream.getStreamId())
                && mediaType == stream.getMediaType()) {
          FinLog.d(
                  TAG,
                  "subscribedStreams.Delete duplicate."
                          + "Uri : "
                          + stream.getUri()
                          + " , new :"
                          + currentStream.getUri());
          streamIter.remove();
        }
      }
    }
    subscribedStreams.addAll(streams);
    // The single-list overload is used, so message 4001 carries the whole subscribed list, and
    // every stream in it is marked SUBSCRIBED, not only the requested ones.
    onSubscribeStreams(
            subscribedStreams,
            callback,
            4001,
            4002,
            ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
            getAVStreamType());
  }

  /**
   * Each stream is cast to RCInputStreamImpl, and the callback receives null data.
   */
  private void onSubscribeStreamSuccess(
          List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {

    for (RCRTCInputStream stream : streams) {
      RCInputStreamImpl streamInner = (RCInputStreamImpl) stream;
      streamInner.setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
    }
    callback.onSuccess(null);
  }

  /**
   * Uses the same list both as the request to the core and as the success payload.
   */
  private void onSubscribeStreams(
          List<? extends IStreamResource> resources,
          IRCRTCResultDataCallback callback,
          final int what,
          final int fail,
          final ReportUtil.TAG tag,
          RCRTCAVStreamType type) {
    onSubscribeStreams(resources, resources, callback, what, fail, tag,type);
  }

  /**
   * resources is what the core subscribes to; receiveObjs goes into the success message what. The
   * failure message fail carries only the error code and the callback. A null tag, used by the
   * reconnect paths, skips reporting.
   */
  private void onSubscribeStreams(
          List<? extends IStreamResource> resources,
          List<? extends IStreamResource> receiveObjs,
          IRCRTCResultDataCallback callback,
          final int what,
          final int fail,
          final ReportUtil.TAG tag,
          RCRTCAVStreamType type) {
    mEngine.mRTCCore.subscribeLiveStream(
            resources,
            room.getSessionId(),
            room.getClientSessionId(),
            type,
            new IRCRTCResultCallback() {
              @Override
              public void onSuccess() {
                if (tag != null) { // 适配重连
                  ReportUtil.libRes(tag,getRoomId());
                }
                sendMessage(what, receiveObjs, callback);
              }

              @Override
              public void onFailed(RTCErrorCode errorCode) {
                if (tag != null) { // 适配重连
                  ReportUtil.libErrorW(tag,errorCode, "roomId", getRoomId() );
                }
                sendMessage(fail, errorCode, callback);
              }
            });
  }

  /**
   * The streams are removed from the subscribed list, and the remainder is sent as the new full
   * subscription. The success message 4041 carries the removed streams, so only those are reset to
   * INIT. For example, if A and B are subscribed and B is unsubscribed, the core gets A and B
   * returns to INIT.
   */
  public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callback) {

    ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
            "roomId|streams",
            getRoomId(), ReportUtil.resourceToString(streams));

    final List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
    subscribedStreams.removeAll(streams);
    onSubscribeStreams(
            subscribedStreams,
            streams,
            callback,
            4041,
            4042,
            ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
            getAVStreamType());
  }

  private void onUnsubscribeResourcesSuccess(
          List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
    for (RCRTCInputStream stream : streams) {
      RCInputStreamImpl streamInner = (RCInputStreamImpl) stream;
      streamInner.setSubscribeState(RCRTCSubscribeState.INIT);
    }
    callback.onSuccess(null);
  }

  /**
   * The stream type is set before the request, so the core receives the new size. Streams not yet
   * in the subscribed list are added, and the whole list is sent. Each stream must be an
   * RCVideoInputStreamImpl. Success (3091) marks only the switched streams SUBSCRIBED, and failure
   * (3092) reverts their type.
   */
  public void switchStream(
          boolean isTiny, final List<RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {

    ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
            "roomId|isTiny",
            getRoomId(), isTiny);

    for (RCRTCStream stream : streams) {
      RCVideoInputStreamImpl inputImpl = (RCVideoInputStreamImpl) stream;
      inputImpl.setStreamType(isTiny ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
    }

    List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
    for (RCRTCInputStream stream : streams) {
      if (!subscribedStreams.contains(stream)) {
        subscribedStreams.add(stream);
      }
    }

    mEngine.mRTCCore.subscribeLiveStream(
            subscribedStreams,
            room.getSessionId(),
            room.getClientSessionId(),
            getAVStreamType(),
            new IRCRTCResultCallback() {
              @Override
              public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
                        "code",0);
                sendMessage(3091, streams, callback);
              }

              @Override
              public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
                        "code|desc",
                        errorCode.getValue(), errorCode.getReason());
                sendMessage(
                        3092,
                        isTiny,
                        streams,
                        errorCode,
                        callback);
              }
            });
  }

  /**
   * Sets the type opposite to the requested one. A failed switch to TINY leaves the streams
   * NORMAL, and a failed switch to NORMAL leaves them TINY.
   */
  private void onSwitchStreamFailed(
          boolean isTiny,
          List<RCRTCStream> streams,
          RTCErrorCode errorCode,
          IRCRTCResultDataCallback callback) {
    for (RCRTCStream stream : streams) {
      RCVideoInputStreamImpl inputImpl = (RCVideoInputStreamImpl) stream;
      inputImpl.setStreamType(isTiny ? RCRTCStreamType.NORMAL : RCRTCStreamType.TINY);
    }
    callback.onFailed(errorCode);
  }

  /**
   * Does nothing without a network connection. Otherwise the full subscribed list is resent with
   * no callback and no report tag, and the outcome arrives as 8001 or 8002, which only log or
   * raise the engine error.
   */
  private void reconnect() {
    FinLog.d(TAG, "reConnect");
    if (!NetUtils.isNetConnected(mEngine.mContext)) {
      FinLog.e(TAG, "net work unavailable");
      return;
    }
    onSubscribeStreams(
            room.getAllSubscribedStreams(),
            null,
            8001,
            8002,
            null,
            getAVStreamType());
  }

  /**
   * LIVE_AUDIO rooms subscribe audio only; every other room type uses audio and video.
   */
  private RCRTCAVStreamType getAVStreamType() {
    return room.getRoomType() == RCRTCRoomType.LIVE_AUDIO
            ? RCRTCAVStreamType.AUDIO
            : RCRTCAVStreamType.AUDIO_VIDEO;
  }

  /**
   * Resends the full subscribed list like reconnect, but with no network check. The results come
   * back as 4003 or 4004, which have no case in this state's handleMessage.
   */
  public void resubscribeStreams() {
    FinLog.d(TAG, "resubscribeStreams");
    // reconnected
    List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
    onSubscribeStreams(
            subscribedStreams,
            null,
            4003,
            4004,
            null,
            getAVStreamType());
  }

  /**
   * Shared engine state is cleared before the room is released. Room type and session ids are read
   * before room.release(). quitLive is sent only when a session id exists. viewerQuitRoom reports
   * success to the caller even when it fails. The room references are dropped and the state
   * changes without waiting for that reply.
   */
  public void releaseRoom(final IRCRTCResultCallback callBack) {
    ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM,"roomId",getRoomId());

    actionQueue.clear();
    RongRtcStatMagr.instance.release();
    mEngine.version2UserIDs.clear();
    mEngine.mDefaultAudioStream.resetStream();
    mEngine.mDefaultVideoStream.resetStream();
    ((RCLocalUserImpl) room.getLocalUser()).release();

    final RCRTCRoomType roomType = room.getRoomType();
    final String sessionId = room.getSessionId();
    final String clientSessionId = room.getClientSessionId();
    room.release();

    // Captured in a local variable so that both quit callbacks can report it.
    final String roomId = room.getRoomId();
    if (!TextUtils.isEmpty(sessionId)) {
      SignalManager.getInstance()
              .quitLive(null, roomType.getRoomType(), sessionId, clientSessionId, null);
    }else{
      FinLog.w(TAG, "releaseRoom: sessionId is null ");
    }

    SignalManager.getInstance()
            .viewerQuitRoom(
                    roomId,
                    new IRCRTCResultCallback() {

                      @Override
                      public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
                        onSuccessCallback(callBack);
                      }

                      @Override
                      public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId );
                        onSuccessCallback(callBack);
                      }
                    });
    mEngine.mRoom = null;
    room = null;
    transitionTo(mEngine.mDisConnectingState);
    FinLog.i(TAG, "releaseAll end");
  }

  /**
   * Reads the room id from the engine, not from the room field.
   */
  private String getRoomId() {
    return mEngine.getRoomId();
  }

  /**
   * Beyond the cleanup done in enter, this also releases the KV helper that enter created.
   */
  @Override
  public void exit() {
    super.exit();
    mCacheStreams.clear();
    actionQueue.clear();
    chatRoomKVTools.release();
  }
}
