/* Stand-in for the WebRTC fork's SessionDescription: an offer or answer, its type and its SDP text. */
package cn.rongcloud.rtc.core;

import java.util.Locale;

public class SessionDescription {

    /**
     * No canonicalForm or fromCanonicalForm here, unlike WebRTC's SessionDescription.Type.
     */
    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * {"type":"offer","sdp":"..."}, the type in lower case.
     */
    public String toJsonString() {
        return "{\"type\":" + quote(type == null ? null : type.name().toLowerCase(Locale.ROOT))
                + ",\"sdp\":" + quote(description) + "}";
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
