/*
 * Live room roles, each with the numeric type it is sent as: broadcaster 1, audience 2.
 */
package cn.rongcloud.rtc.base;

/** A user's role in a live room. */
public enum RCRTCLiveRole {
    BROADCASTER(1),
    AUDIENCE(2);

    private final int type;

    RCRTCLiveRole(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
