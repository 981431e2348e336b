package com.peldavik.db;

/** A task run for a written log batch of one database. */
public abstract class BatchTask extends KeyedTask<Object> {
    protected BatchTask(String databaseName) {
        super(databaseName);
    }
}
