package com.peldavik.flease.queue;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/** A bounded queue holding the most recent actions. */
public class ActionQueue implements Iterable<QueuedAction> {
    // The maximum number of actions kept in the queue.
    public static final int CAPACITY = 50;

    /**
     * The queue is bounded, so offer returns false instead of growing past CAPACITY.
     */
    private Queue<QueuedAction> queue = new LinkedBlockingQueue<QueuedAction>(CAPACITY);

    public void enqueue(QueuedMessage m) {
        enqueue(m, null);
    }
    public void enqueue(QueuedMessage m, String comment) {
        QueuedAction a = new QueuedAction(m, comment);

        // Throw away the oldest actions until the new one fits.
        while (!queue.offer(a)) {
            queue.remove();
        }
    }

    @Override
    public Iterator<QueuedAction> iterator() {
        // Iterates from oldest to newest.
        return queue.iterator();
    }

    /** Visual dump of the content. */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("actions:[");
        for (Iterator<QueuedAction> i = iterator(); i.hasNext();) {
            QueuedAction a = i.next();
            b.append(a);
            if (i.hasNext()) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }
}
