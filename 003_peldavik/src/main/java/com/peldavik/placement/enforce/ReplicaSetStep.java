package com.peldavik.placement.enforce;

/**
 * Execution steps of the replication procedure.
 */
enum ReplicaSetStep {
    FETCH_REPLICA_SET
}
