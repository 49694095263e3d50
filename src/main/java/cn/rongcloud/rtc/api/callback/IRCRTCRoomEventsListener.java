/*
 * Video events of a joined room, each naming the user and the stream tag.
 */
package cn.rongcloud.rtc.api.callback;

/** Events of a joined room. */
public interface IRCRTCRoomEventsListener {
    void onVideoTrackAdd(String userId, String tag);

    void onFirstRemoteVideoFrame(String userId, String tag);
}
