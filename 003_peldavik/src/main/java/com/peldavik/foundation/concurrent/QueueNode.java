package com.peldavik.foundation.concurrent;

/**
 * A node of the linked list built by LockFreeQueue.
 */
class QueueNode {
    /** 
     * The value field must never be null. Null values may
     * only be used *internally*.
     */
    final Object value;
    /**
     * A reference to the next older element of the Queue.
     */
    QueueNode next;
    /**
     * position of this element within the list of elements
     */
    int position;
    
    /**
     * Consumed elements are skipped when the list is read.
     */
    boolean consumed;
    
    /**
     * Used for list nodes. offer sets position and next before the node is published through the
     * head CAS.
     */
    QueueNode(Object value) {
        this.value = value;
    }
    /**
     * Used for the sentinels, whose position doubles as offer's return code.
     */
    QueueNode(Object value, int position) {
        this.value = value;
        this.position = position;
    }
}
