/*
 * Thread body for an OperationExecutor. It joins the executor's worker group, then takes and
 * dispatches requests until interrupted; other errors are reported and the loop continues.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorReporter;

class Worker extends ThreadBase {
    /**
     * Volatile because failStalled reads it from another thread.
     */
    private volatile Request2 currentOperation;
    final OperationExecutor executor;

    Worker(OperationExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        executor.group.addWorker(this);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                executor.takeNext(this);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
    }

    void setOperation(Request2 operation) {
        this.currentOperation = operation;
    }

    void clearOperation() {
        this.currentOperation = null;
    }

    Request2 findStalledOperation(final long now, final long stalledTimeNanos) {
        final Request2 current = currentOperation;
        if (current == null) {
            return null;
        }
        // isOverdue is asked about the cutoff now minus stalledTimeNanos. The field is then read
        // again, so a request that finished meanwhile is not returned.
        if (isOverdue(now - stalledTimeNanos)) {
            // double check that the operation is still the same
            return currentOperation == current ? current : null;
        } else {
            return null;
        }
    }
}
