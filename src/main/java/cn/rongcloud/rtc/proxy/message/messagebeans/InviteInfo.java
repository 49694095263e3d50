/*
 * Immutable pair of values set once in the constructor and read back through getters: the
 * invitee's user id and the inviter's auto-mix flag; nulls pass through unchecked.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

/** An invite to a cross-room connection as the invitee answers it. */
public class InviteInfo {

    private final String inviteeUserId;
    private final boolean inviterUserAutoMix;

    public InviteInfo(String inviteeUserId, boolean inviterUserAutoMix) {
        this.inviteeUserId = inviteeUserId;
        this.inviterUserAutoMix = inviterUserAutoMix;
    }

    public String getInviteeUserId() {
        return inviteeUserId;
    }

    public boolean getInviterUserAutoMix() {
        return inviterUserAutoMix;
    }
}
