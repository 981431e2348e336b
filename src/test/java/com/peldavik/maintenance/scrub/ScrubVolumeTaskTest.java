/*
 * Runs a scrub task for volume "v1" over two listed files, with a stubbed metadata service and
 * data services. Each file's segment gets a consistency check, and the volume's last scrub time is
 * then recorded. The test checks the call order and the progress counters, including a failed
 * check counted as a consistency reset failure.
 */
package com.peldavik.maintenance.scrub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.TaskSubmitter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ScrubVolumeTaskTest {

    /**
     * Proxies a file with global id "v1:<id>", size 10 and one segment whose stripe holds device
     * 5. No start offset is set, so it is 0. Methods not listed return null.
     */
    static PlacementFile file(long id) {
        FILEDATAMODEL$FileStorageDescriptor descriptor = FILEDATAMODEL$FileStorageDescriptor.newBuilder()
                .setAccessCapability(FILEDATAMODEL$FileAccessCapability.newBuilder().setGlobalFileId("v1:" + id))
                .setFileLayout(FILEDATAMODEL$FileLayout.newBuilder().addSegment(FILEDATAMODEL$Segment.newBuilder()
                        .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(5)))).build();
        return (PlacementFile) Proxy.newProxyInstance(PlacementFile.class.getClassLoader(), new Class<?>[] {PlacementFile.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getKey": case "getFileId": return id;
                        case "getFileSize": return 10L;
                        case "getFileStorageDescriptor": return descriptor;
                        default: return null;
                    }
                });
    }

    @Test
    void scrubChecksEveryFileOnTheDataServicesAndRecordsTheScrubTime() {
        List<String> calls = new ArrayList<>();
        // One batch with files 1 and 2, after which every listing is empty and the task stops
        // listing.
        List<List<PlacementFile>> batches = new ArrayList<>(List.of(List.of(file(1), file(2))));
        MetadataRequestFactory metadata = new MetadataRequestFactory() {
            @Override
            public TaskSubmitter newVolumeReplicaSetRequest(ByteString volume, long zone) {
                return (tasks, handler) -> handler.succeed(batches.isEmpty() ? Collections.emptyList() : batches.remove(0));
            }

            @Override
            public void getSizeAndFileCount(ByteString volume, ReplicaPlacement placement, Set<Long> segments,
                    ResultHandler handler) {
                // Reports 2 files and 20 bytes, which becomes the task's target file count
                // estimate of 2.
                handler.succeed(new SizeAndFileCount(2, 20));
            }

            @Override
            public void setLastScrubTimestamp(ByteString volume, long timeMs, ResultHandler handler) {
                // Recorded as "scrubbed v1", so the assertion shows it comes after both
                // consistency checks.
                calls.add("scrubbed " + volume.toStringUtf8());
                handler.succeed(null);
            }
        };
        // The data services find file 1 consistent and fail the check of file 2.
        RemoteEcRequestDispatcher dataServices = new RemoteEcRequestDispatcher("1.1", 1, null, null, null, null, null) {
            @Override
            public void dispatchCheckConsistency(ByteString volume, long fileId, long segmentOffset,
                    FILEDATAMODEL$FileLayout layout, LocalRegistry reporter, ResultHandler result) {
                // The offset recorded is 0, taken from the segment, which has no start offset set.
                calls.add("checked " + fileId + "@" + segmentOffset);
                if (fileId == 1) {
                    result.succeed(Boolean.TRUE);
                } else {
                    result.fail(RpcChecks.error("replica unavailable"));
                }
            }
        };
        ScrubProgress progress = new ScrubProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        BlobBackedTask task = new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .addRestrictToVolumes("v1").build(), ByteString.EMPTY, progress);

        // The four collaborators passed as null are not needed for this run.
        new ScrubVolumeTask(task, metadata, null, null, null, null, dataServices).setListener(new TaskListener() {
            public void finish(String message) { calls.add("finish " + message); }
            public void abort(String message) { calls.add("abort " + message); }
        });
        // Files are checked in listing order. The scrub time is still recorded even though file
        // 2's check failed, and the task finishes with a null message.
        assertEquals(List.of("checked 1@0", "checked 2@0", "scrubbed v1", "finish null"), calls);
        assertEquals(2, progress.build().getFileProgress().getFilesProcessed());
        // File 2's failed check appears as one replica-set consistency reset failure, while both
        // files still count as processed.
        assertEquals(1, progress.build().getScrubProgress().getReplicaSetConsistencyResetFailures());
        assertEquals(2, progress.build().getCollectedMetrics().getTargetFileCountEstimate());
    }
}
