package com.peldavik.maintenance;

/**
 * One object of an EC stripe to rebuild: the file, the segment start and the stripe.
 */
public class RebuildObjectSpec {
    private final String globalFileId;
    private final long segmentOffset;
    private final long stripeId;

    public RebuildObjectSpec(String globalFileId, long segmentOffset, long stripeId) {
        this.globalFileId = globalFileId;
        this.segmentOffset = segmentOffset;
        this.stripeId = stripeId;
    }

    public String getGlobalFileId() {
        return globalFileId;
    }

    public long getSegmentOffset() {
        return segmentOffset;
    }

    public long getStripeId() {
        return stripeId;
    }
}
