/*
 * Video settings are read through the abstract getters and made only by the Builder, which builds
 * an RCVideoConfigImpl. Resolution and frame rate default to 480x640 at 15 fps. Bitrates left
 * unset follow the chosen resolution's bounds when build runs, not when they are set, so changing
 * the resolution later still moves them.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;

/** Resolution, frame rate and bitrate bounds of a video stream. */
public abstract class RCRTCVideoStreamConfig {

    public abstract RCRTCVideoResolution getVideoResolution();

    public abstract RCRTCVideoFps getVideoFps();

    /** Builds a config; unset values are 480x640 at 15 fps with that resolution's bitrates. */
    public static class Builder {
        private RCRTCVideoResolution resolution = RCRTCVideoResolution.RESOLUTION_480_640;
        private RCRTCVideoFps fps = RCRTCVideoFps.Fps_15;
        /**
         * -1 marks a bitrate as unset; build treats any negative value the same way.
         */
        private int minRate = -1;
        private int maxRate = -1;

        public static Builder create() {
            return new Builder();
        }

        public Builder setVideoResolution(RCRTCVideoResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder setVideoFps(RCRTCVideoFps fps) {
            this.fps = fps;
            return this;
        }

        public Builder setMinRate(int minRate) {
            this.minRate = minRate;
            return this;
        }

        public Builder setMaxRate(int maxRate) {
            this.maxRate = maxRate;
            return this;
        }

        /**
         * For example, RESOLUTION_720_1280 with only setMaxRate(1800) gives 250 to 1800 kbps. A
         * rate of 0 is kept, since only negative values are replaced.
         */
        public RCRTCVideoStreamConfig build() {
            return new RCVideoConfigImpl(resolution, fps,
                    minRate < 0 ? resolution.getMinBitRate() : minRate,
                    maxRate < 0 ? resolution.getMaxBitRate() : maxRate);
        }
    }
}
