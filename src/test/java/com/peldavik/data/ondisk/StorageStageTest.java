/*
 * Each test starts device 7 in a temporary directory, takes its private stage field by reflection,
 * and calls one write directly with a 4096-byte buffer of 'x'. The Answer completes with the error
 * response, or with the default ErrorResponse on success, so a test checks the error type. A fast
 * write with a too-low block version must be answered INTERNAL_SERVER_ERROR and leave its buffer
 * freed. A truncate-and-write on a file marked no-extend must be answered OUT_OF_QUOTA.
 */
package com.peldavik.data.ondisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRegistry;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.ReplicationClientRegistry;
import com.peldavik.data.objectloader.ObjectLoader;
import com.peldavik.data.replication2.DeviceIdCache;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.FleaseReplica;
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
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writes on the storage stage of one device: each is answered and frees its buffer. */
class StorageStageTest {
    /**
     * 4096-byte blocks in 131072-byte objects, 32 blocks per object.
     */
    static final FILEDATAMODEL$OnDiskFormat FORMAT = FILEDATAMODEL$OnDiskFormat.newBuilder().setBlockSizeBytes(4096)
            .setObjectSizeBytes(131072).setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH)
            .build();

    @Test
    void initialFastWriteWithInvalidVersionIsAnsweredAndFreesItsBuffer(@TempDir Path dir) throws Exception {
        StorageStage stage = stage(dir);
        ReusableBuffer data = data();
        // version 5 is below the smallest fast write version
        BlockWriteData write = new BlockWriteData(0, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion(5).build()), FORMAT, data);
        Answer answer = new Answer();
        // The buffer is passed both inside the BlockWriteData and as its own argument.
        stage.initialFastWrite(file(false), write, true, false, true, data, null, answer, OperationContext.create());

        assertEquals(RPC$ErrorType.INTERNAL_SERVER_ERROR, answer.error().getErrorType());
        // checkBufferNotFreed throws IllegalStateException only for a freed buffer, so this passes
        // only if the stage freed it.
        assertThrows(IllegalStateException.class, data::checkBufferNotFreed);
    }

    @Test
    void nonDurableLastTruncateAndWriteOfNewObjectIsRefusedWhenOutOfQuota(@TempDir Path dir) throws Exception {
        StorageStage stage = stage(dir);
        ReusableBuffer data = data();
        // A new size of 131072 + 4096 = 135168 ends 4096 bytes into object 1: the same number
        // passed first here.
        BlockWriteData write = new BlockWriteData(1, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion(1).build()), FORMAT, data);
        Answer answer = new Answer();
        // The request comes from file(true), so setNoExtend is on.
        stage.truncateAndWrite(file(true), -1, false, 131072 + 4096, 1, Collections.emptyList(), write, data, null,
                true, 0, answer, OperationContext.create());

        assertEquals(RPC$ErrorType.OUT_OF_QUOTA, answer.error().getErrorType());
    }

    /**
     * 4096 'x' bytes; flip sets the position to 0 and the limit to 4096.
     */
    static ReusableBuffer data() {
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 'x');
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        return data;
    }

    /**
     * Unlike the other device tests, the loader and the device each get their own registry, and
     * the device is registered in neither.
     */
    static StorageStage stage(Path dir) throws Exception {
        TimeSync.startSystemClock();
        PriorityRange priorities = new PriorityRange();
        DeviceMetrics metrics = new DeviceMetrics("d7", "");
        StorageDevice device = new StorageDevice(new ConfigHelper(7, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                dir.toString(), new ObjectLoader(new ReplicationClientRegistry(null), Executors.newSingleThreadExecutor(), 16),
                null, new ReplicationClientRegistry(null), null, new CapabilityRegistry(), null, null,
                new DeviceConfig(7, DIRREGISTRY$DeviceHardwareType.ROTATING_DISK), metrics, new ChecksumUtil(),
                DIRDATAMODEL$StorageDevice$Status.ONLINE,
                new ExecutorManager(null, Collections.emptyList(), new HashMap()).createExecutor(7, 1, 0,
                        priorities, new SchedulerStatsReporter(priorities), metrics),
                FleaseReplica.createDefaultConfig(), new DeviceIdCache(), null);
        device.start();
        // getDeclaredField throws NoSuchFieldException if the field named "stage" is absent.
        Field stage = StorageDevice.class.getDeclaredField("stage");
        stage.setAccessible(true);
        return (StorageStage) stage.get(device);
    }

    /**
     * The replica set holds only device 7. The flag is passed straight to setNoExtend.
     */
    static CapabilityRequest file(boolean outOfQuota) {
        Counter2[] counters = new Counter2[FileState.values().length];
        Arrays.setAll(counters, i -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "").withLabel(""));
        CapabilityRequest file = new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:1#0"),
                new ConfigHelper(7, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), FORMAT,
                FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(7).setVersion(1).build(), false, 100, false);
        file.setNoExtend(outOfQuota);
        return file;
    }

    static final class Answer extends ResponseHandler<Object> {
        private final CompletableFuture<RPC$RPCHeader$ErrorResponse> error = new CompletableFuture<>();

        @Override
        public void deliver(Object response, OperationContext ctx) {
            // A success is reported as the default instance. A test expecting a specific error
            // type then sees the proto default type instead.
            error.complete(RPC$RPCHeader$ErrorResponse.getDefaultInstance());
        }

        @Override
        public void deliverError(RPC$RPCHeader$ErrorResponse response, OperationContext ctx) {
            error.complete(response);
        }

        /** The error answered, or the default instance for a success. */
        RPC$RPCHeader$ErrorResponse error() throws Exception {
            // Waits at most ten seconds, then throws TimeoutException.
            return error.get(10, TimeUnit.SECONDS);
        }
    }
}
