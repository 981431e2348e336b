package com.peldavik.foundation.concurrent;

/** A node of {@link LockFreeStack}. */
class StackNode {
    final Object value;
    StackNode next;

    StackNode(Object value) {
        this.value = value;
    }
}
