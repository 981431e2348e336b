/*
 * Combines GetFileMetadataResponse replies from a fixed number of targets into one
 * MetadataSummary, delivered through callback.succeed once handleResponse or completeOne has
 * counted every target. The summary holds the highest truncate epoch, the highest EC commit id
 * with the dirty flag of that commit, and whether any reply was ungracefully closed.
 */
package com.peldavik.fileaggregation;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$GetFileMetadataResponse;

/**
 * Summarizes EC metadata retrieved from one or more storage devices.
 */
public class MetadataAggregator {

    static final MetadataSummary EMPTY_SUMMARY = new MetadataSummary(0, 0, false, false);

    private int pendingCount;
    private long maxTruncateEpoch;
    private long maxCommitId;
    private boolean ecDirty;
    private boolean ungracefullyClosed;
    private final ResultHandler callback;

    MetadataAggregator(int targetCount, ResultHandler resultHandler) {
        this.callback = resultHandler;
        pendingCount = targetCount;
        // With no targets, the empty summary is delivered at once from the constructor.
        if (pendingCount == 0) {
            callback.succeed(EMPTY_SUMMARY);
        }
    }

    void handleResponse(RpcControl rpcControl) {
        assert pendingCount > 0;
        try {
            STORAGESERVICEMANAGEMENT$GetFileMetadataResponse response =
                    (STORAGESERVICEMANAGEMENT$GetFileMetadataResponse) rpcControl.get();
            maxTruncateEpoch = Math.max(maxTruncateEpoch, response.getTruncateEpoch());
            ungracefullyClosed |= response.getUngracefullyClosed();

            if (maxCommitId < response.getEcCommitId()) {
                maxCommitId = response.getEcCommitId();
                // Example: replies (commit 5, dirty), (7, clean), (7, dirty) leave commit 7 dirty;
                // commit 5's flag is dropped when 7 arrives.
                ecDirty = response.getEcDirty();
            } else if (maxCommitId == response.getEcCommitId()) {
                ecDirty |= response.getEcDirty();
            }
        } catch (Throwable e) {
            // A failed or unreadable reply is logged and contributes nothing, but finally still
            // counts it toward completion.
            Logging.logError(Logging.LEVEL_DEBUG, this, e);
        } finally {
            pendingCount--;
            if (pendingCount == 0) {
                callback.succeed(new MetadataSummary(maxTruncateEpoch, maxCommitId, ecDirty, ungracefullyClosed));
            }
        }
    }

    void completeOne() {
        // Counts a target toward completion without reading any reply.
        pendingCount--;
        if (pendingCount == 0) {
            callback.succeed(new MetadataSummary(maxTruncateEpoch, maxCommitId, ecDirty, ungracefullyClosed));
        }
    }
}
