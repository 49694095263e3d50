/*
 * Normal or tiny video quality, each with its simulcast value.
 */
package cn.rongcloud.rtc.base;

/** Normal or tiny (simulcast) video; the value is the simulcast value sent to the media server. */
public enum RCRTCStreamType {
    NORMAL(1),
    TINY(2);

    private final int value;

    RCRTCStreamType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Any value that is not TINY's is NORMAL. */
    public static RCRTCStreamType valueOf(int value) {
        // Only 2 gives TINY; 1, 0, -1 and any other value give NORMAL, so this never returns null.
        return value == TINY.value ? TINY : NORMAL;
    }
}
