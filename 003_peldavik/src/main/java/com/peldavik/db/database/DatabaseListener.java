package com.peldavik.db.database;

/** Sees the state of a database before a checkpoint of it is created, and may amend it. */
public interface DatabaseListener {
    void apply(DatabaseState state);
}
