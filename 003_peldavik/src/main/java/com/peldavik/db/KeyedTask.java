package com.peldavik.db;

/**
 * A task that belongs to a key (a database or volume name); executors run the tasks of one key in
 * submission order. If the task cannot be run, it gets the error instead.
 */
public abstract class KeyedTask<E> implements Runnable {
    private final String key;

    protected KeyedTask(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Called instead of run when the task is rejected. */
    public void onError(E error) {
        handleErrorResponse(error);
    }

    public void handleErrorResponse(E error) {
    }
}
