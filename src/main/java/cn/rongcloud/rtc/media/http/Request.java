/*
 * Immutable value built step by step: Builder collects the url, method (GET unless set), headers
 * and body, and build copies them into a Request whose header list cannot be changed.
 */
package cn.rongcloud.rtc.media.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP request for HttpClient: url, method, headers and a text body. Built with Builder; a
 * header whose value is null is left out.
 */
public class Request {

    final String url;
    final String method;
    /** Name and value pairs in the order given; a name may repeat after addHeader. */
    final List<String[]> headers;
    final String body;

    private Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        // Copied, so the builder can be reused or changed without touching requests already built.
        headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        body = builder.body;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private String body;

        public Builder() {
        }

        /**
         * The url is not checked here; a null url makes HttpClient report -1.
         */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /** Sets the header, replacing any value it had. A null value is skipped. */
        public Builder header(String name, String value) {
            if (name == null || value == null) {
                return this;
            }
            // Walks from the end so a removal doesn't shift indices still to be visited; names
            // match ignoring case. Example: [A, a, B] with header("A", x) gives [B, A: x].
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    headers.remove(i);
                }
            }
            headers.add(new String[] {name, value});
            return this;
        }

        /** Adds a value to the header, keeping the values it had. A null value is skipped. */
        public Builder addHeader(String name, String value) {
            if (name == null || value == null) {
                return this;
            }
            // Order is kept, so repeated names go out in the order they were added.
            headers.add(new String[] {name, value});
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
