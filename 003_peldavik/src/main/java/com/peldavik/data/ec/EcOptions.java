/*
 * Holds the commit options of one operation and converts them between three protobuf forms.
 * Constructors either take the values directly or read one of the protobuf messages, and all of
 * them end in the five-argument constructor. The to...Options methods write the values back out,
 * each form carrying a different subset. The commit id doubles as a marker, with NO_COMMIT_ID and
 * RESTORE_COMMIT_ID as reserved negative values.
 */
package com.peldavik.data.ec;

import com.peldavik.proto.STORAGESERVICE$TruncateEcOptions;
import com.peldavik.proto.STORAGESERVICE$TruncateEcOptions$Builder;
import com.peldavik.proto.STORAGESERVICE$WriteEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$EcOptions;

import java.util.Collections;
import java.util.List;

public class EcOptions {
    /**
     * Negative ids are reserved: hasCommitId is false only for NO_COMMIT_ID, so RESTORE_COMMIT_ID
     * still counts as having a commit id.
     */
    public final static long NO_COMMIT_ID = -1;
    public final static long RESTORE_COMMIT_ID = -2;

    private final long commitId;
    private final boolean repairOverwrite;
    private final boolean allObjectsRestored;
    private final List expectedObjectCommitIds;
    /**
     * Not final, and null unless the TruncateEcOptions constructor finds the field set;
     * toTruncateEcOptions writes it only when non-null.
     */
    private Long eofObjectCommitId;
    private final boolean obsoleteCommit;

    public EcOptions(long commitId) {
        // This form sets repairOverwrite to true, and sets allObjectsRestored only when commitId
        // is RESTORE_COMMIT_ID. For example, new EcOptions(-2) yields repairOverwrite true,
        // allObjectsRestored true and obsoleteCommit false.
        this(commitId, false, true, commitId == RESTORE_COMMIT_ID,
                Collections.<Long> emptyList());
    }

    public EcOptions(long commitId, boolean repairOverwrite) {
        this(commitId, repairOverwrite, false);
    }

    public EcOptions(long commitId, boolean repairOverwrite,
            boolean allObjectsRestored) {
        this(commitId, false, repairOverwrite, allObjectsRestored,
                Collections.<Long> emptyList());
    }

    public EcOptions(STORAGESERVICEREPLICATION$EcOptions ecOptions) {
        // The replication message carries no obsolete flag or expected ids, so obsoleteCommit is
        // false and the list is empty.
        this(ecOptions.getCommitId(), false, ecOptions.getRepairOverwrite(),
                ecOptions.getAllObjectsRestored(), Collections.<Long> emptyList());
    }

    public EcOptions(STORAGESERVICE$WriteEcOptions writeEcOptions) {
        this(writeEcOptions.getObjectCommitId(), false,
                writeEcOptions.getRepairOverwrite(),
                writeEcOptions.getAllObjectsRestored(),
                writeEcOptions.getExpectedObjectCommitIdList());
    }

    public EcOptions(STORAGESERVICE$TruncateEcOptions truncateEcOptions) {
        this(truncateEcOptions.getEcCommitId(),
                truncateEcOptions.getOBSOLETECommit(),
                truncateEcOptions.getRepairOverwrite(),
                truncateEcOptions.getAllObjectsRestored(),
                truncateEcOptions.getExpectedObjectCommitIdList());
        // Runs after this(...), so the field is only set when the message has it.
        if (truncateEcOptions.hasOBSOLETEEofObjectCommitId()) {
            eofObjectCommitId = truncateEcOptions.getOBSOLETEEofObjectCommitId();
        }
    }

    public EcOptions(long commitId, boolean obsoleteCommit,
            boolean repairOverwrite, boolean allObjectsRestored,
            List expectedObjectCommitIds) {
        // Only non-negative commit ids may be combined with obsoleteCommit; for example,
        // NO_COMMIT_ID with obsoleteCommit true fails when assertions are enabled.
        assert commitId >= 0 || !obsoleteCommit:
            "Piggy-back commit is not allowed with CID " + commitId;
        this.commitId = commitId;
        this.obsoleteCommit = obsoleteCommit;
        this.repairOverwrite = repairOverwrite;
        this.allObjectsRestored = allObjectsRestored;
        // The list is stored as given, and getExpectedObjectCommitIdList returns the same
        // reference.
        this.expectedObjectCommitIds = expectedObjectCommitIds;
    }

    /**
     * Writes only the commit id, repairOverwrite and allObjectsRestored; the obsolete flag,
     * expected ids and eof id are not carried in this form.
     */
    public STORAGESERVICEREPLICATION$EcOptions toEcOptions() {
        return STORAGESERVICEREPLICATION$EcOptions.newBuilder()
                .setCommitId(commitId)
                .setRepairOverwrite(repairOverwrite)
                .setAllObjectsRestored(allObjectsRestored)
                .build();
    }

    public STORAGESERVICE$WriteEcOptions toWriteEcOptions() {
        return STORAGESERVICE$WriteEcOptions.newBuilder()
                .setObjectCommitId(commitId)
                .setOBSOLETECommit(obsoleteCommit)
                .setRepairOverwrite(repairOverwrite)
                .setAllObjectsRestored(allObjectsRestored)
                .addAllExpectedObjectCommitId(expectedObjectCommitIds)
                .build();
    }

    public STORAGESERVICE$TruncateEcOptions toTruncateEcOptions() {
        STORAGESERVICE$TruncateEcOptions$Builder builder =
                STORAGESERVICE$TruncateEcOptions.newBuilder()
                .setEcCommitId(commitId)
                .setOBSOLETECommit(obsoleteCommit)
                .setRepairOverwrite(repairOverwrite)
                .setAllObjectsRestored(allObjectsRestored)
                .addAllExpectedObjectCommitId(expectedObjectCommitIds);
        if (eofObjectCommitId != null) {
            builder.setOBSOLETEEofObjectCommitId(eofObjectCommitId);
        }
        return builder.build();
    }
    public boolean isRestoreCommit() {
        return commitId == RESTORE_COMMIT_ID;
    }

    public boolean hasCommitId() {
        return commitId != NO_COMMIT_ID;
    }

    public long getCommitId() {
        return commitId;
    }

    public boolean isObsoleteCommit() {
        return obsoleteCommit;
    }

    public boolean isRepairOverwrite() {
        return repairOverwrite;
    }

    public boolean isAllObjectsRestored() {
        return allObjectsRestored;
    }

    public List getExpectedObjectCommitIdList() {
        return expectedObjectCommitIds;
    }

    public Long getEofObjectCommitId() {
        return eofObjectCommitId;
    }


    /**
     * isRepair, isPiggyBackCommit, isReset and getTruncateCommitId return the same values as
     * isRepairOverwrite, isObsoleteCommit, isRestoreCommit and getEofObjectCommitId.
     */
    public boolean isRepair() {
        return repairOverwrite;
    }

    public boolean isPiggyBackCommit() {
        return obsoleteCommit;
    }

    public boolean isReset() {
        return isRestoreCommit();
    }

    public Long getTruncateCommitId() {
        return eofObjectCommitId;
    }
}
