package com.peldavik.registry.database;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.db.replication.ReplicaSet;

/**
 * The replica set of the registry database.
 */
public interface RegistryDatabase2 {
    ReplicaSet getReplicaSet() throws ErrorResponseException;
}
