package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.RPC$POSIXErrno;

/** Adds hard links to files (link). */
public class LinkHandler {

    /**
     * Links the file under the name into the directory.
     *
     * @param parentSnapshotVersion the snapshot the directory was read at, 0 for the current one
     * @return true if the link was added (the caller stores the file), false for a retried request
     *         that added it before
     */
    public boolean link(MetadataSession session, AccessContext context, FileMetadataRecord file,
            FileMetadataRecord newParent, ByteString name, long nowS, long parentSnapshotVersion,
            long snapshotVersion, long requestId) throws ErrorResponseException {
        FileTimes.requireDirectory(newParent);
        if (file.getFileType() == FileType.DIRECTORY) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                    "hard links to directories are not allowed");
        }
        if (parentSnapshotVersion != 0 && parentSnapshotVersion != snapshotVersion) {
            AccessChecker.failSnapshotNamespaceChange();
        }
        AccessChecker.checkAccess(newParent, context, 0x22);
        FileTimes.checkName(file.getFileType(), 0, name);

        FileMetadataRecord existing = session.createFile(newParent.getId(), name, snapshotVersion, requestId);
        if (existing != null && (existing.getDeletedByRpcRequestId() == null
                || existing.getDeletedByRpcRequestId() == requestId)) {
            if (existing.getId() == file.getId()) {
                // a retry of this request found its own link
                return false;
            }
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                    "'%s' exists already in directory %d", name.toStringUtf8(), newParent.getId());
        }
        session.setFileVersion(file, newParent.getId(), name, requestId);
        FileTimes.updateCtime(file, nowS);
        session.unmarkFileVersion(newParent, nowS);
        return true;
    }
}
