/*
 * Marks a file's lease cell with the flag true: apply calls updateFlag on the prefixed cell id and
 * passes the shared NullSink instance rather than a result handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NullSink;

class PrimaryOpenCallback implements FileAction {
    final ReplicationStage stage;
    final FleaseService transport;

    PrimaryOpenCallback(ReplicationStage stage, FleaseService t) {
        this.stage = stage;
        this.transport = t;
    }

    @Override
    public void apply(FileIdentity request) {
        transport.updateFlag(request.getPrefixedFileId(), true,
                NullSink.getInstance());
    }
}
