package com.peldavik.snapshotdeletion;

/**
 * Releases the transaction, the pending operations and the snapshot iterator of a
 * {@link SnapshotDeletionTask}.
 */
class SnapshotCloseTask
        implements
        Runnable {

    final SnapshotDeletionTask owner;

    SnapshotCloseTask(SnapshotDeletionTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A committed transaction was already set to null, so only an uncommitted one is closed.
        if (owner.transaction != null) {
            owner.transaction.close();
            owner.transaction = null;
        }
        owner.pendingOperations.close();
        if (owner.snapshot != null) {
            owner.snapshot.close();
        }
    }
}
