/*
 * Runs three devices (11, 12 and 13), each holding one stripe of the same segment in a one-device
 * replica set: two data stripes and their XOR parity. Every change is a write under an EC commit
 * id followed by a commit at that id. The change at commit 6 skips stripe 0, which is then reset,
 * rebuilt by XOR of the other two stripes read at 6, and written and committed at 6. The test then
 * checks the rebuilt bytes and that a change at 7 is accepted. The helpers cover write, commit and
 * a read that also asserts the commit id; results come back through `EcStripeTest.Result`.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.replication2.FileState;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An erasure-coded segment of two data stripes and an XOR parity stripe, a device each: a data stripe
 * that missed a change (a lower commit id) is rebuilt as the client's repair does it (emptied by an EC
 * reset, its object decoded from the other two and written as a repair under the change's commit id,
 * which it then commits); it reads back the bytes of the change under that commit id and takes the
 * next change.
 */
class EcStripeRebuildTest {

    @Test
    void laggingStripeIsRebuiltFromTheOtherStripes(@TempDir Path dir) throws Exception {
        TimeSync.startSystemClock();
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        StorageDevice[] devices = new StorageDevice[3];
        CapabilityRequest[] stripes = new CapabilityRequest[3];
        for (int i = 0; i < 3; i++) {
            devices[i] = ReplicatedExtendTest.device(11 + i, dir.resolve("d" + i), clients);
            stripes[i] = stripe(11 + i);
        }
        // 'a' is 97 and 'b' is 98, so each parity byte is 97 ^ 98 = 3.
        byte[][] first = row((byte) 'a', (byte) 'b');
        for (int i = 0; i < 3; i++) {
            // All three stripes hold the commit-5 change before the next one starts.
            write(devices[i], stripes[i], first[i], new EcOptions(5, false));
            commit(devices[i], stripes[i], 5);
        }
        // the change under commit id 6 misses data stripe 0
        byte[][] second = row((byte) 'c', (byte) 'd');
        // Starts at 1, so stripe 0 stays at commit id 5 while the other two move to 6.
        for (int i = 1; i < 3; i++) {
            write(devices[i], stripes[i], second[i], new EcOptions(6, false));
            commit(devices[i], stripes[i], 6);
        }

        EcStripeTest.Result reset = new EcStripeTest.Result();
        // `EcOptions.RESTORE_COMMIT_ID` with zero size empties stripe 0 before the rebuild, and
        // the test waits for the reset to be answered.
        devices[0].truncate(stripes[0], 0, 0, new EcOptions(EcOptions.RESTORE_COMMIT_ID), reset,
                OperationContext.create());
        reset.get();
        byte[] lost = new byte[4096];
        byte[] data = read(devices[1], stripes[1], 6);
        byte[] parity = read(devices[2], stripes[2], 6);
        // Parity is data0 ^ data1, so data0 = data1 ^ parity: with 'd' (100) and parity 'c' ^ 'd'
        // = 7, each byte is 100 ^ 7 = 99, 'c'.
        for (int b = 0; b < lost.length; b++) {
            lost[b] = (byte) (data[b] ^ parity[b]);
        }
        // The true flag, which is false on every other write here, marks this write as the repair
        // under the missed change's commit id 6.
        write(devices[0], stripes[0], lost, new EcOptions(6, true));
        commit(devices[0], stripes[0], 6);

        // The read also asserts commit id 6, so this checks both the decoded bytes and the id.
        assertArrayEquals(second[0], read(devices[0], stripes[0], 6));
        // A change at commit id 7 must be accepted after the repair; 'a' is used only to tell its
        // bytes apart from 'c'.
        write(devices[0], stripes[0], first[0], new EcOptions(7, false));
        commit(devices[0], stripes[0], 7);
        assertArrayEquals(first[0], read(devices[0], stripes[0], 7));
    }

    /** One block of each data stripe and their XOR. */
    private static byte[][] row(byte first, byte second) {
        // Index 0 and 1 are the data stripes and index 2 the parity; each is one 4096-byte block.
        byte[][] row = new byte[3][4096];
        Arrays.fill(row[0], first);
        Arrays.fill(row[1], second);
        for (int b = 0; b < 4096; b++) {
            row[2][b] = (byte) (row[0][b] ^ row[1][b]);
        }
        return row;
    }

    /**
     * Each stripe has a replica set holding only its own device, so a write or commit stays on
     * that device.
     */
    private static CapabilityRequest stripe(long device) {
        Counter2[] counters = new Counter2[FileState.values().length];
        Arrays.setAll(counters, i -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "").withLabel(""));
        return new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:3#134217728"),
                new ConfigHelper(device, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), ReplicatedExtendTest.FORMAT.toBuilder()
                .setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS).build(),
                FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(device).setVersion(1).build(), false, 100, false);
    }

    /**
     * Writes block 0 of object 0 with no block version; the commit id comes only from options, and
     * the call returns after the answer.
     */
    private static void write(StorageDevice device, CapabilityRequest stripe, byte[] bytes, EcOptions options)
            throws Exception {
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        EcStripeTest.Result written = new EcStripeTest.Result();
        device.write(stripe, 0, true, false, false, false, Collections.singletonList(
                STORAGESERVICE$BlockMetadata.newBuilder().setBlockNumber(0).build()), data, options, null, null, written,
                OperationContext.create());
        written.get();
    }

    /**
     * Commits the stripe at commitId with an empty list; an error fails the test through
     * `EcStripeTest.Result`.
     */
    private static void commit(StorageDevice device, CapabilityRequest stripe, long commitId) throws Exception {
        EcStripeTest.Result committed = new EcStripeTest.Result();
        device.commitEcState(stripe, commitId, false, false, Collections.emptyList(), -1, null, committed,
                OperationContext.create());
        committed.get();
    }

    /** Object 0 of the stripe, read under the commit id it is expected to hold. */
    private static byte[] read(StorageDevice device, CapabilityRequest stripe, long commitId) throws Exception {
        ReplicatedExtendTest.Answer read = new ReplicatedExtendTest.Answer();
        device.readObject(stripe, 0, 0, 4096, false, false,
                STORAGESERVICE$ReadEcOptions.newBuilder().setExpectedObjectCommitId(commitId).build(), null, 0, read,
                OperationContext.create());
        ObjectReadResult object = (ObjectReadResult) read.get();
        // Asserting the commit id on every read means each check also covers the commit the stripe
        // reached.
        assertEquals(commitId, object.getObjectCommitId());
        byte[] bytes = new byte[4096];
        object.getData().get(bytes, 0, bytes.length);
        return bytes;
    }
}
