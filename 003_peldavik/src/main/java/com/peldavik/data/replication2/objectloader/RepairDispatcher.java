package com.peldavik.data.replication2.objectloader;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.objectloader.ObjectVersionRef;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Fetches objects a primary is missing or holds corrupted from the other replicas. */
public interface RepairDispatcher {
    void loadObjects(CapabilityRequest request, ResultHandler handler, ReplicationMode priority,
            ObjectVersionRef... versions);
}
