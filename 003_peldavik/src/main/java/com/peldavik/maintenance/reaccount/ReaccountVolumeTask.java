/*
 * Runs a two-step asynchronous chain for one volume. setListener starts it by asking the metadata
 * factory for a volume checkpoint, and the checkpoint's success callback starts writing the new
 * accounting from it. The volatile phase string records which step is running, and describe reads
 * it. On success the counts go into the task's ReaccountProgress and the listener finishes with no
 * message. If either step fails, failTask ends the task with a message naming that step.
 */
package com.peldavik.maintenance.reaccount;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Recomputes the accounting of one volume: a checkpoint of the volume is taken and the accounting
 * is written anew from it; the task's progress holds the reaccounted file count and size.
 */
public class ReaccountVolumeTask implements TaskExecutor2 {
    private final TaskContext task;
    private final MetadataRequestFactory metadata;
    private final ByteString volumeId;
    private TaskListener listener;
    /**
     * Volatile so describe sees the latest phase that the result callbacks set.
     */
    private volatile String phase = "not started";

    public ReaccountVolumeTask(TaskContext task, MetadataRequestFactory metadata) {
        this.task = task;
        this.metadata = metadata;
        // The descriptor must restrict the task to at least one volume; only the first one listed
        // is reaccounted.
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    }

    @Override
    public void setListener(TaskListener listener) {
        // Setting the listener also launches the checkpoint request, so this must be called once
        // per task.
        assert this.listener == null : "Task already started.";
        this.listener = listener;
        phase = "creating volume checkpoint";
        metadata.createVolumeCheckpoint(volumeId, new ResultHandler<StorageLocation, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(StorageLocation checkpoint) {
                writeAccounting(checkpoint);
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                failTask("creating the volume checkpoint", error);
            }
        });
    }

    private void writeAccounting(StorageLocation checkpoint) {
        phase = "writing the accounting";
        metadata.writeNewVolumeAccounting(checkpoint, volumeId, new ResultHandler<SizeAndFileCount, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(SizeAndFileCount reaccounted) {
                // The cast relies on the task's progress having been created as a
                // ReaccountProgress.
                ReaccountProgress progress = (ReaccountProgress) task.getProgress();
                progress.setReaccounted(reaccounted);
                // describe here already reports the reaccounted file count and size, because
                // setReaccounted ran just above.
                phase = "done, " + progress.describe();
                listener.finish(null);
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                failTask("writing the accounting", error);
            }
        });
    }

    private void failTask(String where, RPC$RPCHeader$ErrorResponse error) {
        String message = "Failed " + where + ": " + error.getErrorMessage() + " / " + error.getErrorType();
        // Errors that shouldAbandon flags abort the task; any other error finishes it with the
        // message as its outcome.
        if (ReadTransaction.shouldAbandon(error)) {
            listener.abort(message);
        } else {
            listener.finish(message);
        }
    }

    @Override
    public String describe(boolean showProgress) {
        return "Reaccounting volume " + volumeId.toStringUtf8() + ": " + phase;
    }
}
