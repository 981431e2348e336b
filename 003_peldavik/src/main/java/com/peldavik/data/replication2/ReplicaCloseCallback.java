/*
 * Sets a file's lease cell flag to true through updateFlag on the prefixed cell id, with the
 * shared NullSink instance as the result target; it does the same as PrimaryOpenCallback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NullSink;

class ReplicaCloseCallback implements FileAction {
    final ReplicationStage stage;
    final FleaseService transport;

    ReplicaCloseCallback(ReplicationStage stage, FleaseService t) {
        this.stage = stage;
        this.transport = t;
    }

    @Override
    public void apply(FileIdentity request) {
        transport.updateFlag(request.getPrefixedFileId(), true,
                NullSink.getInstance());
    }
}
