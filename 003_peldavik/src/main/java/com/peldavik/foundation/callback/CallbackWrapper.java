package com.peldavik.foundation.callback;

import com.peldavik.foundation.async.Callback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passes only the first outcome on to the wrapped callback; later successes or failures are
 * dropped, so a callback reached on several paths is completed once.
 */
public class CallbackWrapper<T, E> extends Callback<T, E> {

    private final Callback<T, E> delegate;
    private final AtomicBoolean done = new AtomicBoolean();

    public CallbackWrapper(Callback<T, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(T result) {
        if (done.compareAndSet(false, true)) {
            delegate.onSuccess(result);
        }
    }

    @Override
    public void onFailure(E error) {
        if (done.compareAndSet(false, true)) {
            delegate.onFailure(error);
        }
    }
}
