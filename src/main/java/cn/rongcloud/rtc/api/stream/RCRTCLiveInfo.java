/*
 * An immutable holder of one live URL, fixed at construction.
 */
package cn.rongcloud.rtc.api.stream;

/** The live address of what the local user publishes in a live room. */
public class RCRTCLiveInfo {
    private final String liveUrl;

    public RCRTCLiveInfo(String liveUrl) {
        this.liveUrl = liveUrl;
    }

    public String getLiveUrl() {
        return liveUrl;
    }
}
