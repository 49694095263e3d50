/*
 * Read-only result that SnifferManager builds in probe order.
 */
package cn.rongcloud.rtc.sniffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a sniff found: the reachable server addresses, fastest first. */
public class SnifferInfo {

    private final List<String> orderedHosts;

    SnifferInfo(List<String> orderedHosts) {
        // Copies and then wraps the list, so later changes to the sniffer's list don't show and
        // callers cannot modify it.
        this.orderedHosts = Collections.unmodifiableList(new ArrayList<>(orderedHosts));
    }

    /** Base addresses in the form of the sniffed url (scheme, address and port), fastest first. */
    public List<String> getOrderedHosts() {
        return orderedHosts;
    }
}
