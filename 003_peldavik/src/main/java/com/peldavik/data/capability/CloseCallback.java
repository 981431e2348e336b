package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the results of the close steps of a deleted file; when all have answered, the close
 * is completed through the close handle (with the first error, if any).
 */
class CloseCallback extends ResultHandler {
    private final OpenFileTable table;
    private final AtomicInteger remaining;
    private final CloseHandle closeHandle;
    private volatile Object error;

    CloseCallback(OpenFileTable table, int steps, CloseHandle closeHandle) {
        this.table = table;
        this.remaining = new AtomicInteger(steps);
        this.closeHandle = closeHandle;
    }

    @Override
    public void handleResult(Object result) {
        step();
    }

    @Override
    public void accept(Object error) {
        if (this.error == null) {
            this.error = error;
        }
        step();
    }

    private void step() {
        if (remaining.decrementAndGet() == 0) {
            if (error == null) {
                closeHandle.succeed(null);
            } else {
                closeHandle.fail(error);
            }
        }
    }
}
