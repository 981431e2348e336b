package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.RPC$POSIXErrno;

/**
 * Lookups of files and directory entries for the file system operations (failing with ENOENT
 * where the operation needs the entry), name checks, and the time stamp rules (seconds).
 */
public final class FileTimes {

    /** Longest allowed file name in bytes. */
    static final int MAX_NAME_LENGTH = 255;
    private static final ByteString DOT = ByteString.copyFromUtf8(".");
    private static final ByteString DOT_DOT = ByteString.copyFromUtf8("..");
    private static final ByteString SLASH = ByteString.copyFromUtf8("/");
    private static final int FILE_TYPE_BITS = 0xF000;

    private FileTimes() {
    }

    // ------------------------------------------------------------------ lookups

    /** The file with the id as of the snapshot version (0: current); ENOENT if there is none. */
    public static FileMetadataRecord lookupFile(MetadataSession session, long fileId, long snapshotVersion)
            throws ErrorResponseException {
        FileMetadataRecord file = session.getFileByIdAtVersion(fileId, session.toFileVersion(snapshotVersion));
        if (file == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                    "file %d does not exist in volume %s", fileId, session.getVolumeName().toStringUtf8());
        }
        return file;
    }

    /** The current version of the file; ENOENT if there is none. */
    public static FileMetadataRecord lookupCurrentFile(MetadataSession session, long fileId)
            throws ErrorResponseException {
        return lookupFile(session, fileId, 0);
    }

    public static FileMetadataRecord findFile(MetadataSession session, long fileId) throws ErrorResponseException {
        return lookupFile(session, fileId, 0);
    }

    public static FileMetadataRecord loadFile(MetadataSession session, long fileId) throws ErrorResponseException {
        return lookupFile(session, fileId, 0);
    }

    /**
     * The entry of the name in the directory as of the snapshot version; ENOENT if there is none,
     * or if another request than requestId (null: any) has deleted it.
     */
    public static FileMetadataRecord lookupChild(MetadataSession session, long parentId, ByteString name,
            long snapshotVersion, Long requestId) throws ErrorResponseException {
        FileMetadataRecord file = session.createFile(parentId, name, snapshotVersion, requestId);
        if (file == null || (file.getDeletedByRpcRequestId() != null
                && !file.getDeletedByRpcRequestId().equals(requestId))) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                    "'%s' does not exist in directory %d", name.toStringUtf8(), parentId);
        }
        return file;
    }
    /**
     * For creating an entry: null if the name is free, the entry if this same request created it
     * before (a retry); EEXIST if another entry has the name.
     */
    public static FileMetadataRecord findExisting(MetadataSession session, long parentId, ByteString name,
            long snapshotVersion, long requestId) throws ErrorResponseException {
        FileMetadataRecord file = session.createFile(parentId, name, snapshotVersion, requestId);
        if (file == null || (file.getDeletedByRpcRequestId() != null
                && file.getDeletedByRpcRequestId() != requestId)) {
            return null;
        }
        Long createdBy = file.getCreatedByRpcRequestId();
        if (createdBy != null && createdBy == requestId) {
            return file;
        }
        throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                "'%s' exists already in directory %d", name.toStringUtf8(), parentId);
    }

    /** ENOENT for a missing entry, ENOTDIR for one that is not a directory. */
    public static void requireDirectory(FileMetadataRecord file) throws ErrorResponseException {
        if (file == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "directory does not exist");
        }
        if (file.getFileType() != FileType.DIRECTORY) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOTDIR,
                    "%d is not a directory", file.getId());
        }
    }

    /**
     * A new entry's name must be a single, non-empty path component of at most 255 bytes other than
     * "." and "..", and a mode with file type bits must be of the type created.
     */
    public static void checkName(FileType type, int mode, ByteString name) throws ErrorResponseException {
        if (name == null || name.isEmpty() || name.equals(DOT) || name.equals(DOT_DOT)
                || name.size() > MAX_NAME_LENGTH || name.toStringUtf8().contains(SLASH.toStringUtf8())
                || name.toStringUtf8().indexOf('\0') >= 0) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL, "invalid file name '%s'",
                    name == null ? "" : name.toStringUtf8());
        }
        if ((mode & FILE_TYPE_BITS) != 0 && FileMetadataRecord.getTypeFromMode(mode) != type) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "mode %o does not create a %s", mode, type);
        }
    }

    // ------------------------------------------------------------------ time stamps

    /** A change of the file's metadata. */
    public static void updateCtime(FileMetadataRecord file, long nowS) {
        file.setCtimeS(nowS);
    }

    public static void setCtime(FileMetadataRecord file, long nowS) {
        file.setCtimeS(nowS);
    }

    /** A change of the file's content: modification and change time. */
    public static void updateModificationTime(FileMetadataRecord file, long nowS) {
        file.setMtimeS(nowS);
        file.setCtimeS(nowS);
    }
    /**
     * Sets the access time if it is due: when it is older than the modification or change time
     * (as with relatime), or older than updateAfterSeconds. Returns whether it was set; the
     * caller then stores the file.
     */
    public static boolean shouldUpdateAtime(FileMetadataRecord file, long nowS, long updateAfterSeconds) {
        long atime = file.getAtimeS();
        if (atime >= nowS) {
            return false;
        }
        if (atime < file.getMtimeS() || atime < file.getCtimeS() || nowS - atime >= updateAfterSeconds) {
            file.setAtimeS(nowS);
            return true;
        }
        return false;
    }
}
