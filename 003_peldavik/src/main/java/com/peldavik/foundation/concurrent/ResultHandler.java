package com.peldavik.foundation.concurrent;

/**
 * Success goes to handleResult and failure goes to accept. Both entry points are final.
 *
 * <p>T is the result type and E the error type. A subclass overrides handleResult/accept or one
 * of the named hooks: success passes handleResult, onSuccess, onResult, onComplete, handleSuccess,
 * onCopyDone, sendResult; failure passes accept, onFailure, onError, handleError, handleFailure,
 * onCopyResult, sendError, onConnectionClosed. Each hook hands on to the next, so the hook a
 * subclass overrides receives the outcome; without one, the outcome is dropped.
 */
@SuppressWarnings("unchecked")
public abstract class ResultHandler<T, E> implements ResultConsumer {

    public final void succeed(Object result) {
        handleResult((T) result);
    }

    public void handleResult(T result) {
        onSuccess(result);
    }

    /** The same as {@link #succeed(Object)}. */
    public final void complete(Object result) {
        handleResult((T) result);
    }

    public final void fail(Object result) {
        accept(result);
    }

    @Override
    public void accept(Object error) {
        onFailure((E) error);
    }

    public void cancel() {
        // No action by default, can be overridden by subclasses.
    }

    public void onSuccess(T result) {
        onResult(result);
    }

    public void onResult(T result) {
        onComplete(result);
    }

    public void onComplete(T result) {
        handleSuccess(result);
    }

    public void handleSuccess(T result) {
        onCopyDone(result);
    }

    public void onCopyDone(T result) {
        sendResult(result);
    }

    public void sendResult(T result) {
    }

    public void onFailure(E error) {
        onError(error);
    }

    public void onError(E error) {
        handleError(error);
    }

    public void handleError(E error) {
        handleFailure(error);
    }

    public void handleFailure(E error) {
        onCopyResult(error);
    }

    public void onCopyResult(E error) {
        sendError(error);
    }

    public void sendError(E error) {
        onConnectionClosed(null);
    }

    /** The connection the operation ran on was lost; the failure hook of last resort. */
    public void onConnectionClosed(T result) {
    }
}
