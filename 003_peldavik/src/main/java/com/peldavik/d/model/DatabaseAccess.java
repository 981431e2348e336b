package com.peldavik.d.model;

/**
 * Where the registry database's replicas stand: which one is primary and which lag behind.
 */
public interface DatabaseAccess {

    /** The device of the primary replica, -1 when none is known. */
    long getPrimaryReplica();

    boolean isReplicaOutOfSync(long primaryDeviceId, long deviceId);
}
