package com.peldavik.placement.enforce;

import com.peldavik.common.GlobalFileIdString;
import com.peldavik.maintenance.LayoutResolver;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.FILEDATAMODEL$Segment$Builder;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable state of the file a ReplicaCorrectionTask corrects: the file's descriptor and the replica
 * set of the stripe to correct (one stripe of the segment at the given offset), which each finished
 * step replaces with the set the metadata service now holds.
 */
class ReplicaCorrectionContext {
    /** Set when a concurrent change of the file ended the correction before its last step. */
    boolean incomplete;

    /** How the correction ended. */
    PlacementError result = PlacementError.OK;

    final ReplicaStripe stripe;

    private FILEDATAMODEL$FileStorageDescriptor descriptor;

    private FILEDATAMODEL$ReplicaSet replicaSet;

    ReplicaCorrectionContext(LayoutResolver resolver, FILEDATAMODEL$FileStorageDescriptor fd, long segmentOffset,
            int stripeNumber) {
        this.descriptor = fd;
        // <volume_ID>:<local_file_ID>, as GlobalFileIdString parses it
        final String globalFileId = fd.getAccessCapability().getGlobalFileId();
        final int separator = globalFileId.indexOf(GlobalFileIdString.SEPARATOR);
        this.stripe = new ReplicaStripe(globalFileId.substring(0, separator),
                Long.parseLong(globalFileId.substring(separator + 1)), segmentOffset, stripeNumber);
        this.replicaSet = fd.getFileLayout().getSegment(segmentIndex()).getStripe(stripeNumber);
    }

    /** The index of the stripe's segment in the file layout. */
    private int segmentIndex() {
        final List<FILEDATAMODEL$Segment> segments = descriptor.getFileLayout().getSegmentList();
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getStartOffset() == stripe.getSegmentOffset()) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("no segment at offset " + stripe.getSegmentOffset());
    }

    FILEDATAMODEL$ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    /** The metadata service answered an addition with the file's new descriptor. */
    void setStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor fd) {
        this.descriptor = fd;
        this.replicaSet = fd.getFileLayout().getSegment(segmentIndex()).getStripe(stripe.getStripeId());
    }

    /**
     * The metadata service removed the device from the stripe (it answers nothing): the set is the
     * old one without the device, one version on, in a layout one version on.
     */
    void removeDevice(long deviceId) {
        final List<Long> remaining = new ArrayList<>(replicaSet.getDeviceIdList());
        remaining.remove(deviceId);
        replicaSet = replicaSet.toBuilder().clearDeviceId().addAllDeviceId(remaining)
                .setVersion(replicaSet.getVersion() + 1).build();
        descriptor = descriptor.toBuilder().setFileLayout(descriptor.getFileLayout().toBuilder()
                .setVersion(descriptor.getFileLayout().getVersion() + 1)).build();
    }

    /** The descriptor with the current replica set of the stripe. */
    FILEDATAMODEL$FileStorageDescriptor getStorageDescriptor() {
        final int segment = segmentIndex();
        return descriptor.toBuilder()
                .setFileLayout(descriptor.getFileLayout().toBuilder()
                        .setSegment(segment, descriptor.getFileLayout().getSegment(segment).toBuilder()
                                .setStripe(stripe.getStripeId(), replicaSet)))
                .build();
    }

    /**
     * The descriptor narrowed to the stripe's segment, with the given replica set of the stripe:
     * what a request on replicas of this stripe is sent with.
     */
    FILEDATAMODEL$FileStorageDescriptor getStripeDescriptor(FILEDATAMODEL$ReplicaSet replicas) {
        final FILEDATAMODEL$Segment$Builder segment = descriptor.getFileLayout().getSegment(segmentIndex()).toBuilder()
                .setStripe(stripe.getStripeId(), replicas);
        final FILEDATAMODEL$FileLayout layout = descriptor.getFileLayout().toBuilder().clearSegment().addSegment(segment).build();
        return descriptor.toBuilder().setFileLayout(layout).build();
    }

    FILEDATAMODEL$FileAccessCapability getFileReference() {
        return descriptor.getAccessCapability();
    }
}
