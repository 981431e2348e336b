package com.peldavik.db;

/** A task of one database that runs asynchronously on an executor. */
public abstract class AsyncTask<E> extends KeyedTask<E> {
    protected AsyncTask(String databaseName) {
        super(databaseName);
    }
}
