/*
 * Serializes actions: offer enqueues an action and tries to start one, and each action's
 * completion frees the slot and starts the next.
 */
package cn.rongcloud.rtc.engine.action;

import java.util.ArrayDeque;
import java.util.Queue;

/** Runs one action at a time, in order; the next starts when one ends. Used on the engine thread. */
public class PubSubActionQueue {
    private final Queue<PubSubAction> actions = new ArrayDeque<>();
    private PubSubAction running;

    public void offer(PubSubAction action) {
        actions.add(action);
        next();
    }

    /** Drops the waiting actions; one already running still ends with its callback. */
    public void clear() {
        actions.clear();
        running = null;
    }

    private void next() {
        if (running != null || actions.isEmpty()) {
            return;
        }
        PubSubAction action = actions.poll();
        running = action;
        action.run(() -> {
            // A stale completion is ignored: if clear ran and B started after A, A ending finds
            // running == B and does nothing.
            if (running == action) {
                running = null;
                next();
            }
        });
    }
}
