/*
 * Runs each request as a task on a fixed pool. The task opens a connection, applies the timeout,
 * method, headers and body from Request, and reads the status and, for 200, the body. It then
 * reports the result to the callback. Every failure, including a bad URL or a body that cannot be
 * read, reaches the callback as a status code rather than an exception.
 */
package cn.rongcloud.rtc.media.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * Sends requests with HttpURLConnection on a small pool of background threads. The callback runs
 * on the pool thread: onResponse with the body for HTTP 200, onFailure with the status for any
 * other status, and onFailure(-1) when no answer came (refused, timed out, I/O error).
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    private static final int THREADS = 4;
    private static final HttpClient DEFAULT = new HttpClient();

    /** Connect and read timeout in ms; navigation may change it. */
    public int CONNECT_TIME_OUT = 10 * 1000;

    /**
     * Four threads at most; further requests wait in the pool's queue. Daemon threads don't keep
     * the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, runnable -> {
        Thread thread = new Thread(runnable, "rtc-http");
        thread.setDaemon(true);
        return thread;
    });

    public static HttpClient getDefault() {
        return DEFAULT;
    }

    public void request(final Request request, final ResultCallback callback) {
        executor.execute(() -> {
            int status;
            String body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                try {
                    // The field is read when each task runs, so a change applies to requests that
                    // start afterwards; the same value bounds both connecting and each read, 10 s
                    // by default.
                    connection.setConnectTimeout(CONNECT_TIME_OUT);
                    connection.setReadTimeout(CONNECT_TIME_OUT);
                    connection.setRequestMethod(request.method);
                    connection.setUseCaches(false);
                    for (String[] header : request.headers) {
                        connection.addRequestProperty(header[0], header[1]);
                    }
                    if (request.body != null) {
                        // JSON is the default type only when no header set one.
                        if (connection.getRequestProperty("Content-Type") == null) {
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        }
                        connection.setDoOutput(true);
                        byte[] bytes = request.body.getBytes(StandardCharsets.UTF_8);
                        // The length is the count of UTF-8 bytes, not chars: "é" is one char but
                        // two bytes.
                        connection.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    status = connection.getResponseCode();
                    // Only 200 reads a body; a 201 or 204 goes to onFailure with that code.
                    if (status == HttpURLConnection.HTTP_OK) {
                        body = read(connection.getInputStream());
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                FinLog.e(TAG, "request " + request.url + " failed: " + e);
                status = -1;
            }
            // Without a callback the request is still sent and the result is dropped.
            if (callback == null) {
                return;
            }
            if (status == HttpURLConnection.HTTP_OK) {
                callback.onResponse(body);
            } else {
                FinLog.e(TAG, "request " + request.url + " answered " + status);
                callback.onFailure(status);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public interface ResultCallback {
        void onResponse(String body);

        void onFailure(int code);
    }
}
