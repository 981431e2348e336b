package com.peldavik.metadata.fileops;

import lombok.SneakyThrows;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.QuotaChecker;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;

/**
 * Applies attribute changes (setattr) to a file record: the fields the mask names are taken from
 * the stat. Mask bits: 1 mode, 2 owner, 4 group, 8 size, 16 atime, 32 mtime, 64 ctime,
 * 128 Windows attributes, 256 immutable flag. Accounting of owner and group changes is the
 * caller's (see {@link AttributeSetter}).
 */
public class AttributeUpdater {

    static final int SET_MODE = 1;
    static final int SET_OWNER = 2;
    static final int SET_GROUP = 4;
    static final int SET_SIZE = 8;
    static final int SET_ATIME = 16;
    static final int SET_MTIME = 32;
    static final int SET_CTIME = 64;
    static final int SET_WINDOWS_ATTRIBUTES = 128;
    static final int SET_IMMUTABLE = 256;

    private static final int PERMISSION_BITS = 07777;

    protected final QuotaChecker quotaChecker;

    public AttributeUpdater(QuotaChecker quotaChecker) {
        this.quotaChecker = quotaChecker;
    }

    /**
     * @param checkPermissions false for services applying metadata: no permission checks
     */
    @SneakyThrows
    public void updateAttributes(MetadataSession session, AccessContext context, FileMetadataRecord file,
            int mask, MRCLOWLEVEL$Stat stat, boolean checkPermissions) {
        MRCLOWLEVEL$PosixAttributes attrs = stat.getPosixAttrs();
        if (checkPermissions) {
            checkPermissions(file, context, mask, attrs);
        }
        if ((mask & (SET_OWNER | SET_GROUP)) != 0) {
            ByteString owner = (mask & SET_OWNER) != 0 ? attrs.getOwnerBytes() : file.getOwnerBytes();
            ByteString group = (mask & SET_GROUP) != 0 ? attrs.getGroupBytes() : file.getGroupBytes();
            if ((!owner.equals(file.getOwnerBytes()) || !group.equals(file.getGroupBytes()))
                    && quotaChecker.isQuotaExceeded(QUOTADATAMODEL$Resource$Unit.FILE_COUNT, owner, group,
                            session.getVolumeUuid(), session.getVolumeName())) {
                throw new ErrorResponseException(RPC$ErrorType.OUT_OF_QUOTA,
                        "the new owner or group of file %d is out of file count quota", file.getId());
            }
            file.setOwnerBytes(owner);
            file.setGroupBytes(group);
        }
        if ((mask & SET_MODE) != 0) {
            file.setMode((file.getMode() & ~PERMISSION_BITS) | (attrs.getMode() & PERMISSION_BITS));
        }
        if ((mask & SET_SIZE) != 0) {
            if (file.getFileType() != FileType.FILE) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EISDIR,
                        "the size of %d cannot be set: not a file", file.getId());
            }
            file.setSize(attrs.getSize());
        }
        if ((mask & SET_ATIME) != 0) {
            file.setAtimeS(attrs.getAtimeS());
        }
        if ((mask & SET_MTIME) != 0) {
            file.setMtimeS(attrs.getMtimeS());
        }
        if ((mask & SET_WINDOWS_ATTRIBUTES) != 0) {
            file.setWindowsAttributes(stat.getSystemAttrs().getWindowsAttributes());
        }
        if ((mask & SET_IMMUTABLE) != 0) {
            file.setImmutable(stat.getSystemAttrs().getImmutable());
        }
        // any change of attributes is a change of the file's metadata
        file.setCtimeS((mask & SET_CTIME) != 0 ? attrs.getCtimeS() : TimeSync.getMillisFromMicros());
    }

    /**
     * Owner and root change mode, group, time stamps and flags; only root gives files away; the
     * owner may only choose a group it belongs to; the size needs write permission.
     */
    private static void checkPermissions(FileMetadataRecord file, AccessContext context, int mask,
            MRCLOWLEVEL$PosixAttributes attrs) throws ErrorResponseException {
        boolean privileged = context.isPrivileged() && context.getUser().equals(ByteString.copyFromUtf8("root"));
        if ((mask & SET_OWNER) != 0 && !attrs.getOwnerBytes().equals(file.getOwnerBytes()) && !privileged) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                    "only root may change the owner of file %d", file.getId());
        }
        if ((mask & SET_GROUP) != 0 && !attrs.getGroupBytes().equals(file.getGroupBytes())) {
            AccessChecker.checkOwner(file, context);
            if (!privileged && !context.getGroups().contains(attrs.getGroupBytes())) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                        "the owner is no member of group %s", attrs.getGroup());
            }
        }
        if ((mask & (SET_MODE | SET_WINDOWS_ATTRIBUTES | SET_IMMUTABLE | SET_CTIME)) != 0) {
            AccessChecker.checkOwner(file, context);
        }
        if ((mask & (SET_ATIME | SET_MTIME)) != 0) {
            // setting the times to explicit values is for the owner; write permission allows "now"
            try {
                AccessChecker.checkOwner(file, context);
            } catch (ErrorResponseException e) {
                AccessChecker.checkAccess(file, context, 2);
            }
        }
        if ((mask & SET_SIZE) != 0) {
            AccessChecker.checkAccess(file, context, 2);
        }
    }
}
