/*
 * Runs once a source directory's parent has been mapped, and decides how the directory itself gets
 * its destination id: it is reused if already present, mapped to itself in place, or created under
 * the parent's destination.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;

class SourceFileCallback extends ResultHandler {
    final SourceDirectoryCallback parent;
    final CopyFileEntry sourceFile;

    SourceFileCallback(SourceDirectoryCallback parent, CopyFileEntry sourceFile) {
        this.parent = parent;
        this.sourceFile = sourceFile;
    }

    public void onMappingChecked(Void _r) {
        // Another request may have mapped this directory in the meantime; in that case it only
        // completes.
        if (parent.mapper.hasMapping(sourceFile.getFileId())) {
            parent.mapper.completeMapping(sourceFile.getFileId(), null, parent.callback);
            return;
        }
        // In-place mode records the identity mapping without any RPC.
        if (parent.mapper.inPlace) {
            parent.mapper.putMapping(sourceFile.getFileId(), sourceFile.getFileId());
            parent.mapper.completeMapping(parent.sourceDirectoryId, null, parent.callback);
            return;
        }
        // The owner id serves as this directory's parent; its destination id exists because this
        // runs only after that mapping succeeded.
        long parentDestId = parent.mapper.getDestinationId(sourceFile.getOwnerId());
        ResultHandler wrapper = parent.mapper.sourceDirectories.guardFuture(parent.mapper.mountPath, new CreateDirectoryCallback(this,
            parentDestId));
        if (wrapper == null) {
            return;
        }
        // commitFile creates the destination directory, and CreateDirectoryCallback records it and
        // completes the mapping.
        parent.mapper.copyWorker.commitFile(parentDestId, sourceFile, wrapper);
    }

    public void onFileMapped(MappingResult mappingFailure) {
        // A skip or failure for the parent becomes this directory's outcome, and the outcome of
        // its backlog.
        parent.mapper.completeMapping(sourceFile.getFileId(), mappingFailure, parent.callback);
    }

    @Override
    public void onSuccess(Object result) {
        onMappingChecked((Void) result);
    }

    @Override
    public void onFailure(Object error) {
        onFileMapped((MappingResult) error);
    }
}
