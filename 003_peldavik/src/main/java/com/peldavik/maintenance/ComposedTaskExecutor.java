/*
 * Drives a volume scan for one task. setListener builds a file processing pool from a get-files
 * request that starts at the task blob's resume position, then starts filling it. The pool then
 * calls onItem for each scanned file, and onExhausted or onError at the end. Accepted files go to
 * the router and are finished in the pool when their handler succeeds. The volatile done flag is
 * set by the first outcome or by close, and it stops further dispatch. Because failTask and
 * complete both check it under the monitor, the listener gets a single outcome from them.
 * setListener must run before any pool callback, since those callbacks use pool and listener.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.metadata.volumes.VolumeRegistry;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.ProcessingCallback;

/**
 * Runs a scan over the files of the task's volume: each file the router accepts is dispatched to
 * it, and once every file is done a scanner that is a {@link ScanTask} gets to do its final work.
 */
public class ComposedTaskExecutor implements TaskExecutor2, ProcessingCallback {
    private final BlobBackedTask task;
    private final FileIdRouter router;
    private final FileIdRouter scanner;
    private final MetadataRequestFactory metadata;
    private final DeviceRegistry devices;
    private final VolumeRegistry volumes;
    private final ByteString volumeId;
    private TaskListener listener;
    private FileProcessingPool pool;
    private volatile boolean done;

    public ComposedTaskExecutor(BlobBackedTask task, FileIdRouter router, FileIdRouter scanner,
            MetadataRequestFactory metadata, DeviceRegistry devices, VolumeRegistry volumes) {
        // Only the first restricted volume is read below, so a task must name exactly one; this
        // check runs only when assertions are enabled.
        assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1 : "Must restrict to exactly one volume.";
        this.task = task;
        this.router = router;
        this.scanner = scanner;
        this.metadata = metadata;
        this.devices = devices;
        this.volumes = volumes;
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    }

    @Override
    public void setListener(TaskListener listener) {
        assert this.listener == null : "Task already started.";
        this.listener = listener;
        pool = new FileProcessingPool(metadata.newGetFilesRequest(volumeId, task.getBlob().getResumePosition()),
                this, null);
        pool.scheduleFill();
    }

    @Override
    public void onItem(KeyedItem item) {
        final ScannedFile file = (ScannedFile) item;
        // A rejected file, or any file arriving after the task has ended, is finished at once so
        // the pool can advance without dispatching it.
        if (done || !router.accepts(file.getFileId(), file.getIndexEntry())) {
            pool.finish(file.getKey());
            return;
        }
        router.dispatch(file, new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(Object fileId) {
                pool.finish(file.getKey());
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                // A failed file ends the whole task instead of finishing its key in the pool.
                failTask("processing file " + file.getFileId(), error);
            }
        });
    }

    @Override
    public void onExhausted() {
        if (done) {
            return;
        }
        // Only a scanner that is also a ScanTask gets the final step, and the task completes when
        // that step succeeds. Otherwise the task completes at once with a null message.
        if (scanner instanceof ScanTask) {
            ((ScanTask) scanner).execute(new Callback<Object, RPC$RPCHeader$ErrorResponse>() {
                @Override
                public void onSuccess(Object result) {
                    ComposedTaskExecutor.this.complete(null);
                }

                @Override
                public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                    failTask("completing the scan", error);
                }
            });
        } else {
            complete(null);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        failTask("scanning the volume", error);
    }

    private synchronized void failTask(String where, RPC$RPCHeader$ErrorResponse error) {
        if (done) {
            return;
        }
        done = true;
        String message = "Failed " + where + ": " + error.getErrorMessage() + " / " + error.getErrorType();
        // The error decides the outcome: errors ReadTransaction says to abandon abort the task,
        // and all others finish it with the failure message.
        if (ReadTransaction.shouldAbandon(error)) {
            listener.abort(message);
        } else {
            listener.finish(message);
        }
    }

    private synchronized void complete(String message) {
        if (!done) {
            done = true;
            listener.finish(message);
        }
    }

    @Override
    public String describe(boolean verbose) {
        // Copied to a local because pool stays null until setListener runs; until then only the
        // router's description is returned.
        FileProcessingPool current = pool;
        return (current == null ? "" : current.describeState(verbose)) + router.describe(verbose);
    }

    @Override
    public void close() {
        done = true;
        router.close();
        // Router and scanner may be the same object, and in that case it is closed only once.
        if (scanner != router) {
            scanner.close();
        }
    }
}
