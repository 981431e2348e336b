package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.proto.GlobalTypes$AccessControlList;

/**
 * Creates directories (mkdir). The new record is returned, not stored: the caller adds it to the
 * parent directory, so that a retried request (which finds the directory it created before) stores
 * nothing twice.
 */
public class NodeCreator {

    /** The set-group-ID bit: a directory with it passes its group (and the bit) on. */
    private static final int MODE_SETGID = 0x400;

    /** Directories have no storage layout; the layout factory the services hand over is not needed. */
    public NodeCreator(FileLayoutFactory layoutFactory) {
    }

    /**
     * @param parentSnapshotVersion the snapshot the parent was read at, 0 for the current one
     * @param snapshotVersion the volume's current snapshot version
     * @param checkPermissions false for services applying metadata (no permission check on the parent)
     */
    public CreateResult create(MetadataSession session, AccessContext context, FileMetadataRecord parent,
            ByteString name, int mode, int umask, long parentSnapshotVersion, long snapshotVersion,
            boolean checkPermissions, long requestId) throws ErrorResponseException {
        FileTimes.requireDirectory(parent);
        if (parentSnapshotVersion != 0 && parentSnapshotVersion != snapshotVersion) {
            AccessChecker.failSnapshotNamespaceChange();
        }
        if (checkPermissions) {
            AccessChecker.checkAccess(parent, context, 0x24);
        }
        FileTimes.checkName(FileType.DIRECTORY, mode, name);

        FileMetadataRecord existing = FileTimes.findExisting(session, parent.getId(), name, snapshotVersion,
                requestId);
        if (existing != null) {
            return new CreateResult(existing, AccessChecker.buildStat(existing, context), true);
        }

        long now = TimeSync.getMillisFromMicros();
        GlobalTypes$AccessControlList acl = AccessChecker.getInheritedAcl(parent, mode, FileType.DIRECTORY);
        int directoryMode = AccessChecker.computeCreateMode(acl, mode, umask);
        ByteString group = context.getGroup();
        if ((parent.getMode() & MODE_SETGID) != 0) {
            group = parent.getGroupBytes();
            directoryMode |= MODE_SETGID;
        }
        FileMetadataRecord directory = FileMetadataRecord.createDirectory(session.getVolumeUuid(),
                session.getVolumeName(), parent.getId(), name, session.getNextSequence(), now,
                context.getOwner(), group, directoryMode, 0, acl);
        directory.setCreatedAtSnapshotVersion(snapshotVersion);
        directory.setCreatedByRpcRequestId(requestId);
        // the new entry changes the parent
        session.unmarkFileVersion(parent, now);
        return new CreateResult(directory, AccessChecker.buildStat(directory, context), false);
    }
}
