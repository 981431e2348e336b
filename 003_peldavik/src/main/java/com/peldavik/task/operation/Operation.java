package com.peldavik.task.operation;

import com.peldavik.maintenance.progress.IdSource;

/**
 * One maintenance operation of a task, keyed by operation type, subject and endpoint. Its
 * {@link IdSource} counts it as in flight between start and finish, and forgets it on release.
 */
public class Operation {
    private final IdSource source;
    private final String operationId;
    private final String subject;
    private final String endpoint;
    private volatile long startedAtMs;

    public Operation(IdSource source, String operationId, String subject, String endpoint) {
        this.source = source;
        this.operationId = operationId;
        this.subject = subject;
        this.endpoint = endpoint;
    }

    /** The operation type name, used as request name in metrics. */
    public String getOperationId() {
        return operationId;
    }

    public String getSubject() {
        return subject;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** Start of the current request in ms, 0 while none is in flight. */
    public long getStartedAtMs() {
        return startedAtMs;
    }

    public void onRequestStarted() {
        startedAtMs = System.currentTimeMillis();
        source.started(this);
    }

    public void onRequestFinished() {
        startedAtMs = 0;
        source.finished(this);
    }

    public void release() {
        source.released(this);
    }

    @Override
    public String toString() {
        return operationId + "(" + subject + "@" + endpoint + ")";
    }
}
