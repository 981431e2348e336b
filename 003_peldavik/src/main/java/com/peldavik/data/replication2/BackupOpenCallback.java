/*
 * Clears the lease flag for one file: apply calls updateFlag on the file's prefixed cell id with
 * false, and passes the shared NullSink instance instead of a caller handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NullSink;

class BackupOpenCallback implements FileAction {
    final FleaseService transport;
    final ReplicationStage replicationStage;

    BackupOpenCallback(ReplicationStage replicationStage, FleaseService transport) {
        this.replicationStage = replicationStage;
        this.transport = transport;
    }

    @Override
    public void apply(FileIdentity request) {
        transport.updateFlag(request.getPrefixedFileId(), false,
                NullSink.getInstance());
    }
}
