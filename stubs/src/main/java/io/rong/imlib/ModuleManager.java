/*
 * Stand-in for the IM client library's module manager (the maker's library is not served):
 * modules register routers, and each received message is offered to them in turn.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {
    private static final List<MessageRouter> ROUTERS = new CopyOnWriteArrayList<>();

    /** Takes a received message; true when it was this router's. */
    public interface MessageRouter {
        boolean onReceived(Message message);
    }

    public static void addMessageRouter(MessageRouter router) {
        ROUTERS.add(router);
    }

    public static void removeMessageRouter(MessageRouter router) {
        ROUTERS.remove(router);
    }

    /** Offers a received message to the routers until one takes it. */
    static void route(Message message) {
        for (MessageRouter router : ROUTERS) {
            if (router.onReceived(message)) {
                return;
            }
        }
    }
}
