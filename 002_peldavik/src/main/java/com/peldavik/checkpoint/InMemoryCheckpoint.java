/*
 * Holds the database, its state snapshot and two LSNs of a checkpoint until it is written. All
 * fields are final and read through getters. The constructor is package-private, so only this
 * package creates one.
 */
package com.peldavik.checkpoint;

import com.peldavik.db.database.Database;
import com.peldavik.db.database.DatabaseState;
import com.peldavik.db.log.LogSequenceNumber;

/** A checkpoint whose state was taken at commit time and waits to be written. */
public class InMemoryCheckpoint {
    private final Database database;
    private final DatabaseState state;
    private final LogSequenceNumber lsn;
    private final LogSequenceNumber sourceLsn;

    /**
     * Has no null checks: each argument is stored and later returned exactly as passed.
     */
    InMemoryCheckpoint(Database database, DatabaseState state, LogSequenceNumber lsn, LogSequenceNumber sourceLsn) {
        this.database = database;
        this.state = state;
        this.lsn = lsn;
        this.sourceLsn = sourceLsn;
    }

    public Database getDatabase() {
        return database;
    }

    public DatabaseState getState() {
        return state;
    }

    public LogSequenceNumber getLsn() {
        return lsn;
    }

    public LogSequenceNumber getSourceLsn() {
        return sourceLsn;
    }
}
