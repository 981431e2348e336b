/*
 * Handles the result of the pair request that deleteEntry sends for one file: the file is recorded
 * as deleted or failed in the task's DeleteProgressTracker, and then lister.nextEntry is called
 * with the entry and the task's blob.
 */
package com.peldavik.directorydelete;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFileEntry;

import java.io.IOException;

class FileDeleteCallback extends ResultHandler {
    final DirectoryDeleteTask owner;
    final CopyFileEntry entry;

    FileDeleteCallback(DirectoryDeleteTask owner, CopyFileEntry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public void onDeleted(Void aVoid) {
        ((DeleteProgressTracker) owner.task.getProgress()).recordDeleted(entry);
        owner.lister.nextEntry(entry, owner.task.getBlob());
    }

    public void onDeleteError(IOException ioe) {
        ((DeleteProgressTracker) owner.task.getProgress()).recordError(entry, ioe);
        // Doing this on failure too keeps one failed file from halting the listing.
        owner.lister.nextEntry(entry, owner.task.getBlob());
    }

    @Override
    public void onSuccess(Object o) {
        onDeleted((Void) o);
    }

    @Override
    public void onFailure(Object o) {
        onDeleteError((IOException) o);
    }
}
