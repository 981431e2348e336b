package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VersioningMode;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

import lombok.SneakyThrows;

/**
 * Handles rmdir.
 */
public class DirectoryRemover {

    /**
     * Removes a directory from the snapshot.
     * 
     * Allowed POSIX errors are:
     * 
     * ENOTDIR entry is not a directory
     * 
     * ENOTEMPTY directory is not empty in the given snapshot version
     * 
     * @param session
     * @param name the file entry
     * @param directory
     * @param parent to delete the file metadata from
     * @throws ErrorResponseException
     */
    public void removeDirectory(MetadataSession session, AccessContext context, ByteString name,
            FileMetadataRecord directory, FileMetadataRecord parent, long tsvalue, long tombstone)
            throws ErrorResponseException {
        assert directory != null;
        assert parent != null;
        assert name != null;

        // The type is checked before access, so a non-directory gives ENOTDIR even for a caller
        // without rights.
        if (directory.getFileType() != FileType.DIRECTORY) {
            throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENOTDIR,
                    "use 'unlink' to remove file or symbolic link"));
        }
        
        AccessChecker.checkModifyEntry(directory, parent, context);
        
        long currentId = directory.getId();

        VersioningMode versioningMode = session.getFormatVersion();
        // Emptiness is checked before anything is modified, so ENOTEMPTY leaves no partial change.
        checkDirectoryEmpty(session, currentId, name, versioningMode);

        if (currentId == session.getSnapshotsDirectoryId()) 
        	session.flush();
        switch (versioningMode) {
        // Flags are set with the tombstone before the record is detached, so deleteOrTombstone
        // sees the flagged record.
        case CHECKPOINT_BASED:
            session.setFileFlags(directory, parent.getId(), name, true, Long.valueOf(tombstone));
            deleteOrTombstone(directory, session);
            break;
        case LEGACY:
            // Existence is read before the flags change. Only an entry present in the current
            // snapshot has its snapshot updated and is detached.
            boolean exists = session.containsEntry(parent.getId(), name, session.getSnapshotVersion());
            session.setFileFlags(directory, parent.getId(), name, true, tombstone);
            if (exists) {
                session.updateFileSnapshot(directory);
                session.detachFile(directory);
            }
            break;
        }
        
        // The parent is updated with tsvalue in both modes.
        session.unmarkFileVersion(parent, tsvalue);
    }

    /**
     * Verifies that the given directory does not have any entries in it.
     * 
     * @param session session to look into (can be a snapshot)
     * @param directoryId Id of the directory to check.
     * @param name name of the directory to check (for posix error reporting).
     * @param versioningMode 
     */
    @SneakyThrows
    public void checkDirectoryEmpty(MetadataSession session, long directoryId, ByteString name, VersioningMode versioningMode) {
        boolean hasNext;
        try (
            EntryIterator subtree = session.getDirectoryEntry(directoryId, null, null,
                        Integer.MAX_VALUE,
                        versioningMode == VersioningMode.CHECKPOINT_BASED ? session.getSnapshotVersion() : Long.MAX_VALUE)) {
            // Only the first entry matters. The iterator is closed before throwing.
            hasNext = subtree.hasNext();
        }
        if (hasNext) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOTEMPTY, "Directory '%s' is not empty",
                    name.toStringUtf8());
        }
    }

    /**
     * If the creation version is still reachable, the record is kept and stamped with the current
     * snapshot version; otherwise its snapshot is updated. It is detached in both cases.
     */
    public static void deleteOrTombstone(FileMetadataRecord file, MetadataSession session) {
        long currentSnapshotVersion = session.getSnapshotVersion();
        if (session.isVersionReachable(file.getCreatedAtSnapshotVersion())) {
            session.setSnapshotVersion(file.getId(), currentSnapshotVersion);
        } else {
            session.updateFileSnapshot(file);
        }
        session.detachFile(file);
    }

}
