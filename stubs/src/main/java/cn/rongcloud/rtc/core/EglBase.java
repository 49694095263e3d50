/* Stand-in for the WebRTC fork's EglBase: an EGL context holder with no real EGL behind it. */
package cn.rongcloud.rtc.core;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {};

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void detachCurrent() {
    }

    /**
     * Empty here; WebRTC's release frees the EGL context.
     */
    public void release() {
    }
}
