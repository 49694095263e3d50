/*
 * Pairs each SDK error with a numeric value and a readable reason; valueOf(int) turns a numeric
 * code back into a constant.
 */
package cn.rongcloud.rtc.base;

/**
 * Error codes of the SDK. Codes that come from the IM link or the media server are mapped by
 * value; a value with no constant becomes UnknownError, so valueOf never returns null.
 */
public enum RTCErrorCode {
    UnknownError(-1, "Unknown error"),
    RongRTCCodeTokenExpired(40001, "Token expired"),
    RongRTCCodeTokenNotInRoom(40002, "Token does not belong to the room"),
    RongRTCCodeParameterError(50001, "Parameter error"),
    RongRTCCodeNotInRoom(50002, "Not in a room"),
    RongRTCCodeJoinRepeatedRoom(50003, "Already joining or in a room"),
    RongRTCCodeIMError(50004, "IM is not connected"),
    RongRTCCodeRTCTokenIsNull(50005, "RTC token is empty"),
    RongRTCCodeSubscribeNotExistResources(50006, "Subscribed resources do not exist"),
    InvalidProtocolMessageError(50007, "Server reply cannot be parsed"),
    JsonParseError(50008, "JSON cannot be parsed"),
    CANCEL_OPERATOR(50009, "Operation canceled"),
    RECONNECT_ERROR(50010, "Reconnect failed"),
    CAMERA_IS_RELEASED(50011, "Camera is released");

    private final int value;
    private final String reason;

    RTCErrorCode(int value, String reason) {
        this.value = value;
        this.reason = reason;
    }

    public int getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Scans all constants in order. For example, 50003 gives RongRTCCodeJoinRepeatedRoom, while
     * 12345 gives UnknownError, as does -1, UnknownError's own value. The enum's built-in
     * valueOf(String), which looks up by name, still exists beside this overload.
     */
    public static RTCErrorCode valueOf(int value) {
        for (RTCErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UnknownError;
    }
}
