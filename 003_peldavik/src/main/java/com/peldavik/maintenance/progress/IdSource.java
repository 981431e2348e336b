package com.peldavik.maintenance.progress;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.foundation.pbrpc.client.RpcResponseListener;
import com.peldavik.task.operation.Operation;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the operations of one task and keeps those that are in flight, so the progress can
 * report how many requests are outstanding and how many of them run long.
 */
public class IdSource {
    private final Set<Operation> inFlight = ConcurrentHashMap.newKeySet();

    public Operation create(String type, Object subject, String endpoint) {
        return new Operation(this, type, subjectString(subject), endpoint);
    }

    /** Devices the operation touches are part of its description only. */
    public Operation create(String type, Object subject, String endpoint, Collection<?> devices) {
        return new Operation(this, type, subjectString(subject) + " devices=" + devices, endpoint);
    }
    /**
     * Counts the operation as in flight until the returned handler completes, then completes the
     * given handler.
     */
    public ResultHandler createTaskCallback(String type, Object subject, Object endpoint, ResultHandler handler) {
        final Operation operation = create(type, subject, subjectString(endpoint));
        operation.onRequestStarted();
        return new ResultHandler() {
            @Override
            public void handleResult(Object result) {
                done();
                handler.succeed(result);
            }

            @Override
            public void accept(Object error) {
                done();
                handler.fail(error);
            }

            @Override
            public void cancel() {
                done();
                handler.cancel();
            }

            private void done() {
                operation.onRequestFinished();
                operation.release();
            }
        };
    }

    /**
     * Counts an RPC as in flight until its response arrives, then hands the response on.
     */
    public RpcListener createRequest(String opName, Object op, String target, String reason,
            RpcResponseListener listener) {
        final Operation operation = create(opName, reason, target);
        operation.onRequestStarted();
        return new RpcListener() {
            @Override
            public void onResponse(RpcControl control) {
                operation.onRequestFinished();
                operation.release();
                listener.onResponse(control);
            }
        };
    }

    /** As {@link #createTaskCallback}, for an operation on the given devices. */
    public ResultHandler createWithCallback(String type, Object subject, String endpoint, Collection<?> devices,
            ResultHandler handler) {
        return createTaskCallback(type, subjectString(subject) + " devices=" + devices, endpoint, handler);
    }

    public int getInFlightCount() {
        return inFlight.size();
    }

    /** Number of in-flight operations started more than thresholdMs ago. */
    public int getLongRunningCount(long thresholdMs) {
        final long limit = System.currentTimeMillis() - thresholdMs;
        int count = 0;
        for (Operation op : inFlight) {
            long started = op.getStartedAtMs();
            if (started > 0 && started < limit) {
                count++;
            }
        }
        return count;
    }

    public void started(Operation operation) {
        inFlight.add(operation);
    }

    public void finished(Operation operation) {
        inFlight.remove(operation);
    }

    public void released(Operation operation) {
        inFlight.remove(operation);
    }

    private static String subjectString(Object subject) {
        return subject instanceof ByteString ? ((ByteString) subject).toStringUtf8() : String.valueOf(subject);
    }
}
