package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;

/**
 * A backup's pending update of the EC commit ids of an object range, waiting for the truncate
 * log it has to be checked against (see EcTruncateLogCallback).
 */
class EcReplicatedFile {
    final BackupOperation backup;
    final FileLocation location;
    final long offset;
    final long length;
    final long commitId;
    final long version;
    final ResponseHandler callback;

    EcReplicatedFile(BackupOperation backup, FileLocation location, long offset, long length, long commitId,
            long version, ResponseHandler callback) {
        this.backup = backup;
        this.location = location;
        this.offset = offset;
        this.length = length;
        this.commitId = commitId;
        this.version = version;
        this.callback = callback;
    }
}
