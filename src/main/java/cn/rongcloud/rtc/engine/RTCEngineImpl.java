package cn.rongcloud.rtc.engine;

/**
 * The engine. Its state machine comes with issue 3; until then only the signalling layer's
 * entry is here.
 */
public class RTCEngineImpl {
    private static final RTCEngineImpl INSTANCE = new RTCEngineImpl();

    public static RTCEngineImpl getInstance() {
        return INSTANCE;
    }

    public void sendMessage(int what, Object... args) {
        throw new UnsupportedOperationException("issue 3");
    }
}
