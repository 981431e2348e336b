/*
 * Deferred object version query: ReplicaStateService queues it when it cannot run the query at
 * once. executeLocally later runs fetchObjectVersions on the task's replica, passing the stored
 * version as the extent.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

class ObjectVersionsTask extends PrimaryOperation {

    final long version;

    final ReplicaStateService service;

    ObjectVersionsTask(ReplicaStateService service, CapabilityRequest fileRef, ResultHandler callback, long version) {
        super(service, fileRef, callback);
        this.service = service;
        this.version = version;
    }

    @Override void executeLocally() {
        service.fetchObjectVersions(getReplica(), file, version, getCallback(), getContext());
    }
}
