/*
 * Exercises one EC stripe on device 7 in a one-device replica set with EC commit ids. The test
 * writes block 0 of object 0 under commit id 5, commits at 5, and reads it back expecting 5. A
 * truncate under commit id 6 must then report size 0 in both its response and the stored state.
 * `Result` turns the device's asynchronous callbacks into a future with a timeout;
 * `EcStripeRebuildTest` uses it too.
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
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stripe of an erasure-coded segment (a replica set of one device): a write under an EC commit
 * id, committed, reads back with that commit id; a truncate under the next commit id empties it.
 */
class EcStripeTest {

    @Test
    void stripeWriteCommitReadTruncate(@TempDir Path dir) throws Exception {
        TimeSync.startSystemClock();
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        StorageDevice device = ReplicatedExtendTest.device(7, dir.resolve("d7"), clients);
        Counter2[] counters = new Counter2[FileState.values().length];
        Arrays.setAll(counters, i -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "").withLabel(""));
        // Only device 7 is in the replica set, and EC_COMMIT_IDS makes the device keep the commit
        // id that the read checks.
        CapabilityRequest stripe = new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:2#0"),
                new ConfigHelper(7, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), ReplicatedExtendTest.FORMAT.toBuilder()
                .setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS).build(),
                FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(7).setVersion(1).build(), false, 100, false);

        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 'e');
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        Result written = new Result();
        // Written under commit id 5 and waited for before the commit, since the commit must find
        // the write.
        device.write(stripe, 0, true, false, false, false, Collections.singletonList(
                STORAGESERVICE$BlockMetadata.newBuilder().setBlockNumber(0).build()), data, new EcOptions(5), null,
                null, written, OperationContext.create());
        written.get();
        Result committed = new Result();
        // The commit at 5 must come before the read expecting 5.
        device.commitEcState(stripe, 5, false, false, Collections.emptyList(), -1, null, committed,
                OperationContext.create());
        committed.get();

        ReplicatedExtendTest.Answer read = new ReplicatedExtendTest.Answer();
        device.readObject(stripe, 0, 0, 4096, false, false,
                STORAGESERVICE$ReadEcOptions.newBuilder().setExpectedObjectCommitId(5).build(), null, 0, read,
                OperationContext.create());
        ObjectReadResult object = (ObjectReadResult) read.get();
        byte[] back = new byte[bytes.length];
        object.getData().get(back, 0, back.length);
        assertArrayEquals(bytes, back);
        // The commit id the device reports must equal the one committed, 5.
        assertEquals(5, object.getObjectCommitId());

        Result truncated = new Result();
        // Uses commit id 6, one above the committed 5; the response size must be 0.
        device.truncate(stripe, 0, 1, new EcOptions(6), truncated, OperationContext.create());
        assertEquals(0, ((GlobalTypes$OSDWriteResponse) truncated.get()).getSizeInBytes());
        // Checks the stored state as well, so a response alone reporting 0 would not pass.
        assertEquals(0, ReplicatedExtendTest.state(device, stripe, 0).getFileSize().getSizeInBytes());
    }

    /** The outcome of a client operation on the device. */
    static final class Result extends ResultHandler<Object, Object> {
        /**
         * Completed by whichever of the two callbacks runs first.
         */
        private final CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void handleResult(Object value) {
            result.complete(value);
        }

        @Override
        public void accept(Object error) {
            // Turns an error into an AssertionError, using the RPC error message when there is one
            // and otherwise the error's string form; get then throws it wrapped in an
            // ExecutionException.
            result.completeExceptionally(new AssertionError(error instanceof RPC$RPCHeader$ErrorResponse
                    ? ((RPC$RPCHeader$ErrorResponse) error).getErrorMessage() : String.valueOf(error)));
        }

        Object get() throws Exception {
            // A lost callback fails with a TimeoutException after 10 seconds instead of hanging
            // the test.
            return result.get(10, TimeUnit.SECONDS);
        }
    }
}
