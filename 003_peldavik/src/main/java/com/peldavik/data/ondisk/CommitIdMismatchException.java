/*
 * Carries a COMMIT_ID_MISMATCH error. It has a file-level form and a form that also names the
 * object.
 */
package com.peldavik.data.ondisk;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/** An EC write or read names another commit id than the file or object has. */
public class CommitIdMismatchException extends ErrorResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * The message puts the requested id before the current id, the reverse of the parameter order.
     * For example, (5, 7) gives "commit id 7 does not match current commit id 5".
     */
    public CommitIdMismatchException(long currentCommitId, long requestedCommitId) {
        super(RPC$ErrorType.COMMIT_ID_MISMATCH, "commit id %d does not match current commit id %d",
                requestedCommitId, currentCommitId);
    }

    public CommitIdMismatchException(long objectNumber, long currentCommitId, long requestedCommitId) {
        super(RPC$ErrorType.COMMIT_ID_MISMATCH,
                "commit id %d does not match current commit id %d of object %d",
                requestedCommitId, currentCommitId, objectNumber);
    }
}
