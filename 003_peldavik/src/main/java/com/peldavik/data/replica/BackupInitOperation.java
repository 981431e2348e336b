/*
 * Wraps a pushBackupInit call so it can wait in the file's queue. When the queue runs it,
 * BackupOperation.run first checks the replica, and executeLocally then passes the stored
 * initialization state to the owning handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;

/** Queued form of pushBackupInit. */
class BackupInitOperation extends BackupOperation {
    final ReplicationHandler handler;
    final STORAGESERVICEREPLICATION$BackupInitializationState state;

    BackupInitOperation(ReplicationHandler owner, CapabilityRequest file, ResultHandler callback, STORAGESERVICEREPLICATION$BackupInitializationState state) {
        super(owner, file, callback);
        // The same object as the inherited owner, kept with the ReplicationHandler type that
        // pushBackupInit needs.
        this.handler = owner;
        this.state = state;
    }

    @Override
    void executeLocally() {
        handler.pushBackupInit(file, state, getCallback(), getContext());
    }
}
