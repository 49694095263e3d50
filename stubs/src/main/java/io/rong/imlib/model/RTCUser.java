/*
 * Stand-in for the IM client library's RTC room member (the maker's library is not served).
 */
package io.rong.imlib.model;

import java.util.Map;

public class RTCUser {
    private String uid;
    private Map<String, String> data;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
