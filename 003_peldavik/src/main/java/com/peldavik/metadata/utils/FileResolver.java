package com.peldavik.metadata.utils;

import lombok.SneakyThrows;

import com.peldavik.common.FilePath;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.RPC$POSIXErrno;
import com.google.protobuf.ByteString;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves a path of a volume (possibly into a snapshot) to its entries: one per path component,
 * from the volume's root directory to the file the path names. Entries from the first one that
 * does not exist on are null.
 */
public class FileResolver {

    private final MetadataSession session;
    private final FilePath path;
    private final Long requestId;

    private FileMetadataRecord[] entries;
    private long snapshotVersion;

    /**
     * @param requestId the id of the RPC that resolves: entries this request itself marked deleted
     *                  still resolve (retries); null for none
     */
    @SneakyThrows
    public FileResolver(MetadataSession session, FilePath path, Long requestId) {
        this.session = session;
        this.path = path;
        this.requestId = requestId;
        resolve();
    }

    /** (Re-)resolves the path in the session's current state. */
    public void resolve() throws ErrorResponseException {
        snapshotVersion = session.lookupFileId(path);
        entries = session.listFiles(path, requestId);
    }

    /** The entries from the root directory to the file; the last is the file itself. */
    public List<FileMetadataRecord> getPathEntries() {
        return Arrays.asList(entries);
    }

    /** The snapshot version the path is read at: a snapshot's version, or the volume's current one. */
    public long getSnapshotVersion() {
        return snapshotVersion;
    }

    /** The file the path names, null if it does not exist. */
    public FileMetadataRecord getFile() {
        return entries.length == 0 ? null : entries[entries.length - 1];
    }

    /** The file the path names; ENOENT if it does not exist. */
    public FileMetadataRecord getTarget() throws ErrorResponseException {
        checkExists();
        return getFile();
    }

    @SneakyThrows
    public void checkExists() {
        if (getFile() == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                    "file '%s' does not exist", path);
        }
    }

    /** The directory the file is (or is to be created) in; ENOENT if it does not exist. */
    @SneakyThrows
    public FileMetadataRecord getParent() {
        FileMetadataRecord parent = entries.length < 2 ? null : entries[entries.length - 2];
        if (parent == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                    "parent directory of '%s' does not exist", path);
        }
        return parent;
    }

    @SneakyThrows
    public long getParentId() {
        return getParent().getId();
    }

    /** Id of the directory the path names (e.g. to list it); ENOENT if it does not exist. */
    @SneakyThrows
    public long getDirectoryId() {
        return getTarget().getId();
    }

    /** The last name of the path. */
    public ByteString getFileName() {
        return path.lastComponent();
    }

    public FilePath getPath() {
        return path;
    }
}
