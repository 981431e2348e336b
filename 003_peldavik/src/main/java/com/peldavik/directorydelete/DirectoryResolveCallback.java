/*
 * Receives the resolved record of the task's directory path and starts the file listing, or ends
 * the task when resolution fails.
 */
package com.peldavik.directorydelete;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class DirectoryResolveCallback extends ResultHandler {
    final DirectoryDeleteTask owner;

    DirectoryResolveCallback(DirectoryDeleteTask t) {
        this.owner = t;
    }

    public void onResolved(FileMetadataRecord rec) {
        // Must be stored before beginTraversal, because deleteFiles later builds the walker from
        // owner.directory.
        owner.directory = rec;
        owner.beginTraversal(owner.directory);
    }

    public void onError(RPC$RPCHeader$ErrorResponse response) {
        if (response.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
            // A directory that does not exist ends the task like a completed delete, with no error
            // message.
            owner.onExhausted();
        } else {
            owner.reportFailure("directory id resolution", response);
        }
    }

    @Override
    public void onSuccess(Object o) {
        onResolved((FileMetadataRecord) o);
    }

    @Override
    public void onFailure(Object o) {
        onError((RPC$RPCHeader$ErrorResponse) o);
    }
}
