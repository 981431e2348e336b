/*
 * Adapts the path-based readdir of the high-level service to ReaddirHandler. It turns the path
 * list into an array and maps the snapshot version to a log position only when that version is not
 * the session's current one. It then repacks the handler's page as a DirectoryReadResult.
 * @SneakyThrows lets the handler's checked ErrorResponseException pass without being declared.
 */
package com.peldavik.metadata.fileops;

import lombok.SneakyThrows;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.policy.PolicyListener;
import java.util.List;

/** Lists directories by path (the high-level service's readdir); see {@link ReaddirHandler}. */
public class DirectoryReader extends ReaddirHandler {

    public DirectoryReader(FileLayoutFactory layoutFactory) {
        super(layoutFactory);
    }

    /**
     * @param directoryId the directory, the last of the path entries
     * @param snapshotVersion the snapshot version the path was resolved at
     */
    @SneakyThrows
    public DirectoryReadResult readDirectory(MetadataSession session, AccessContext context,
            PolicyListener listener, long directoryId, List<FileMetadataRecord> pathEntries, ByteString cursor,
            boolean includePosixAttrs, boolean includeXattrs, boolean includeAcl, int limit,
            boolean noAtimeUpdate, long snapshotVersion) {
        // The list must be non-empty, because the directory is read from its last slot.
        FileMetadataRecord[] path = pathEntries.toArray(new FileMetadataRecord[0]);
        // This check runs only with assertions enabled; otherwise a mismatched path lists whatever
        // record is last.
        assert path[path.length - 1].getId() == directoryId : directoryId;
        // A null position makes the handler read the current state. Any other version is converted
        // by session.toFileVersion into the log position to read at.
        ReaddirResult result = readDirectory(session, context, listener,
                snapshotVersion == session.getSnapshotVersion() ? null : session.toFileVersion(snapshotVersion),
                path, cursor, includePosixAttrs, includeXattrs, includeAcl, limit, noAtimeUpdate, snapshotVersion);
        // An empty cursor tells the caller the listing is complete.
        return new DirectoryReadResult(result.entries, result.cursor);
    }
}
