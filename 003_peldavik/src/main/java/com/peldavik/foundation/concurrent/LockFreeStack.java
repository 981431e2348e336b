package com.peldavik.foundation.concurrent;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A stack whose head is changed only by compare-and-set, with a retry whenever another thread
 * changed it first. Pop returns null when empty, so a pushed null cannot be told apart from an
 * empty stack.
 */
public class LockFreeStack {
    AtomicReference head = new AtomicReference<StackNode>();

    public void push(Object value) {
        StackNode newHead = new StackNode(value);

        while (true) {
            StackNode currentHead = (StackNode) head.get();

            // Set the next pointer of the new node to the current head,
            // and if no one has changed the head, make the new node the head.
            // else, try again
            newHead.next = currentHead;

            if (head.compareAndSet(currentHead, newHead)) break;
        }
    }

    public Object pop() {
        while (true) {
            StackNode currentHead = (StackNode) head.get();

            // An empty list
            if (currentHead == null) {
                return null;
            } else {
                StackNode newHead = currentHead.next;
                // The compare-and-set fails if the head was pushed or popped since it was read;
                // the loop then retries with the new head.
                if (head.compareAndSet(currentHead, newHead)) return currentHead.value;
            }
        }
    }
}
