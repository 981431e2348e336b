package com.peldavik.registry.database;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.replication.ReplicaSet2;

/**
 * Replication state of the registry database as device checks see it.
 */
public interface ReplicationState {
    ReplicaSet2 getReplicaSet() throws ErrorResponseException;
}
