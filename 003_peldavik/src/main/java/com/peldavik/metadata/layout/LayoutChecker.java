/*
 * Compares the segments recorded for a file with the layout its recode policy would give now.
 * FileLayoutFactory.createRecodeLayout supplies the expected request. Its placement context is the
 * reference for the segment at offset 0, and subsequentSegmentLayout is the reference for every
 * other segment. Distribution and on-disk format must match exactly; a replication factor
 * difference only turns the result into MISMATCHING_REPLICATION_FACTOR.
 */
package com.peldavik.metadata.layout;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.db.log.LogSequenceNumber;

import lombok.SneakyThrows;

/**
 * Checks whether a file records distributions satisfy current policies.
 */
public class LayoutChecker implements com.peldavik.metadata.policy.PolicyResolver {

    /**
     * Marks that no replicated segment has been seen yet; real factors are positive.
     */
    private static final int unsetReplicationFactor = -1;
    private final FileLayoutFactory layoutFactory;

    public LayoutChecker(FileLayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    /**
     * Checks whether a file's distribution and replication parameters match the distribution of this file.
     */
    @SneakyThrows
    public LayoutCheckResult checkLayout(VolumeMetadataStore volume, FileMetadataRecord fileRecord) {
        // The layout is read without a log sequence number. A null layout ends in
        // ENTITY_NOT_FOUND, a checked exception that @SneakyThrows lets escape without a throws
        // clause.
        final MRCDATAMODEL$FileLayout fileLayout = volume.getDynamicMetadata(fileRecord.getId(), (LogSequenceNumber) null).getFileLayout();
        if (fileLayout == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "file '%d' of volume '%s' does not exist", fileRecord.getId(), volume.getVolumeNameBytes().toStringUtf8());
        }
        final FileCreateRequest fileCreateRequest = layoutFactory.createRecodeLayout(volume, fileRecord);
        // DO_NOT_RECODE yields no request, so no segment is examined and the file passes.
        if (fileCreateRequest == null) {
            return LayoutCheckResult.okResult;
        }
        int expectedReplicationFactor = unsetReplicationFactor;
        LayoutCheckResult layoutCheckResult = LayoutCheckResult.okResult;
        // A file with no segments keeps the OK result.
        for (MRCDATAMODEL$Segment segment : fileLayout.getSegmentList()) {
            // A zero-length segment counts as a layout mismatch outright.
            if (segment.getLength() == 0) {
                return LayoutCheckResult.mismatchingLayoutResult;
            }
            // A segment without its own storage layout takes the file record's layout.
            final MRCDATAMODEL$StorageLayout layoutReference =
                    segment.hasStorageLayout() ? segment.getStorageLayout() : fileRecord.getStorageLayout();
            assert layoutReference.hasDistribution()
                    : "Expected segment with distribution for file without global layout info: " + fileRecord.toString() +
                    " Segment: " + segment.toString();
            assert layoutReference.hasOnDiskFormat()
                    : "Expected segment with on-disk format for file without global layout info: " + fileRecord.toString() +
                    " Segment: " + segment.toString();
            final PlacementContext2 expectedLayout;
            if (segment.getStartOffset() == 0) {
                expectedLayout = fileCreateRequest.getPlacementContext();
            } else {
                expectedLayout = fileCreateRequest.subsequentSegmentLayout();
            }
            // A layout mismatch returns at once, even if an earlier segment already recorded a
            // replication factor mismatch.
            if (!layoutMatches(layoutReference, expectedLayout)) {
                return LayoutCheckResult.mismatchingLayoutResult;
            }
            // Replication factor is checked only for segments expected to use coding method NONE,
            // and the assertion requires that all such segments expect the same factor.
            if (expectedLayout.getDistributionSchema().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.NONE) {
                assert expectedReplicationFactor == unsetReplicationFactor ^
                        expectedReplicationFactor == expectedLayout.getReplicationFactor() :
                        "Expected replication factor is not supposed to change for replicated segments: " + fileRecord.toString() +
                                " Segment: " + segment.toString() + " Expected layout: " + expectedLayout.toString();
                expectedReplicationFactor = expectedLayout.getReplicationFactor();

                // The loop continues after a factor mismatch, so a layout mismatch in a later
                // segment still takes precedence.
                if (layoutReference.getReplicationFactor() != expectedReplicationFactor) {
                    layoutCheckResult = LayoutCheckResult.forReplicationFactor(expectedReplicationFactor);
                }
            }
        }
        return layoutCheckResult;
    }

    /**
     * Only distribution and on-disk format are compared; checkLayout checks the replication factor
     * separately.
     */
    private static boolean layoutMatches(MRCDATAMODEL$StorageLayout layoutToCheck,
                                         PlacementContext2 expectedLayout) {
        return layoutToCheck.getDistribution().equals(expectedLayout.getDistributionSchema())
                && layoutToCheck.getOnDiskFormat().equals(expectedLayout.getOnDiskFormat());
    }
}
