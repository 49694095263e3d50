/*
 * An Android View that records whether a stream's video should be shown mirrored. The flag is
 * volatile, so a change made on one thread is seen by a renderer on another.
 */
package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.view.View;

/** The view a video stream renders into. */
public class RCRTCVideoView extends View {
    private volatile boolean mirror;

    public RCRTCVideoView(Context context) {
        super(context);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }
}
