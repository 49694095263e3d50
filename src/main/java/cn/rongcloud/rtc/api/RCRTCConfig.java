/*
 * Holds the engine's settings. The Builder has no setters, so every config starts with automatic
 * reconnect on and an audio bitrate of 0. The bitrate is the only setting that can change later,
 * through its Value.
 */
package cn.rongcloud.rtc.api;

/** The engine's settings, given to init. */
public class RCRTCConfig {
    /** Audio bitrate in kbps; 0 leaves the encoder's default. */
    public final Value audioBitrate = new Value();
    private final boolean autoReconnect = true;

    private RCRTCConfig() {
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public String formatLogString() {
        return "autoReconnect:" + autoReconnect + "|audioBitrate:" + audioBitrate.getValue();
    }

    /** A setting that the engine may change locally. */
    public static class Value {
        /**
         * volatile, so a value set on one thread is seen at once by a thread that reads it.
         */
        private volatile int value;

        public void setLocalValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class Builder {
        public static Builder create() {
            return new Builder();
        }

        public RCRTCConfig build() {
            return new RCRTCConfig();
        }
    }
}
