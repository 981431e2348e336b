/*
 * Builds one storage device, id 7, in a temporary directory and registers it in a replication
 * client registry. It then asks that registry for the client keyed by the device's own config and
 * sends a backup write of one 4096-byte block through it. The handler completes a future with null
 * on success or with the error, so asserting null means the write was answered without error
 * within ten seconds. Last, the first file ending in ".data" found under the directory must end
 * with the written block.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRegistry;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.objectloader.ObjectLoader;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.data.replication2.DeviceIdCache;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.FleaseReplica;
import com.peldavik.data.storage.metrics.DeviceMetrics;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutorManager;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.scheduler.SchedulerStatsReporter;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A replica operation for a device of this data service reaches that device through the
 * replication service's handlers, as one from another data service would: a backup write lands.
 */
class LocalReplicationClientTest {
    @Test
    void backupWriteLandsOnTheLocalDevice(@TempDir Path dir) throws Exception {
        // Started before any device object is built or started.
        TimeSync.startSystemClock();
        // The same range goes to both the executor and its stats reporter.
        PriorityRange priorities = new PriorityRange();
        DeviceMetrics metrics = new DeviceMetrics("d", "");
        // Id 7 is repeated in DeviceConfig, in createExecutor and as the second id of the replica
        // set. This object is also the key later passed to getClient.
        ConfigHelper local = new ConfigHelper(7, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
        // One registry is shared by the object loader and the device, and the device is later
        // registered in it.
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        StorageDevice device = new StorageDevice(local, dir.toString(),
                new ObjectLoader(clients, Executors.newSingleThreadExecutor(), 16), null, clients, null,
                new CapabilityRegistry(), null, null, new DeviceConfig(7, DIRREGISTRY$DeviceHardwareType.ROTATING_DISK),
                metrics, new ChecksumUtil(), DIRDATAMODEL$StorageDevice$Status.ONLINE,
                new ExecutorManager(null, Collections.emptyList(), new HashMap()).createExecutor(7, 1, 0, priorities,
                        new SchedulerStatsReporter(priorities), metrics),
                FleaseReplica.createDefaultConfig(), new DeviceIdCache(), null);
        // The device is started before it is registered. Registration is what lets
        // getClient(local) below return a client for it.
        device.start();
        clients.registerClient(device);

        // With 4096-byte blocks and 131072-byte objects, an object holds 131072 / 4096 = 32
        // blocks. The single block written here fills block 0.
        FILEDATAMODEL$OnDiskFormat format = FILEDATAMODEL$OnDiskFormat.newBuilder().setBlockSizeBytes(4096)
                .setObjectSizeBytes(131072).setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH).build();
        // One counter per FileState value, all built from the same metric with an empty label.
        Counter2[] counters = new Counter2[FileState.values().length];
        Arrays.setAll(counters, i -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "").withLabel(""));
        // Device 8 is the primary named in the request. It is never registered here. The replica
        // set lists 8 and then 7, so the local device 7 takes the backup role.
        ConfigHelper primary = new ConfigHelper(8, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
        CapabilityRequest file = new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:1#0"), primary, format,
                FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(8).addDeviceId(7).setVersion(1).build(), false, 100, false);
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 'x');
        // Holds 4096 'x' bytes. flip sets the position to 0 and the limit to 4096, so readers see
        // the whole block.
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        // Block 0 with version (1L << 32) + 1 = 4294967297, i.e. 1 in the high 32 bits and 1 in
        // the low 32 bits.
        BlockWriteData write = new BlockWriteData(0, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion((1L << 32) + 1).build()), format, data);

        // Completed with null by handleResult and with the error object by accept. A non-null
        // value therefore fails the assertion below and shows the error.
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // The buffer is passed both inside the BlockWriteData and as its own argument.
        clients.getClient(local).backupWrite(file, write, 0, 0, 0, true, false, false, false, data, null, null, 0, null,
                new ResultHandler() {
                    @Override
                    public void handleResult(Object result) {
                        answer.complete(null);
                    }

                    @Override
                    public void accept(Object error) {
                        answer.complete(error);
                    }
                });
        // Waits at most ten seconds; without an answer, get throws TimeoutException and the test
        // fails.
        assertNull(answer.get(10, TimeUnit.SECONDS));
        // Takes the first ".data" file the walk meets. If the write created none, get on the empty
        // Optional throws NoSuchElementException.
        byte[] onDisk = Files.readAllBytes(Files.walk(dir).filter(p -> p.toString().endsWith(".data")).findFirst().get());
        // Only the last 4096 bytes are compared, so the file may carry other bytes in front of the
        // block.
        assertArrayEquals(bytes, Arrays.copyOfRange(onDisk, onDisk.length - 4096, onDisk.length));
    }
}
