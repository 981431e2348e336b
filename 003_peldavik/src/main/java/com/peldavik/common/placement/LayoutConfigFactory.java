/*
 * Builds protobuf builders from a Policies message. createFileLayout picks the coding method,
 * stripe counts and replication factor from the redundancy policy and fills sizes from
 * ConfigurationDefaults. createPlacement copies required and forbidden tags and fixes the failure
 * domain at MACHINE. Callers get builders, not messages, so they can still change fields before
 * build().
 */
package com.peldavik.common.placement;

import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$Builder;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$CrcMethod;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.VOLUMECONFIGURATION$DeviceTags;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration$Builder;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration$Builder;

/** Turns the policies of a file into its layout and placement configuration. */
public class LayoutConfigFactory {

    /**
     * Used only when the policy leaves the field unset, as the has-checks below decide.
     */
    static final int DEFAULT_REPLICATION_FACTOR = 3;
    static final int DEFAULT_EC_DATA_STRIPES = 4;
    static final int DEFAULT_EC_CODE_STRIPES = 2;
    /** The one encryption profile files are encrypted with. */
    static final String DEFAULT_ENCRYPTION_PROFILE = "default";

    private LayoutConfigFactory() {
    }

    /**
     * Uses the policy's own redundancy; createFileLayoutForRedundancy lets a caller pass a
     * different one against the same stripe and factor settings.
     */
    public static VOLUMECONFIGURATION$FileLayoutConfiguration$Builder createFileLayout(POLICIESDATAMODEL$Policies policies) {
        return createFileLayoutForRedundancy(policies, policies.getFileRedundancy().getRedundancy());
    }

    /**
     * Replication: one stripe, replicated replication_factor times (3 by default). Erasure coding:
     * data and code stripes (4+2 by default), one replica each. Data is kept in on-disk format V2.
     */
    public static VOLUMECONFIGURATION$FileLayoutConfiguration$Builder createFileLayoutForRedundancy(
            POLICIESDATAMODEL$Policies policies, POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy redundancy) {
        POLICIESDATAMODEL$FileRedundancyPolicy policy = policies.getFileRedundancy();
        FILEDATAMODEL$DistributionSchema$Builder distribution = FILEDATAMODEL$DistributionSchema.newBuilder();
        int replicationFactor;
        // Any value other than EC takes the replication branch.
        if (redundancy == POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.EC) {
            // The has-check tells an unset count from an explicit value, so an explicit 0 is kept
            // rather than replaced by the default.
            int data = policy.hasEcDataStripeCount() ? policy.getEcDataStripeCount() : DEFAULT_EC_DATA_STRIPES;
            int code = policy.hasEcCodeStripeCount() ? policy.getEcCodeStripeCount() : DEFAULT_EC_CODE_STRIPES;
            distribution.setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON)
                    .setDataStripeCount(data).setCodeStripeCount(code);
            // With erasure coding, redundancy comes from the code stripes, so each stripe is
            // stored once.
            replicationFactor = 1;
        } else {
            distribution.setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.NONE)
                    .setDataStripeCount(1).setCodeStripeCount(0);
            // E.g. an unset replication_factor gives 1 data stripe, 0 code stripes and factor 3.
            replicationFactor = policy.hasReplicationFactor() ? policy.getReplicationFactor() : DEFAULT_REPLICATION_FACTOR;
        }
        // Sizes always come from the process-wide defaults, not from the policies.
        ConfigurationDefaults.FileStructure structure = ConfigurationDefaults.defaultConfiguration.getFileStructure();
        // E.g. EC with no counts set gives REED_SOLOMON 4+2, factor 1, 134,217,728-byte segments,
        // 4,096-byte blocks, 131,072-byte objects, CRC_32_ISCSI and V2_METADATA_HEADER_4K.
        return VOLUMECONFIGURATION$FileLayoutConfiguration.newBuilder()
                .setDistribution(distribution)
                .setReplicationFactor(replicationFactor)
                .setSegmentSizeBytes(structure.getSegmentSizeBytes())
                .setOnDiskFormat(FILEDATAMODEL$OnDiskFormat.newBuilder()
                        .setBlockSizeBytes(structure.getBlockSizeBytes())
                        .setObjectSizeBytes(structure.getObjectSizeBytes())
                        .setCrcMethod(FILEDATAMODEL$OnDiskFormat$CrcMethod.CRC_32_ISCSI)
                        .setPersistentFormat(FILEDATAMODEL$PersistentFormat.V2_METADATA_HEADER_4K));
    }

    /** Device tags from the tag-based placement policy; replicas on different machines. */
    public static VOLUMECONFIGURATION$PlacementConfiguration$Builder createPlacement(POLICIESDATAMODEL$Policies policies) {
        // An unset placement policy reads as the protobuf default instance, so both tag lists are
        // empty.
        POLICIESDATAMODEL$FileTagBasedPlacement tags = policies.getFileTagBasedPlacement();
        return VOLUMECONFIGURATION$PlacementConfiguration.newBuilder()
                .setRequiredDeviceTags(VOLUMECONFIGURATION$DeviceTags.newBuilder().addAllTags(tags.getRequiredTagList()))
                .setForbiddenDeviceTags(VOLUMECONFIGURATION$DeviceTags.newBuilder().addAllTags(tags.getForbiddenTagList()))
                .setFailureDomainType(GLOBALCONFIGURATION$FailureDomainType.MACHINE);
    }

    /** The volume encryption profile of an encrypted file. */
    public static String toEncryptionProfile(FILEDATAMODEL$FileEncryptionContext context) {
        return DEFAULT_ENCRYPTION_PROFILE;
    }
}
