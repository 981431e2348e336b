/*
 * One instance is created per backup. It records that backup's failure under its location, then
 * forwards every reply to the group's shared counting callback.
 */
package com.peldavik.data.replication;

import com.peldavik.common.location.ReplicaLocation;
import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * The actual callback for an individual write operation to a backup.
 *
 */
class ReplicaResultCallback extends Callback<Void, ErrorResponse> {
    final ReplicaWriteGroup  group;
    final ReplicaLocation           key;

    ReplicaResultCallback(ReplicaWriteGroup local, ReplicaLocation key) {
        group = local;
        this.key = key;
    }

    @Override
    public void onSuccess(Void v) {
        group.backupCallback.success(v);
    }

    @Override
    public void onFailure(ErrorResponse error) {
        // The failure is recorded before it is counted. If counting triggers finish, the failure
        // count already includes this backup.
        group.recordFailure(key, error);
        group.backupCallback.failure(error);
    }
}
