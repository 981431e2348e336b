/*
 * Removes one directory entry of a non-directory file and, when that was its last link, marks the
 * file deleted at the session's snapshot version. unlinkFile rejects directories, checks access,
 * updates the file's ctime and the parent's version, and drops the link through setFileFlags; only
 * after that does the link count decide whether releaseIfOrphaned runs and the record is written.
 */
package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

public class FileUnlinker {
    public void unlinkFile(
            MetadataSession m,
            AccessContext context, 
            ByteString name, FileMetadataRecord file,
            FileMetadataRecord parent,
            long now, Long rpcRequestId) throws ErrorResponseException {
        assert file != null;
        assert parent != null;
        assert name != null;
        // Directories are refused with EPERM before any access check or change.
        if (file.getFileType() == FileType.DIRECTORY) {
            throw new ErrorResponseException(RpcChecks.posixError(
                    RPC$POSIXErrno.POSIX_ERROR_EPERM,
                    "use 'rmdir' to delete directories"));
        }
        AccessChecker.checkModifyEntry(file, parent, context);
        FileTimes.updateCtime(file, now);
        m.unmarkFileVersion(parent, now);
        m.setFileFlags(file, parent.getId(), name, false, rpcRequestId);
        // releaseIfOrphaned asserts that no links remain, so it has to run after setFileFlags has
        // removed this one.
        if (file.hasNoLinks()) {
            releaseIfOrphaned(file, m);
            m.writeFileRecord(file);
        }
    }

    /**
     * Release the file's resources.
     * 
     * @param file
     *            the file.
     */
    public static void releaseIfOrphaned(FileMetadataRecord file,
            MetadataSession m) {
        assert file.hasNoLinks() : file;
        file.setDeletedAtSnapshotVersion(m.getSnapshotVersion());
        // Every type gets the deleted version; only regular files are also marked updated, and an
        // unknown type fails only when assertions are enabled.
        switch (file.getFileType()) {
        case FILE:
            m.markFileUpdated(file);
            break;
        case FIFO_FILE:
        case SOCKET_FILE:
        case BLOCK_DEVICE:
        case CHARACTER_DEVICE:
        case SYMLINK:
            //nothing to do
            break;
        default:
            assert false;
        }
    }
}
