/*
 * Stand-in for the WebRTC fork's OesToRgbFilter, which draws an OES camera texture into an RGB
 * texture it owns. No GL here: init takes a texture id and drawTexture returns it.
 */
package cn.rongcloud.rtc.core;

import java.util.concurrent.atomic.AtomicInteger;

public class OesToRgbFilter {

    private static final AtomicInteger nextTextureId = new AtomicInteger(1);

    private int textureId;
    private int width;
    private int height;

    public OesToRgbFilter() {
    }

    public synchronized void init() {
        if (textureId == 0) {
            textureId = nextTextureId.getAndIncrement();
        }
    }

    public synchronized void onSizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Returns the id of the RGB texture this filter owns (0 before init or after destroy).
     */
    public synchronized int drawTexture(int oesTexId, float[] texMatrix) {
        // Nothing is drawn here, and oesTexId and texMatrix are ignored.
        return textureId;
    }

    public synchronized void destroy() {
        textureId = 0;
    }
}
