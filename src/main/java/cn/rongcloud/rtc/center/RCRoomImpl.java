/*
 * Holds the state of one joined room that the engine and the local user share: the member map, the
 * list of streams the local user receives, a virtual live user, and the ids the signalling needs.
 * Building a room links the local user to it through setRoom, which lets RCLocalUserImpl's calls
 * pass their room check once the engine holds this room as current. Room events from the engine
 * come in through getEventsListener and are posted on callbackHandler to whichever listener
 * registerRoomListener last set. release detaches that listener and empties the subscribed list.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A joined room: its members, the streams the local user receives, and the ids the signalling
 * needs (session id, client session id, RTC token).
 */
public class RCRoomImpl implements RCRTCRoom {
    private final String roomId;
    private final RCRTCRoomType roomType;
    private final RCLocalUserImpl localUser;
    /**
     * Keyed by user id; null keys and values are not allowed.
     */
    private final Map<String, RCRTCRemoteUser> remoteUsers;
    private final String sessionId;
    private final String rtcToken;
    /**
     * Random for each room object, so every join gets a new one.
     */
    private final String clientSessionId = UUID.randomUUID().toString();
    private final RTCPingManager pingManager;
    private final Handler callbackHandler;
    private final List<String> userProfiles;
    /**
     * A plain list, handed out live by getAllSubscribedStreams.
     */
    private final List<IStreamResource> subscribedStreams = new ArrayList<>();
    /**
     * Null until setVirtualLiveUser is called.
     */
    private volatile RCRTCRemoteUser virtualLiveUser;
    private volatile IRCRTCRoomEventsListener roomListener;

    /** Room events, handed to the app's listener on the callback thread. */
    private final IRCRTCRoomEventsListener eventsListener = new IRCRTCRoomEventsListener() {
        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            // roomListener is read when the posted task runs, not when it is posted: a listener
            // registered in between still gets the event, and events still queued when release
            // runs are dropped.
            callbackHandler.post(() -> {
                IRCRTCRoomEventsListener listener = roomListener;
                if (listener != null) {
                    listener.onVideoTrackAdd(userId, tag);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoFrame(String userId, String tag) {
            callbackHandler.post(() -> {
                IRCRTCRoomEventsListener listener = roomListener;
                if (listener != null) {
                    listener.onFirstRemoteVideoFrame(userId, tag);
                }
            });
        }
    };

    public RCRoomImpl(String roomId, RCRTCRoomType roomType, RCLocalUserImpl localUser,
            Map<String, RCRTCRemoteUser> remoteUsers, String sessionId, String rtcToken,
            RTCPingManager pingManager, Handler callbackHandler, List<String> userProfiles) {
        this.roomId = roomId;
        this.roomType = roomType;
        this.localUser = localUser;
        // The given map must not be null; it is copied, so later puts here do not touch the
        // caller's map.
        this.remoteUsers = new ConcurrentHashMap<>(remoteUsers);
        this.sessionId = sessionId;
        this.rtcToken = rtcToken;
        this.pingManager = pingManager;
        this.callbackHandler = callbackHandler;
        this.userProfiles = userProfiles;
        // The last step, once every field is set, links the local user to this room.
        localUser.setRoom(this);
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    @Override
    public RCRTCLocalUser getLocalUser() {
        return localUser;
    }

    @Override
    public List<RCRTCRemoteUser> getRemoteUsers() {
        // A snapshot copy of the current members.
        return new ArrayList<>(remoteUsers.values());
    }

    @Override
    public RCRTCRemoteUser getRemoteUser(String userId) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        return userId == null ? null : remoteUsers.get(userId);
    }

    public void addRemoteUser(RCRTCRemoteUser user) {
        // A user with an id already present replaces the earlier entry.
        remoteUsers.put(user.getUserId(), user);
    }

    @Override
    public void registerRoomListener(IRCRTCRoomEventsListener listener) {
        // Only one listener is kept: a new one replaces the old, and null stops delivery.
        roomListener = listener;
    }

    public IRCRTCRoomEventsListener getEventsListener() {
        return eventsListener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClientSessionId() {
        return clientSessionId;
    }

    public String getRtcToken() {
        return rtcToken;
    }

    public RCRTCRemoteUser getVirtualLiveUser() {
        return virtualLiveUser;
    }

    /** The live user of a member of the room is that member, so the tracks reach its streams. */
    public void setVirtualLiveUser(RCRTCRemoteUser user) {
        // If "u3" is already in the member map, the map's object is stored instead of the one
        // passed in; an outsider is stored as given, and null clears the live user.
        RCRTCRemoteUser member = user == null ? null : getRemoteUser(user.getUserId());
        virtualLiveUser = member != null ? member : user;
    }

    /** The virtual live user's streams, or null without one. */
    public List<RCRTCInputStream> getLiveStreams() {
        RCRTCRemoteUser user = virtualLiveUser;
        // The user's own list, not a copy.
        return user == null ? null : user.getStreams();
    }

    /** The streams the local user receives: the live list that subscriptions change in place. */
    public List<IStreamResource> getAllSubscribedStreams() {
        return subscribedStreams;
    }

    public void release() {
        // The members and the virtual live user are kept; only the listener and the subscriptions
        // are dropped.
        roomListener = null;
        subscribedStreams.clear();
    }
}
