/*
 * Tests FileOperation, which handles one file of a rebalance task. From the file's placement
 * condition and corrections it adds a replica, fills it, syncs the replicas that stay, removes the
 * purged one and deletes its data, then reports a FileOpResult. The metadata side (UsageTracker)
 * and the storage side (CopyRateLimiter) are stubs that log each request to `calls` and answer at
 * once, so a whole operation runs inside drain() and the tests compare the log. The removeAnswer
 * and fillError fields switch the stubs onto failure paths; JUnit's default lifecycle makes a new
 * instance for each test, so each test starts from the defaults.
 */
package com.peldavik.d.replica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RebuildObjectSpec;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.placement.PlacementConstraints;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaResponse;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$RemoveReplicaResponse;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection$Action;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.LocalRegistry;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** A file of the rebalance task moved off the purged device OLD to NEW, and the ways that ends early. */
class FileOperationTest {
    /**
     * OLD is the device the task is restricted to, whose replica is moved; KEEP stays; NEW is the
     * target of the ADD correction; SIZE is the file size, counted as cleared space once OLD's
     * replica is gone.
     */
    static final long OLD = 1, KEEP = 2, NEW = 3, SIZE = 4096;

    /**
     * Builds a layout with one segment at offset 0 holding one stripe, index 0, of the given
     * version and device list; the stubs read that stripe to log the replica set.
     */
    static FILEDATAMODEL$FileStorageDescriptor descriptor(long version, Long... devices) {
        return FILEDATAMODEL$FileStorageDescriptor.newBuilder().setFileLayout(FILEDATAMODEL$FileLayout.newBuilder()
                .addSegment(FILEDATAMODEL$Segment.newBuilder().setStartOffset(0).addStripe(FILEDATAMODEL$ReplicaSet
                        .newBuilder().setVersion(version).addAllDeviceId(Arrays.asList(devices))))).build();
    }

    static MRCMANAGEMENT$ReplicaCorrection correction(MRCMANAGEMENT$ReplicaCorrection$Action action, long device) {
        return MRCMANAGEMENT$ReplicaCorrection.newBuilder().setAction(action).setTargetDeviceId(device).build();
    }

    /**
     * Builds a BatchResult through its declared no-arg constructor, sets its successCount field by
     * reflection and adds the given errors to its error list.
     */
    static BatchResult batch(int successes, IOException... errors) throws Exception {
        Constructor<BatchResult> constructor = BatchResult.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        BatchResult result = constructor.newInstance();
        Field count = BatchResult.class.getDeclaredField("successCount");
        count.setAccessible(true);
        count.setInt(result, successes);
        result.getErrors().addAll(Arrays.asList(errors));
        return result;
    }

    /**
     * A fixed file, vol:7 of SIZE bytes, with replicas OLD and KEEP at layout version 5; only the
     * condition and the corrections change from test to test.
     */
    static class Entry implements FileEntry {
        final MRCMANAGEMENT$Condition condition;
        final List<MRCMANAGEMENT$ReplicaCorrection> corrections;

        Entry(MRCMANAGEMENT$Condition condition, MRCMANAGEMENT$ReplicaCorrection... corrections) {
            this.condition = condition;
            this.corrections = Arrays.asList(corrections);
        }

        public Comparable getId() { return getGlobalFileId(); }
        public Long getFileId() { return 7L; }
        public String getVolumeId() { return "vol"; }
        public ByteString getVolumeIdBytes() { return ByteString.copyFromUtf8("vol"); }
        public String getGlobalFileId() { return "vol:7"; }
        public long getFileSize() { return SIZE; }
        public FILEDATAMODEL$FileLayout getFileLayout() { return getFileStorageDescriptor().getFileLayout(); }
        public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() { return descriptor(5, OLD, KEEP); }
        public RebuildObjectSpec getStripe() { return new RebuildObjectSpec("vol:7", 0, 0); }
        public MRCMANAGEMENT$Condition getPlacementCheck() { return condition; }
        public List<MRCMANAGEMENT$ReplicaCorrection> getCorrections() { return corrections; }
    }

    final List<String> calls = new ArrayList<>();
    /**
     * An empty RemoveReplicaResponse makes removal succeed; an ErrorResponse here makes
     * updateReplicaSet fail with it.
     */
    Object removeAnswer = MRCMANAGEMENT$RemoveReplicaResponse.getDefaultInstance();
    /**
     * Null lets fill succeed; an ErrorResponse makes fill fail with it.
     */
    RPC$RPCHeader$ErrorResponse fillError;

    final UsageTracker metadata = new UsageTracker() {
        // Throws, so any path that asks for a device, rather than taking the target from a
        // correction, fails the test.
        public void findSuitableDevice(String volumeId, String globalFileId, long segmentOffset, long stripeId,
                long fileSize, long deviceToReplace, double fraction, Collection<Long> candidates,
                LocalRegistry statusLog, ResultHandler callback) {
            throw new AssertionError();
        }

        // Answers with a layout one version higher whose stripe gains the new device: adding 3 at
        // version 5 gives version 6 with [1, 2, 3], which is why the removal is logged as "remove
        // 1@6".
        public void addReplica(String volumeId, String globalFileId, long segmentOffset, long stripeId, long deviceId,
                long version, LocalRegistry statusLog, ResultHandler callback) {
            calls.add("add " + deviceId + "@" + version);
            callback.succeed(MRCMANAGEMENT$AddReplicaResponse.newBuilder()
                    .setFileStorageDescriptor(descriptor(version + 1, OLD, KEEP, deviceId)).build());
        }

        public void updateReplicaSet(String volumeId, String globalFileId, long segmentOffset, long stripeId,
                long version, long deviceId, LocalRegistry statusLog, ResultHandler callback) {
            calls.add("remove " + deviceId + "@" + version);
            // The type of the stored answer decides whether the callback fails or succeeds.
            if (removeAnswer instanceof RPC$RPCHeader$ErrorResponse) {
                callback.fail(removeAnswer);
            } else {
                callback.succeed(removeAnswer);
            }
        }
    };

    /**
     * The constructor gets nulls and 0; fill, copy and deleteFileData are overridden to log their
     * request and answer without any I/O.
     */
    final CopyRateLimiter storage = new CopyRateLimiter(null, 0, null, null, null, null, null, null) {
        @Override
        public void fill(FILEDATAMODEL$FileStorageDescriptor file, long segmentOffset, long stripeId,
                LocalRegistry registry, ResultHandler callback) {
            // Logs the device list of the stripe named by stripeId; the int cast is needed for the
            // indexed protobuf getter.
            calls.add("fill " + file.getFileLayout().getSegment(0).getStripe((int) stripeId).getDeviceIdList());
            if (fillError != null) {
                callback.fail(fillError);
            } else {
                callback.succeed(null);
            }
        }

        @Override
        public void copy(FILEDATAMODEL$FileStorageDescriptor file, Collection<Long> devices, LocalRegistry registry,
                boolean skip, ResultHandler callback) {
            calls.add("sync " + devices + " of " + file.getFileLayout().getSegment(0).getStripe(0).getDeviceIdList());
            // copy and deleteFileData both report a batch with one success and no errors.
            callback.succeed(succeeded());
        }

        @Override
        public void deleteFileData(FILEDATAMODEL$FileStorageDescriptor file, Collection<Long> devices,
                LocalRegistry registry, boolean skip, ResultHandler callback) {
            calls.add("delete " + devices + " of " + file.getFileLayout().getSegment(0).getStripe(0).getDeviceIdList());
            callback.succeed(succeeded());
        }
    };

    /**
     * Turns the checked reflection exceptions of batch into an AssertionError, so the stubs above
     * can call it.
     */
    static BatchResult succeeded() {
        try {
            return batch(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The constraints restrict the task to device OLD. The one-element array lets the anonymous
     * handler store the result; since every stub answers inline, the handler has run by the time
     * drain() returns, and null comes back if it never succeeded.
     */
    FileOpResult run(Entry entry) {
        FileOpResult[] result = new FileOpResult[1];
        PlacementConstraints constraints = new PlacementConstraints(
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().addRestrictToDevices(OLD).build());
        new FileOperation("rebalance-1", 50, 0, entry, null, metadata, storage, new LocalRegistry(), null,
                constraints, new ResultHandler<FileOpResult, Object>() {
                    @Override
                    public void onSuccess(FileOpResult r) {
                        result[0] = r;
                    }
                }).drain();
        return result[0];
    }

    /**
     * The usual move: a policy mismatch fixed by adding a replica on NEW and deleting the one on
     * OLD.
     */
    static Entry mismatch() {
        return new Entry(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY,
                correction(MRCMANAGEMENT$ReplicaCorrection$Action.ADD, NEW),
                correction(MRCMANAGEMENT$ReplicaCorrection$Action.DELETE, OLD));
    }

    @Test
    void movesTheReplicaOffThePurgedDevice() {
        FileOpResult result = run(mismatch());
        // Added first at the file's version and filled from the others, the staying replicas
        // synced, then the purged replica taken out at the version the addition gave and its data
        // deleted; every request names the stripe's whole replica set.
        assertEquals(Arrays.asList("add 3@5", "fill [1, 2, 3]", "sync [2, 3] of [1, 2, 3]", "remove 1@6",
                "delete [1] of [1, 2, 3]"), calls);
        // The result code names the condition handled even though the move completed; {3} is the
        // device that gained a replica, 4096 bytes (the file size) count as cleared from OLD, and
        // one object moved.
        assertEquals(PlacementError.REPLICA_SET_POLICY_MISMATCH, result.getResultCode());
        assertEquals(Set.of(NEW), result.getDevices());
        assertEquals(SIZE, result.getClearedDiskSpace());
        assertEquals(null, result.getDetails());
        assertEquals(1, result.getObjectsMoved());
    }

    @Test
    void outdatedReplicaSetOrUnfilledReplicaRemovesNothing() {
        // Removal is answered REPLICA_SET_OUTDATED: the details read "replica set outdated", no
        // space is cleared and OLD's data is not deleted.
        removeAnswer = RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.REPLICA_SET_OUTDATED).build();
        FileOpResult outdated = run(mismatch());
        assertEquals("replica set outdated", outdated.getDetails());
        assertEquals(0, outdated.getClearedDiskSpace());
        assertFalse(calls.contains("delete [1] of [1, 2, 3]"));

        // The new replica's data service does not answer: the fill fails and nothing is removed.
        calls.clear();
        // removeAnswer still holds the outdated error, but the log ends at the fill, so removal is
        // never reached.
        fillError = RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.IO_ERROR)
                .setErrorMessage("device 3 unreachable").build();
        FileOpResult unfilled = run(mismatch());
        assertEquals(PlacementError.REPLICA_PLACING_FAILED, unfilled.getResultCode());
        assertTrue(unfilled.getDetails().contains("device 3 unreachable"));
        assertEquals(Arrays.asList("add 3@5", "fill [1, 2, 3]"), calls);
        assertEquals(0, unfilled.getClearedDiskSpace());
    }

    @Test
    void unknownFilesAbortAndPurgedDevicesTakeNoReplica() {
        // With no corrections, FILE_ORPHANED maps to ORPHANED_FILE and VOLUME_UNKNOWN to
        // FILE_VOLUME_DELETED.
        assertEquals(PlacementError.ORPHANED_FILE, run(new Entry(MRCMANAGEMENT$Condition.FILE_ORPHANED)).getResultCode());
        assertEquals(PlacementError.FILE_VOLUME_DELETED,
                run(new Entry(MRCMANAGEMENT$Condition.VOLUME_UNKNOWN)).getResultCode());
        // An ADD onto OLD, the device the task restricts to, is refused as REPLICA_PLACING_FAILED;
        // the log stays empty across all three runs because it is never cleared in this test.
        FileOpResult refused = run(new Entry(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY,
                correction(MRCMANAGEMENT$ReplicaCorrection$Action.ADD, OLD)));
        assertEquals(PlacementError.REPLICA_PLACING_FAILED, refused.getResultCode());
        assertTrue(calls.isEmpty());
    }

    @Test
    void restrictedTaskSkipsOtherVolumes() {
        // A descriptor without volume restrictions allows every volume; restricting to "vol"
        // allows only that name.
        PlacementConstraints all = new PlacementConstraints(MAINTENANCEDATAMODEL$TaskDescriptor.getDefaultInstance());
        PlacementConstraints one = new PlacementConstraints(
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().addRestrictToVolumes("vol").build());
        assertTrue(all.allowsVolume("other") && one.allowsVolume("vol"));
        assertFalse(one.allowsVolume("other"));
    }
}
