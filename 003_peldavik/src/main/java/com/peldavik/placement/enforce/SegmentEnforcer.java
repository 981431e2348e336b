package com.peldavik.placement.enforce;

import com.peldavik.client.ForwardingClient;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.LayoutResolver;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.Collection;
import java.util.Iterator;

/**
 * Enforces the placement policy on one segment of a file: the corrections of each of its stripes
 * run one stripe after the other (a ReplicaCorrectionTask each), then the devices of the segment's
 * replica sets bring their data in line with each other. Reports exactly one SegmentResult (or one
 * error) to the file's enforcer.
 */
class SegmentEnforcer extends ResultHandler {
    private final PlacementFile file;
    private final long offset;
    private final MetadataRequestFactory metadataClient;
    private final CopyRateLimiter storageClient;
    private final LocalRegistry localRegistry;
    private final Iterator<MRCMANAGEMENT$StorageFileCorrections> corrections;
    private final boolean skipDeleteForDrain;
    private final FilePlacementEnforcer parent;
    /** The file's descriptor as the corrections so far left it. */
    private FILEDATAMODEL$FileStorageDescriptor descriptor;

    SegmentEnforcer(PlacementFile file, long offset, MetadataRequestFactory metadataClient,
            CopyRateLimiter storageClient, LocalRegistry localRegistry, ForwardingClient replicaClient,
            RemoteEcRequestDispatcher volumeInfo, Collection<MRCMANAGEMENT$StorageFileCorrections> corrections,
            boolean skipDeleteForDrain, FilePlacementEnforcer parent) {
        this.file = file;
        this.offset = offset;
        this.metadataClient = metadataClient;
        this.storageClient = storageClient;
        this.localRegistry = localRegistry;
        this.corrections = corrections.iterator();
        this.skipDeleteForDrain = skipDeleteForDrain;
        this.parent = parent;
    }

    /**
     * @throws ErrorResponseException if the file has no layout to enforce
     */
    void run() throws ErrorResponseException {
        descriptor = file.getFileStorageDescriptor();
        if (descriptor == null || !descriptor.hasFileLayout()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "File %d has no storage layout to enforce", file.getFileId());
        }
        FILEDATAMODEL$Segment segment = null;
        for (FILEDATAMODEL$Segment s : descriptor.getFileLayout().getSegmentList()) {
            if (s.getStartOffset() == offset) {
                segment = s;
            }
        }
        if (segment == null) {
            // The layout changed since the placement check: the file is checked again later.
            SegmentResult result = new SegmentResult(descriptor);
            result.retry = true;
            parent.handleResult(result);
            return;
        }
        correctNextStripe();
    }

    /** Runs the corrections of the next stripe; once all ran, the replicas of the segment sync. */
    private void correctNextStripe() {
        if (corrections.hasNext()) {
            MRCMANAGEMENT$StorageFileCorrections stripe = corrections.next();
            new ReplicaCorrectionTask(metadataClient, storageClient, localRegistry,
                    new LayoutResolver(POLICIESDATAMODEL$Policies.getDefaultInstance()), descriptor, offset,
                    (int) stripe.getStripeNumber(), stripe.getCorrectionList(), false,
                    new ResultHandler<ReplicaCorrectionContext, Object>() {
                        @Override
                        public void onSuccess(ReplicaCorrectionContext context) {
                            descriptor = context.getStorageDescriptor();
                            if (context.incomplete) {
                                // The file changed meanwhile: it is checked again later.
                                SegmentResult result = new SegmentResult(descriptor);
                                result.retry = true;
                                parent.handleResult(result);
                            } else {
                                correctNextStripe();
                            }
                        }

                        @Override
                        public void onFailure(Object error) {
                            SegmentEnforcer.this.onFailure(error);
                        }

                        @Override
                        public void cancel() {
                            SegmentEnforcer.this.cancel();
                        }
                    }).processNext();
            return;
        }
        FILEDATAMODEL$Segment segment = null;
        for (FILEDATAMODEL$Segment s : descriptor.getFileLayout().getSegmentList()) {
            if (s.getStartOffset() == offset) {
                segment = s;
            }
        }
        FILEDATAMODEL$FileStorageDescriptor segmentOnly = descriptor.toBuilder()
                .setFileLayout(descriptor.getFileLayout().toBuilder().clearSegment().addSegment(segment))
                .build();
        storageClient.copy(segmentOnly, localRegistry, skipDeleteForDrain, this);
    }

    @Override
    public void onSuccess(Object result) {
        BatchResult batch = (BatchResult) result;
        SegmentResult segmentResult = new SegmentResult(descriptor);
        if (batch.getFailureCount() > 0) {
            // No replica answered: tried again later. Only some: the replica set stays out of line.
            if (batch.getSuccessCount() == 0) {
                segmentResult.retry = true;
            } else {
                segmentResult.replicaMismatch = true;
            }
        }
        parent.handleResult(segmentResult);
    }

    @Override
    public void onFailure(Object error) {
        RPC$RPCHeader$ErrorResponse errorResponse = (RPC$RPCHeader$ErrorResponse) error;
        if (errorResponse.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT
                || errorResponse.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
            SegmentResult result = new SegmentResult(file.getFileStorageDescriptor());
            result.fileGone = true;
            parent.handleResult(result);
        } else {
            parent.reportError(errorResponse);
        }
    }

    /** The task was stopped: the segment is left to a later run. */
    @Override
    public void cancel() {
        SegmentResult result = new SegmentResult(file.getFileStorageDescriptor());
        result.retry = true;
        parent.handleResult(result);
    }
}
