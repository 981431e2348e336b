/*
 * Picks the stripes of the segment that hold any of the given devices and asks the data service,
 * through the dispatcher, to catch them all up in one request. It then clears the catch-up mark of
 * each picked stripe in the metadata store, one call at a time. A single handler type drives both
 * steps, and a shared iterator carries the position between calls. Every path ends in one
 * group.onSuccess call, and errors travel inside the SegmentOutcome rather than through onFailure.
 */
package com.peldavik.maintenance.catchup;

import com.google.protobuf.ByteString;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.range.TraceLog;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.metadata.NodeInfo;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Catches up one segment of a file on the devices that were down: a data service of the segment
 * catches up its stripes on those devices (the replicas of a replicated segment, the stripes of an
 * erasure coded one). Once they are caught up, their catch-up marks are cleared. The outcome goes to
 * the file's segment group.
 */
class SegmentCatchUp {
    private final FileEntry batch;
    private final FILEDATAMODEL$Segment segment;
    private final Collection devices;
    private final MetadataStore metadata;
    private final CopyRateLimiter replicaLocator;
    private final TraceLog traceLog;
    private final RemoteEcRequestDispatcher replicaManager;
    private final SegmentCatchUpGroup group;

    SegmentCatchUp(FileEntry batch, FILEDATAMODEL$Segment segment, Collection devices, MetadataStore metadata,
            CopyRateLimiter replicaLocator, TraceLog traceLog, RemoteEcRequestDispatcher replicaManager,
            SegmentCatchUpGroup group) {
        this.batch = batch;
        this.segment = segment;
        this.devices = devices;
        this.metadata = metadata;
        this.replicaLocator = replicaLocator;
        this.traceLog = traceLog;
        this.replicaManager = replicaManager;
        this.group = group;
    }

    /**
     * Example: with devices {7} and stripes [{1,2},{7,8},{3,7}], the stripes list becomes [1, 2];
     * the break keeps a stripe from being listed twice when it holds several of the devices.
     */
    void start() {
        List<Long> stripes = new ArrayList<>();
        for (int i = 0; i < segment.getStripeCount(); i++) {
            FILEDATAMODEL$ReplicaSet stripe = segment.getStripe(i);
            for (long deviceId : stripe.getDeviceIdList()) {
                if (devices.contains(deviceId)) {
                    stripes.add((long) i);
                    break;
                }
            }
        }
        // No stripe touches the devices, so nothing is sent and the segment counts as done.
        if (stripes.isEmpty()) {
            group.onSuccess(SegmentOutcome.OK);
        } else {
            // More than one stripe marks an erasure coded segment, so its failures are typed
            // EC_CATCHUP_FAILED; a single stripe means replicas and REPLICA_RESET_FAILED. The
            // iterator over the stripes is handed on for the clearing step.
            replicaManager.dispatchCatchUpSegment(batch, segment.getStartOffset(), stripes, traceLog.getRegistry(),
                    outcomeHandler(segment.getStripeCount() > 1 ? SegmentResult.ErrorType.EC_CATCHUP_FAILED
                            : SegmentResult.ErrorType.REPLICA_RESET_FAILED, stripes.iterator()));
        }
    }

    /**
     * Handles both the dispatch reply and each removeCatchUpRequired reply: a BatchResult with
     * failures, or any onFailure, fails the segment, while any other success moves on to the next
     * stripe's mark.
     */
    private ResultHandler outcomeHandler(final SegmentResult.ErrorType onError, final Iterator<Long> caughtUp) {
        return new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof BatchResult && ((BatchResult) result).getFailureCount() > 0) {
                    failSegment(onError, ((BatchResult) result).getErrors().toString());
                } else {
                    removeCatchUpRequired(caughtUp, onError);
                }
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                failSegment(onError, error.getErrorMessage() + " / " + error.getErrorType());
            }
        };
    }

    /** Clears the catch-up marks of the caught-up stripes, one after the other. */
    private void removeCatchUpRequired(Iterator<Long> caughtUp, SegmentResult.ErrorType onError) {
        if (!caughtUp.hasNext()) {
            group.onSuccess(SegmentOutcome.OK);
            return;
        }
        // Example: stripes [1, 2] give three calls in a row: the dispatch, then clearing stripe 1,
        // then clearing stripe 2; the reply to the last finds the iterator empty and reports OK.
        // The stripe's whole device list is passed, twice, as the replicas.
        List<NodeInfo> replicas = NodeInfo.onDevices(segment.getStripe(caughtUp.next().intValue()).getDeviceIdList());
        metadata.removeCatchUpRequired(ByteString.copyFromUtf8(batch.getVolumeId()), batch.getFileId(),
                segment.getStartOffset(), replicas, replicas, outcomeHandler(onError, caughtUp));
    }

    /**
     * Logs the failure and reports it as an ordinary outcome, so the group receives it through
     * onSuccess.
     */
    private void failSegment(SegmentResult.ErrorType type, String detail) {
        traceLog.record("file " + batch.getGlobalFileId() + " segment " + segment.getStartOffset() + ": " + type
                + " " + detail);
        group.onSuccess(new SegmentOutcome(type, detail));
    }
}
