/*
 * Wraps a bounded ArrayBlockingQueue and reports every enqueue, dequeue, batch drain and rejection
 * to a QueueMetrics observer. close() only stops new offers: take, poll and drainAll keep working
 * on what is already queued. sizeByPriority reports the whole content under the single priority 0.
 */
package com.peldavik.foundation.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

public class SinglePriorityQueue implements BlockingSource {

    private final QueueMetrics observer;
    private final ArrayBlockingQueue queue;
    private volatile boolean closed;

    public SinglePriorityQueue(int capacity, QueueMetrics observer) {
        this.observer = observer;
        this.queue = new ArrayBlockingQueue(capacity);
    }

    public boolean offer(Object o) {
        // Reject early once the queue has been closed.
        if (closed) {
            observer.onQueueFull();
            return false;
        }
        // The size is read before the insert, so onEnqueue gets the depth just before this
        // element; concurrent calls may change it in between.
        int size = queue.size();
        if (queue.offer(o)) {
            observer.onEnqueue(size);
            return true;
        } else {
            observer.onQueueFull();
            return false;
        }
    }

    @Override
    public Object take() throws InterruptedException {
        // Blocks until an element arrives, so onDequeue runs only after something has really been
        // removed.
        Object o = queue.take();
        observer.onDequeue();
        return o;
    }

    public Object poll() {
        Object o = queue.poll();
        if (o != null) {
            observer.onDequeue();
        }
        return o;
    }

    boolean isEmpty() {
        return queue.isEmpty();
    }

    int size() {
        return queue.size();
    }

    public List drainAll() {
        List l = new ArrayList();
        queue.drainTo(l);
        // Called even when nothing was drained, in which case the batch size is 0.
        observer.onDequeueBatch(l.size());
        return l;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public Map sizeByPriority() {
        Map m = new TreeMap();
        // Every element is stored under key 0, because this queue has just one priority level.
        m.put(0, (long) size());
        return m;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SinglePriorityQueue:");
        sb.append(queue.toString());
        return sb.toString();
    }
}
