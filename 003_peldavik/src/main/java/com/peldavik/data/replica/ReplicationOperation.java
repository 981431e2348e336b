/*
 * Shared state of a queued replication operation. The file and result handler are fixed at
 * construction; the replica and context are supplied later by prepare. prepare must be called
 * before run uses getReplica or getContext, and their asserts check that order. The replica state
 * is optional; ReplicaErrorHandler reads it to prefer local device errors.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Base class to reuse moving operations to a special thread model.
 */
public abstract class ReplicationOperation implements Runnable {

    protected final CapabilityRequest file;
    private final ResultHandler callback;
    /**
     * Set through setReplicaState and may stay null, which ReplicaErrorHandler treats as having no
     * local error.
     */
    private QuorumError replicaState;
    private ReplicaConnection replica;
    private OperationContext context;

    ReplicationOperation(CapabilityRequest file, ResultHandler callback) {
        assert callback != null;
        assert file != null;
        this.file = file;
        this.callback = callback;
    }

    public void setReplicaState(QuorumError replicaState) {
        this.replicaState = replicaState;
    }

    /**
     * Both arguments must be non-null. Calling it again replaces the replica and context.
     */
    public void prepare(ReplicaConnection connection, OperationContext context) {
        assert connection != null;
        assert context != null;
        this.context = context;
        this.replica = connection;
    }

    public ResultHandler getCallback() {
        return callback;
    }

    QuorumError getReplicaState() {
        return replicaState;
    }

    protected ReplicaConnection getReplica() {
        assert replica != null : this + " operation was executed before the handler was set!";
        return replica;
    }

    protected OperationContext getContext() {
        assert context != null : this + " operation was executed before the context was set!";
        return context;
    }
}
