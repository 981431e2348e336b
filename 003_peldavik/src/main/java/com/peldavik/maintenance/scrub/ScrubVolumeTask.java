/*
 * Runs in three stages. setListener counts the volume's files and size unless the stored progress
 * already has them, startScan then lists the files through a FileProcessingPool, and onExhausted
 * records the scrub time before finishing. The selected segments of each file are checked in
 * parallel through the EC dispatcher, and the file is finished when its last segment answers.
 * Requests go through the shared LocalRegistry, which close shuts. The volatile done flag lets
 * only one of onError and complete reach the listener.
 */
package com.peldavik.maintenance.scrub;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.stats.ResetReason;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.metadata.volumes.VolumeRegistry;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ScrubSettings;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.ProcessingCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks the data of every file of one volume: a data service of each segment checks it for
 * consistency (the replicas of each stripe against each other, catching up those that lag), and
 * the stripes of a segment that is not consistent are rebuilt. Once all files are done, the
 * volume's last scrub time is recorded.
 */
public class ScrubVolumeTask implements TaskExecutor2, ProcessingCallback {
    private final BlobBackedTask task;
    private final MetadataRequestFactory metadata;
    private final CopyRateLimiter storage;
    private final DeviceRegistry devices;
    private final VolumeRegistry volumes;
    private final ForwardingClient client;
    private final RemoteEcRequestDispatcher ecDispatcher;
    private final ByteString volumeId;
    private final MAINTENANCEDATAMODEL$ScrubSettings settings;
    /**
     * Registry of every check and rebuild request this task dispatches; describe prints it and
     * close shuts it.
     */
    private final LocalRegistry requests = new LocalRegistry();
    private TaskListener listener;
    private FileProcessingPool pool;
    private volatile boolean done;

    public ScrubVolumeTask(BlobBackedTask task, MetadataRequestFactory metadata, CopyRateLimiter storage,
            DeviceRegistry devices, VolumeRegistry volumes, ForwardingClient client,
            RemoteEcRequestDispatcher ecDispatcher) {
        this.task = task;
        this.metadata = metadata;
        this.storage = storage;
        this.devices = devices;
        this.volumes = volumes;
        this.client = client;
        this.ecDispatcher = ecDispatcher;
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
        this.settings = task.getTaskDescriptor().getScrubSettings();
    }

    @Override
    public void setListener(TaskListener listener) {
        assert this.listener == null : "Task already started.";
        this.listener = listener;
        ScrubProgress progress = (ScrubProgress) task.getProgress();
        // A resumed task whose counts were already collected skips the count and scans at once.
        if (progress.hasCollectedMetrics()) {
            startScan();
            return;
        }
        // The volume's files are counted first: the estimate the scrub's progress and report rest on.
        metadata.getSizeAndFileCount(volumeId, ReplicaPlacement.LOGICAL, Collections.emptySet(),
                new ResultHandler<SizeAndFileCount, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(SizeAndFileCount counts) {
                        // The counts are stored before the scan starts, so they are in place for
                        // the first file.
                        progress.setFileCount(counts.getFileCount());
                        progress.setSizeBytes(counts.getSizeInBytes());
                        startScan();
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        // A failed count ends the task through onError, and no scan is started.
                        ScrubVolumeTask.this.onError(error);
                    }
                });
    }

    private void startScan() {
        // The pool is created only after counting, so describe shows no pool state until then.
        pool = new FileProcessingPool(metadata.newVolumeReplicaSetRequest(volumeId, 0L), this, null);
        pool.scheduleFill();
    }

    @Override
    public void onItem(KeyedItem item) {
        PlacementFile file = (PlacementFile) item;
        FILEDATAMODEL$FileStorageDescriptor descriptor = file.getFileStorageDescriptor();
        // A file without a storage descriptor, every file in a run that only updates file sizes,
        // and any file after done count as succeeded with their size, with no request sent.
        if (done || descriptor == null || settings.getUpdateFileSizesOnly()) {
            fileDone(file, null);
            return;
        }
        FILEDATAMODEL$FileLayout layout = descriptor.getFileLayout();
        List<FILEDATAMODEL$Segment> segments = new ArrayList<>();
        for (FILEDATAMODEL$Segment segment : layout.getSegmentList()) {
            // With ecConsistencyCheckOnly set, one-stripe segments are skipped; a file that has
            // only such segments ends as succeeded.
            if (segment.getStripeCount() > 1 || !settings.getEcConsistencyCheckOnly()) {
                segments.add(segment);
            }
        }
        if (segments.isEmpty()) {
            fileDone(file, null);
            return;
        }
        // One counter per file: with three segments it starts at 3, and only the callback that
        // takes it to 0 finishes the file, so fileDone runs once per file.
        AtomicInteger pending = new AtomicInteger(segments.size());
        // Holds the reason of a failing segment; when several fail, the last write wins, and null
        // means every segment succeeded.
        ResetReason[] failure = new ResetReason[1];
        for (FILEDATAMODEL$Segment segment : segments) {
            checkSegment(file, layout, segment, new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
                @Override
                public void onSuccess(Object ok) {
                    segmentDone();
                }

                @Override
                public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                    // A failing segment of more than one stripe counts as an EC repair failure,
                    // otherwise as a replica consistency reset failure.
                    failure[0] = segment.getStripeCount() > 1 ? ResetReason.EC_REPAIR_FAILURE
                            : ResetReason.REPLICA_CONSISTENCY_RESET_FAILURE;
                    segmentDone();
                }

                private void segmentDone() {
                    if (pending.decrementAndGet() == 0) {
                        fileDone(file, failure[0]);
                    }
                }
            });
        }
    }

    /**
     * Has a data service of the segment check it (the replicas of each stripe against each other)
     * and rebuilds all its stripes if the devices disagree.
     */
    private void checkSegment(PlacementFile file, FILEDATAMODEL$FileLayout layout, FILEDATAMODEL$Segment segment,
            ResultHandler done) {
        // Here done is the handler passed in, not the task's flag.
        ecDispatcher.dispatchCheckConsistency(file.getVolumeUuid(), file.getFileId(), segment.getStartOffset(), layout,
                requests, new ResultHandler<Boolean, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(Boolean consistent) {
                        // Anything but TRUE, null included, counts as inconsistent and leads to a
                        // rebuild.
                        if (Boolean.TRUE.equals(consistent)) {
                            done.succeed(null);
                            return;
                        }
                        List<Long> stripes = new ArrayList<>();
                        // Every stripe is rebuilt, e.g. a segment of 4 stripes yields [0, 1, 2,
                        // 3].
                        for (long i = 0; i < segment.getStripeCount(); i++) {
                            stripes.add(i);
                        }
                        // The caller's handler goes straight to the rebuild, so the rebuild's
                        // outcome is the segment's outcome.
                        ecDispatcher.dispatchRebuildStripes(file.getVolumeUuid(), file.getFileId(),
                                segment.getStartOffset(), stripes, layout, requests, done);
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        done.fail(error);
                    }
                });
    }

    private void fileDone(PlacementFile file, ResetReason failure) {
        ScrubProgress progress = (ScrubProgress) task.getProgress();
        progress.incrementFilesProcessed();
        // Bytes are counted whether or not the file failed.
        progress.addBytesProcessed(file.getFileSize());
        if (failure != null) {
            // Both reasons passed here also count the file as failed inside recordFailure.
            progress.recordFailure(failure);
        } else {
            progress.incrementFilesSucceeded();
        }
        // Releasing the key lets the pool move on.
        pool.finish(file.getKey());
    }

    @Override
    public void onExhausted() {
        // After close or an error, no scrub time is recorded.
        if (done) {
            return;
        }
        metadata.setLastScrubTimestamp(volumeId, TimeSync.getMillis(), new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(Object result) {
                // The task finishes, with no message, only after the timestamp is stored.
                ScrubVolumeTask.this.complete(null);
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                ScrubVolumeTask.this.onError(error);
            }
        });
    }

    @Override
    public synchronized void onError(RPC$RPCHeader$ErrorResponse error) {
        if (done) {
            return;
        }
        done = true;
        // Reads e.g. "Scrub failed: <message> / <type>"; shouldAbandon chooses abort or finish.
        String message = "Scrub failed: " + error.getErrorMessage() + " / " + error.getErrorType();
        if (ReadTransaction.shouldAbandon(error)) {
            listener.abort(message);
        } else {
            listener.finish(message);
        }
    }

    /**
     * Shares the lock with onError, so whichever runs first sets done and the other does nothing.
     */
    private synchronized void complete(String message) {
        if (!done) {
            done = true;
            listener.finish(message);
        }
    }

    @Override
    public String describe(boolean verbose) {
        FileProcessingPool current = pool;
        // Pool state (empty before the scan), then the pending requests, then the counters.
        return (current == null ? "" : current.describeState(verbose)) + requests + "<br>\n"
                + ((ScrubProgress) task.getProgress()).describe();
    }

    @Override
    public void close() {
        // Later files are then only counted, and the request registry is shut.
        done = true;
        requests.close();
    }
}
