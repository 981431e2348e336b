/*
 * Builds three devices, ids 7, 8 and 9, each in its own subdirectory, sharing one client registry
 * and one replica set that lists all three. It reads the private replicationStage of device 7 by
 * reflection and uses its replica-set RPCs to send a one-block write, then an extend to 300000
 * bytes. Each step waits on an Answer, which returns a delivered response and turns an error reply
 * or quorum failure into an AssertionError. Then every device must return the written bytes for
 * object 0, and for object 2 the size 300000 and version 2.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRegistry;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.objectloader.ObjectLoader;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.replication2.DeviceIdCache;
import com.peldavik.data.replication2.ExecutionHandler;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.FleaseReplica;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.storage.metrics.DeviceMetrics;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutorManager;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.scheduler.SchedulerStatsReporter;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A truncate that grows a file with three replicas (three devices of one data service) reaches
 * every replica: each has the new size and the same bytes.
 */
class ReplicatedExtendTest {
    /**
     * 32 blocks of 4096 bytes per 131072-byte object. A 300000-byte file ends in object 2, since 2
     * * 131072 = 262144 <= 299999 < 393216. That last object then holds 300000 - 262144 = 37856
     * bytes.
     */
    static final FILEDATAMODEL$OnDiskFormat FORMAT = FILEDATAMODEL$OnDiskFormat.newBuilder().setBlockSizeBytes(4096)
            .setObjectSizeBytes(131072).setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH)
            .build();

    @Test
    void extendReachesEveryReplica(@TempDir Path dir) throws Exception {
        TimeSync.startSystemClock();
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        // Index i holds device id 7 + i in both arrays.
        StorageDevice[] devices = new StorageDevice[3];
        CapabilityRequest[] files = new CapabilityRequest[3];
        FILEDATAMODEL$ReplicaSet replicaSet = FILEDATAMODEL$ReplicaSet.newBuilder()
                .addDeviceId(7).addDeviceId(8).addDeviceId(9).setVersion(1).build();
        for (int i = 0; i < 3; i++) {
            // Separate directories d0, d1 and d2 keep the three devices' files apart under one
            // temporary root.
            devices[i] = device(7 + i, dir.resolve("d" + i), clients);
            // Each request carries its own device's config but the same replica set.
            files[i] = file(7 + i, replicaSet);
        }
        // getDeclaredField throws NoSuchFieldException if the field named "replicationStage" is
        // absent.
        Field stage = StorageDevice.class.getDeclaredField("replicationStage");
        stage.setAccessible(true);
        // devices[0] is device 7, the first id in the replica set. Its stage sends both
        // operations.
        ReplicationRpcs primary = ((ReplicationStage) stage.get(devices[0])).getReplicaSet();

        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 'x');
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        BlockWriteData write = new BlockWriteData(0, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion((1L << 32) + 1).build()), FORMAT, data);
        Answer written = new Answer();
        // The same buffer goes in the BlockWriteData and as its own argument; the replicas come
        // from the request itself.
        primary.sendUpdate(files[0], true, files[0].getReplicas(), 2, write, -1, 0, -1, true, false, false, false,
                data, null, null, 0, written, OperationContext.create());
        // Blocks until the write is answered, so the extend is sent only after it.
        written.get();

        // The file grows to three objects: object 2 is the new last object, at version 2.
        Answer extended = new Answer();
        primary.sendExtend(files[0], 0, 2, 1, 300000, null, 0, extended, OperationContext.create());
        // The reply must be an OSDWriteResponse carrying the requested 300000 bytes.
        assertEquals(300000, ((GlobalTypes$OSDWriteResponse) extended.get()).getSizeInBytes());

        for (int i = 0; i < 3; i++) {
            // Object 0 from offset 0 for 4096 bytes: the block written above.
            ObjectReadResult first = read(devices[i], files[i], 0);
            ObjectReadResult last = state(devices[i], files[i], 2);
            byte[] read = new byte[bytes.length];
            // Copies the 4096 returned bytes into the array for the comparison.
            first.getData().get(read, 0, read.length);
            assertArrayEquals(bytes, read, "object 0 on device " + (7 + i));
            assertEquals(300000, last.getFileSize().getSizeInBytes(), "size on device " + (7 + i));
            assertEquals(2, last.getObjectVersion(), "last object version on device " + (7 + i));
        }
    }

    /**
     * Reads 4096 bytes from offset 0 of an object and waits up to ten seconds for the result.
     */
    static ObjectReadResult read(StorageDevice device, CapabilityRequest file, long objectNumber) throws Exception {
        Answer read = new Answer();
        device.readObject(file, objectNumber, 0, 4096, false, false, null, null, 0, read, OperationContext.create());
        return (ObjectReadResult) read.get();
    }

    /** The version of the object and the file size, as stored. */
    static ObjectReadResult state(StorageDevice device, CapabilityRequest file, long objectNumber) throws Exception {
        Answer read = new Answer();
        // Passes 0 where read passes 4096. The result is used only for its version and file size.
        device.readObject(file, objectNumber, 0, 0, false, true, false, null, null, read, OperationContext.create());
        return (ObjectReadResult) read.get();
    }

    /**
     * Creates the directory and builds, starts and registers one device. The long id is narrowed
     * to int for DeviceConfig and the executor.
     */
    static StorageDevice device(long id, Path dir, ReplicationClientRegistry clients) throws Exception {
        // Only the temporary root exists beforehand, so each device's subdirectory is created
        // here.
        dir.toFile().mkdirs();
        PriorityRange priorities = new PriorityRange();
        DeviceMetrics metrics = new DeviceMetrics("d" + id, "");
        StorageDevice device = new StorageDevice(new ConfigHelper(id, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                dir.toString(), new ObjectLoader(clients, Executors.newSingleThreadExecutor(), 16), null, clients, null,
                new CapabilityRegistry(), null, null, new DeviceConfig((int) id, DIRREGISTRY$DeviceHardwareType.ROTATING_DISK),
                metrics, new ChecksumUtil(), DIRDATAMODEL$StorageDevice$Status.ONLINE,
                new ExecutorManager(null, Collections.emptyList(), new HashMap()).createExecutor((int) id, 1, 0,
                        priorities, new SchedulerStatsReporter(priorities), metrics),
                FleaseReplica.createDefaultConfig(), new DeviceIdCache(), null);
        device.start();
        // Registering in the shared registry is what lets replication reach this device through
        // it.
        clients.registerClient(device);
        return device;
    }

    /**
     * Builds the request for one replica: a counter per FileState, file id "vol:1#0", the device's
     * own config, FORMAT and the shared replica set.
     */
    static CapabilityRequest file(long id, FILEDATAMODEL$ReplicaSet replicaSet) {
        Counter2[] counters = new Counter2[FileState.values().length];
        Arrays.setAll(counters, i -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "").withLabel(""));
        return new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:1#0"),
                new ConfigHelper(id, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), FORMAT, replicaSet, false, 100, false);
    }

    /** The answer of a quorum or a local step. */
    static final class Answer extends ExecutionHandler<Object> {
        /**
         * Completed once. Any later complete or completeExceptionally on it has no effect.
         */
        private final CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void deliver(Object response, OperationContext ctx) {
            result.complete(response);
        }

        @Override
        public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
            // The error is wrapped in an AssertionError, so get throws ExecutionException carrying
            // the error message.
            result.completeExceptionally(new AssertionError(error.getErrorMessage()));
        }

        @Override
        public void onFailure(QuorumError errors, OperationContext ctx) {
            // A quorum failure is reported through the error message of its error response.
            result.completeExceptionally(new AssertionError(errors.getErrorResponse().getErrorMessage()));
        }

        Object get() throws Exception {
            // Waits at most ten seconds, then throws TimeoutException.
            return result.get(10, TimeUnit.SECONDS);
        }
    }
}
