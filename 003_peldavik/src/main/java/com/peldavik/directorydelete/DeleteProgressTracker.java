/*
 * Accumulates a directory delete task's progress on top of ProgressBase: a deleted file adds its
 * size to the bytes processed, while an error increments a failed-file counter and appends a
 * "path:message" line to a capped list. Both start from the TaskProgress given to the constructor,
 * and build() writes them back into its delete-files section. Recording and build() are
 * synchronized on the tracker.
 */
package com.peldavik.directorydelete;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.proto.MAINTENANCEDATAMODEL$DeleteFilesProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of progress and errors of a directory delete task.
 */
public class DeleteProgressTracker extends ProgressBase {
    /**
     * Configurable limit, 100 by default; appendError keeps at most this many messages plus one.
     */
    private static final IntegerConstant FILE_ERROR_LIMIT = new IntegerConstant(
            "tasks.deleteFilesProgress.errorCountLimit",
            100);

    private final List errorMessages;
    private final MAINTENANCEDATAMODEL$DeleteFilesProgress$Builder progressBuilder;

    public DeleteProgressTracker(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
        progressBuilder = progress.getDeleteFilesProgress().toBuilder();
        errorMessages = new ArrayList(progressBuilder.getFileDeletionErrorList());
    }

    /**
     * Record successful deletion of a file.
     */
    synchronized void recordDeleted(CopyFileEntry entry) {
        beginUpdate();
        addBytesProcessed(entry.getRecord().getSize());
        endUpdate();
    }

    synchronized void recordError(CopyFileEntry entry, IOException e) {
        assert (!entry.getPath().equals(FilePath.ROOT));
        appendError(entry.getPath(), e.getMessage());
        beginUpdate();
        // The counter grows on every error, even after appendError stops adding messages, so it
        // can exceed the list size.
        progressBuilder.setFilesWithDeletionErrors(progressBuilder.getFilesWithDeletionErrors() + 1);
    }

    synchronized void recordError(ByteString path, RPC$RPCHeader$ErrorResponse entry) {
        assert (!path.equals(FilePath.ROOT));
        appendError(path, entry.getErrorMessage());
        beginUpdate();
        progressBuilder.setFilesWithDeletionErrors(progressBuilder.getFilesWithDeletionErrors() + 1);
    }

    private void appendError(ByteString path, String message) {
        if (errorMessages.size() < FILE_ERROR_LIMIT.get()) {
            errorMessages.add(path.toStringUtf8() + ":" + message);
        } else if (errorMessages.size() == FILE_ERROR_LIMIT.get()) {
            errorMessages.add(path.toStringUtf8() + ":" + message + " - IS THE LAST ERROR THAT WILL BE LISTED");
        }
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
        progressBuilder.setFilesWithDeletionErrors(progressBuilder.getFilesWithDeletionErrors());
        // Clearing first keeps repeated build() calls from duplicating messages.
        progressBuilder.clearFileDeletionError().addAllFileDeletionError(errorMessages);
        return super.build().clearDeleteFilesProgress().setDeleteFilesProgress(progressBuilder);
    }
}
