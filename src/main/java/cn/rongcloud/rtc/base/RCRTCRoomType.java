/*
 * Pairs a room type value with a media type. The two live kinds share room type 2 and differ only
 * in media type: 0 for audio, 1 for audio and video.
 */
package cn.rongcloud.rtc.base;

/**
 * Room type: a meeting room, or a live room (room type 2) with audio or audio and video.
 */
public enum RCRTCRoomType {
    MEETING(0, 1),
    LIVE_AUDIO(2, 0),
    LIVE_AUDIO_VIDEO(2, 1);

    private final int roomType;
    private final int mediaType;

    RCRTCRoomType(int roomType, int mediaType) {
        this.roomType = roomType;
        this.mediaType = mediaType;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getMediaType() {
        return mediaType;
    }
}
