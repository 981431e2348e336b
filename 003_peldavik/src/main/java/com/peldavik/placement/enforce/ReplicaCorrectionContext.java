package com.peldavik.placement.enforce;

import com.peldavik.common.GlobalFileIdString;
import com.peldavik.maintenance.LayoutResolver;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;

/**
 * Mutable state of the file a ReplicaCorrectionTask corrects. The descriptor is the file's
 * descriptor narrowed to the segment to correct; a replicated segment holds one replica set,
 * stripe 0, which each finished step replaces with the set the metadata service returned.
 */
class ReplicaCorrectionContext {
    /** Set when a concurrent change of the file ended the correction before its last step. */
    boolean incomplete;

    /** How the correction ended. */
    PlacementError result = PlacementError.OK;

    final ReplicaStripe stripe;

    private final FILEDATAMODEL$FileStorageDescriptor descriptor;

    private FILEDATAMODEL$ReplicaSet replicaSet;

    ReplicaCorrectionContext(LayoutResolver resolver, FILEDATAMODEL$FileStorageDescriptor fd) {
        this.descriptor = fd;
        final FILEDATAMODEL$Segment segment = fd.getFileLayout().getSegment(0);
        this.replicaSet = segment.getStripe(0);
        // <volume_ID>:<local_file_ID>, as GlobalFileIdString parses it
        final String globalFileId = fd.getAccessCapability().getGlobalFileId();
        final int separator = globalFileId.indexOf(GlobalFileIdString.SEPARATOR);
        this.stripe = new ReplicaStripe(globalFileId.substring(0, separator),
                Long.parseLong(globalFileId.substring(separator + 1)), segment.getStartOffset(), 0);
    }

    FILEDATAMODEL$ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    void setReplicaSet(FILEDATAMODEL$ReplicaSet replicaSet) {
        this.replicaSet = replicaSet;
    }

    /** The descriptor with the current replica set of the stripe. */
    FILEDATAMODEL$FileStorageDescriptor getStorageDescriptor() {
        return descriptor.toBuilder()
                .setFileLayout(descriptor.getFileLayout().toBuilder()
                        .setSegment(0, descriptor.getFileLayout().getSegment(0).toBuilder().setStripe(0, replicaSet)))
                .build();
    }

    FILEDATAMODEL$FileAccessCapability getFileReference() {
        return descriptor.getAccessCapability();
    }
}
