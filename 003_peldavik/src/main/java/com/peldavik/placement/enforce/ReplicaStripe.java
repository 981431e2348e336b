/*
 * Immutable identity of the stripe being corrected: volume id, file id, segment start offset and
 * stripe number, set once by the package-private constructor and only read afterwards.
 */
package com.peldavik.placement.enforce;

/**
 * The stripe of a file whose replica set a ReplicaCorrectionTask corrects.
 */
public final class ReplicaStripe {
    private final String volumeId;
    private final long fileId;
    /**
     * A start offset that is matched against the segments' start offsets in the file layout, not a
     * segment index.
     */
    private final long segmentOffset;
    private final int stripeId;

    ReplicaStripe(String volumeId, long fileId, long segmentOffset, int stripeId) {
        this.volumeId = volumeId;
        this.fileId = fileId;
        this.segmentOffset = segmentOffset;
        this.stripeId = stripeId;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public long getFileId() {
        return fileId;
    }

    public long getSegmentOffset() {
        return segmentOffset;
    }

    public int getStripeId() {
        return stripeId;
    }
}
