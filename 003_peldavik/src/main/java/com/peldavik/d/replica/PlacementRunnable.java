/*
 * Deferred call that asks the owner's placement service to update the replica set of the owner's
 * file stripe. It sends the replica set version, the deadline and the client options, and passes
 * the result to the stored callback.
 */
package com.peldavik.d.replica;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;

class PlacementRunnable implements Runnable {

    final FILEDATAMODEL$ReplicaSet replicaSet;
    final long deadline;
    final ResultHandler callback;
    final PlacementContext owner;

    PlacementRunnable(PlacementContext owner, FILEDATAMODEL$ReplicaSet replicaSet,
                      long deadline, ResultHandler callback) {
        this.owner = owner;
        this.replicaSet = replicaSet;
        this.deadline = deadline;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        // Only the version of replicaSet is sent; its other contents are not read here.
        owner.placementService.updateReplicaSet(
                owner.file.getVolumeId(),
                owner.file.getGlobalFileId(),
                owner.file.getSegmentOffset(),
                owner.file.getStripeId(),
                replicaSet.getVersion(),
                deadline,
                owner.clientOptions,
                callback);
    }
    
}
