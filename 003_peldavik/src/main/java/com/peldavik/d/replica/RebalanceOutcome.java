/*
 * Mutable result record for one file's rebalance: cleared bytes, flags, a failure reason with
 * message, and an optional condition and descriptor. Fields are package-visible without
 * synchronization and are read through the getters.
 */
package com.peldavik.d.replica;

import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;

import java.util.HashSet;
import java.util.Set;

class RebalanceOutcome {

    final Set files;
    long clearedDiskSpace;
    boolean replicaSetOutdated;
    boolean targetUnavailable;
    /**
     * Defaults to REPLICA_SET_POLICY_MISMATCH, so an outcome nobody updates still reports that
     * reason.
     */
    PlacementError failureReason = PlacementError.REPLICA_SET_POLICY_MISMATCH;
    String errorMessage;
    MRCMANAGEMENT$Condition condition;
    FILEDATAMODEL$FileStorageDescriptor descriptor;

    RebalanceOutcome() {
        files = new HashSet();
    }

    long getClearedDiskSpace() {
        return clearedDiskSpace;
    }

    boolean isReplicaSetOutdated() {
        return replicaSetOutdated;
    }

    boolean isTargetUnavailable() {
        return targetUnavailable;
    }

    PlacementError getFailureReason() {
        return failureReason;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    Set getFiles() {
        return files;
    }

    /**
     * True once any non-null condition has been assigned.
     */
    boolean hasCondition() {
        return condition != null;
    }

    MRCMANAGEMENT$Condition getCondition() {
        return condition;
    }

    FILEDATAMODEL$FileStorageDescriptor getDescriptor() {
        return descriptor;
    }

}
