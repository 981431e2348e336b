package com.peldavik.registry.database;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.db.replication.ReplicaSet;

/**
 * Replication state of the registry database as device checks see it.
 */
public interface ReplicationState {
    ReplicaSet getReplicaSet() throws ErrorResponseException;
}
