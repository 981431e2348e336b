/*
 * Base class for this package's replication tasks. It stores a task name, fixes the priority at 0,
 * marks every task retryable, and gives subclasses a fresh OperationContext each time they report
 * a result.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.ResultHandler;

abstract class AbstractReplicaTask extends OperationTask {
    private final String taskName;

    /**
     * Without an explicit callback, the task reports to the NullSink instance.
     */
    AbstractReplicaTask(String taskName) {
        this(taskName, NullSink.getInstance());
    }

    AbstractReplicaTask(
            String taskName,
            ResultHandler callback) {
        super(callback);
        this.taskName = taskName;
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @SuppressWarnings("unchecked")
    protected OperationContext newResultContext() {
        return OperationContext.create();
    }
}
