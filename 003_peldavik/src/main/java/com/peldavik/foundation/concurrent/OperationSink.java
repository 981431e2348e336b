package com.peldavik.foundation.concurrent;

/** Takes back a {@link RefCountedAction} backlog when it is closed. */
interface OperationSink {
    void returnBacklog(RefCountedAction backlog);
}
