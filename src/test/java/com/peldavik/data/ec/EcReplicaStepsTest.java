/*
 * Drives three devices one at a time through the EC replica steps, calling each device's own
 * replica RPCs rather than forwarding from a primary. On each device, the test writes block 0 of
 * object 1 with EC commit id 5 and the file size. It then runs the EC list op to commit id 6 and
 * the commit list at 6 with a one-record truncate log, and checks the size the commit returns.
 * Finally it reads the object back expecting commit id 6. The format, truncate log and data are
 * shared by all three passes.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replica steps of an erasure-coded file with three replicas, on each replica: the last object
 * written with piggy-backed truncate under commit id 5, moved to commit id 6 with the truncate log
 * (EC list), the file committed at 6 (commit list); each replica then reads the object back under
 * commit id 6.
 */
class EcReplicaStepsTest {

    @Test
    void writeMoveAndCommitOnEveryReplica(@TempDir Path dir) throws Exception {
        TimeSync.startSystemClock();
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        FILEDATAMODEL$ReplicaSet replicaSet = FILEDATAMODEL$ReplicaSet.newBuilder()
                .addDeviceId(7).addDeviceId(8).addDeviceId(9).setVersion(1).build();
        // The EC_COMMIT_IDS extension is what makes the device keep a commit id per object, which
        // the read below checks.
        FILEDATAMODEL$OnDiskFormat format = ReplicatedExtendTest.FORMAT.toBuilder()
                .setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS).build();
        Field stage = StorageDevice.class.getDeclaredField("replicationStage");
        stage.setAccessible(true);
        // The file ends with the first block of object 1.
        long size = format.getObjectSizeBytes() + 4096;
        // One truncate record of version 1 and epoch 1, whose last object is 1 to match a size
        // ending inside object 1; the EC list op and the commit list both get this same log.
        List<STORAGESERVICEREPLICATION$TruncateRecord> log = Collections.singletonList(
                STORAGESERVICEREPLICATION$TruncateRecord.newBuilder().setVersion(1).setTruncateEpoch(1)
                        .setFileSizeInBytes(size).setLastObjectNumber(1).build());
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 'c');

        // Each pass builds its own device and its own open file for device 7 + i, but all passes
        // use the same file id and replica set.
        for (int i = 0; i < 3; i++) {
            StorageDevice device = ReplicatedExtendTest.device(7 + i, dir.resolve("d" + i), clients);
            // One counter per `FileState` value, so every state the file can enter has a counter
            // to update.
            Counter2[] counters = new Counter2[FileState.values().length];
            Arrays.setAll(counters, c -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "")
                    .withLabel(""));
            CapabilityRequest file = new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:3#0"),
                    new ConfigHelper(7 + i, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), format, replicaSet, false,
                    100, false);
            ReplicationRpcs replica = ((ReplicationStage) stage.get(device)).getReplicaSet();

            ReusableBuffer data = BufferPool.allocate(bytes.length);
            data.put(bytes);
            data.flip();
            // The 1 is the object number that the read below asks for; block 0 holds the 4096 'c'
            // bytes.
            BlockWriteData write = new BlockWriteData(1, Collections.singletonList(STORAGESERVICE$BlockMetadata
                    .newBuilder().setBlockNumber(0).setBlockVersion((1L << 32) + 1).build()), format, data);
            ReplicatedExtendTest.Answer written = new ReplicatedExtendTest.Answer();
            // The write carries the full file size and commit id 5; it is answered before the next
            // step starts.
            replica.forwardObjectWrite(file, -1, size, 1, Collections.emptyList(), write, data, new EcOptions(5), 0,
                    written, OperationContext.create());
            written.get();

            ReplicatedExtendTest.Answer moved = new ReplicatedExtendTest.Answer();
            // Moves the replica to commit id 6, passing the object size and the truncate log.
            replica.forwardEcListOp(file, format.getObjectSizeBytes(), 6, 1, 1, log, moved, OperationContext.create());
            moved.get();
            ReplicatedExtendTest.Answer committed = new ReplicatedExtendTest.Answer();
            // The commit at 6 must follow the move, and its response carries the file size that is
            // checked next.
            replica.forwardCommitList(file, log, 6, false, false, 0, committed, OperationContext.create());
            assertEquals(size, ((GlobalTypes$OSDWriteResponse) committed.get()).getSizeInBytes(),
                    "size on device " + (7 + i));

            ReplicatedExtendTest.Answer read = new ReplicatedExtendTest.Answer();
            // Reads 4096 bytes at offset 0 of object 1, telling the device that commit id 6 is
            // expected.
            device.readObject(file, 1, 0, 4096, false, false,
                    STORAGESERVICE$ReadEcOptions.newBuilder().setExpectedObjectCommitId(6).build(), null, 0, read,
                    OperationContext.create());
            ObjectReadResult object = (ObjectReadResult) read.get();
            byte[] back = new byte[bytes.length];
            object.getData().get(back, 0, back.length);
            assertArrayEquals(bytes, back, "object 1 on device " + (7 + i));
            assertEquals(6, object.getObjectCommitId(), "commit id on device " + (7 + i));
        }
    }
}
