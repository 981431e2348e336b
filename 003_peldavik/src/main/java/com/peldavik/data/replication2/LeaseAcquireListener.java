/*
 * When applied to a file, releases that file's lease through the owner's transport, keyed by the
 * prefixed file id, and lets ReleaseLeaseCallback report the outcome to the stored callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;
import com.peldavik.foundation.concurrent.ResultHandler;

class LeaseAcquireListener implements FileAction {
    final ResultHandler callback;
    final ReplicationStage owner;

    LeaseAcquireListener(ReplicationStage owner, ResultHandler callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void apply(FileIdentity object) {
        owner.transport.releaseLease(object.getPrefixedFileId(), true,
                new ReleaseLeaseCallback(this));
    }
}
