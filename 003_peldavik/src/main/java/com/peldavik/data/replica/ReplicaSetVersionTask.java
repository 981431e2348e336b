/*
 * Deferred file version query: ReplicaTruncateService.getFileVersion queues it when it cannot
 * query at once. executeLocally later calls fetchFileVersion on the task's replica, with the
 * stored version as the child id.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

class ReplicaSetVersionTask extends PrimaryOperation {

    final long version;

    final ReplicaTruncateService service;

    ReplicaSetVersionTask(ReplicaTruncateService service, CapabilityRequest fileRef, ResultHandler callback, long version) {
        super(service, fileRef, callback);
        this.service = service;
        this.version = version;
    }

    @Override void executeLocally() {
        service.fetchFileVersion(getReplica(), file, version, getCallback(), getContext());
    }
}
