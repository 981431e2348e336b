/*
 * Runs a command with the worker flag set on the current thread, so
 * TaskExecutor.assertWorkerThread passes inside it. Any Throwable goes to ErrorReporter instead of
 * escaping, and the flag is cleared afterwards, on failure too.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.ErrorReporter;

class WorkerThreadRunnable implements Runnable {

    final TaskExecutor owner;
    final Runnable command;

    WorkerThreadRunnable(TaskExecutor owner, Runnable command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        TaskExecutor.workerFlag.set(Boolean.TRUE);
        try {
            command.run();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            TaskExecutor.workerFlag.remove();
        }
    }
}
