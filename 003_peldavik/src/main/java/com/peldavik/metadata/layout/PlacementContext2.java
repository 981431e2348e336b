/*
 * Holds the fixed parameters for placing one segment, given one by one or read from a file layout
 * configuration, and returns them unchanged. getStorageLayout packs only the on-disk format,
 * distribution and replication factor into a storage layout message. Segment size and placement
 * configuration stay out of it. supportsStorageLayout compares a stored layout against this
 * context by on-disk format alone.
 */
package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration$Builder;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfigurationOrBuilder;

/**
 * The parameters one segment is placed with: its layout (on-disk format, distribution,
 * replication factor), its size and the placement configuration (device tags, failure domains).
 */
public class PlacementContext2 {

    private final FILEDATAMODEL$OnDiskFormat onDiskFormat;
    private final FILEDATAMODEL$DistributionSchema distribution;
    private final int replicationFactor;
    private final long segmentSizeBytes;
    /**
     * The builder is kept as the same object the caller passed in, so later changes the caller
     * makes to it show through getPlacementConfiguration.
     */
    private final VOLUMECONFIGURATION$PlacementConfiguration$Builder placement;

    public PlacementContext2(FILEDATAMODEL$OnDiskFormat onDiskFormat, FILEDATAMODEL$DistributionSchema distribution,
            int replicationFactor, long segmentSizeBytes, VOLUMECONFIGURATION$PlacementConfiguration$Builder placement) {
        this.onDiskFormat = onDiskFormat;
        this.distribution = distribution;
        this.replicationFactor = replicationFactor;
        this.segmentSizeBytes = segmentSizeBytes;
        this.placement = placement;
    }

    /**
     * Copies the four layout values out of the configuration at construction; changing the
     * configuration afterwards does not affect this context.
     */
    public PlacementContext2(VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder layout,
            VOLUMECONFIGURATION$PlacementConfiguration$Builder placement) {
        this(layout.getOnDiskFormat(), layout.getDistribution(), layout.getReplicationFactor(),
                layout.getSegmentSizeBytes(), placement);
    }

    /**
     * Builds a fresh message on each call, so two contexts that differ only in segment size or
     * placement configuration yield equal storage layouts.
     */
    public MRCDATAMODEL$StorageLayout getStorageLayout() {
        return MRCDATAMODEL$StorageLayout.newBuilder()
                .setOnDiskFormat(onDiskFormat)
                .setDistribution(distribution)
                .setReplicationFactor(replicationFactor)
                .build();
    }

    /** True if data of the layout is stored in the same on-disk format as segments placed with this. */
    public boolean supportsStorageLayout(MRCDATAMODEL$StorageLayout layout) {
        // Distribution and replication factor are not compared, so an erasure-coded layout counts
        // as supported by a replicated context with the same format; a null layout gives false
        // instead of an exception.
        return layout != null && layout.getOnDiskFormat().equals(onDiskFormat);
    }

    public FILEDATAMODEL$OnDiskFormat getOnDiskFormat() {
        return onDiskFormat;
    }

    public FILEDATAMODEL$DistributionSchema getDistributionSchema() {
        return distribution;
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    public long getSegmentSizeBytes() {
        return segmentSizeBytes;
    }

    public VOLUMECONFIGURATION$PlacementConfigurationOrBuilder getPlacementConfiguration() {
        return placement;
    }

    @Override
    public String toString() {
        // With 4 data and 2 code stripes, replication factor 1 and a 67108864-byte segment, the
        // text after the coding method reads "4+2 x1, segment 67108864)".
        return "PlacementContext2(" + distribution.getCodingMethod() + " " + distribution.getDataStripeCount() + "+"
                + distribution.getCodeStripeCount() + " x" + replicationFactor + ", segment " + segmentSizeBytes + ")";
    }
}
