/*
 * Starts a SegmentCatchUp for every segment of one file's layout and joins their outcomes. The
 * first error outcome is kept in the aggregate result. When the last segment reports, a clean
 * result goes straight to the parent callback, while an error first reloads the file through
 * SegmentAggregateCallback. A layout with no segments reports success at once.
 */
package com.peldavik.maintenance.catchup;

import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.range.TraceLog;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$Segment;

import java.util.Collection;

class SegmentCatchUpGroup extends Callback<SegmentOutcome, Void> {
    final FileEntry batch;
    final Callback parentCallback;
    final SegmentResult aggregate;
    private final Collection<SegmentCatchUp> segmentTasks;
    private final MetadataStore metadataStore;

    int pendingSegments;

    /**
     * All segment tasks are built before any starts; an ErrorResponseException here leaves the
     * group unstarted and the caller handles it.
     */
    SegmentCatchUpGroup(FileEntry segmentBatch, Collection devices,
                        MetadataStore metadataStore,
                        CopyRateLimiter replicaLocator, TraceLog traceLog,
                        RemoteEcRequestDispatcher replicaManager,
                        Callback parentCallback) throws ErrorResponseException {
        this.batch = segmentBatch;
        this.metadataStore = metadataStore;
        this.parentCallback = parentCallback;
        this.aggregate = new SegmentResult(this);

        this.segmentTasks = Lists.newArrayList();
        for (FILEDATAMODEL$Segment segment : segmentBatch.getFileLayout().getSegmentList()) {
            segmentTasks.add(new SegmentCatchUp(segmentBatch, segment,
                    devices, metadataStore, replicaLocator, traceLog,
                    replicaManager, this));
        }
    }

    void start() {
        if (segmentTasks.isEmpty()) {
            parentCallback.onSuccess(aggregate);
        } else {
            // Set before any segment starts, so outcomes that arrive while start is still looping,
            // even synchronously, count down from the full total.
            pendingSegments = segmentTasks.size();
            for (SegmentCatchUp segmentCatchUp : segmentTasks) {
                segmentCatchUp.start();
            }
        }
    }

    @Override
    public void onSuccess(SegmentOutcome outcome) {
        // The first error wins: for outcomes ok, A, B the aggregate keeps A with its detail, and
        // the reload runs after the third outcome.
        if (outcome.getErrorType() != null && aggregate.errorType == null) {
            aggregate.errorType = outcome.getErrorType();
            aggregate.errorDetail = outcome.getErrorDetail();
        }
        if (--pendingSegments == 0) {
            if (aggregate.errorType != null) {
                reloadFile();
            } else {
                parentCallback.onSuccess(aggregate);
            }
        }
    }

    @Override
    public void onFailure(Void nothing) {
        assert false : "This block should be unreachable.";
    }

    private void reloadFile() {
        metadataStore.loadFile(
                batch.getVolumeId(), batch.getFileId(),
                new SegmentAggregateCallback(this));
    }
}
