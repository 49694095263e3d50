/*
 * Attribute kinds, each with the numeric value it is sent as; USER is 1.
 */
package cn.rongcloud.rtc.base;

/** Kind of attribute data kept in a room. */
public enum RCAttributeType {
    USER(1);

    private final int value;

    RCAttributeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
