/*
 * Turns the deletion of a closed file into a queued task. The caller gives the queue key
 * separately from the file id. Run passes the file id, the persistent format, the handler and the
 * task's context to the stage's deleteClosedFile.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;

/** Deleting a closed file, queued: runs the stage operation on the device's stage thread. */
class DeleteClosedFileTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    /**
     * getKey returns this key while run gives fileId to the stage, so the two can differ.
     */
    private final String key;
    private final String fileId;
    private final FILEDATAMODEL$PersistentFormat persistentFormat;

    DeleteClosedFileTask(StorageStage stage, String key, ResponseHandler handler, String fileId, FILEDATAMODEL$PersistentFormat persistentFormat) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.key = key;
        this.fileId = fileId;
        this.persistentFormat = persistentFormat;
    }

    @Override
    public void run() {
        // No capability is involved here. The stage gets the file id and persistent format exactly
        // as they were given to the constructor.
        stage.deleteClosedFile(fileId, persistentFormat, handler, getContext());
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
