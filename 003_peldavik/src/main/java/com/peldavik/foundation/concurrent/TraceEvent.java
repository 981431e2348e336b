/*
 * One trace entry whose final fields capture the message, its arguments, the creating thread's id
 * and nanoTime at construction.
 */
package com.peldavik.foundation.concurrent;

class TraceEvent {
    final long threadId;
    final String message;
    final Object[] args;
    final long timeNanos;

    TraceEvent(String message, Object[] args) {
        this.message = message;
        this.args = args;
        this.threadId = Thread.currentThread().getId();
        this.timeNanos = System.nanoTime();
    }
}
