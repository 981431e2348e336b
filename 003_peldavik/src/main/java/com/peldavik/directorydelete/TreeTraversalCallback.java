/*
 * Connects the FilteredFileLister to its DirectoryDeleteTask: every entry goes to deleteEntry, a
 * null entry starts the directory walk through deleteFiles, and a listing error ends the task
 * through reportFailure.
 */
package com.peldavik.directorydelete;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class TreeTraversalCallback extends ResultHandler {
    final DirectoryDeleteTask owner;

    TreeTraversalCallback(DirectoryDeleteTask owner) {
        this.owner = owner;
    }

    public void onError(RPC$RPCHeader$ErrorResponse response) {
        this.owner.reportFailure("traversing directory tree", response);
    }

    public void onEntry(CopyFileEntry entry) {
        // Null is treated as the end of the listing, so files are handled before directories are
        // walked.
        if (entry == null) {
            owner.deleteFiles();
        } else {
            owner.deleteEntry(entry);
        }
    }

    @Override
    public void onSuccess(Object o) {
        onEntry((CopyFileEntry) o);
    }

    @Override
    public void onFailure(Object o) {
        onError((RPC$RPCHeader$ErrorResponse) o);
    }
}
