package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.Collection;

/**
 * Queued form of replicateCollection, used when the primary connection was not ready. It runs
 * without a lock request.
 */
class CollectionReplicationOperation extends PrimaryOperation {

    final FileLocation fileStream;
    final Collection collection;
    final ReplicationHandler owner4;

    CollectionReplicationOperation(ReplicationHandler callback, CapabilityRequest objectId, ResultHandler loader,
            FileLocation block, Collection collectionState) {
        super(callback, objectId, loader);
        this.owner4 = callback;
        this.fileStream = block;
        this.collection = collectionState;
    }

    @Override
    void executeLocally() {
        // Runs on the connection set by prepare. Quorum failures reach the callback as a key set.
        getReplica().replicateCollection(fileStream, collection,
                new CollectionForwardingCallback(this, getCallback()), getContext());
    }
}
