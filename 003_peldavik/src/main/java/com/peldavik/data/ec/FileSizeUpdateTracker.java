/*
 * Collects file size reports from replicas for one file id, keeping one best report and counting
 * every offer. offerFileSizeUpdate is called once per report, then getFileSizeUpdate and
 * getAckCount read the outcome; nothing here is synchronized.
 */
package com.peldavik.data.ec;

import com.peldavik.proto.GlobalTypes$OSDWriteResponse;

public class FileSizeUpdateTracker {
    /**
     * True when QuorumReplicator's assertions are off; then updates without size or truncate epoch
     * are accepted unchecked.
     */
    private static final boolean assertionsDisabled;
    private GlobalTypes$OSDWriteResponse fileSizeUpdate;
    private final int fileId;
    private int ackCount;

    static {
        boolean disabled;
        if (!QuorumReplicator.class.desiredAssertionStatus()) {
            disabled = true;
        } else {
            disabled = false;
        }
        assertionsDisabled = disabled;
    }

    public FileSizeUpdateTracker(int fileId) {
        this.fileId = fileId;
    }

    // Keeps the update with the highest truncate epoch, and within the same epoch the largest size.
    void offerFileSizeUpdate(GlobalTypes$OSDWriteResponse update) {
        // Counted before the check, so an update that throws the AssertionError is still counted.
        ackCount++;
        if (assertionsDisabled || (update.hasSizeInBytes() && update.hasTruncateEpoch())) {
            if (this.fileSizeUpdate == null) {
                this.fileSizeUpdate = update;
            } else if (this.fileSizeUpdate.getTruncateEpoch() < update.getTruncateEpoch()) {
                this.fileSizeUpdate = update;
            } else if (this.fileSizeUpdate.getTruncateEpoch() == update.getTruncateEpoch() && this.fileSizeUpdate.getSizeInBytes() < update.getSizeInBytes()) {
                this.fileSizeUpdate = update;
            }
        } else {
            throw new AssertionError("Incomplete other file size update: " + update);
        }
    }

    /**
     * Null until the first update is offered.
     */
    public GlobalTypes$OSDWriteResponse getFileSizeUpdate() {
        return this.fileSizeUpdate;
    }

    /** The number of replicas that reported their file size. */
    public int getAckCount() {
        return ackCount;
    }

    public int getFileId() {
        return this.fileId;
    }
}
