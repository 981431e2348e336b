/*
 * Delays a getTruncateLog request until the file's queue runs it as a backup operation. After the
 * replica check passes, executeLocally asks the owning truncate service for the log with the
 * stored fromVersion.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of getTruncateLog. */
class TruncateLogTask extends BackupOperation {
    final ReplicaTruncateService handler;
    final int fromVersion;

    TruncateLogTask(ReplicaTruncateService owner, CapabilityRequest file, ResultHandler callback, int fromVersion) {
        super(owner, file, callback);
        this.handler = owner;
        this.fromVersion = fromVersion;
    }

    @Override
    void executeLocally() {
        handler.getTruncateLog(file, fromVersion, getCallback(), getContext());
    }
}
