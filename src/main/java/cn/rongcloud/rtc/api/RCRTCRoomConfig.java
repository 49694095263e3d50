/*
 * Immutable join settings, made only through the Builder, whose defaults apply to anything left
 * unset. The live role is kept whatever the room type, so a meeting room still carries
 * BROADCASTER. For example, create().setRoomType(LIVE_AUDIO).build() gives a live audio room as
 * broadcaster. The setters return the builder for chaining, and each build makes a new config from
 * the current values, so one builder can make several configs.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;

/** How to join a room: its type and, in a live room, the role. */
public class RCRTCRoomConfig {
    private final RCRTCRoomType roomType;
    private final RCRTCLiveRole liveRole;

    private RCRTCRoomConfig(RCRTCRoomType roomType, RCRTCLiveRole liveRole) {
        this.roomType = roomType;
        this.liveRole = liveRole;
    }

    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    public RCRTCLiveRole getLiveRole() {
        return liveRole;
    }

    /** Builds a config; by default a meeting room as broadcaster. */
    public static class Builder {
        private RCRTCRoomType roomType = RCRTCRoomType.MEETING;
        private RCRTCLiveRole liveRole = RCRTCLiveRole.BROADCASTER;

        public static Builder create() {
            return new Builder();
        }

        public Builder setRoomType(RCRTCRoomType roomType) {
            this.roomType = roomType;
            return this;
        }

        public Builder setLiveRole(RCRTCLiveRole liveRole) {
            this.liveRole = liveRole;
            return this;
        }

        public RCRTCRoomConfig build() {
            return new RCRTCRoomConfig(roomType, liveRole);
        }
    }
}
