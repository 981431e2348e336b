package com.peldavik.foundation.concurrent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This queue is an in-order append list with a return-all semantic.
 * It builds a queue by successively prepending nodes to a linked list
 * that is swapped atomically. If there are too many elements or the queue
 * has been terminated, insertions are rejected and reported by return values.
 */
public class LockFreeQueue implements Iterable {
    
    /**
     * Returned by offer for the first element put into an idle queue, instead of its position 0.
     */
    public final static int ADDED_TO_IDLE = -1;
    
    public final static int REJECTED_FULL = -2;
    
    public final static int REJECTED_TERMINATED = -3;
    
    /**
     * Sentinels are compared by identity; their value is null and they never hold an element.
     */
    private final static QueueNode IDLE_SENTINEL = new QueueNode(null, ADDED_TO_IDLE);
    
    private final static QueueNode TERMINATED_SENTINEL = new QueueNode(null, REJECTED_TERMINATED);
    
    /**
     * Holds the newest node; next links lead to older nodes, so the list is in reverse insertion
     * order.
     */
    private final AtomicReference head;
    private final int capacity;
    /**
     * Creates a new queue that limits size of individual lists to at maximum
     * Integer.MAX_VALUE.
     */
    public LockFreeQueue() {
        this(Integer.MAX_VALUE);
    }
    /**
     * A new queue that is limited to capacity elements.
     * @param capacity>0
     */
    public LockFreeQueue(int capacity) {
        assert (capacity > 0);
        this.capacity = capacity;
        // Starts idle. A null head is treated as holding no elements, but it does not count as
        // idle for offer's return value.
        head = new AtomicReference<>(IDLE_SENTINEL);
    }
    
    /**
     * @return true if the queue holds no unconsumed element.
     */
    public boolean isEmpty() {
        QueueNode node = (QueueNode) head.get();
        if (isIdleOrTerminated(node)) {
            return true;
        }
        // ignore the node if as already been read
        while (true) {
            // Walks from newest to oldest; the first unconsumed node makes the queue non-empty.
            if (node.consumed == false) {
                return false;
            }
            node = node.next;
            // end of list
            if (node == null) {
                return true;
            }
        }
    }

    /**
     * @return number of unconsumed elements; 0 if the queue is idle or terminated.
     */
    public int size() {
        int size = 0;
        QueueNode node = (QueueNode) head.get();
        if (node == null || node == IDLE_SENTINEL || node == TERMINATED_SENTINEL) {
            return 0;
        }
        while (true) {
            if (node.consumed == false) {
                size++;
            }
            node = node.next;
            // end of list
            if (node == null) {
                return size;
            }
        }
    }
    
    /**
     * Check if Terminated.
     * @return true if queue is terminated.
     */
    public boolean isTerminated() {
        return this.head.get() == TERMINATED_SENTINEL;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Iterator iterator() {
        // Iterates a snapshot taken now. Later offers are not visible, and nothing is removed from
        // the queue.
        QueueNode node = (QueueNode) this.head.get();
        List list = toList(node);
        return list.iterator();
    }

    /**
     * Insert an element in the Queue.<br>
     * - If the Queue is terminated the element is rejected (REJECTED_TERMINATED).<br>
     * - If the Queue is idle return ADDED_TO_IDLE.<br>
     * - If the Queue capacity is exceeded the element is rejected (REJECTED_FULL).<br>
     * - Otherwise the position of the element is returned.<br>
     * @param value
     * @return non-negative (position),
     * -1(added to idle queue),
     * -2(capacity exhausted) or
     * -3(queue terminated).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int offer(Object value) {
        if (value == null) {
            throw new NullPointerException("Queue does not support null values.");
        }
        QueueNode old;
        // Created once and reused across CAS retries; position and next are overwritten on every
        // attempt.
        QueueNode node = new QueueNode(value);
        do {
            old = (QueueNode) head.get();
            // terminated status hides all other states
            if (old == TERMINATED_SENTINEL) {
                return REJECTED_TERMINATED;
            }
            // Both null and idle give position 0, but only the idle sentinel makes offer return
            // ADDED_TO_IDLE. After takeAll leaves null, the next offer returns 0.
            if (old == null || old == IDLE_SENTINEL) {
                node.position = 0;
                node.next = null;
            } else if (!isIdleOrTerminated(old)) {
                // not first element, so increase position
                if (old.position + 1 == this.capacity) {
                    // Positions start at 0: with capacity 3, the offers at positions 0, 1 and 2
                    // succeed and the fourth is rejected here.
                    return REJECTED_FULL;
                }
                node.position = old.position + 1;
                node.next = old;
            }
        } while (!casHead(old, node));
        // return -1 (idle insert) or the insert position (>=0) for other cases.
        return old == IDLE_SENTINEL ? ADDED_TO_IDLE : node.position;
    }

    /**
     * Take all elements contained so far.
     * @return the items in the List container, if none returns Collection.emptyList().
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List takeAll() {
        QueueNode node;
        while (true) {
            node = (QueueNode) head.get();
            // never revive the terminated state
            if (node == TERMINATED_SENTINEL) {
                // A terminated queue stays terminated and yields an empty list.
                break;
            }
            // An idle head is swapped for itself, keeping the queue idle. A list is swapped for
            // null, an empty state that is not idle.
            if (casHead(node, node == null || node == IDLE_SENTINEL ? IDLE_SENTINEL : null)) {
                if (isIdleOrTerminated(node)) {
                    return Collections.emptyList();
                }
                List list = toList(node);
                // A list holding only consumed nodes is dropped. The next pass finds null, sets
                // the queue idle and returns an empty list.
                if (list.isEmpty() == false) {
                    return list;
                }
            }
        }
        return Collections.emptyList();
    }
    /**
     * same as takeAll, but also terminates the queue. Later insertions
     * are rejected.
     * @return the items in the List container, if none returns Collection.emptyList().
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List drainAndTerminate() {
        QueueNode old;
        do {
            // Replaces any state, including an already terminated one; draining a terminated queue
            // returns an empty list.
            old = (QueueNode) head.get();
        } while (!casHead(old, TERMINATED_SENTINEL));
        return toList(old);
    }
    private boolean casHead(QueueNode expect, QueueNode update) {
        // These rules are only checked when assertions are enabled; compareAndSet itself does not
        // enforce them.
        assert (expect != TERMINATED_SENTINEL || update == TERMINATED_SENTINEL)
            : "A terminated queue must not become reinstantiated.";
        assert (update != IDLE_SENTINEL || expect == null || expect == IDLE_SENTINEL)
             : "Must not set the queue idle if it's not currently empty.";
        return head.compareAndSet(expect,update);
    }
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static List toList(QueueNode node) {
        if (isIdleOrTerminated(node)) {
            return Collections.emptyList();
        }
        // The head's position plus one is the node count, e.g. position 4 means five nodes.
        // Filling from the back restores insertion order.
        Object[] elements = new Object[node.position + 1];
        int idx = elements.length;
        for (int i = node.position; i >= 0; i--) {
            assert(node.position == i);
            assert(node.value != null);
            if (node.consumed == false) {
                idx--;
                elements[idx] = node.value;
            }
            node = node.next;
        }
        List list = Arrays.asList(elements);
        // Consumed nodes leave empty slots at the front. For example, 5 nodes with 2 consumed end
        // at idx 2, and the last 3 slots are kept.
        if (idx > 0) {
            list = list.subList(idx, elements.length);
        }
        return Collections.unmodifiableList(list);
    }
    private static boolean isIdleOrTerminated(QueueNode node) {
        return node == null || node == IDLE_SENTINEL || node == TERMINATED_SENTINEL;
    }
}
