package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement$AutomaticConstraints;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement$Builder;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration$Builder;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration$Builder;

/**
 * Rules that turn a layout asked for by the policies into one files are created with.
 *
 * <p>Erasure-coded files get a mixed layout: their first segment is replicated (small files stay
 * cheap to write and read), and only later segments are erasure coded.
 */
final class LayoutRules {

    private LayoutRules() {
    }

    /**
     * The segment creation parameters of a layout: for an erasure-coded layout, its own layout as
     * the one of subsequent segments (the first segment is replicated, see {@link #normalize});
     * null for a uniform layout.
     */
    static MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParametersFor(
            VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder layout) {
        if (layout.getDistributionOrBuilder().getCodingMethod() != FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON
                || layout.getSegmentSizeBytes() <= 0) {
            return null;
        }
        return MRCDATAMODEL$FileMetadata$SegmentCreationParameters.newBuilder()
                .setSubsequentSegmentSizeBytes(layout.getSegmentSizeBytes())
                .setSubsequentSegmentLayout(MRCDATAMODEL$StorageLayout.newBuilder()
                        .setOnDiskFormat(layout.getOnDiskFormat())
                        .setDistribution(layout.getDistribution())
                        .setReplicationFactor(layout.getReplicationFactor()))
                .build();
    }

    /**
     * Completes a layout: an erasure-coded layout becomes the replicated layout of the first
     * segment, a replicated one gets one data stripe, no code stripes and a positive replication
     * factor.
     */
    static void normalize(VOLUMECONFIGURATION$FileLayoutConfiguration$Builder layout) {
        FILEDATAMODEL$DistributionSchema$Builder distribution = layout.getDistributionBuilder();
        if (distribution.getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
            distribution.setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.NONE);
            layout.setReplicationFactor(FileLayoutFactory.defaultReplicationFactorNone.get());
        }
        distribution.setDataStripeCount(1).setCodeStripeCount(0);
        if (layout.getReplicationFactor() <= 0) {
            layout.setReplicationFactor(FileLayoutFactory.defaultReplicationFactorNone.get());
        }
    }

    /** Automatic HDD/SSD constraints are for replicated data; erasure-coded stripes go anywhere. */
    static void applyToTagPlacement(POLICIESDATAMODEL$FileTagBasedPlacement$Builder tagPlacement,
            FILEDATAMODEL$DistributionSchema$CodingMethod codingMethod) {
        if (codingMethod == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
            tagPlacement.setAutomaticConstraints(POLICIESDATAMODEL$FileTagBasedPlacement$AutomaticConstraints.NONE);
        }
    }

    /**
     * The stripes of an erasure-coded segment are spread over machines at least, and no stripe
     * is kept near the client.
     */
    static void applyToPlacement(VOLUMECONFIGURATION$PlacementConfiguration$Builder placement,
            FILEDATAMODEL$DistributionSchema$CodingMethod codingMethod) {
        if (!placement.hasFailureDomainType()) {
            placement.setFailureDomainType(GLOBALCONFIGURATION$FailureDomainType.MACHINE);
        }
        if (codingMethod == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
            placement.setPreferClientLocalDevice(false);
        }
    }
}
