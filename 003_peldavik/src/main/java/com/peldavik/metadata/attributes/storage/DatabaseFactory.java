package com.peldavik.metadata.attributes.storage;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.replication.ChangeListener;
import com.peldavik.db.replication.ReplicaSet;

/**
 * Names the database a replicated volume is received into, and creates it on the first change
 * that arrives for it.
 */
public class DatabaseFactory {
    final String volume;

    public DatabaseFactory(String volume) {
        this.volume = volume;
    }

    /** The listener that creates the database when the first transaction for it arrives. */
    public ChangeListener onFirstChange(ReplicaSet replicaSet, ResultHandler completion) {
        return new EmptyDatabaseInitializer(this, replicaSet, completion);
    }
}
