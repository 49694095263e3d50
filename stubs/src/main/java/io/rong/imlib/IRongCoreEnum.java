/*
 * Stand-in for the IM client library's error codes (the maker's library is not served). A code
 * keeps any number it is given, so codes pass through the IM layer unchanged.
 */
package io.rong.imlib;

public interface IRongCoreEnum {

    final class CoreErrorCode {
        /** The IM link is not connected. */
        public static final CoreErrorCode NOT_CONNECTED = new CoreErrorCode(50004, "not connected");
        /** The request does not parse or lacks a field. */
        public static final CoreErrorCode PARAMETER_ERROR = new CoreErrorCode(50001, "parameter error");
        /** The user is not a member of the room the signal names. */
        public static final CoreErrorCode NOT_IN_ROOM = new CoreErrorCode(50002, "not in room");

        public final int code;
        private final String message;

        private CoreErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public static CoreErrorCode valueOf(int code) {
            for (CoreErrorCode known : new CoreErrorCode[]{NOT_CONNECTED, PARAMETER_ERROR, NOT_IN_ROOM}) {
                if (known.code == code) {
                    return known;
                }
            }
            return new CoreErrorCode(code, "error " + code);
        }

        @Override
        public String toString() {
            return "CoreErrorCode{" + code + ", " + message + "}";
        }
    }
}
