/*
 * Creates FIFOs, sockets, block and character devices and symlinks under a parent and returns
 * their stat. A retried request is found through findExisting by parent id, name, snapshot version
 * and request id, and then the existing file's stat is returned and counted instead of a second
 * file being made. A new file takes the session's next sequence number as id, gets its storage
 * layout from the layout factory, and is entered under the parent before the parent's version is
 * updated. createSymlink is createSpecialFile with the symlink type bits, umask 0 and rdev 0.
 */
package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.proto.GlobalTypes$SYSTEM_V_FCNTL;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

public class SpecialFileCreator {

    /**
     * Counts requests answered from an already existing file rather than by creating one.
     */
    private static final Counter2 specialFileRetryCounter = new Counter2(
            "/metadata/idempotent_special_file",  Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of idempotent special file creation retries");

    private final FileLayoutFactory layoutAllocator;
    
    public SpecialFileCreator(FileLayoutFactory layoutAllocator) {
        this.layoutAllocator = layoutAllocator;
    }

    public MRCLOWLEVEL$Stat createSymlink(MetadataSession m,
            AccessContext context, ByteString path,
            FileMetadataRecord parent, ByteString symLinkName,
            long now, long rpcRequestId) throws ErrorResponseException {

        return createSpecialFile(m, context, parent, symLinkName, now,
                rpcRequestId, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK
                        .getNumber(), 
                0, path, 0);
    }
    
    public MRCLOWLEVEL$Stat createSpecialFile(MetadataSession m,
            AccessContext context, FileMetadataRecord parent,
            ByteString name, long now, long rpcRequestId,
            int mode, int umask, ByteString symlinkTarget, long rdev
            ) throws ErrorResponseException {
        assert parent != null;
        assert name != null;
        
        AccessChecker.check(parent, context, 2);
        
        // The same snapshot version is used for the retry lookup; the created version below is
        // read again from the session.
        long snapshotVersion = m.getSnapshotVersion();
        FileMetadataRecord existingFile = FileTimes.findExisting(m, parent.getId(), name, snapshotVersion, rpcRequestId);
        if (existingFile != null) {
            specialFileRetryCounter.increment();
            return AccessChecker.buildStat(existingFile, context);
        }
        
        // From here on the time comes from TimeSync, not from the argument.
        now = TimeSync.getMillisFromMicros();
        long fileId = m.getNextSequence();
        // Ids must be above 1; checked only with assertions enabled.
        assert fileId > 1 : "invalid file ID: " + fileId;
        // The type comes from the mode bits; a type not handled below, such as a regular file or
        // directory, ends in INVALID_ARGUMENTS after a sequence number has already been taken.
        FileType type = FileMetadataRecord.getTypeFromMode(mode);

        FileMetadataRecord newFile;
        
        // A null ACL is passed, so unlike createFile nothing is inherited from the parent; the
        // symlink branch does not use this mode.
        int createmode = AccessChecker.computeCreateMode(
                null, m.getFileCreateMode(mode), umask);

        switch (type) {
        case FIFO_FILE: {
            // Only character and block devices carry an rdev; every other type requires 0.
            RpcChecks.checkArgument(rdev == 0, "Unexpected rdev");
            newFile = FileMetadataRecord.createSpecialFileWithoutRdev(
                    m.getVolumeUuid(), m.getVolumeName(),
                    parent.getId(),
                    name, fileId, now,
                    context.getOwner(), context.getGroup(),
                    createmode);
            break;
        }
        case CHARACTER_DEVICE:
        case BLOCK_DEVICE: {
            newFile = FileMetadataRecord.createSpecialFile(m.getVolumeUuid(),
                    m.getVolumeName(),
                    parent.getId(),
                    name, fileId, now,
                    context.getOwner(), context.getGroup(),
                    createmode, rdev);
            break;
        }
        case SOCKET_FILE: {
            RpcChecks.checkArgument(rdev == 0, "Unexpected rdev");
            newFile = FileMetadataRecord.createSpecialFileWithoutRdev(
                    m.getVolumeUuid(), m.getVolumeName(),
                    parent.getId(),
                    name, fileId, now,
                    context.getOwner(), context.getGroup(),
                    createmode);
            break;
        }
        case SYMLINK: {
            // An empty target is rejected before the symlink record is built.
            RpcChecks.checkArgument(!ByteStringUtil.isEmpty(symlinkTarget), 
                    "Symlink needs target path");
            RpcChecks.checkArgument(rdev == 0, "Unexpected rdev");
            newFile = FileMetadataRecord.createSymlink(
                    m.getVolumeUuid(), m.getVolumeName(),
                            parent.getId(),
                            name, fileId, now,
                            context.getOwner(), context.getGroup(),
                            symlinkTarget);
            break;
        }
        default:
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "%s is not a special file type", type);
        }

        // The storage layout is set before the record is refreshed in the session.
        newFile.setStorageLayout(layoutAllocator
                .createFilePolicyView(m.getStore(), newFile).getStorageLayout());
        m.refreshFile(newFile);

        newFile.setCreatedAtSnapshotVersion(m.getSnapshotVersion());
        newFile.setCreatedByRpcRequestId(rpcRequestId);
        // The file is entered under the parent before the parent's version is updated.
        m.updateFileAttributes(newFile, null, parent.getId(), name);
        m.unmarkFileVersion(parent, now);
        return AccessChecker.buildStat(newFile, context);
    }

}
