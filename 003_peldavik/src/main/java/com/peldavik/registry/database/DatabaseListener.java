package com.peldavik.registry.database;

import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.db.replication.ReplicaSet;

/**
 * Told when this registry replica becomes primary (its database active) or stops being primary,
 * and when the replica set changes.
 */
public interface DatabaseListener {
    /**
     * The default hands the new state on to {@link #onPublishStateChanged} (with the sequence
     * number the database is at) and then to {@link #onActiveChanged}.
     */
    default void onPrimaryChanged(boolean isPrimary, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        onPublishStateChanged(isPrimary, sequenceNumber);
        onActiveChanged(isPrimary);
    }

    /** Whether changes are to be published from now on, and the sequence number they start at. */
    default void onPublishStateChanged(boolean shouldPublish, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    }

    default void onActiveChanged(boolean isActive) {
    }

    default void onReplicaSetChanged(ReplicaSet replicas, boolean isPrimary) {
    }
}
