package com.peldavik.metadata.fileops;

import lombok.SneakyThrows;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.QuotaChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCLOWLEVEL$Stat;

/**
 * Applies setattr for clients: the changes of {@link AttributeUpdater}, plus their accounting
 * (owner, group and size usage), and tells whether the change may have narrowed the permissions
 * users have on the file (clients then drop cached permissions).
 */
public class AttributeSetter extends AttributeUpdater {

    private static final int PERMISSION_CHANGES = SET_MODE | SET_OWNER | SET_GROUP;

    public AttributeSetter(QuotaChecker quotaChecker) {
        super(quotaChecker);
    }

    /** True if a setattr with the mask may narrow permissions (it changes mode, owner or group). */
    public static boolean narrowsPermissions(int mask) {
        return (mask & PERMISSION_CHANGES) != 0;
    }

    /** Applies the attributes; returns true if permissions may have narrowed. */
    @SneakyThrows
    public boolean setAttributes(MetadataSession session, AccessContext context, FileMetadataRecord file,
            int mask, MRCLOWLEVEL$Stat stat, boolean checkPermissions) {
        int oldMode = file.getMode();
        ByteString oldOwner = file.getOwnerBytes();
        ByteString oldGroup = file.getGroupBytes();
        if ((mask & SET_SIZE) != 0) {
            session.setFileStat(file, true, false, stat);
        }
        updateAttributes(session, context, file, mask, stat, checkPermissions);
        if (!oldOwner.equals(file.getOwnerBytes())) {
            session.changeOwner(file, oldOwner, file.getOwnerBytes());
        }
        if (!oldGroup.equals(file.getGroupBytes())) {
            session.changeGroup(file, oldGroup, file.getGroupBytes());
        }
        // a permission bit that was set and is no longer, or a file given to another owner or group
        return (oldMode & ~file.getMode() & 07777) != 0 || !oldOwner.equals(file.getOwnerBytes())
                || !oldGroup.equals(file.getGroupBytes());
    }
}
