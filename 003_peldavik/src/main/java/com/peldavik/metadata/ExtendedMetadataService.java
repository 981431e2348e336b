/*
 * Serves three extended metadata RPCs: get-or-create of a directory, creation of a temporary file
 * in a spool directory, and metadata updates on an existing file. Each runs inside one ISOLATED
 * metadata session opened per call, with a metrics timer tied to the call's cancellation. Every
 * handler resolves records through FileTimes, builds an access context from the client identity,
 * and funnels incoming metadata through applyMetadata and applyAttributes. Those two methods
 * delegate xattr, ACL, ownership and attribute writes to the helper objects held in fields.
 * Sessions commit before any change-stream event is published, and events go out only when the
 * notifier is enabled.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.PlacementResolver;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.fileops.AccessControlUpdater;
import com.peldavik.metadata.fileops.AttributeUpdater;
import com.peldavik.metadata.fileops.CreateResult;
import com.peldavik.metadata.fileops.FileForgetter;
import com.peldavik.metadata.fileops.FileTimes;
import com.peldavik.metadata.fileops.FileUnlinker;
import com.peldavik.metadata.fileops.NodeCreator;
import com.peldavik.metadata.fileops.XattrHandler;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.changestream.FileChangeEvent;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.changestream.EventType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCDATAMODEL$FileRetentionLock;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileRequest;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$Builder;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$TargetFileState;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryRequest;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryResponse;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryResponse$Builder;
import com.peldavik.proto.MRCEXTENDED$Metadata;
import com.peldavik.proto.MRCEXTENDED$SetMetadataRequest;
import com.peldavik.proto.MRCEXTENDED$SetMetadataResponse;
import com.peldavik.proto.MRCEXTENDED$SetMetadataResponse$Builder;
import com.peldavik.proto.MRCEXTENDEDServiceSkeleton;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes$Builder;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$Stat$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SystemAttributes;
import com.peldavik.proto.MRCLOWLEVEL$SystemAttributes$Builder;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

class ExtendedMetadataService extends MRCEXTENDEDServiceSkeleton {
    private final AccessChecker accessFactory;
    private final VolumeManager volumeContext;
    private final FileLayoutFactory layoutFactory;
    private final FilePlacementEngine placementEngine;
    private final QuotaChecker quotaChecker;
    private final KafkaChangeStream changeNotifier;
    private final EncryptionKeyStore encryptionKeySource;
    private final NodeCreator nodeCreator;
    private final FileUnlinker fileUnlinker;
    private final FileForgetter fileForgetter;
    private final AttributeUpdater attributeUpdater;
    private final XattrHandler xattrHandler;
    private final AccessControlUpdater accessControlUpdater;

    /**
     * Builds the file-operation helpers from the given dependencies and delegates to the full
     * constructor. layoutFactory is shared with the NodeCreator and quotaChecker with the
     * AttributeUpdater, so both paths use the same instances. deviceRegistry and capabilityIssuer
     * are used only for the FileForgetter.
     */
    ExtendedMetadataService(AccessChecker accessFactory, VolumeManager volumeContext,
                            DeviceRegistry deviceRegistry, CapabilityIssuer capabilityIssuer,
                            FileLayoutFactory layoutFactory, FilePlacementEngine placementEngine, QuotaChecker quotaChecker,
                            KafkaChangeStream changeNotifier, EncryptionKeyStore encryptionKeySource,
                            PlacementResolver placementResolver) {
        this(
                accessFactory,
                volumeContext,
                layoutFactory,
                placementEngine,
                quotaChecker,
                changeNotifier,
                encryptionKeySource,
                new NodeCreator(layoutFactory),
                new FileUnlinker(),
                new FileForgetter(capabilityIssuer, deviceRegistry),
                new AttributeUpdater(quotaChecker),
                new XattrHandler(placementResolver),
                new AccessControlUpdater()
        );
    }

    /**
     * Takes every collaborator ready-made and only stores it; nothing is checked here, so a null
     * argument surfaces only when the handler that uses it runs.
     */
    ExtendedMetadataService(AccessChecker accessFactory, VolumeManager volumeContext,
                            FileLayoutFactory layoutFactory, FilePlacementEngine placementEngine,
                            QuotaChecker quotaChecker, KafkaChangeStream changeNotifier, EncryptionKeyStore encryptionKeySource,
                            NodeCreator nodeCreator, FileUnlinker fileUnlinker, FileForgetter fileForgetter,
                            AttributeUpdater attributeUpdater, XattrHandler xattrHandler,
                            AccessControlUpdater accessControlUpdater) {
        this.accessFactory = accessFactory;
        this.volumeContext = volumeContext;
        this.layoutFactory = layoutFactory;
        this.placementEngine = placementEngine;
        this.quotaChecker = quotaChecker;
        this.changeNotifier = changeNotifier;
        this.encryptionKeySource = encryptionKeySource;
        this.nodeCreator = nodeCreator;
        this.fileUnlinker = fileUnlinker;
        this.fileForgetter = fileForgetter;
        this.attributeUpdater = attributeUpdater;
        this.xattrHandler = xattrHandler;
        this.accessControlUpdater = accessControlUpdater;
    }

    @Override
    public void getOrCreateDirectory(MRCEXTENDED$GetOrCreateDirectoryRequest req, RpcCall rpc)
            throws ErrorResponseException {
        // Requests that set useMetadataOwnership at all are rejected before any session is opened,
        // whatever its value.
        RpcChecks.checkArgument(!req.hasUseMetadataOwnership(),
                "Unsupported argument for 3.x version");
        MRCEXTENDED$GetOrCreateDirectoryResponse$Builder response = MRCEXTENDED$GetOrCreateDirectoryResponse.newBuilder();

        // Try-with-resources closes the session on every path. The response builder is handed to
        // the session through a ResponseSender together with the call, and this method never sends
        // a reply itself.
        try (MetadataSession sys = volumeContext.openVolumeForRpcWithCallback(rpc, req.getVolumeUuidBytes(),
                IsolationMode.ISOLATED, new ResponseSender(response, rpc))) {
            ByteString volumeId = sys.getVolumeUuid();
            // The operation timer is registered as a cancel listener on the call, keyed by volume
            // text and cluster name.
            rpc.addCancelListener(
                    OperationMetrics.getInstance().startTimer(
                            FileSystemOperation.GET_OR_CREATE_DIRECTORY,
                            sys.getVolumeUuidText(), sys.getClusterName()));
            AccessContext fileContext = createFileContext(volumeId, req.getVolumeUuidBytes(), sys, rpc);
            try {
                // A successful lookup means the directory already exists. Its metadata is then
                // applied with ownership updates enabled, so owner and group may change to the
                // requested ones.
                FileMetadataRecord f = FileTimes.lookupChild(sys, req.getParentId(), req.getName(), sys.getSnapshotVersion(), null);
                // Directory already exists, just set the metadata
                if (req.hasMetadata()) {
                    applyMetadata(sys, fileContext, f, req.getMetadata(), true);
                    sys.updateFile(f);
                }
                response.setFileId(f.getId());
                sys.commit();
            } catch (ErrorResponseException e) {
                // Only ENOENT leads to creation; any other lookup failure is rethrown and ends the
                // call.
                if (e.getErrorResponse().getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                    throw e;
                }
                // Create the directory
                FileMetadataRecord parent = FileTimes.findFile(sys, req.getParentId());
                long snapVers = sys.getSnapshotVersion();
                // Creation under a parent that is deleted as of the session's snapshot version is
                // refused here.
                parent.checkNotDeleted(snapVers);
                // When the request has no metadata, the protobuf getter returns the default
                // message, so mode 0 is passed to getDirectoryCreateMode.
                CreateResult statDir = nodeCreator.create(
                        sys, fileContext, parent, req.getName(), sys.getDirectoryCreateMode(req.getMetadata().getPosixAttributes().getMode()),
                        0, 0L, snapVers, false, rpc.getRequestId());
                // The lookup in this same isolated session has just failed, so the creator is
                // expected to return a fresh node.
                assert !statDir.isExisting() : statDir.getFile();
                FileMetadataRecord f = statDir.getFile();
                if (req.hasMetadata()) {
                    // updateOwnership is false here, so the requested owner and group are not
                    // applied through changeOwner or changeGroup.
                    applyMetadata(sys, fileContext, f, req.getMetadata(), false);
                }
                // Stores the record under its parent id and name after the metadata has been
                // applied, then commits.
                sys.updateFileAttributes(f, null, parent.getId(), f.getFileName());
                response.setFileId(f.getId());
                sys.commit();

                // The create event goes out only on this branch and only after commit, so a
                // directory that already existed produces no event.
                if (changeNotifier.isEnabled()) {
                    changeNotifier.publish(new FileChangeEvent(EventType.CREATE_DIRECTORY, volumeContext,
                            req.getVolumeUuidBytes(), f.getId(), fileContext));
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public void createTmpFile(MRCEXTENDED$CreateTmpFileRequest req, RpcCall rpc) {
        // Rejects useMetadataOwnership in the same way as the directory handler.
        RpcChecks.checkArgument(!req.hasUseMetadataOwnership(),
                "Unsupported argument for 3.x version");

        MRCEXTENDED$CreateTmpFileResponse$Builder response = MRCEXTENDED$CreateTmpFileResponse.newBuilder();
        try (MetadataSession sys = volumeContext.openVolumeForRpcWithCallback(rpc, req.getVolumeUuidBytes(),
                IsolationMode.ISOLATED, new ResponseSender(response, rpc))) {
            ByteString volumeId = sys.getVolumeUuid();
            rpc.addCancelListener(
                    OperationMetrics.getInstance().startTimer(
                            FileSystemOperation.CREATE_TMP_FILE,
                            sys.getVolumeUuidText(), sys.getClusterName()));
            AccessContext fileContext = createFileContext(volumeId, req.getVolumeUuidBytes(), sys, rpc);

            InetAddress peerAddress = fileContext.getPeerAddress();
            // One timestamp is taken up front and reused both for unlinking any old temporary file
            // and for creating the new record.
            long currentTimeMicros = TimeSync.getMillisFromMicros();

            // Look up the target file to compare its timestamps with the incoming metadata.
            long snapshotVersion = sys.getSnapshotVersion();
            FileMetadataRecord localFileForRecode = null;
            try {
                // A missing target is allowed for ordinary creates. For recode or external-pull
                // requests it fails with ENOENT, because those need an existing file.
                localFileForRecode = FileTimes.lookupChild(sys, req.getTargetParentId(), req.getName(), snapshotVersion, null);
            } catch (ErrorResponseException e) {
                if (e.getErrorResponse().getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                    throw e;
                }
                if (req.getForRecode() || req.getForPullFromExternalLocation()) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                            "Missing target file " + req.getName() + " with parent ID " + req.getTargetParentId()
                            + " for recode.");
                }
            }
            // With no target the state stays NOT_EXISTING, and recode and pull requests report
            // EXISTING_FOR_RECODING. Otherwise the incoming mtime and ctime are compared with the
            // local ones.
            var targetFileState = MRCEXTENDED$CreateTmpFileResponse$TargetFileState.NOT_EXISTING;
            if (localFileForRecode != null) {
                if(req.getForRecode() || req.getForPullFromExternalLocation()) {
                    targetFileState = MRCEXTENDED$CreateTmpFileResponse$TargetFileState.EXISTING_FOR_RECODING;
                } else {
                    long localMtimeS = localFileForRecode.getMtimeS();
                    long localCtimeS = localFileForRecode.getCtimeS();
                    long sourceMtimeS = req.getMetadata().getPosixAttributes().getMtime();
                    long sourceCtimeS = req.getMetadata().getPosixAttributes().getCtime();
                    // An older source timestamp is checked first and wins. For example, source
                    // mtime 100 and ctime 50 against local mtime 90 and ctime 60 gives
                    // EXISTING_TARGET_NEWER, even though the source mtime is newer.
                    if (sourceMtimeS < localMtimeS || sourceCtimeS < localCtimeS) {
                        // Local file is newer
                        targetFileState = MRCEXTENDED$CreateTmpFileResponse$TargetFileState.EXISTING_TARGET_NEWER;
                    } else if (localMtimeS < sourceMtimeS || localCtimeS < sourceCtimeS) {
                        targetFileState = MRCEXTENDED$CreateTmpFileResponse$TargetFileState.EXISTING_SOURCE_NEWER;
                    } else {
                        // The local and remote file are in sync
                        assert sourceMtimeS == localMtimeS && sourceCtimeS == localCtimeS;
                        // Identical timestamps end the call early. The response names the existing
                        // file and the session commits, with no temporary file, quota check or
                        // event afterwards.
                        response.setFileId(localFileForRecode.getId())
                                .setTargetFileState(MRCEXTENDED$CreateTmpFileResponse$TargetFileState.EXISTING_IN_SYNC)
                                .build();
                        sys.commit();
                        return;
                    }
                }
            }

            // Check quota for inserting into spool dir
            FileMetadataRecord spoolDir = FileTimes.findFile(sys, req.getTmpParentId());
            // Access to the spool directory is checked first. The group used for both the quota
            // check and the new record comes from the spool directory when its mode bit 0x400 is
            // set, otherwise from the caller's context.
            AccessChecker.checkAccess(spoolDir, fileContext, 2);
            // Setgid directories pass their group on to new files
            ByteString groupBytes = (spoolDir.getMode() & 0x400) != 0
                    ? spoolDir.getGroupBytes() : fileContext.getGroup();
            // Quota is counted in files against the caller's user and that group on this volume.
            // Exceeding it aborts with OUT_OF_QUOTA before anything is written.
            if (quotaChecker.isQuotaExceeded(QUOTADATAMODEL$Resource$Unit.FILE_COUNT, fileContext
                            .getUserBytes(), groupBytes, sys.getVolumeUuid(),
                    sys.getVolumeName())) {
                throw new ErrorResponseException(RPC$ErrorType.OUT_OF_QUOTA,
                        "File creation aborted because the file count quota limit has been exceeded.");
            }

            // The temporary name is the target parent id plus a dot, prefixed to the name. For
            // example, parent 42 and name report.txt give 42.report.txt, so equally named targets
            // under different parents get distinct spool entries.
            ByteString tmpOnlyName = ByteString.copyFromUtf8(req.getTargetParentId() + ".").concat(req.getName());
            // Remove an existing temporary file with the same name
            FileMetadataRecord removedTmpFile = null;
            try {
                // An existing temporary file with that name is unlinked from the spool directory
                // and forgotten if no links remain. It is kept in removedTmpFile only in that
                // case, so a DELETE_FILE event can follow the commit.
                FileMetadataRecord existing = FileTimes.lookupChild(sys, req.getTmpParentId(), tmpOnlyName, snapshotVersion, null);
                if (existing != null) {
                    replaceFile(sys, fileContext, existing, spoolDir, currentTimeMicros);
                    if (existing.hasNoLinks()) {
                        removedTmpFile = existing;
                    }
                }
            } catch (ErrorResponseException e) {
                if (e.getErrorResponse().getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                    throw e;
                }
            }

            // create the new file
            long id = sys.getNextSequence();
            // The record is created directly in the spool directory with a fresh id from the
            // session sequence, the caller as owner and the chosen group. Because ownership
            // updates are off, applyMetadata below keeps that owner and group while writing the
            // other attributes.
            FileMetadataRecord f = FileMetadataRecord.createFile(sys.getVolumeUuid(), sys.getVolumeName(), Collections
                            .singleton(spoolDir.getId()), Collections.singleton(tmpOnlyName), id,
                    currentTimeMicros, fileContext.getUserBytes(), groupBytes, req
                            .getMetadata().getPosixAttributes()
                            .getMode(), 0L, false, 0, 0, null);
            applyMetadata(sys, fileContext, f, req.getMetadata(), false);

            // Recode requests derive the layout from the existing target, which the earlier ENOENT
            // check guarantees is non-null. Other requests build one from the target name and the
            // estimated size.
            var fileCreateRequest = req.getForRecode()
                    ? layoutFactory.createRecodeLayout(sys.getStore(), localFileForRecode)
                    : layoutFactory.createLayoutForCollection(sys.getStore(), f, Collections
                    .singleton(req.getName()), req.getEstimatedFileSize(), null);

            // A null layout request is reported as INVALID_STATE, with a message worded for the
            // recode case.
            if (fileCreateRequest == null) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_STATE,
                        "Recode tmp file create without recode policy rule");
            }

            EncryptionKeyProvider keyProvider = new EncryptionKeyProvider(encryptionKeySource, req.getVolumeUuidBytes());
            // Placement uses the client's peer address and a key provider bound to the request's
            // volume id.
            FileLayoutBuilder fileStripingBuilder = placementEngine.createFile(fileCreateRequest, f,
                    peerAddress, keyProvider);
            FileEntry fileEntry = new FileEntry(f.getId(), fileStripingBuilder.getFileLayout());
            // The storage layout is recorded only for plain creates; recode and pull requests
            // leave it unset.
            if (!(req.getForRecode() || req.getForPullFromExternalLocation())) {
                f.setStorageLayout(fileCreateRequest.getStorageLayout());
            }

            // The record is stored under the spool directory and the file entry attached before
            // the response is filled in and the session commits.
            sys.updateFileAttributes(f, fileEntry, f.getParentId(), f.getFileName());
            sys.attachFileAttributes(f, fileEntry);

            response.setFileId(f.getId())
                    .setName(tmpOnlyName)
                    .setTargetFileState(targetFileState);
            response.build();

            sys.commit();

            if (changeNotifier.isEnabled()) {
                // Events follow the commit: first DELETE_FILE for a forgotten old temporary file,
                // then CREATE_FILE for the new one.
                if (removedTmpFile != null) {
                    changeNotifier.publish(new FileChangeEvent(EventType.DELETE_FILE, volumeContext, req.getVolumeUuidBytes(),
                            removedTmpFile.getId(), fileContext));
                }
                changeNotifier.publish(new FileChangeEvent(EventType.CREATE_FILE, volumeContext, req.getVolumeUuidBytes(),
                        f.getId(), fileContext));
            }
        }
    }

    private void replaceFile(MetadataSession sys, AccessContext fileContext, FileMetadataRecord existing,
                             FileMetadataRecord spoolDir, long currentTimeMicros) throws ErrorResponseException {
        // Unlinks the old temporary file from the spool directory. If links remain afterwards, the
        // updated record is written back; otherwise deleteFileIfPending forgets it.
        fileUnlinker.unlinkFile(sys, fileContext, existing.getFileName(), existing,
                spoolDir, currentTimeMicros, null);
        if (!deleteFileIfPending(sys, fileContext, existing)) {
            sys.updateFile(existing);
        }
    }

    /**
     * Forgets f only when f is non-null and has no links left. Returns true only in that case;
     * the caller publishes DELETE_FILE after commit.
     */
    private boolean deleteFileIfPending(MetadataSession sys, AccessContext fileContext, FileMetadataRecord f) {
        if (f != null && f.hasNoLinks()) {
            fileForgetter.forget(sys, f);
            return true;
        }
        return false;
    }

    @Override
    public void setMetadata(MRCEXTENDED$SetMetadataRequest req, RpcCall rpc) throws ErrorResponseException {
        MRCEXTENDED$SetMetadataResponse$Builder response = MRCEXTENDED$SetMetadataResponse.newBuilder();
        try (MetadataSession sys = volumeContext.openVolumeForRpcWithCallback(rpc, req.getVolumeUuidBytes(),
                IsolationMode.ISOLATED, new ResponseSender(response, rpc))) {
            rpc.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.APPLY_METADATA,
                    sys.getVolumeUuidText(), sys.getClusterName()));
            // The file must exist and must not be deleted as of the snapshot version before any
            // metadata is applied.
            FileMetadataRecord f = FileTimes.findFile(sys, req.getFileId());
            long snapshotVersion = sys.getSnapshotVersion();
            f.checkNotDeleted(snapshotVersion);
            AccessContext fileContext = createFileContext(sys.getVolumeUuid(), req.getVolumeUuidBytes(), sys, rpc);

            // Ownership updates are enabled here. The record is written with writeFileRecord, and
            // this call publishes no change event.
            applyMetadata(sys, fileContext, f, req.getMetadata(), true);
            sys.writeFileRecord(f);
            sys.commit();
        }
    }

    private void applyMetadata(MetadataSession sys, AccessContext fileContext, FileMetadataRecord f, MRCEXTENDED$Metadata metadata,
                               boolean updateOwnership) {

        // Each optional part of the message is passed as null when absent, so applyAttributes can
        // skip it; the xattr list is always passed and may be empty.
        applyAttributes(
                sys,
                fileContext,
                f,
                metadata.hasPosixAttributes() ? metadata.getPosixAttributes() : null,
                metadata.hasSystemAttributes() ? metadata.getSystemAttributes() : null,
                metadata.hasFileRetentionLock() ? metadata.getFileRetentionLock() : null,
                metadata.hasAcl() ? metadata.getAcl() : null,
                metadata.getXattrList(),
                updateOwnership);
    }

    void applyAttributes(MetadataSession sys, AccessContext fileContext, FileMetadataRecord f,
                         MRCDATAMODEL$PosixAttributes posixAttrs, MRCDATAMODEL$SystemAttributes systemAttrs,
                         MRCDATAMODEL$FileRetentionLock retentionLock, GlobalTypes$AccessControlList acl,
                         List<GlobalTypes$XAttr> xattrs, boolean updateOwnership) {
        // Without incoming posix attributes the file's own values are used, so the builder below
        // rewrites the current mode, owner, group and times instead of clearing them.
        if (posixAttrs == null) {
            posixAttrs = f.getPosixAttrs();
        }
        // Update xattrs
        for (GlobalTypes$XAttr xattr : xattrs) {
            // Every xattr is written with the posix ctime as its time, before the ACL and the
            // attribute update are applied.
            xattrHandler.setXattr(sys, fileContext, f, xattr.getNameBytes(), xattr.getValue(),
                    3, posixAttrs.getCtime());
        }

        // Update ACLs
        if (acl != null) {
            accessControlUpdater.setAccessControl(sys, fileContext, f, acl);
        }

        // All six posix fields are always copied into the stat, whichever mask bits are set.
        MRCLOWLEVEL$PosixAttributes$Builder posixAttrsBuilder = MRCLOWLEVEL$PosixAttributes.newBuilder()
                .setMode(posixAttrs.getMode())
                .setOwnerBytes(posixAttrs.getOwnerBytes())
                .setGroupBytes(posixAttrs.getGroupBytes())
                .setAtimeS(posixAttrs.getAtime())
                .setCtimeS(posixAttrs.getCtime())
                .setMtimeS(posixAttrs.getMtime());
        MRCLOWLEVEL$Stat$Builder statAttrs = MRCLOWLEVEL$Stat.newBuilder()
                .setPosixAttrs(posixAttrsBuilder);
        // The base mask 118 has bits 2 and 4 set. So when updateOwnership is true, both owner and
        // group are compared and, if different, changed through the session before the attribute
        // update. Bits 128 and 256 may be added below.
        int mask = 118;
        if (updateOwnership) {
            if ((mask & 2) != 0) {
                if (!f.getOwnerBytes().equals(posixAttrs.getOwnerBytes())) {
                    sys.changeOwner(f, f.getOwnerBytes(), posixAttrs.getOwnerBytes());
                }
            }
            if ((mask & 4) != 0) {
                if (!f.getGroupBytes().equals(posixAttrs.getGroupBytes())) {
                    sys.changeGroup(f, f.getGroupBytes(), posixAttrs.getGroupBytes());
                }
            }
        }
        if (systemAttrs != null) {
            MRCLOWLEVEL$SystemAttributes$Builder systemAttrsBuilder = MRCLOWLEVEL$SystemAttributes.newBuilder();
            systemAttrsBuilder.setWindowsAttributes(systemAttrs.getWindowsAttributes());
            mask |= 128;
            // Windows attributes are always carried when system attributes are present. The
            // immutable flag and bit 256 are added only when the flag is true and the record is a
            // regular file.
            if (systemAttrs.getImmutable() && f.getFileType() == FileType.FILE) {
                systemAttrsBuilder.setImmutable(systemAttrs.getImmutable());
                mask |= 256;
            }
            statAttrs.setSystemAttrs(systemAttrsBuilder);
        }

        if (retentionLock != null) {
            // The flag state is read both before and after setRetentionLock, so the session is
            // told of a change in either direction.
            boolean hadFlag = f.hasRetentionLockFlag();
            f.setRetentionLock(retentionLock.getRetentionFlags(), retentionLock.getRetentionTimestampS());
            sys.setDeleteAfterRetention(f, hadFlag, f.hasRetentionLockFlag());
        }

        // A single call applies the collected stat using the final mask.
        attributeUpdater.updateAttributes(sys, fileContext, f, mask, statAttrs.build(), false);
    }

    private AccessContext createFileContext(ByteString volumeId, ByteString origVolumeIdBytes,
                                            MetadataSession sys, RpcCall rpc) {
        // Builds the context from the call's client identity, the resolved and the requested
        // volume ids, the session's accessibility and its volume ids.
        return accessFactory.createContext(rpc.getClientIdentity(), rpc, volumeId, origVolumeIdBytes, false,
                sys.isAccessible(), sys
                        .getVolumeIds());
    }
}
