/*
 * Finishes mapping one source directory after the copy worker was asked to create its destination
 * counterpart. Success records the new id and completes the mapping; failure completes it with a
 * MappingFailure that names the directory.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class CreateDirectoryCallback extends ResultHandler {
    final SourceFileCallback parent;
    final long destinationParentId;

    CreateDirectoryCallback(SourceFileCallback parent, long destinationParentId) {
        this.parent = parent;
        this.destinationParentId = destinationParentId;
    }

    public void onDirectoryCreated(TargetFileInfo newDir) {
        // The mapping is stored before completeMapping, so that the waiting requests and the
        // caller's getDestinationId find it.
        parent.parent.mapper.putMapping(parent.sourceFile.getFileId(), newDir.getFileId());
        parent.parent.mapper.completeMapping(parent.sourceFile.getFileId(), null, parent.parent.callback);
    }

    public void onCreateError(RPC$RPCHeader$ErrorResponse error) {
        // Example: "Failed to create source directory (id: 20, name: docs) under destination
        // parent id 7: " followed by the original message. A null name yields an empty name.
        String message =
            "Failed to create source directory (id: " + parent.sourceFile.getFileId() + ", name: "
                + (parent.sourceFile.getName() == null ? "" : parent.sourceFile.getName().toStringUtf8())
                + ") under destination parent id " + destinationParentId + ": " + error.getErrorMessage();
        // Only the message is replaced; every other field of the error response is kept.
        MappingFailure mappingFailure =
            new MappingFailure(parent.sourceFile, null, error.toBuilder().setErrorMessage(message).build());
        parent.parent.mapper.completeMapping(parent.sourceFile.getFileId(), mappingFailure, parent.parent.callback);
    }

    @Override
    public void onSuccess(Object result) {
        onDirectoryCreated((TargetFileInfo) result);
    }

    @Override
    public void onFailure(Object error) {
        onCreateError((RPC$RPCHeader$ErrorResponse) error);
    }
}
