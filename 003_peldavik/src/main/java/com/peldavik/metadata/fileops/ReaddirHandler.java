package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntry;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.db.log.LogSequenceNumber;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists directories page by page (readdir). A listing from the start begins with "." and "..";
 * the cursor is the index key of the first entry not yet returned. Entries come with their stat
 * as far as asked for (POSIX attributes, xattrs, ACL).
 */
public class ReaddirHandler {

    static final ByteString DOT = ByteString.copyFromUtf8(".");
    static final ByteString DOT_DOT = ByteString.copyFromUtf8("..");

    private final FileLayoutFactory layoutFactory;

    public ReaddirHandler(FileLayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    /**
     * @param path the directory's path entries, the directory last (and its parent before it, if known)
     * @param snapshot the log position of the snapshot read (null: current state)
     * @param limit the most entries to return
     * @param noAtimeUpdate true if the directory's access time is not to be updated
     * @param snapshotVersion the snapshot version the entries are read at
     */
    public ReaddirResult readDirectory(MetadataSession session, AccessContext context, PolicyListener listener,
            LogSequenceNumber snapshot, FileMetadataRecord[] path, ByteString cursor, boolean includePosixAttrs,
            boolean includeXattrs, boolean includeAcl, int limit, boolean noAtimeUpdate, long snapshotVersion)
            throws ErrorResponseException {
        FileMetadataRecord directory = path[path.length - 1];
        FileTimes.requireDirectory(directory);
        AccessChecker.checkReadAccess(directory, context);

        List<MRCLOWLEVEL$DirectoryEntry> entries = new ArrayList<>();
        boolean fromStart = cursor == null || cursor.isEmpty();
        if (fromStart && limit >= 2) {
            FileMetadataRecord parent = path.length > 1 ? path[path.length - 2] : null;
            if (parent == null && directory.getParentId() > 0) {
                parent = session.getFileById(directory.getParentId());
            }
            entries.add(entry(DOT, AccessChecker.buildStat(directory, context, includePosixAttrs, includeXattrs,
                    includeAcl)));
            FileMetadataRecord dotDot = parent != null ? parent : directory;
            entries.add(entry(DOT_DOT, AccessChecker.buildStat(dotDot, context, includePosixAttrs, includeXattrs,
                    includeAcl)));
        }

        ByteString nextCursor = ByteString.EMPTY;
        int remaining = limit - entries.size();
        if (remaining > 0) {
            try (EntryIterator children = session.getDirectoryEntry(directory.getId(), snapshot,
                    fromStart ? null : cursor.toByteArray(), remaining, snapshotVersion)) {
                while (children.hasNext()) {
                    DirectoryEntry child = children.next();
                    FileMetadataRecord metadata = child.getMetadata();
                    if (metadata == null || metadata.hasNoLinks()) {
                        continue;
                    }
                    entries.add(entry(child.getFileName(), AccessChecker.buildStat(metadata, context,
                            includePosixAttrs, includeXattrs, includeAcl)));
                }
                byte[] next = children.peekKey();
                if (next != null) {
                    nextCursor = ByteString.copyFrom(next);
                }
            }
        } else if (fromStart) {
            // only "." and ".." fit: the entries follow with the next page
            nextCursor = ByteString.copyFrom(com.peldavik.metadata.attributes.storage.index.FileIdKeys
                    .toKey(directory.getId()));
        }

        if (!noAtimeUpdate) {
            ReadlinkHandler.updateAtime(session, listener, directory, layoutFactory);
        }
        return new ReaddirResult(entries, nextCursor);
    }

    private static MRCLOWLEVEL$DirectoryEntry entry(ByteString name, MRCLOWLEVEL$Stat stat) {
        return MRCLOWLEVEL$DirectoryEntry.newBuilder().setName(name).setStbuf(stat).build();
    }
}
