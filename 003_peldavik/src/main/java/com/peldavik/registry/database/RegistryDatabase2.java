package com.peldavik.registry.database;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.replication.ReplicaSet2;

/**
 * The replica set of the registry database.
 */
public interface RegistryDatabase2 {
    ReplicaSet2 getReplicaSet() throws ErrorResponseException;
}
