package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Tracks one replicated operation, keyed by replica. It finishes exactly once, through
 * callback.send on success or callback.handle on failure. Reports that arrive after that are
 * dropped.
 */
public class QuorumOperation extends ArrayMap {
    final ReplicatedFileBuilder config;
    
    public static final int initialCount = 0;
    
    /**
     * The shared mappers hold no state, so a single instance serves every operation.
     */
    public static ResultMapper nullResult() {
        return nullResult;
    }
    
    public static ResultMapper firstResult() {
        return firstResult;
    }
    
    public static ResultMapper identityResult() {
        return identityResult;
    }
    
    public static ResultMapper keyedResult(ConfigHelper key) {
        return new KeyedResultHandler(key);
    }

    /** The result of operations whose replicas answer nothing of interest. */
    public static ResultMapper defaultResultMapper() {
        return nullResult;
    }

    /** The result of the local replica. */
    public static ResultMapper localResultMapper(ConfigHelper localId) {
        return keyedResult(localId);
    }

    /** The results of all replicas, by replica. */
    public static ResultMapper replicaStateResultMapper() {
        return identityResult;
    }

    /** The result of the first replica that answered. */
    public static ResultMapper initialWriteResultMapper() {
        return firstResult;
    }
    
    private int successCount;
    private boolean finished;
    private boolean primaryAcked;
    private QuorumError errors;

    public QuorumOperation(ReplicatedFileBuilder config) {
        // The map is sized to hold one entry per replica.
        super(config.replicaCount);
        config.validate();
        this.config = config;
        if(Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, 
                    "Created quorum operation %s: #:%d q:%s", 
                    this, config.replicaCount, config.quorumSize);
        }
    }
    
    /**
     * Called to report a successful replica. Typically this is called within
     * the handler of the replica request.
     * 
     * @param replica The replica.
     * @param result The result of the operation.
     */
    public synchronized void onSuccess(ConfigHelper replica, Object result, OperationContext context) {
        if(Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, 
                    "success: (f:%s d:%s this:%s)", config.fileId, replica, this);
        }
        
        // Once finished, late replies are ignored, so the callback can never fire twice.
        if(finished) {
            return; // ignore
        }
        
        put(replica, result);
        successCount++;
        
        if(config.hasTarget() && replica.equals(config.target)) {
            // Note: the put above will replace any pre-existing entry with
            // the same replica.
            primaryAcked = true;
        }

        tryComplete(context);
    }

    /**
     * Called to report an error of a replica. Typically this method is called
     * within the handler of the replica request.
     * 
     * @param replica The replica.
     * @param error The error response from the replica.
     */
    public synchronized void onError(ConfigHelper replica, 
            RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        assert error != null;
        if(finished) {
            return; // ignore
        }
        
        if(Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, 
                    "At least one replica reported an error (f:%s d:%s error:%s this:%s)",
                    config.fileId, replica, TextFormat.shortDebugString(error), this);
        }
        
        // The error record is created lazily; null means no replica has reported an error yet.
        if(this.errors == null) {
            this.errors = new QuorumError(config.replicaCount);
        }
        
        // An error from the target is kept as the local error. That alone makes the operation fail
        // once it completes.
        if(config.hasTarget() && replica.equals(config.target)) {
            this.errors.setLocalError(error);
        }
        else {
            this.errors.putError(replica, error);
        }

        tryComplete(context);
    }
    
    /**
     * Returns the result handler for the replica.
     * 
     * @param replica The replica for which a callback must be created.
     * @return A result handler.
     */
    public ResultHandler getCallback(ConfigHelper replica) {
        return newReplicaCallback(replica);
    }

    public ResponseHandler getLocalCallback() {
        return newPrimaryCallback();
    }

    public ResultHandler newReplicaCallback(ConfigHelper replica) {
        // The target replica must use newPrimaryCallback, so that its reply sets primaryAcked.
        assert(!replica.equals(config.target));
        return new ReplicaCallback(this, replica);
    }

    /**
     * Returns the result handler for the primary replica.
     * 
     * @return A responder.
     */
    public ResponseHandler newPrimaryCallback() {
        assert(config.target != null);
        return new PrimaryCallback(this);
    }

    private synchronized void tryComplete(OperationContext ctx) {
        // With a target, nothing completes until the target has answered, whether with an ack or
        // with an error.
        if(config.hasTarget() && !primaryAcked && !hasErrors(this.errors)) {
            // primary ack not yet received and no local error reported,
            // so we wait
            return;
        }
        
        if(config.waitForAllReplicas) {
            if(this.successCount + countErrors(this.errors) < config.replicaCount) {
                return; // wait for remaining acks
            }
        }
        else if(successCount < config.quorumSize
                && countErrors(this.errors) <= (config.replicaCount - config.quorumSize)) {
            return; // wait for remaining acks/errors
        }

        assert !config.hasTarget() || primaryAcked || hasErrors(this.errors);

        // Success needs no local error and at most replicaCount - quorumSize errors. With 3
        // replicas and a quorum of 2, one remote error still succeeds, but two fail.
        if(!hasErrors(this.errors)
                && countErrors(this.errors) < (config.replicaCount - config.quorumSize + 1)) {
            assert config.waitForAllReplicas 
            ? successCount + countErrors(this.errors) >= config.replicaCount 
            : successCount >= this.config.quorumSize;
            assert !config.hasTarget() || primaryAcked;

            // Set before the callback runs. The lock is reentrant, so a report made from inside
            // the callback returns early instead of completing again.
            finished = true;

            if(Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, 
                        "Quorum operation '%s' finished successfull (f:%s)",
                        this.config.sourceAddress, config.fileId);
            }
            
            config.callback.send(this.config.resultMapper.map(this), ctx);
        }
        else {
            assert this.errors != null;

            finished = true;

            Logging.logMessage(Logging.LEVEL_WARN, this, 
                    "Quorum operation '%s' failed (f:%s quorum:%d #acks:%d #errs:%d)",
                    this.config.sourceAddress, config.fileId, 
                    this.config.quorumSize, successCount, countErrors(errors));

            config.callback.handle(this.errors, ctx);
        }
    }

    /**
     * This looks only at the target's local error, not at errors from other replicas.
     */
    private static final boolean hasErrors(QuorumError errors) {
        return (errors != null && errors.hasLocalError());
    }

    private static final int countErrors(QuorumError errors) {
        return (errors == null ? 0 : errors.getErrorCount());
    }

    private final static ResultMapper nullResult 
    = new NullResultHandler();

    private final static ResultMapper firstResult 
    = new FirstResultHandler();

    private final static ResultMapper identityResult 
    = new IdentityResultHandler();

    private static final String UNKNOWN_NAME = "unknown";
}
