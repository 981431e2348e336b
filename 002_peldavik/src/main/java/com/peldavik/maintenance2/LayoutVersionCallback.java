/*
 * Chooses the next step of the volume update from the volume's current layout version, which it
 * also stores on the task for getStatus. At the target version it resumes the batch loop from the
 * checkpointed key, and above it the task finishes with no error message. Below it, the version's
 * tree index id must equal the target one: otherwise the task finishes with an error, and if it
 * matches the volume is set offline.
 */
package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.metadata.layout.LayoutVersions;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class LayoutVersionCallback extends Callback<Integer, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    LayoutVersionCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Integer layoutVersion) {
        owner.layoutVersion = layoutVersion;
        if (layoutVersion == VolumeDirectoryUpdateTask.TARGET_LAYOUT_VERSION) {
            owner.processBatch(owner.taskContext.getCheckpoint().getResumeKey());
        } else if (layoutVersion > VolumeDirectoryUpdateTask.TARGET_LAYOUT_VERSION) {
            owner.taskListener.finish(null);
        } else {
            final int index =
                    LayoutVersions.getTreeIndexId(layoutVersion);
            // A version whose index id differs ends the task with this message, and no further
            // request is sent.
            if (index != VolumeDirectoryUpdateTask.TARGET_TREE_INDEX_ID) {
                owner.taskListener.finish(String.format(
                        "Invalid directory tree layout index id %d for version %d. " +
                                "Only layouts with directory tree index id %d are supported.",
                        index, layoutVersion, VolumeDirectoryUpdateTask.TARGET_TREE_INDEX_ID));
                // Returning here keeps setVolumeOffline from running for an unsupported layout.
                return;
            }
            owner.setVolumeOffline();
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
