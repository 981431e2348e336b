package com.peldavik.data.objectloader;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.HashSet;
import java.util.Set;

/**
 * One loadObjects call: the object versions to load for a file. Its reads are started one ref
 * after the other; it is answered once all of its objects are there, or with the first failure.
 */
final class ObjectLoadRequest {
    final FileLoadState state;
    final ObjectVersionRef[] refs;
    final ReplicationMode mode;
    final long startTime;
    private final DeviceThrottle throttle;
    private final ResultHandler handler;
    /** The objects not loaded yet. */
    private final Set<Long> missing = new HashSet<>();
    private int next;
    private boolean answered;
    private boolean finished;

    ObjectLoadRequest(FileLoadState state, ObjectVersionRef[] refs, ReplicationMode mode, long startTime,
            DeviceThrottle throttle, ResultHandler handler) {
        this.state = state;
        this.refs = refs;
        this.mode = mode;
        this.startTime = startTime;
        this.throttle = throttle;
        this.handler = handler;
        for (ObjectVersionRef ref : refs) {
            missing.add(ref.getObjectNumber());
        }
    }

    /** The next object whose read is to be started. */
    ObjectVersionRef nextRef() {
        return refs[next++];
    }

    /** The objects whose reads are not started yet. */
    int remaining() {
        return refs.length - next;
    }

    boolean needs(long objectNumber) {
        return missing.contains(objectNumber);
    }

    /** The object is there; true once the request has all its objects. */
    boolean objectLoaded(long objectNumber) {
        missing.remove(objectNumber);
        if (missing.isEmpty() && !answered) {
            answered = true;
            handler.succeed(null);
            return true;
        }
        return false;
    }

    /** Answers the request with the error (once). */
    void fail(RPC$RPCHeader$ErrorResponse error) {
        if (!answered) {
            answered = true;
            handler.fail(error);
        }
    }

    /** The request is done with: its objects no longer count on the device throttle. */
    void finish() {
        if (!finished) {
            finished = true;
            throttle.removeRequests(refs.length);
        }
    }

    boolean isFinished() {
        return finished;
    }

    @Override
    public String toString() {
        return state.getFileId() + " " + missing.size() + "/" + refs.length + " missing (" + mode + ")";
    }
}
