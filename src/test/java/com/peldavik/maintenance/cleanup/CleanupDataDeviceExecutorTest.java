/*
 * Builds a real storage device 7 in a temporary directory, writes six segment files, and runs the
 * cleanup executor against a fake volume service. It then checks the listener outcome, the order
 * of lookups, the processed and failed counts, and which files are left on disk. The fake's
 * findSuitableDevice is the only lookup that may be used; the replica-changing methods fail the
 * test if called.
 */
package com.peldavik.maintenance.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRegistry;
import com.peldavik.data.ec.ReplicationClientRegistry;
import com.peldavik.data.objectloader.ObjectLoader;
import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.data.replication2.DeviceIdCache;
import com.peldavik.data.replication2.FleaseReplica;
import com.peldavik.data.storage.metrics.DeviceMetrics;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ExecutorManager;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.scheduler.SchedulerStatsReporter;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.mrc.CorrectionResult;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.LocalRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cleanup of a data device goes through the segment files the device stores under
 * "<global file id>#<offset>": each segment is looked up at its volume, and the data of a file
 * or segment the volume no longer knows is deleted, the live segment's stays; a device holding
 * a later stripe of an erasure-coded segment keeps it. A segment of a volume that no longer exists
 * (RPC_TARGET_DOES_NOT_EXIST) is deleted, one whose volume is unreachable is kept.
 */
class CleanupDataDeviceExecutorTest {
    @Test
    void deletesTheSegmentsTheVolumeNoLongerKnows(@TempDir Path dir) throws Exception {
        TimeSync.startSystemClock();
        PriorityRange priorities = new PriorityRange();
        DeviceMetrics metrics = new DeviceMetrics("d", "");
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        // Device id 7 here, in DeviceConfig and in the task's device restriction, must match the
        // key in the map handed to the executor.
        StorageDevice device = new StorageDevice(new ConfigHelper(7, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                dir.toString(), new ObjectLoader(clients, Executors.newSingleThreadExecutor(), 16), null, clients, null,
                new CapabilityRegistry(), null, null, new DeviceConfig(7, DIRREGISTRY$DeviceHardwareType.ROTATING_DISK),
                metrics, new ChecksumUtil(), DIRDATAMODEL$StorageDevice$Status.ONLINE,
                new ExecutorManager(null, Collections.emptyList(), new HashMap()).createExecutor(7, 1, 0, priorities,
                        new SchedulerStatsReporter(priorities), metrics),
                FleaseReplica.createDefaultConfig(), new DeviceIdCache(), null);
        device.start();
        // The on-disk layout uses 4096-byte blocks and 131072-byte (128 KiB) objects.
        ObjectRange layout = new ObjectRange(FILEDATAMODEL$OnDiskFormat.newBuilder().setBlockSizeBytes(4096)
                .setObjectSizeBytes(131072).setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH)
                .build());
        // Names follow "<global file id>#<segment offset>", and 134217728 is a second segment of
        // file vol:7. Files vol:8, gone:5 and down:6 have one segment each.
        for (String file : Arrays.asList("vol:7#0", "vol:7#134217728", "vol:8#0", "vol:9#0", "gone:5#0", "down:6#0")) {
            device.createWithLimit(file, layout, 4096, 1);
        }

        // The volume knows file 7 with its first segment only, and file 9 with this device in stripe 1;
        // volume "gone" no longer exists, volume "down" does not answer.
        List<String> lookups = new ArrayList<>();
        UsageTracker volume = new UsageTracker() {
            // Each lookup is recorded as "<global id>@<offset>/<stripe>", so the assertion below
            // shows which stripes were tried for each segment.
            public void findSuitableDevice(String volumeId, String globalFileId, long segmentOffset, long stripeId,
                    long fileSize, long deviceToReplace, double fraction, Collection<Long> candidates,
                    LocalRegistry statusLog, ResultHandler callback) {
                lookups.add(globalFileId + "@" + segmentOffset + "/" + stripeId);
                // The volume is checked before the file. "gone" then answers
                // RPC_TARGET_DOES_NOT_EXIST and any other unknown volume answers NETWORK_ERROR,
                // whatever the file.
                if (!volumeId.equals("vol")) {
                    callback.fail(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(volumeId.equals("gone")
                            ? RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST : RPC$ErrorType.NETWORK_ERROR).build());
                } else if (globalFileId.equals("vol:7") && segmentOffset == 0 || globalFileId.equals("vol:9") && stripeId == 1) {
                    callback.succeed(new CorrectionResult(null, null));
                } else {
                    // For vol:9 stripe 0 the message says the device is no longer in this stripe,
                    // and the lookups show a second query for stripe 1 follows. Every other file
                    // gets a plain ENOENT.
                    callback.fail(RPC$RPCHeader$ErrorResponse.newBuilder().setPosixErrno(RPC$POSIXErrno.POSIX_ERROR_ENOENT)
                            .setErrorMessage(globalFileId.equals("vol:9")
                                    ? "The device to replace is not in use anymore by this stripe." : "no file").build());
                }
            }

            // Cleanup must only look segments up. Adding a replica or changing a replica set fails
            // the test.
            public void addReplica(String volumeId, String globalFileId, long segmentOffset, long stripeId,
                    long deviceId, long version, LocalRegistry statusLog, ResultHandler callback) {
                throw new AssertionError();
            }

            public void updateReplicaSet(String volumeId, String globalFileId, long segmentOffset, long stripeId,
                    long version, long deviceId, LocalRegistry statusLog, ResultHandler callback) {
                throw new AssertionError();
            }
        };
        // fetchDevices does nothing, so the registry makes no outside calls.
        DeviceManagerData registry = new DeviceManagerData(null, null, null, null, 1000, null) {
            @Override
            public void fetchDevices(List<Long> deviceIds) {
            }
        };
        // Task 31.1 is restricted to device 7, carries an empty blob and reports through a fresh
        // ProgressBase.
        BlobBackedTask task = new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId("31.1")
                .addRestrictToDevices(7).build(), ByteString.EMPTY,
                new ProgressBase(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance()));
        List<String> finished = new ArrayList<>();
        // Setting the listener runs the cleanup, and the assertions that follow expect it to have
        // finished by the time this returns.
        new CleanupDataDeviceExecutor(task, null, volume, registry, Map.of(7L, device)).setListener(new TaskListener() {
            public void finish(String message) {
                finished.add("finish " + message);
            }

            public void abort(String errorMessage) {
                finished.add("abort " + errorMessage);
            }
        });

        assertEquals(Arrays.asList("finish null"), finished);
        // Segments are looked up in name order. vol:9 is queried twice, for stripes 0 and 1; every
        // other segment is queried once, at stripe 0.
        assertEquals(Arrays.asList("down:6@0/0", "gone:5@0/0", "vol:7@0/0", "vol:7@134217728/0", "vol:8@0/0", "vol:9@0/0",
                "vol:9@0/1"), lookups);
        // All six segment files count as processed, and one is counted failed. down:6 is the only
        // lookup answered with a network error.
        assertEquals(6, ((ProgressBase) task.getProgress()).getFilesProcessed());
        assertEquals(1, ((ProgressBase) task.getProgress()).getFilesFailed());
        // The files kept are the live vol:7#0, vol:9#0 (this device is in stripe 1) and down:6#0
        // (its volume did not answer). vol:7#134217728, vol:8#0 and gone:5#0 are deleted.
        assertEquals(Set.of("vol:7#0", "vol:9#0", "down:6#0"), device.getDirectoryStore().listFiles().keySet());
    }
}
