/*
 * Queued form of a forced backup reset, created by ReplicationHandler.pushBackupReset when it
 * cannot push the reset straight away. When run, it hands the stored reset state and priority to
 * pushBackupResetTo, using the replica and context the operation was prepared with.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;

class BackupResetOperation extends BackupOperation {

    final STORAGESERVICEREPLICATION$BackupResetState state;
    /**
     * Priority chosen on the receiving thread when the reset arrived, not when the operation runs.
     */
    final ReplicationMode priority;
    final ReplicationHandler owner;

    BackupResetOperation(ReplicationHandler owner, CapabilityRequest objectId, ResultHandler callback,
            STORAGESERVICEREPLICATION$BackupResetState backupResetState, ReplicationMode priority) {
        super(owner, objectId, callback);
        this.owner = owner;
        this.state = backupResetState;
        this.priority = priority;
    }

    @Override
    void executeLocally() {
        owner.pushBackupResetTo(getReplica(), file, state, priority, getCallback(), getContext());
    }
}
