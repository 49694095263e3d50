/*
 * Immutable bundle returned by a live-stream subscription: the session description, the received
 * resources and their room id, all set once. The list is kept as given, so later changes to it by
 * its owner show through getPublishList.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;

import java.util.List;

/** Result of subscribing live streams: the answer, the resources received and their room. */
public class SubscribeLiveDataResult {
    private final SessionDescription sdp;
    private final List<MediaResourceInfo> publishList;
    private final String roomId;

    public SubscribeLiveDataResult(SessionDescription sdp, List<MediaResourceInfo> publishList, String roomId) {
        this.sdp = sdp;
        this.publishList = publishList;
        this.roomId = roomId;
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    public List<MediaResourceInfo> getPublishList() {
        return publishList;
    }

    public String getRoomId() {
        return roomId;
    }
}
