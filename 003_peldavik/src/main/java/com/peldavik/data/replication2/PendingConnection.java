package com.peldavik.data.replication2;

/** The replica role of a file whose role is not known yet. */
final class PendingConnection {
    private PendingConnection() {
    }

    static ReplicaConnection create() {
        return new WaitForLeaseHandler(FileState.UNKNOWN);
    }
}
