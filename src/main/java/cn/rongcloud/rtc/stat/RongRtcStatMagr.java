/*
 * Keeps one shared record of the room being counted: start stores the room, role and start time,
 * and release logs how long it lasted and clears the room and role. Both methods lock the
 * instance, so a release never sees a half-written start.
 */
package cn.rongcloud.rtc.stat;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.utils.FinLog;

/** Statistics of the current room: which room, in which role, since when. */
public class RongRtcStatMagr {
    private static final String TAG = "RongRtcStatMagr";
    public static final RongRtcStatMagr instance = new RongRtcStatMagr();

    private String roomId;
    private RCRTCLiveRole role;
    private long startTime;

    public synchronized void start(String roomId, RCRTCLiveRole role) {
        this.roomId = roomId;
        this.role = role;
        startTime = System.currentTimeMillis();
        FinLog.i(TAG, "start roomId: " + roomId + " role: " + role);
    }

    public synchronized void release() {
        FinLog.i(TAG, "release roomId: " + roomId + " after ms: " + (System.currentTimeMillis() - startTime));
        roomId = null;
        role = null;
    }
}
