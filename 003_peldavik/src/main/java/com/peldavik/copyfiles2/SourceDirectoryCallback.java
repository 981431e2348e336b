/*
 * Handles the loaded metadata of a source directory that DirectoryMapper is resolving and
 * continues the upward walk. The loaded entry is itself mapped through mapEntry, and
 * SourceFileCallback creates or records it once its own parent is mapped.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SourceDirectoryCallback extends ResultHandler {
    final DirectoryMapper mapper;
    final ResultHandler callback;
    final long sourceDirectoryId;

    SourceDirectoryCallback(DirectoryMapper mapper, ResultHandler callback, long sourceDirectoryId) {
        this.mapper = mapper;
        this.callback = callback;
        this.sourceDirectoryId = sourceDirectoryId;
    }

    public void onDirectoryLoaded(FileMetadataRecord entry) {
        CopyFileEntry file;
        file = new CopyFileEntry(new DirEntry(entry));

        // An id that loads as a regular file is added to tmpCopyIds, and the mapping ends as a
        // skip instead of continuing upward.
        if (file.isRegularFile()) {
            mapper.tmpCopyIds.add(file.getFileId());
            mapper.completeMapping(file.getFileId(), new MappingSuccess(), callback);
            return;
        }

        ResultHandler wrapper = mapper.sourceDirectories.guardFuture(mapper.mountPath, new SourceFileCallback(this, file));
        // A null wrapper from guardFuture stops here without completing the mapping.
        if (wrapper == null) {
            return;
        }

        mapper.mapEntry(file, wrapper);
    }

    public void onLoadError(RPC$RPCHeader$ErrorResponse error) {
        // The message is prefixed with the directory id. MappingFailure receives a description
        // rather than an entry, because no metadata was loaded.
        RPC$RPCHeader$ErrorResponse adjustedError =
            error.toBuilder().setErrorMessage("Failed to get path for source directory with ID " + sourceDirectoryId
                                              + ": " + error.getErrorMessage()).build();
        mapper.completeMapping(sourceDirectoryId, new MappingFailure(null,
                                                                     "Directory with file ID " + sourceDirectoryId,
                                                                     adjustedError), callback);
    }

    @Override
    public void onSuccess(Object result) {
        onDirectoryLoaded((FileMetadataRecord) result);
    }

    @Override
    public void onFailure(Object error) {
        onLoadError((RPC$RPCHeader$ErrorResponse) error);
    }
}
