/*
 * Moves a directory entry to a new parent and name within one MetadataSession, replacing an
 * existing target where POSIX rules allow. rename validates both parents and access, looks up the
 * target at the session's snapshot version (and on legacy volumes at an older version), classifies
 * source and target with classify, and branches on the pair of kinds. A replaced directory must be
 * empty and is tombstoned; a replaced regular file may join the source's version list or be kept
 * as a tombstone. Each successful move ends in moveEntry, then optional parent timestamp updates.
 */
package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VersioningMode;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

import lombok.SneakyThrows;

/**
 * Handles rename.
 */
public class Renamer {

    /**
     * Convenience form: never fails on an existing target, skips the target timestamp check, and
     * passes targetTimestamp as the ctime for the moved entry.
     */
    public FileMetadataRecord rename(MetadataSession session, AccessContext context,
            FileMetadataRecord source, FileMetadataRecord sourceParent, ByteString sourceName,
            FileMetadataRecord targetParent, ByteString targetName, long targetTimestamp,
            boolean setDirectoryTimestamps) {
        return rename(session, context, source, sourceParent, sourceName, targetParent, targetName, false, false, 0, 0,
                targetTimestamp, setDirectoryTimestamps);
    }

    /**
     * Renames a file in the session. Allowed POSIX errors are:
     * 
     * EINVAL target parent does not exist, source is the volume root or a
     * directory is moved into its own subtree
     * 
     * ENOTDIR target parent is not a directory
     * 
     * @param context
     * @param session
     * @param source the file to rename, must not be null
     * @param sourceName must not be null
     * @param targetName must not be null
     * @param ctime passed on when the entry is moved
     * @param updateDirectoryTimestamps true if the timestamps of the parent
     *            directories have to be updated
     * @return the replaced target file if it is no longer referenced and was
     *         not kept as a tombstone, otherwise null.
     * @throws ErrorResponseException if the target is a directory, but the
     *             source not
     */
    @SneakyThrows
    public FileMetadataRecord rename(MetadataSession session, AccessContext context,
            FileMetadataRecord source, FileMetadataRecord sourceParent, ByteString sourceName,
            FileMetadataRecord targetParent, ByteString targetName, boolean failIfTargetExists,
            boolean updateExistingTarget, long target_atime, long target_mtime, long ctime,
            boolean updateDirectoryTimestamps) {
        assert source != null;
        assert sourceName != null;
        assert targetName != null;

        // Serves both as the lookup version for the target and as the deletion version recorded on
        // a kept tombstone.
        long newSnapshotVersion = session.getSnapshotVersion();

        if (targetParent == null) {
            throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "target parent directory does not exist"));
        }
        
        if (sourceParent == null) {
            throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "cannot rename volume root"));
        }
        
        // Same parent and name: returns before any access check or timestamp change.
        if (sourceParent.equals(targetParent) && sourceName.equals(targetName)) {
            // no rename needed, ignore
            return null;
        }

        AccessChecker.checkModifyEntry(source, sourceParent, context);
        
        if (targetParent.getFileType() != FileType.DIRECTORY) {
            throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENOTDIR,
                    "new parent " + targetParent.getId() + " is not a directory"));
        }

        AccessChecker.checkAccess(targetParent, context, 2);
       
        // Renaming into the snapshots directory is subject to the reserved-directory check.
        if (targetParent.getId() == session.getSnapshotsDirectoryId()) {
            AccessChecker.checkReservedDirectory(2);
        }
        
        // Looks up the existing target at the current snapshot version; a null result means there
        // is no target, which classify maps to DOES_NOT_EXIST.
        FileMetadataRecord target = session.createFile(targetParent.getId(), targetName, newSnapshotVersion, null);
        
        // Parent ctime is the current time only when directory timestamps are updated; otherwise
        // the source's own ctime is reused, so moveEntry leaves it as it was.
        long setParentCTime;
        if (updateDirectoryTimestamps) {
            setParentCTime = TimeSync.getMillisFromMicros();
        } else {
            setParentCTime = source.getCtimeS();
        }

        RenameState sourceState = new RenameState(source);
        RenameState targetState = new RenameState(target);

        VersioningMode versioningMode = session.getFormatVersion();
        // legacy volumes may still hold an older version of the target entry
        if (targetState.kind == NodeKind.DOES_NOT_EXIST && versioningMode == VersioningMode.LEGACY) {
            // On legacy volumes a target missing at the current version is searched again at the
            // versions these calls report for the source and target names.
            sourceState.version = session.tryCreateEntry(source.getParentId(), sourceName);
            targetState.version = session.tryCreateEntry(targetParent.getId(), targetName);
            targetState.newestVersion = session.tryRemoveEntry(targetParent.getId(), targetName);
            
            // The older target counts only if it has a version and its newest version is not older
            // than the source's; e.g. source version 5 with target newest 7 picks the target up,
            // newest 4 does not.
            if (targetState.version != 0 && targetState.newestVersion >= sourceState.version) {
                target = session.createFile(targetParent.getId(), targetName, targetState.version, null);
                // If no record is found, target stays null and its kind stays DOES_NOT_EXIST, so
                // the rename proceeds as a plain move.
                if (target == null) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Cannot find metadata for file %d:%s, version %d in volume %s",
                            targetParent.getId(), targetName.toStringUtf8(), targetState.version,
                            session.getVolumeName());
                } else {
                    targetState.kind = classify(target);
                }
            }
        }

        // Applied to any existing target before branching on the kinds.
        if (target != null) {
            if (failIfTargetExists) {
                throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                        targetName.toStringUtf8() + " already exists."));
            }
            if (updateExistingTarget) {
                target.checkTimestamps(target_atime, target_mtime);
            }
        }

        // Set only when a replaced file has no links left and is not kept as a tombstone; it
        // decides whether the record is returned.
        boolean keepTargetRecord = false;
        if (sourceState.kind == NodeKind.DIRECTORY) {
            switch (targetState.kind) {
            case DIRECTORY:
                // Refuses when walking up from the target reaches the source, meaning the target
                // lies inside the source's subtree.
                if (isInSubtree(session, target, source)) {
                    throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                            "cannot move '" + sourceName.toStringUtf8() + "' to one of its own subdirectories"));
                }
            
                AccessChecker.checkAccess(target, context, 2);
                // Any remaining entry under the target id, possibly only in earlier snapshots,
                // blocks the replacement.
                if (session.hasFileId(target.getId())) {
                    throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENOTEMPTY,
                            "target directory '" + targetName.toStringUtf8() + "' is not empty (maybe in previous snapshots)"));
                }
                
                assert versioningMode == VersioningMode.CHECKPOINT_BASED;
        
                // The replaced directory is flagged, then tombstoned or deleted depending on
                // whether its creation version is still reachable, before the source takes over
                // its name.
                session.setFileFlags(target, targetParent.getId(), targetName, true, null);
                DirectoryRemover.deleteOrTombstone(target, session);
                
                moveEntry(session, sourceParent.getId(), sourceName, source,
                        targetParent.getId(), targetName, setParentCTime, ctime);
                break;
                
            case FILE_OR_SPECIAL_FILE:
                throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENOTDIR,
                        "cannot rename directory '" + sourceName.toStringUtf8() + "' to file '"
                                + targetName.toStringUtf8() + "'"));
                
            case DOES_NOT_EXIST:
                // isInSubtree starts from the parent of its first argument, so the target parent
                // being the source itself needs this separate test.
                if (targetParent.getId() == source.getId() || isInSubtree(session, targetParent, source)) {
                    throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                            "cannot move '" + sourceName.toStringUtf8() + "' to one of its own subdirectories"));
                }
                moveEntry(session, sourceParent.getId(), sourceName, source,
                        targetParent.getId(), targetName, setParentCTime, ctime);
                break;
            }
        } else {
            assert sourceState.kind == NodeKind.FILE_OR_SPECIAL_FILE;
            switch (targetState.kind) {
            case DIRECTORY:
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EISDIR,
                        "cannot rename file '%s' to directory '%s'", sourceName.toStringUtf8(),
                        targetName.toStringUtf8());

            case FILE_OR_SPECIAL_FILE:
                AccessChecker.checkModifyEntry(target, targetParent, context);
                
                // Both names refer to one record, so the source instance is used and all changes
                // land on a single object.
                if (target.getId() == source.getId()) {
                    target = source;
                }
                
                session.setFileFlags(target, targetParent.getId(), targetName, true, null);
                boolean keepTombstone = false;
                // Only regular files take part in version lists; special files go straight to the
                // link check.
                if (source.getFileType() == FileType.FILE) {
                    // When isRangeLive reports the target's range from creation to now, the source
                    // is chained in front of it and the target is later kept as a tombstone.
                    if (session.isRangeLive(target.getCreatedAtSnapshotVersion(), newSnapshotVersion)) {
                        // build version list
                        if (!source.getIsHeadOfVersionList()) {
                            source.insertVersionBefore(target);
                        }
                        keepTombstone = true;
                    } else {
                        // Otherwise a head target with a predecessor is spliced out, linking the
                        // source to that predecessor, which is saved; a missing predecessor record
                        // is skipped.
                        if (target.getIsHeadOfVersionList()) {
                            if (target.getPreviousVersionFileId() != 0) {
                                FileMetadataRecord prev = session.getFileById(target.getPreviousVersionFileId());
                                if (prev != null) {
                                    source.spliceVersion(target, prev);
                                    session.updateFile(prev);
                                }
                            }
                        }
                    }
                }
                // After setFileFlags, a target left without links has its data released, then is
                // either tombstoned at the current version or handed back to the caller.
                if (target.hasNoLinks()) {
                    FileUnlinker.releaseIfOrphaned(target, session);
                    if (keepTombstone) {
                        target.setDeletedAtSnapshotVersion(newSnapshotVersion);
                    } else {
                        keepTargetRecord = true;
                    }
                }
                // Saved in every case so the flag and version-list changes persist.
                session.updateFile(target);
                
                moveEntry(session, sourceParent.getId(), sourceName, source, targetParent.getId(), targetName,
                        setParentCTime, ctime);
                break;
                
            case DOES_NOT_EXIST:
                moveEntry(session, sourceParent.getId(), sourceName, source, targetParent.getId(), targetName,
                        setParentCTime, ctime);
                break;
            }

        }
        
        // The target parent is updated separately only when it differs, so a rename within one
        // directory touches it once.
        if (updateDirectoryTimestamps) {
            session.unmarkFileVersion(sourceParent, setParentCTime);
            if (sourceParent.getId() != targetParent.getId()) {
                session.unmarkFileVersion(targetParent, setParentCTime);
            }
        }
        if (keepTargetRecord) {
            return target;
        }
        return null;
    }

    /**
     * Follows getNextFileId from dir until it hits parent's id (true) or 0 (false). E.g. dir 7
     * with chain 7→4→1→0 returns true for parent 4 and false for parent 9; dir's own id is never
     * compared.
     */
    private static boolean isInSubtree(MetadataSession session, FileMetadataRecord dir, FileMetadataRecord parent)
            throws ErrorResponseException {
        assert dir.getFileType() == FileType.DIRECTORY;
        assert parent.getFileType() == FileType.DIRECTORY;
        
        long currentId = dir.getId();
        do {
            currentId = session.getNextFileId(currentId);
            if (currentId == 0) {
                return false;
            }
            if (currentId == parent.getId()) {
                return true;
            }
        } while (true);
    }

    /**
     * ctimeS becomes the file's ctime; ctimeS2 is handed to setFileRange along with the entry
     * move.
     */
    private static void moveEntry(MetadataSession session, long sourceParent, ByteString sourceName,
            FileMetadataRecord file, long newParent, ByteString newName, long ctimeS, long ctimeS2) {
        file.setCtimeS(ctimeS);

        session.setFileRange(file, sourceParent, sourceName, newParent, newName, ctimeS2);
    }

    /**
     * Maps a record to its rename kind; null means no entry, and any non-directory must be a
     * regular or special file.
     */
    static NodeKind classify(FileMetadataRecord file) {
        if (file == null) {
            return NodeKind.DOES_NOT_EXIST;
        }
        
        if (file.getFileType() == FileType.DIRECTORY) {
            return NodeKind.DIRECTORY;
        }

        assert file.isSpecialFile() || file.getFileType() == FileType.FILE : file.getFileType();
        return NodeKind.FILE_OR_SPECIAL_FILE;
    }

}
