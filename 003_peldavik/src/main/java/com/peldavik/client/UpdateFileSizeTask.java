/*
 * Asks the native client to check an opened file's size, asynchronously. LocalRequest holds the
 * name, priority and operation, and execute hands the stored open response and the caller's
 * handler to validateFileSize, so the outcome comes back through the handler.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;

/** Has the native client validate (and correct) the size of an opened file (asynchronously). */
class UpdateFileSizeTask extends LocalRequest {
    final MaintenanceClient owner;
    final ByteString volume;
    final long fileSize;
    final MRCLOWLEVEL$openResponse file;

    UpdateFileSizeTask(MaintenanceClient owner, String taskName, int priority, Operation operation, ByteString volume,
            long fileSize, MRCLOWLEVEL$openResponse file) {
        super(taskName, priority, operation);
        this.owner = owner;
        this.volume = volume;
        this.fileSize = fileSize;
        this.file = file;
    }

    @Override
    public void execute(ResultHandler handler) {
        owner.nativeClient.validateFileSize(file, handler);
    }
}
