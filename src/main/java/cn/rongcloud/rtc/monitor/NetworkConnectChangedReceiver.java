/*
 * Watches connectivity broadcasts and keeps one flag for a loss seen since the last recovery, so
 * the engine is messaged once per recovery, not on every connected broadcast.
 */
package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.NetUtils;

/** Tells the engine (message 8000) when the network comes back after it was lost. */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    /**
     * False at creation, so a connected broadcast before any loss sends nothing.
     */
    private boolean lost;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetUtils.isNetConnected(context);
        if (!connected) {
            lost = true;
        } else if (lost) {
            lost = false;
            RTCEngineImpl.getInstance().sendMessage(8000);
        }
    }
}
