package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Where a volume's replica set is registered, so changes seen on a device are reported there.
 */
public interface TenantMetadata {
    void updateReplicaSet(ByteString volumeUuid, ReplicaSet replicaSet, ResultHandler handler);
}
