/*
 * Holds an immutable video config: the resolution and fps, which the getters expose, and the min
 * and max bitrate, which only formatLogString reads.
 */
package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;

/** The config RCRTCVideoStreamConfig.Builder builds. */
public class RCVideoConfigImpl extends RCRTCVideoStreamConfig {
    private final RCRTCVideoResolution resolution;
    private final RCRTCVideoFps fps;
    private final int minRate;
    private final int maxRate;

    public RCVideoConfigImpl(RCRTCVideoResolution resolution, RCRTCVideoFps fps, int minRate, int maxRate) {
        this.resolution = resolution;
        this.fps = fps;
        this.minRate = minRate;
        this.maxRate = maxRate;
    }

    @Override
    public RCRTCVideoResolution getVideoResolution() {
        return resolution;
    }

    @Override
    public RCRTCVideoFps getVideoFps() {
        return fps;
    }

    public String formatLogString() {
        // Fields are joined with "|", so a minRate of 200 and a maxRate of 900 end the string as
        // "|minRate:200|maxRate:900".
        return "resolution:" + resolution + "|fps:" + fps + "|minRate:" + minRate + "|maxRate:" + maxRate;
    }
}
