/*
 * Runs one EnforcePlacementTask over volume "vol" with every collaborator it calls answering
 * inline. All its work is therefore done by the time the task is built and its listener set, and
 * the assertions need no waiting. The metadata factory answers replica-set requests with one batch
 * of two OK files and then empty lists. The accounting publisher records which volume is
 * published, and the listener records finish or abort. The test expects both files counted, vol
 * published, and then a single finish with a null message.
 */
package com.peldavik.placement.enforce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.progress.PlacementProgress;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.metadata.accounting.AccountingPublisher;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.TaskSubmitter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** A placement check (CHECK_FILES, ENFORCE_PLACEMENT) works through the volume's files and then publishes its usage. */
class EnforcePlacementTaskTest {
    @Test
    void everyFileOfTheVolumeIsCheckedAndTheTaskEnds() {
        // The second file overrides only its id, 9 instead of 7, so the batch holds two different
        // files.
        List<List<PlacementFile>> batches = new ArrayList<>(List.of(List.of(
                new FilePlacementEnforcerTest.File(MRCMANAGEMENT$Condition.OK),
                new FilePlacementEnforcerTest.File(MRCMANAGEMENT$Condition.OK) {
                    @Override
                    public long getFileId() {
                        return 9;
                    }
                })));
        MetadataRequestFactory metadata = new MetadataRequestFactory() {
            @Override
            public void getSizeAndFileCountByFailureDomain(ByteString volume, ReplicaPlacement placement,
                    Set<Long> devices, GLOBALCONFIGURATION$FailureDomainType type, ResultHandler handler) {
                handler.succeed(new SizeAndFileCount(2, 0));
            }

            @Override
            public void getMetadataLayoutVersion(String volume, ResultHandler handler) {
                handler.succeed(6);
            }

            @Override
            public TaskSubmitter newFailureDomainReplicaSetRequest(ByteString volume, Set<Long> devices, long zone,
                    boolean clearPendingSetId, GLOBALCONFIGURATION$FailureDomainType type) {
                // Each submission hands out the next remaining batch. Once the single batch is
                // taken the answer is an empty list, which the task is expected to treat as the
                // end of the volume's files.
                return (tasks, handler) -> handler.succeed(batches.isEmpty() ? Collections.emptyList() : batches.remove(0));
            }
        };
        List<String> calls = new ArrayList<>();
        AccountingPublisher accounting = new AccountingPublisher(null, null, null) {
            @Override
            public void publish(Collection<ByteString> volumes) {
                // Records only the first volume of each publication.
                calls.add("published " + volumes.iterator().next().toStringUtf8());
            }
        };
        PlacementProgress progress = new PlacementProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        BlobBackedTask task = new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .addRestrictToVolumes("vol").build(), ByteString.EMPTY, progress);
        // Every DeviceRegistry method called on this proxy returns null.
        DeviceRegistry devices = (DeviceRegistry) Proxy.newProxyInstance(DeviceRegistry.class.getClassLoader(),
                new Class<?>[] {DeviceRegistry.class}, (proxy, method, args) -> null);

        new EnforcePlacementTask(task, new LocalRegistry(), metadata, null, devices, volume -> { },
                FilePlacementEnforcerTest.SIZE_OK, null, accounting).setListener(new TaskListener() {
                    public void finish(String message) {
                        calls.add("finish " + message);
                    }

                    public void abort(String message) {
                        calls.add("abort " + message);
                    }
                });
        // Usage is published before the listener's finish, finish comes with a null message, and
        // abort is not called.
        assertEquals(List.of("published vol", "finish null"), calls);
        assertEquals(2, progress.getFilesProcessed());
    }
}
