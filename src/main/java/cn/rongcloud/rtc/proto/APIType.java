/*
 * Pairs each kind of room data with a fixed int, 1 or 2, read through getValue.
 */
package cn.rongcloud.rtc.proto;

/** Whether a room data request is for the app's attributes or the SDK's own data. */
public enum APIType {
    OUTER_DATA(1),
    INNER_DATA(2);

    private final int value;

    APIType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
