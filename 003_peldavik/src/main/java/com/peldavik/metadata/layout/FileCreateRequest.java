/*
 * Describes how a new file is laid out, adding a layout builder, a placement builder and optional
 * segment creation parameters to the policies held by PolicyView. With parameters the file is
 * MIXED: the first segment uses layout, and later segments use the parameters' layout and size.
 * Without them the file is UNIFORM and every segment uses layout. The encryption context and the
 * IO policy are derived from the same state.
 */
package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$EcParityMode;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration$Builder;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration$Builder;

/**
 * How a new file is to be created: the layout of its first segment, for mixed layouts the layout
 * of later segments, its placement and whether it is encrypted.
 */
public class FileCreateRequest extends PolicyView {

    private final VOLUMECONFIGURATION$FileLayoutConfiguration$Builder layout;
    /**
     * Each placement context gets a clone of this builder, so one context's placement is separate
     * from another's.
     */
    private final VOLUMECONFIGURATION$PlacementConfiguration$Builder placement;
    /**
     * Null stands for a uniform layout.
     */
    private final MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParameters;

    public FileCreateRequest(POLICIESDATAMODEL$Policies policies,
            VOLUMECONFIGURATION$FileLayoutConfiguration$Builder layout,
            VOLUMECONFIGURATION$PlacementConfiguration$Builder placement) {
        // Without segment parameters the file is created uniform.
        this(policies, layout, placement, null);
    }

    public FileCreateRequest(POLICIESDATAMODEL$Policies policies,
            VOLUMECONFIGURATION$FileLayoutConfiguration$Builder layout,
            VOLUMECONFIGURATION$PlacementConfiguration$Builder placement,
            MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParameters) {
        super(policies);
        this.layout = layout;
        this.placement = placement;
        this.segmentCreationParameters = segmentCreationParameters;
    }

    /** The placement parameters of the first segment. */
    public PlacementContext2 getPlacementContext() {
        return FileLayoutFactory.createLayoutFromConfiguration(layout, placement.clone());
    }
    /** The placement parameters of later segments (those of the first for uniform layouts). */
    public PlacementContext2 subsequentSegmentLayout() {
        // For a uniform file, later segments are laid out like the first.
        if (segmentCreationParameters == null) {
            return getPlacementContext();
        }
        // Later segments take both their layout and their size from the parameters.
        return FileLayoutFactory.createLayoutFromStorageLayout(
                segmentCreationParameters.getSubsequentSegmentLayout(),
                segmentCreationParameters.getSubsequentSegmentSizeBytes(), placement.clone());
    }

    /** The storage layout of the file (its first segment). */
    @Override
    public MRCDATAMODEL$StorageLayout getStorageLayout() {
        // Only the on-disk format, distribution and replication factor are copied from the layout
        // configuration.
        return MRCDATAMODEL$StorageLayout.newBuilder()
                .setOnDiskFormat(layout.getOnDiskFormat())
                .setDistribution(layout.getDistribution())
                .setReplicationFactor(layout.getReplicationFactor())
                .build();
    }

    public MRCDATAMODEL$FileMetadata$SegmentCreationType getSegmentCreationType() {
        return segmentCreationParameters != null ? MRCDATAMODEL$FileMetadata$SegmentCreationType.MIXED
                : MRCDATAMODEL$FileMetadata$SegmentCreationType.UNIFORM;
    }

    public MRCDATAMODEL$FileMetadata$SegmentCreationParameters getSegmentCreationParameters() {
        return segmentCreationParameters;
    }

    /** The encryption context of the file: files of volumes with an encryption policy are encrypted. */
    public FILEDATAMODEL$FileEncryptionContext getEncryptionContext() {
        // The default (empty) context marks the file as encrypted; null means unencrypted.
        return policies.hasVolumeEncryption() ? FILEDATAMODEL$FileEncryptionContext.getDefaultInstance() : null;
    }

    /** Erasure-coded data is only written with all parities. */
    @Override
    public FILEDATAMODEL$IoPolicy toIoPolicy() {
        FILEDATAMODEL$IoPolicy ioPolicy = super.toIoPolicy();
        // Since && binds tighter than ||, this reads (first segment is Reed-Solomon) or
        // (parameters exist and later segments are Reed-Solomon). Example: a replicated first
        // segment with Reed-Solomon later segments, as LayoutRules produces, yields true.
        boolean erasureCoded = layout != null && layout.getDistribution().getCodingMethod()
                == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON
                || segmentCreationParameters != null
                && segmentCreationParameters.getSubsequentSegmentLayout().getDistribution().getCodingMethod()
                == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON;
        // STRONG is set on a copy made with toBuilder. Non-erasure-coded files get the inherited
        // policy unchanged.
        return erasureCoded
                ? ioPolicy.toBuilder().setEcRequiredParities(FILEDATAMODEL$IoPolicy$EcParityMode.STRONG).build()
                : ioPolicy;
    }

    @Override
    public String toString() {
        // The string shows the first segment's storage layout and the segment creation type, but
        // not the placement.
        return "FileCreateRequest(" + getStorageLayout() + ", " + getSegmentCreationType() + ")";
    }
}
