/*
 * Sets a file's lease cell flag to false with updateFlag on the prefixed cell id, passing the
 * shared NullSink instance as the result target, the same call BackupOpenCallback makes.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NullSink;

class SecondaryOpenCallback implements FileAction {
    final ReplicationStage stage;
    final FleaseService transport;

    SecondaryOpenCallback(ReplicationStage stage, FleaseService t) {
        this.stage = stage;
        this.transport = t;
    }

    @Override
    public void apply(FileIdentity request) {
        transport.updateFlag(request.getPrefixedFileId(), false,
                NullSink.getInstance());
    }
}
