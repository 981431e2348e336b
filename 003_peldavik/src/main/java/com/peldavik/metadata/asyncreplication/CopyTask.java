/*
 * Copy job together with its request data: offset, length, source, target and the handler that
 * receives the outcome. Tasks adopted from a worker scan start with null source, target and
 * handler until a startCopy for the same file id fills them in through merge.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyResult;

/**
 * The mutable aspects of a CopyJob.
 */
class CopyTask extends CopyJob {
    final long startOffset;
    final long length;
    volatile COPYWORKER$CopyLocation source;
    volatile COPYWORKER$CopyLocation target;
    volatile ResultHandler handler;

    public CopyTask(long fileId, String copyId, long retryCounter,
            long startOffset, long length,
            ResultHandler handler,
            COPYWORKER$CopyLocation source, COPYWORKER$CopyLocation target) {
        super(fileId, copyId, retryCounter);
        assert startOffset == 0;
        assert length == -1 || length >= 0;
        this.handler = handler;
        this.source = source;
        this.target = target;
        this.startOffset = startOffset;
        this.length = length;
    }

    /**
     * Synchronized, so of two concurrent startCopy calls for one file id only the first fills in a
     * placeholder; the second sees a non-null source and target and gets false, which submit turns
     * into an ENTITY_IN_USE error.
     */
    synchronized final boolean merge(CopyTask task) {
        if (this.source == null && this.target == null) {
            // we copy from the startup check, so adjust our stored details
            this.source = task.source;
            this.target = task.target;
            this.handler = task.handler;
            this.attached = true;
            return true;
        } else {
            return false;
        }
    }
}
