/*
 * Audio or video, converted to and from the numeric media type.
 */
package cn.rongcloud.rtc.base;

/** Media of a stream; the value is the mediaType of a media resource. */
public enum RCRTCMediaType {
    AUDIO(0),
    VIDEO(1);

    private final int value;

    RCRTCMediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any value but 0 becomes VIDEO, so 1, 2 and -1 all map to VIDEO and this never returns null.
     */
    public static RCRTCMediaType valueOf(int value) {
        return value == AUDIO.value ? AUDIO : VIDEO;
    }
}
