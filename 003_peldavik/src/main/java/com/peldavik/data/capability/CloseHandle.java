package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.TaskFuture;

import java.util.concurrent.Semaphore;

/**
 * The right to close an open file, taken by tryClose. Released, the file stays open; completed
 * (as the handler of the close steps), the file leaves the table and the caller is told.
 */
public class CloseHandle extends ResultHandler {
    private final CapabilityRequest file;
    private final OpenFileTable table;
    private final ResultHandler callback;
    private Semaphore permit;
    private TaskFuture pending;
    private boolean done;

    CloseHandle(CapabilityRequest file, OpenFileTable table, ResultHandler callback) {
        this.file = file;
        this.table = table;
        this.callback = callback;
    }

    /** A close in flight holds this permit until it is done. */
    public synchronized void attachPermit(Semaphore permit) {
        this.permit = permit;
    }

    /** A queued close step; cancelled when the close is given up. */
    public synchronized void attach(TaskFuture future) {
        this.pending = future;
    }

    /** Gives up closing: the file stays open. */
    public synchronized void release() {
        if (done) {
            return;
        }
        done = true;
        if (pending != null) {
            pending.cancel();
        }
        releasePermit();
        file.abortClose();
    }

    private void releasePermit() {
        if (permit != null) {
            permit.release();
            permit = null;
        }
    }

    @Override
    public void handleResult(Object result) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            releasePermit();
        }
        file.detach();
        table.removeOpenFile(file);
        if (callback != null) {
            callback.succeed(result);
        }
    }

    @Override
    public void accept(Object error) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            releasePermit();
        }
        file.detach();
        table.removeOpenFile(file);
        if (callback != null) {
            callback.fail(error);
        }
    }
}
