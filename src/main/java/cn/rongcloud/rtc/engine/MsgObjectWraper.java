/*
 * Unpacks the argument array that sendMessage puts in msg.obj, so a state reads arguments by
 * position; any obj that is not an array leaves nothing to read.
 */
package cn.rongcloud.rtc.engine;

/** The argument array of an engine message; a missing argument reads as null. */
public class MsgObjectWraper {
    private final Object[] args;

    public MsgObjectWraper(Object obj) {
        args = obj instanceof Object[] ? (Object[]) obj : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(int index) {
        return args != null && index < args.length ? (T) args[index] : null;
    }

    public <T> T getData() {
        return getData(0);
    }
}
