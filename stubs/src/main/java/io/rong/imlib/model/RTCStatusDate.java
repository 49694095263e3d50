/*
 * Stand-in for the IM client library's key-value pair (the maker's library is not served).
 */
package io.rong.imlib.model;

public class RTCStatusDate {
    private final String key;
    private final String value;

    public RTCStatusDate(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
