/*
 * Runs a catch-up task against dynamic proxies and an overridden dispatcher, recording every call
 * in order. The metadata proxy completes the volume config load and the removal of the catch-up
 * mark. Every other call gets a range handle that hands out one batch of two stripes and then
 * empty lists. The test expects each file to be caught up and then cleared on both replica
 * devices, with the task finishing once the scan runs dry.
 */
package com.peldavik.maintenance.catchup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.range.RangeHandle;
import com.peldavik.maintenance.scrub.ScrubProgress;
import com.peldavik.metadata.CatchUpStripe;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CollectedMetrics;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.task.throttle.LocalRegistry;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The files of a catch-up scan leave it as they are caught up, so the task ends once all are. */
class CatchUpTaskTest {
    @Test
    void caughtUpFilesAreMarkedDoneAndTheTaskEnds() {
        ByteString volume = ByteString.copyFromUtf8("v1");
        // One segment with one stripe on devices 3 and 4, which is why each cleared entry lists
        // both devices.
        FILEDATAMODEL$FileStorageDescriptor descriptor = FILEDATAMODEL$FileStorageDescriptor.newBuilder()
                .setFileLayout(FILEDATAMODEL$FileLayout.newBuilder().addSegment(FILEDATAMODEL$Segment.newBuilder()
                        .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(3).addDeviceId(4)))).build();
        // A mutable list, so the range handle can remove the single batch. Later reads get an
        // empty list, which ends the scan.
        List<List<FileEntry>> batches = new ArrayList<>(List.of(List.of(
                new CatchUpStripe(volume, FileMetadataRecord.createSampleFile("a", 7), descriptor, 0, 0),
                new CatchUpStripe(volume, FileMetadataRecord.createSampleFile("b", 9), descriptor, 0, 0))));
        List<String> calls = new ArrayList<>();
        MetadataStore metadata = (MetadataStore) Proxy.newProxyInstance(MetadataStore.class.getClassLoader(),
                new Class<?>[] {MetadataStore.class}, (proxy, method, args) -> {
                    // Completes the handler in the second argument with null, so the task moves
                    // on.
                    if (method.getName().equals("loadVolumeConfig")) {
                        ((ResultHandler) args[1]).succeed(null);
                        return null;
                    }
                    if (method.getName().equals("removeCatchUpRequired")) {
                        // Records the second and fifth arguments, the file id and the devices,
                        // then completes the handler in the sixth argument.
                        calls.add("cleared " + args[1] + " " + args[4]);
                        ((ResultHandler) args[5]).succeed(null);
                        return null;
                    }
                    // Every other call gets a range handle. It succeeds with the next batch,
                    // removing it, or with an empty list once none is left.
                    return (RangeHandle) (tasks, handler) ->
                            handler.succeed(batches.isEmpty() ? Collections.emptyList() : batches.remove(0));
                });
        // Only the segment catch-up is overridden. It records the file id and succeeds at once, so
        // each clear follows right after its file's catch-up.
        RemoteEcRequestDispatcher dataServices = new RemoteEcRequestDispatcher("1.1", 1, null, null, null, null, null) {
            @Override
            public void dispatchCatchUpSegment(FileEntry entry, long segmentOffset, Collection<Long> stripeIds,
                    LocalRegistry reporter, ResultHandler result) {
                calls.add("caught up " + entry.getFileId());
                result.succeed(null);
            }
        };
        // The target estimate of two matches the two files in the batch.
        ScrubProgress progress = new ScrubProgress(MAINTENANCEDATAMODEL$TaskProgress.newBuilder()
                .setCollectedMetrics(MAINTENANCEDATAMODEL$CollectedMetrics.newBuilder().setTargetFileCountEstimate(2))
                .build());
        // Restricted to volume v1 and device 3; both stripes are in v1 and include device 3.
        BlobBackedTask task = new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .addRestrictToVolumes("v1").addRestrictToDevices(3).build(), ByteString.EMPTY, progress);
        // Every device registry call returns null.
        DeviceRegistry devices = (DeviceRegistry) Proxy.newProxyInstance(DeviceRegistry.class.getClassLoader(),
                new Class<?>[] {DeviceRegistry.class}, (proxy, method, args) -> null);

        // The assertions follow start with no waiting, so the whole run completes before start
        // returns.
        new CatchUpTask(task, metadata, null, devices, volumeUuid -> { }, dataServices).start(new TaskListener() {
            public void finish(String message) {
                calls.add("finish " + message);
            }

            public void abort(String message) {
                calls.add("abort " + message);
            }
        });
        // The last entry, finish null, means the task finished with a null message and abort was
        // never called.
        assertEquals(List.of("caught up 7", "cleared 7 [device 3, device 4]", "caught up 9",
                "cleared 9 [device 3, device 4]", "finish null"), calls);
        // Both files count as processed.
        assertEquals(2, progress.getFilesProcessed());
    }
}
