/*
 * Runs ReplicaCorrectionTask against two recording helpers. Metadata holds one replica set and
 * file descriptor and applies additions and removals to them at once. Storage is a CopyRateLimiter
 * that logs its fill, place and delete calls into the same list. Everything runs inline, so each
 * processNext() completes before the assertions check the ordered calls, the resulting replica set
 * and version, and what the outcome received. The last test moves one stripe of a later segment
 * and shows the full order: add, fill, clear catch-up, place, remove, delete.
 */
package com.peldavik.placement.enforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.LayoutResolver;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.NodeInfo;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet$Builder;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.FILEDATAMODEL$Segment$Builder;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection$Action;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReplicaCorrectionTaskTest {

    /**
     * Edits the stripe at once as the metadata service does: an addition answers the file's new
     * descriptor, a removal nothing; or answers with the error set.
     */
    static class Metadata extends MetadataRequestFactory {
        /**
         * Entries read "add device@version", "remove device@version" or "clear offset old -> new",
         * where version is the replica set version the task sent. Storage appends to this same
         * list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * fd and set hold the current state of the one stripe under edit; answer replaces both on
         * every successful addition or removal.
         */
        FILEDATAMODEL$FileStorageDescriptor fd;
        FILEDATAMODEL$ReplicaSet set;
        /**
         * When set, every addReplica and removeReplica fails with it and leaves the state as it
         * is; removeCatchUpRequired ignores it.
         */
        RPC$RPCHeader$ErrorResponse error;

        @Override
        public void addReplica(ByteString volume, long fileId, long offset, int stripe, long version, long device,
                ResultHandler handler) {
            // The call is logged before the error check, so failed additions still show up in
            // calls.
            calls.add("add " + device + "@" + version);
            if (answer(offset, stripe, set.toBuilder().addDeviceId(device), handler)) {
                handler.succeed(fd);
            }
        }

        @Override
        public void removeReplica(ByteString volume, long fileId, long offset, int stripe, long version, long device,
                ResultHandler handler) {
            calls.add("remove " + device + "@" + version);
            // device is a long, so it boxes to Long and remove(Object) drops that device id rather
            // than an index.
            List<Long> ids = new ArrayList<>(set.getDeviceIdList());
            ids.remove(device);
            if (answer(offset, stripe, set.toBuilder().clearDeviceId().addAllDeviceId(ids), handler)) {
                handler.succeed(null);
            }
        }

        @Override
        public void removeCatchUpRequired(ByteString volume, long fileId, long offset, List<NodeInfo> oldReplicas,
                List<NodeInfo> newReplicas, ResultHandler handler) {
            // Node lists appear in their printed form, which the tests expect as, for example,
            // [device 1].
            calls.add("clear " + offset + " " + oldReplicas + " -> " + newReplicas);
            handler.succeed(null);
        }

        /**
         * On error, fails the handler and returns false so the caller does not also succeed it.
         * Otherwise the replica set's version goes up by one, so 4 becomes 5. The new set is then
         * written to stripe index stripe of each segment starting at offset, and the layout
         * version goes up by one.
         */
        boolean answer(long offset, int stripe, FILEDATAMODEL$ReplicaSet$Builder next, ResultHandler handler) {
            if (error != null) {
                handler.fail(error);
                return false;
            }
            set = next.setVersion(set.getVersion() + 1).build();
            FILEDATAMODEL$FileLayout$Builder layout = fd.getFileLayout().toBuilder();
            for (FILEDATAMODEL$Segment$Builder segment : layout.getSegmentBuilderList()) {
                if (segment.getStartOffset() == offset) {
                    segment.setStripe(stripe, set);
                }
            }
            fd = fd.toBuilder().setFileLayout(layout.setVersion(layout.getVersion() + 1)).build();
            return true;
        }
    }

    /**
     * Keeps only the last result, success or failure, so a reused Outcome shows the latest task's
     * answer.
     */
    static class Outcome extends ResultHandler<Object, Object> {
        Object result;
        @Override public void onSuccess(Object r) { result = r; }
        @Override public void onFailure(Object e) { result = e; }
    }

    /**
     * Builds a task on a real CopyRateLimiter. Its registry proxy answers DATA_DEVICES for
     * getDeviceTable and null for everything else, and its TaskExecutor runs each job at once on
     * the calling thread.
     */
    static ReplicaCorrectionTask task(Metadata metadata, Outcome outcome, MRCMANAGEMENT$ReplicaCorrection$Action action,
            long device, Long... devices) {
        return task(metadata, new CopyRateLimiter(TaskExecutor.ALL_TASKS, 1, null, null,
                (DeviceRegistry) Proxy.newProxyInstance(DeviceRegistry.class.getClassLoader(),
                        new Class<?>[] {DeviceRegistry.class},
                        (proxy, method, args) -> method.getName().equals("getDeviceTable") ? DeviceTable.DATA_DEVICES : null),
                null, null, new TaskExecutor(Runnable::run)), outcome, action, device, devices);
    }

    /**
     * Resets metadata to a version-4 replica set of the given devices, used as stripe 0 of a
     * single segment at offset 0. It then targets that segment and stripe with one correction for
     * device. calls keeps accumulating across tasks built on the same Metadata, while set and fd
     * start over.
     */
    static ReplicaCorrectionTask task(Metadata metadata, CopyRateLimiter storage, Outcome outcome,
            MRCMANAGEMENT$ReplicaCorrection$Action action, long device, Long... devices) {
        metadata.set = FILEDATAMODEL$ReplicaSet.newBuilder().setVersion(4)
                .addAllDeviceId(java.util.Arrays.asList(devices)).build();
        metadata.fd = FILEDATAMODEL$FileStorageDescriptor.newBuilder()
                .setAccessCapability(FILEDATAMODEL$FileAccessCapability.newBuilder().setGlobalFileId("vol:7"))
                .setFileLayout(FILEDATAMODEL$FileLayout.newBuilder().addSegment(
                        FILEDATAMODEL$Segment.newBuilder().setStartOffset(0).addStripe(metadata.set))).build();
        return new ReplicaCorrectionTask(metadata, storage, null,
                new LayoutResolver(POLICIESDATAMODEL$Policies.getDefaultInstance()), metadata.fd, 0, 0,
                Collections.singletonList(MRCMANAGEMENT$ReplicaCorrection.newBuilder().setAction(action)
                        .setTargetDeviceId(device).build()), false, outcome);
    }

    @Test
    void correctionsChangeTheReplicaSetInTheMetadata() {
        Metadata metadata = new Metadata();
        Outcome outcome = new Outcome();
        // A single replica gets its second one straight in the file metadata, which is then filled:
        // the stripe no longer requires catch-up.
        ReplicaCorrectionTask add = task(metadata, new Storage(metadata.calls), outcome,
                MRCMANAGEMENT$ReplicaCorrection$Action.ADD, 2, 1L);
        // Adding 2 to [1] at version 4 yields [1, 2] at version 5. The stripe is then filled and
        // its catch-up flag cleared from the old replicas to the new ones. Nothing is removed, so
        // there is no place or delete.
        add.processNext();
        assertEquals(List.of("add 2@4", "fill 0/0", "clear 0 [device 1] -> [device 1, device 2]"), metadata.calls);
        // A successful task passes its own context to the outcome.
        assertSame(add.context, outcome.result);
        assertTrue(add.isSucceeded());
        assertEquals(List.of(1L, 2L), add.context.getReplicaSet().getDeviceIdList());
        assertEquals(5, add.getReplicaSetVersion());

        // This task uses the default storage. calls still holds the three entries of the previous
        // task, so this removal is entry 3; it is sent at the reset version 4 and leaves [1, 2].
        ReplicaCorrectionTask drop = task(metadata, outcome, MRCMANAGEMENT$ReplicaCorrection$Action.METADATA_DELETE, 3, 1L, 2L, 3L);
        drop.processNext();
        assertEquals("remove 3@4", metadata.calls.get(3));
        assertEquals(List.of(1L, 2L), drop.context.getReplicaSet().getDeviceIdList());
    }

    @Test
    void concurrentChangeSkipsTheFileOtherErrorsFail() {
        Metadata metadata = new Metadata();
        Outcome outcome = new Outcome();
        ReplicaCorrectionTask outdated = task(metadata, outcome, MRCMANAGEMENT$ReplicaCorrection$Action.ADD, 2, 1L);
        // REPLICA_SET_OUTDATED counts as a concurrent change: the task succeeds with its context
        // marked incomplete rather than failing.
        metadata.error = RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.REPLICA_SET_OUTDATED).build();
        outdated.processNext();
        assertSame(outdated.context, outcome.result);
        assertTrue(outdated.context.incomplete);

        ReplicaCorrectionTask failed = task(metadata, outcome, MRCMANAGEMENT$ReplicaCorrection$Action.ADD, 2, 1L);
        // Any other error, here IO_ERROR, is passed to the outcome itself and does not mark the
        // context incomplete.
        metadata.error = RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.IO_ERROR).build();
        failed.processNext();
        assertSame(metadata.error, outcome.result);
        assertFalse(failed.context.incomplete);

        // Removing one of two replicas first has the stripe filled; its devices are unknown here.
        metadata.error = null;
        ReplicaCorrectionTask unplaced = task(metadata, outcome, MRCMANAGEMENT$ReplicaCorrection$Action.DELETE, 2, 1L, 2L);
        // The outcome gets NO_TARGET_DEVICE_ERROR and the context records REPLICA_PLACING_FAILED,
        // before any metadata call is made.
        unplaced.processNext();
        assertSame(RemoteEcRequestDispatcher.NO_TARGET_DEVICE_ERROR, outcome.result);
        assertEquals(PlacementError.REPLICA_PLACING_FAILED, unplaced.context.result);
        // Both entries come from the two failed additions above; the delete task logged no call at
        // all.
        assertEquals(List.of("add 2@4", "add 2@4"), metadata.calls); // nothing removed
    }

    /** Places a stripe's replicas and deletes data at once, logging both into the metadata's calls. */
    static class Storage extends CopyRateLimiter {
        /**
         * This is the same list as Metadata.calls, so storage and metadata steps interleave in one
         * ordered log.
         */
        final List<String> calls;

        Storage(List<String> calls) {
            super(TaskExecutor.ALL_TASKS, 1, null, null, null, null, null, null);
            this.calls = calls;
        }

        @Override
        public void fill(FILEDATAMODEL$FileStorageDescriptor file, long segmentOffset, long stripeId,
                com.peldavik.task.throttle.LocalRegistry registry, ResultHandler callback) {
            // Fill succeeds inline and is logged as segment offset/stripe id.
            calls.add("fill " + segmentOffset + "/" + stripeId);
            callback.succeed(null);
        }

        @Override
        public void placeReplica(FILEDATAMODEL$FileStorageDescriptor file, ReplicaStripe stripe,
                FILEDATAMODEL$ReplicaSet replicaSet, java.util.Collection<Long> keep,
                com.peldavik.task.throttle.LocalRegistry registry, ResultHandler callback) {
            // Logs the stripe's position, the replica set it is placed on and the devices to keep,
            // for example place 128/2 [6, 7] keep [7].
            calls.add("place " + stripe.getSegmentOffset() + "/" + stripe.getStripeId() + " " + replicaSet.getDeviceIdList()
                    + " keep " + keep);
            callback.succeed(null);
        }

        @Override
        public void deleteFileData(FILEDATAMODEL$FileStorageDescriptor file, java.util.Collection<Long> devices,
                com.peldavik.task.throttle.LocalRegistry registry, boolean skipUnavailable, ResultHandler callback) {
            // Logs the deleted devices and the shape of the descriptor received: the segment
            // count, then the start offset of the first segment, then that segment's stripes. In
            // the move test this reads 1x128 [[4], [5], [6, 7]], so deletion sees only the segment
            // at 128, with stripe 2 still listing both devices.
            FILEDATAMODEL$Segment segment = file.getFileLayout().getSegment(0);
            List<List<Long>> stripes = new ArrayList<>();
            for (FILEDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                stripes.add(stripe.getDeviceIdList());
            }
            calls.add("delete " + devices + " of " + file.getFileLayout().getSegmentCount() + "x" + segment.getStartOffset()
                    + " " + stripes);
            callback.succeed(null);
        }
    }

    @Test
    void aStripeOfALaterSegmentMovesAddedFilledThenRemoved() {
        // an erasure-coded segment at 128 behind a replicated first one; its stripe 2 moves from 6 to 7
        Metadata metadata = new Metadata();
        Outcome outcome = new Outcome();
        // Stripe 2 of the segment at 128 holds this version-4 set [6]; the other stripes carry no
        // version.
        metadata.set = FILEDATAMODEL$ReplicaSet.newBuilder().setVersion(4).addDeviceId(6).build();
        metadata.fd = FILEDATAMODEL$FileStorageDescriptor.newBuilder()
                .setAccessCapability(FILEDATAMODEL$FileAccessCapability.newBuilder().setGlobalFileId("vol:7"))
                .setFileLayout(FILEDATAMODEL$FileLayout.newBuilder().setVersion(9)
                        .addSegment(FILEDATAMODEL$Segment.newBuilder().setStartOffset(0)
                                .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(1).addDeviceId(2).addDeviceId(3)))
                        .addSegment(FILEDATAMODEL$Segment.newBuilder().setStartOffset(128)
                                .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(4))
                                .addStripe(FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(5))
                                .addStripe(metadata.set))).build();
        // 128 and 2 pick the segment offset and stripe to correct; the corrections add 7 and
        // delete 6, in that order.
        ReplicaCorrectionTask move = new ReplicaCorrectionTask(metadata, new Storage(metadata.calls), null,
                new LayoutResolver(POLICIESDATAMODEL$Policies.getDefaultInstance()), metadata.fd, 128, 2,
                List.of(MRCMANAGEMENT$ReplicaCorrection.newBuilder().setAction(MRCMANAGEMENT$ReplicaCorrection$Action.ADD)
                                .setTargetDeviceId(7).build(),
                        MRCMANAGEMENT$ReplicaCorrection.newBuilder().setAction(MRCMANAGEMENT$ReplicaCorrection$Action.DELETE)
                                .setTargetDeviceId(6).build()), false, outcome);
        move.processNext();
        assertSame(move.context, outcome.result);
        // Adding 7 at version 4 gives [6, 7] at version 5, and the stripe at 128/2 is filled and
        // its catch-up cleared. Data is placed on [6, 7] keeping 7. Then 6 is removed at version
        // 5, the version the addition produced, and its data is deleted.
        assertEquals(List.of("add 7@4", "fill 128/2", "clear 128 [device 6] -> [device 6, device 7]", "place 128/2 [6, 7] keep [7]", "remove 6@5", "delete [6] of 1x128 [[4], [5], [6, 7]]"),
                metadata.calls);
        FILEDATAMODEL$FileLayout layout = move.context.getStorageDescriptor().getFileLayout();
        // The removal left [7] at version 6. answer only rewrites stripe 2 of the segment at 128,
        // so the segment at 0 and stripe 0 at 128 keep their devices.
        assertEquals(List.of(7L), layout.getSegment(1).getStripe(2).getDeviceIdList());
        assertEquals(6, layout.getSegment(1).getStripe(2).getVersion());
        assertEquals(List.of(1L, 2L, 3L), layout.getSegment(0).getStripe(0).getDeviceIdList());
        assertEquals(List.of(4L), layout.getSegment(1).getStripe(0).getDeviceIdList());
    }
}
