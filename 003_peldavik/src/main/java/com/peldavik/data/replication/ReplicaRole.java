package com.peldavik.data.replication;

import com.peldavik.data.replication2.FileState;

/** The replica role an operation needs from the file's connection (ANY: whatever it has). */
public enum ReplicaRole {
    ANY, PRIMARY, BACKUP, FAILED, WAIT_FOR_LEASE;

    /** Whether a connection in the given state has this role. */
    public boolean matches(FileState state) {
        return this == ANY || name().equals(state.name());
    }
}
