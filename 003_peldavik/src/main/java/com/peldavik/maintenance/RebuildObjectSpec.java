package com.peldavik.maintenance;

import com.peldavik.common.GlobalFileIdString;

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

    /** The volume part of the global file id. */
    public String getVolumeId() {
        return globalFileId.substring(0, globalFileId.indexOf(GlobalFileIdString.SEPARATOR));
    }

    public long getSegmentOffset() {
        return segmentOffset;
    }

    public long getStripeId() {
        return stripeId;
    }
}
