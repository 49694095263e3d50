/*
 * Whether a published resource is sending, with its numeric state: DISABLED 0, NORMAL 1.
 */
package cn.rongcloud.rtc.base;

/** Whether a published resource is sending; the value is the "state" of a media resource. */
public enum RCRTCResourceState {
    DISABLED(0),
    NORMAL(1);

    private final int value;

    RCRTCResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
