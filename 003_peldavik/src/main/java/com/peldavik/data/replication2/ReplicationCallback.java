package com.peldavik.data.replication2;

/** Receives the outcome of a replicated operation (its result, or its error). */
public abstract class ReplicationCallback<T> extends ResponseHandler<T> {
}
