/*
 * Deferred collection replication, queued by ReplicationHandler.replicateCollection when the
 * primary replica is not yet ready. Because it extends PrimaryOperation, run checks the device and
 * replica before it calls executeLocally.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.Collection;

class CollectionReplicationOperation extends PrimaryOperation {

    final FileLocation location;
    final Collection collection;
    final ReplicationHandler handler;

    CollectionReplicationOperation(ReplicationHandler owner, CapabilityRequest file, ResultHandler callback,
            FileLocation location, Collection collectionState) {
        super(owner, file, callback);
        this.handler = owner;
        this.location = location;
        this.collection = collectionState;
    }

    @Override
    void executeLocally() {
        // Replicates the stored location and collection through the prepared replica; a quorum
        // failure reaches the caller through CollectionForwardingCallback.
        getReplica().replicateCollection(location, collection,
                new CollectionForwardingCallback(this, getCallback()), getContext());
    }
}
