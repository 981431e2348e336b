package com.peldavik.maintenance;

import com.peldavik.common.placement.LayoutConfigFactory;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration;

/**
 * Gives a file the layout the policies of its volume prescribe. One resolver serves one volume.
 */
public class LayoutResolver {
    private final POLICIESDATAMODEL$Policies policies;

    public LayoutResolver(POLICIESDATAMODEL$Policies policies) {
        this.policies = policies;
    }

    /**
     * The layout the policies give a file laid out as given. A file whose segments hold several
     * stripes is erasure coded, one replica a stripe: its layout names no replication factor (0).
     */
    public VOLUMECONFIGURATION$FileLayoutConfiguration resolve(FILEDATAMODEL$FileLayout layout) {
        if (layout.getSegmentCount() > 0 && layout.getSegment(0).getStripeCount() > 1) {
            return VOLUMECONFIGURATION$FileLayoutConfiguration.getDefaultInstance();
        }
        return LayoutConfigFactory.createFileLayoutForRedundancy(policies,
                POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.REPLICATION).build();
    }
}
