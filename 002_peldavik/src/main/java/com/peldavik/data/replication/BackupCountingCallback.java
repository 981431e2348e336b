/*
 * Counts replies from the backups of one replicated operation, closes the file handle once every
 * backup has answered, and reports to the shared ReplicaWriteGroup once the quorum outcome is
 * settled. Both handlers are synchronized, so the two counters and quorumMet change under one
 * lock. Because quorumMet is set right after markQuorumReached, this callback reports to the group
 * at most once.
 */
package com.peldavik.data.replication;

import com.google.protobuf.TextFormat;
import com.peldavik.data.files.FileOpenHandle;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class BackupCountingCallback extends Callback<Void, ErrorResponse> {
    final ReplicaWriteGroup  group;
    final int               requiredAcks;
    final int               totalReplicas;
    final FileOpenHandle          file;
    final String name;

    private int   successCount;
    private int   failureCount;
    private boolean quorumMet;

    BackupCountingCallback(ReplicaWriteGroup group, int requiredAcks, int totalReplicas,
            FileOpenHandle file, final String name) {
        this.group = group;
        this.requiredAcks = requiredAcks;
        this.totalReplicas = totalReplicas;
        this.file = file;
        this.name = name;
        // no required acks means the quorum is met from the start
        this.quorumMet = (requiredAcks == 0);
    }

    @Override
    public synchronized void onSuccess(final Void v) {
        successCount++;
        // The handle is closed as soon as the replies total the replica count. This check runs
        // before the quorum early return, so the last reply still closes the file after the quorum
        // is settled.
        if (successCount + failureCount == totalReplicas) {
            file.close();
        }
        if (quorumMet) {
            return;
        }

        assert (requiredAcks > 0);
        // With 3 replicas and 2 required acks, the second success settles the quorum and later
        // replies only count toward closing.
        if (successCount >= requiredAcks) {
            group.markQuorumReached();
            quorumMet = true;
        }
    }

    @Override
    public synchronized void onFailure(ErrorResponse error) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "InitBackup/updateME failed on remote replica (f:%s): %s",
                    name, TextFormat.shortDebugString(error));
        }

        failureCount++;
        if (successCount + failureCount == totalReplicas) {
            file.close();
        }
        if (quorumMet) {
            return;
        }

        assert (requiredAcks > 0);
        // This is true once too many backups failed for the quorum to be met: with 3 replicas and
        // 2 required acks, the second failure gives 2 > 1. The group is still marked reached, and
        // its finish step picks the failure from the recorded state.
        if (failureCount > totalReplicas - requiredAcks) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Remote backup init/update ME failed on quorum (f:%s): %s",
                    name, TextFormat.shortDebugString(error));
            group.markQuorumReached();
            quorumMet = true;
        }
    }
}
