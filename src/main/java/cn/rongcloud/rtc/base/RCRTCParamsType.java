/*
 * Groups the SDK's parameter enums in one class: video resolutions with their bitrate bounds,
 * frame rates, the audio scenario and quality values, and the reasons for being kicked. Each enum
 * fixes its numbers in the constructor and exposes them only through getters.
 */
package cn.rongcloud.rtc.base;

/** Parameter types of the SDK. */
public class RCRTCParamsType {

    /** Video resolution width x height, with its bitrate bounds in kbps. */
    public enum RCRTCVideoResolution {
        /**
         * Each entry is width, height, then the minimum and maximum bitrate in kbps. For example,
         * RESOLUTION_480_640 is 480 by 640 with 200 to 900 kbps, the range RCRTCVideoStreamConfig
         * falls back to when no rate is set.
         */
        RESOLUTION_144_176(144, 176, 80, 160),
        RESOLUTION_144_256(144, 256, 80, 240),
        RESOLUTION_180_180(180, 180, 80, 200),
        RESOLUTION_180_240(180, 240, 120, 240),
        RESOLUTION_180_320(180, 320, 120, 320),
        RESOLUTION_240_240(240, 240, 120, 280),
        RESOLUTION_240_320(240, 320, 120, 400),
        RESOLUTION_360_360(360, 360, 150, 480),
        RESOLUTION_360_480(360, 480, 150, 650),
        RESOLUTION_360_640(360, 640, 180, 800),
        RESOLUTION_480_480(480, 480, 180, 800),
        RESOLUTION_480_640(480, 640, 200, 900),
        RESOLUTION_480_720(480, 720, 200, 1000),
        RESOLUTION_480_848(480, 848, 200, 1000),
        RESOLUTION_720_960(720, 960, 250, 1600),
        RESOLUTION_720_1280(720, 1280, 250, 2200),
        RESOLUTION_1080_1920(1080, 1920, 400, 4000);

        private final int width;
        private final int height;
        private final int minBitRate;
        private final int maxBitRate;

        RCRTCVideoResolution(int width, int height, int minBitRate, int maxBitRate) {
            this.width = width;
            this.height = height;
            this.minBitRate = minBitRate;
            this.maxBitRate = maxBitRate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getMinBitRate() {
            return minBitRate;
        }

        public int getMaxBitRate() {
            return maxBitRate;
        }
    }

    public enum RCRTCVideoFps {
        /**
         * Only 15 fps is defined, and it is the builder's default.
         */
        Fps_15(15);

        private final int fps;

        RCRTCVideoFps(int fps) {
            this.fps = fps;
        }

        public int getFps() {
            return fps;
        }
    }

    /** Audio scenario of the microphone, sent to the media server as audioScenario. */
    public enum AudioScenario {
        /**
         * DEFAULT is the only scenario, with value 0.
         */
        DEFAULT(0);

        private final int value;

        AudioScenario(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Audio quality with its bitrate in kbps. */
    public enum AudioQuality {
        /**
         * SPEECH is the only quality, at 32 kbps.
         */
        SPEECH(32);

        private final int bitrate;

        AudioQuality(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getBitrate() {
            return bitrate;
        }
    }

    /** Why the engine was stopped from outside. */
    public enum RCRTCKickedReason {
        /**
         * These constants carry no value, so only their name or ordinal identifies them.
         */
        IM_LOGOUT,
        OTHER_CLIENT_LOGIN
    }
}
