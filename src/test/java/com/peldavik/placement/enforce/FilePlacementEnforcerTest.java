/*
 * Drives FilePlacementEnforcer on in-memory PlacementFile objects whose condition and per-segment
 * corrections each test picks. Outcome records every success state or failure in arrival order, so
 * a test can count how often an enforcer reported. SIZE_OK answers the size check inline, which
 * makes enforce() finish synchronously. Two tests skip enforce(): they set pendingCount and call
 * handleResult and reportError directly to play segment replies in a chosen order.
 */
package com.peldavik.placement.enforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.progress.ProgressStatus;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class FilePlacementEnforcerTest {

    /**
     * Builds one segment at offset 0 under the given layout version; the merge test uses different
     * versions to see which descriptor survives.
     */
    static FILEDATAMODEL$FileStorageDescriptor descriptor(long layoutVersion) {
        return FILEDATAMODEL$FileStorageDescriptor.newBuilder().setFileLayout(FILEDATAMODEL$FileLayout.newBuilder()
                .setVersion(layoutVersion).addSegment(FILEDATAMODEL$Segment.newBuilder().setStartOffset(0))).build();
    }

    /**
     * Has id 7, size 0 and volume "vol". Its descriptor starts at layout version 3 and is swapped
     * by setDescriptor, which lets a test see what the enforcer stored.
     */
    static class File implements PlacementFile {
        final MRCMANAGEMENT$Condition condition;
        final List<MRCMANAGEMENT$StorageFileCorrections> corrections = new ArrayList<>();
        FILEDATAMODEL$FileStorageDescriptor descriptor = descriptor(3);

        /**
         * Each offset adds one correction, duplicates included: 64, 64, 128 give three.
         */
        File(MRCMANAGEMENT$Condition condition, long... correctedOffsets) {
            this.condition = condition;
            for (long offset : correctedOffsets) {
                corrections.add(MRCMANAGEMENT$StorageFileCorrections.newBuilder().setSegmentOffset(offset).build());
            }
        }

        public ByteString getVolumeUuid() { return ByteString.copyFromUtf8("vol"); }
        public long getFileId() { return 7; }
        public long getFileSize() { return 0; }
        public long getTruncateEpoch() { return 0; }
        public MRCMANAGEMENT$Condition getCondition() { return condition; }
        public List<MRCMANAGEMENT$StorageFileCorrections> getCorrections() { return corrections; }
        public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() { return descriptor; }
        public void setDescriptor(FILEDATAMODEL$FileStorageDescriptor d) { descriptor = d; }
        public ByteString encodeDescriptor(FILEDATAMODEL$FileStorageDescriptor d) { return d.toByteString(); }
        public boolean hasRetentionData() { return false; }
        public long getEpoch() { return 0; }
        public ByteString getCookie() { return ByteString.EMPTY; }
    }

    /**
     * Successes and failures go to one list, so size() counts completions of every kind.
     */
    static class Outcome extends ResultHandler<PlacementState, Object> {
        final List<Object> results = new ArrayList<>();
        @Override public void onSuccess(PlacementState state) { results.add(state); }
        @Override public void onFailure(Object error) { results.add(error); }
    }

    /** The size check answers at once. */
    static final ForwardingClient SIZE_OK = new ForwardingClient("vol", 0, null, null) {
        // The callback runs before sendPairRequest returns, so the size check completes inside the
        // call.
        @Override
        public void sendPairRequest(ByteString a, ByteString b, long c, ResultHandler callback) {
            callback.succeed(0L);
        }
    };

    static FilePlacementEnforcer enforcer(File file, Outcome outcome) {
        return new FilePlacementEnforcer(file, null, null, SIZE_OK, null, null, false, null, outcome);
    }

    @Test
    void conditionsWithoutCorrectionsFinishAtOnce() {
        Outcome outcome = new Outcome();
        // Each enforcer reports once, so the four results line up with these four files in order.
        enforcer(new File(MRCMANAGEMENT$Condition.OK), outcome).enforce();
        enforcer(new File(MRCMANAGEMENT$Condition.VOLUME_UNKNOWN), outcome).enforce();
        enforcer(new File(MRCMANAGEMENT$Condition.RETENTION_EXPIRED), outcome).enforce();
        enforcer(new File(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY), outcome).enforce();
        assertEquals(4, outcome.results.size());
        PlacementState ok = (PlacementState) outcome.results.get(0);
        assertEquals(ProgressStatus.OK, ok.getState());
        assertTrue(((PlacementState) outcome.results.get(1)).getFileGone());
        PlacementState expired = (PlacementState) outcome.results.get(2);
        assertTrue(expired.getFileGone());
        assertEquals(ProgressStatus.RETENTION_EXPIRED, expired.getState());
        assertEquals(ProgressStatus.REPLICA_SET_POLICY_MISMATCH, ((PlacementState) outcome.results.get(3)).getState());
    }

    @Test
    void segmentResultsAreMergedOnceAllArrived() {
        // a segment the layout no longer has is retried later; the file still gets its size check
        Outcome outcome = new Outcome();
        // The corrections name offsets 64 and 128, but the descriptor only has a segment at 0. The
        // result therefore asks for a retry, and it still arrives just once.
        File file = new File(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY, 64, 64, 128);
        enforcer(file, outcome).enforce();
        PlacementState state = (PlacementState) outcome.results.get(0);
        assertEquals(1, outcome.results.size());
        assertTrue(state.getRetry());

        // the highest layout version wins; a gone file skips the size check
        outcome = new Outcome();
        file = new File(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY);
        FilePlacementEnforcer enforcer = enforcer(file, outcome);
        // Two segment replies are expected, so the first is held back until the second comes in.
        enforcer.pendingCount = 2;
        SegmentResult newer = new SegmentResult(descriptor(5));
        SegmentResult gone = new SegmentResult(descriptor(4));
        gone.fileGone = true;
        // Version 5 arrives before the gone version 4. The stored descriptor ends up as the
        // version-5 one, and the single gone reply marks the merged state gone.
        enforcer.handleResult(newer);
        assertTrue(outcome.results.isEmpty());
        enforcer.handleResult(gone);
        assertSame(newer.getDescriptor(), file.descriptor);
        assertTrue(((PlacementState) outcome.results.get(0)).getFileGone());
    }

    @Test
    void aFailedSegmentCompletesTheFileOnce() {
        // one segment fails, the other still reports back afterwards
        Outcome outcome = new Outcome();
        FilePlacementEnforcer enforcer = enforcer(new File(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY), outcome);
        // The error comes first and ends the file; the two late results and the second error add
        // nothing, so Outcome holds only the first error.
        enforcer.pendingCount = 2;
        enforcer.state.state = ProgressStatus.REPLICA_SET_POLICY_MISMATCH;
        RPC$RPCHeader$ErrorResponse error = RPC$RPCHeader$ErrorResponse.getDefaultInstance();
        enforcer.reportError(error);
        enforcer.handleResult(new SegmentResult(descriptor(3)));
        enforcer.handleResult(new SegmentResult(descriptor(3)));
        enforcer.reportError(error);
        assertEquals(1, outcome.results.size());
        assertSame(error, outcome.results.get(0));
    }
}
