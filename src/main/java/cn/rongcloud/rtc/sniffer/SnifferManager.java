/*
 * Runs each sniff as a task on one daemon thread, so requests are handled one after another, never
 * block the caller and don't keep the process alive. A task resolves the host and probes each
 * address in turn. It keeps successful ones in two parallel lists sorted by connect time, then
 * reports through the listener from that same thread.
 */
package cn.rongcloud.rtc.sniffer;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * Sniffs a media server: its host name is resolved to all of its addresses, each address gets a
 * TCP connect to the server's port, and the ones that answer are ordered by connect time. The
 * result holds one url per reachable address ("http://10.0.0.2:80", with the url's path if any),
 * so each can be used in place of the sniffed url. An https url keeps its host name, as its
 * certificate names the host, so it yields at most that one url.
 */
public class SnifferManager {

    private static final String TAG = "SnifferManager";
    /**
     * Per-address connect timeout; since probes run one at a time, N unreachable addresses can
     * take up to N times this.
     */
    private static final int PROBE_TIME_OUT = 3000; // ms
    private static final SnifferManager INSTANCE = new SnifferManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rtc-sniffer");
        thread.setDaemon(true);
        return thread;
    });

    public static SnifferManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sniffs url (e.g. "https://host:port") on a background thread and calls the listener there.
     * onFailed is called when the url cannot be read or resolved or no address answers.
     */
    public void snifferServer(final String url, final SnifferListener listener) {
        executor.execute(() -> {
            List<String> hosts = new ArrayList<>();
            List<Long> times = new ArrayList<>();
            try {
                URL server = new URL(url);
                // An explicit port wins; otherwise the scheme's default, 443 for https and 80 for
                // http.
                int port = server.getPort() != -1 ? server.getPort() : server.getDefaultPort();
                boolean keepName = "https".equalsIgnoreCase(server.getProtocol());
                // A resolve failure throws to the outer catch with hosts still empty, which leads
                // to onFailed.
                for (InetAddress address : InetAddress.getAllByName(server.getHost())) {
                    long start = System.nanoTime();
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, port), PROBE_TIME_OUT);
                    } catch (Exception e) {
                        FinLog.i(TAG, "sniff " + address + ":" + port + " failed: " + e.getMessage());
                        continue;
                    }
                    long time = System.nanoTime() - start;
                    String host = keepName ? server.getHost() : address.getHostAddress();
                    if (!keepName && address instanceof Inet6Address) {
                        host = "[" + host + "]";
                    }
                    String base = server.getProtocol() + "://" + host + ":" + port + server.getPath();
                    // With https every address gives the same base, so only the first reachable
                    // one is kept; repeated addresses are dropped the same way.
                    if (hosts.contains(base)) {
                        continue;
                    }
                    // Insert by connect time; equal times keep the resolver's order.
                    int i = 0;
                    // Example: times [5, 9] and a new 9 ms probe stop at index 2, giving [5, 9,
                    // 9]; a 7 ms probe goes in at index 1.
                    while (i < times.size() && times.get(i) <= time) {
                        i++;
                    }
                    times.add(i, time);
                    hosts.add(i, base);
                }
            } catch (Exception e) {
                FinLog.e(TAG, "sniff " + url + " failed: " + e.getMessage());
            }
            // Without a listener the probes still run; only the result is dropped.
            if (listener == null) {
                return;
            }
            if (hosts.isEmpty()) {
                listener.onFailed();
            } else {
                FinLog.i(TAG, "sniff " + url + " ordered: " + hosts);
                listener.onSuccess(new SnifferInfo(hosts));
            }
        });
    }
}
