/*
 * Queues a file metadata read. When run, it asks the stage for the metadata of fileId in the given
 * persistent format and replies through the handler. Unlike the other queued tasks here, its queue
 * key is a separate string from the caller, and the caller can raise its priority.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;

/** Reading the file metadata, queued: runs the stage operation on the device's stage thread. */
class GetFileMetadataTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String key;
    private final String fileId;
    private final FILEDATAMODEL$PersistentFormat persistentFormat;

    GetFileMetadataTask(StorageStage stage, String key, long priority, ResponseHandler handler, String fileId, FILEDATAMODEL$PersistentFormat persistentFormat) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.key = key;
        this.fileId = fileId;
        this.persistentFormat = persistentFormat;
        // The long priority is narrowed to int and added to the inherited priority. For example, 3
        // raises the base by 3, while a value outside the int range wraps before it is added.
        setPriority(getPriority() + (int) priority);
    }

    @Override
    public void run() {
        stage.getFileMetadata(fileId, persistentFormat, handler, getContext());
    }

    @Override
    public String getKey() {
        return key;
    }
}
