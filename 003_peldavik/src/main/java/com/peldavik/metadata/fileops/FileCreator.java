/*
 * Builds metadata records for new regular files, opens them by computing a placement and layout,
 * and issues access capabilities for them. createFile derives mode, ACL, owner and group from the
 * parent and the caller, then hands off to createFileWithMetadata, which truncateFile also uses.
 * That shared path checks the file-count quota, takes the session's next sequence number as the
 * file id, can verify that no dynamic metadata exists for that id, and stamps size, request id and
 * snapshot version. openFile is a separate step that turns the record into a placement request, a
 * layout builder and a FileEntry, all returned in an OpenResult; issueCapability then picks a
 * read-only, read-write or read-write-no-extend capability for a layout's devices. Apart from the
 * static duplicate-id counter, instances hold only final collaborators.
 */
package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.metadata.EncryptionKeyProvider;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileLayoutBuilder;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataLocation;
import com.peldavik.metadata.QuotaChecker;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.IndexEntryFactory;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.metadata.layout.FileCreateRequest;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcCall;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class FileCreator {
    /**
     * Static, so it is shared by every FileCreator; it is incremented once for each create aborted
     * by the duplicate-id check in createFileWithMetadata.
     */
    static final Counter2 duplicateFileIdCounter = new Counter2(
            "/metadata/potential_duplicate_file_id",  Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of aborted file creates due to potential duplicate file id");

    /**
     * The disk-space units handed as one set to the quota query in issueCapability; the wrapper
     * keeps this shared static from being altered.
     */
    private static final Set diskSpaceUnits = Collections
            .unmodifiableSet(EnumSet.of(
                    QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE,
                    QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE,
		    QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE,
		    QUOTADATAMODEL$Resource$Unit.HDD_ALLOCATED_DISK_SPACE,
		    QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE,
		    QUOTADATAMODEL$Resource$Unit.SSD_ALLOCATED_DISK_SPACE
		    ));

    /**
     * Only its device table is used: to resolve a FileEntry into a layout record in openFile and
     * to look up device hardware types in issueCapability.
     */
    private final DeviceRegistry timeSource;
    private final FilePlacementEngine placementComputer;
    private final FileLayoutFactory placementPolicy;
    private final CapabilityIssuer capabilityIssuer;
    private final QuotaChecker quotaChecker;
    /**
     * When true, each create does an extra attribute lookup for the freshly allocated id before
     * the record is returned.
     */
    private final boolean checkDuplicateIds;

    public FileCreator(DeviceRegistry timeSource,
            FilePlacementEngine placementComputer,
            FileLayoutFactory placementPolicy,
            CapabilityIssuer capabilityIssuer,
            QuotaChecker quotaChecker,
            boolean checkDuplicateIds) {
        super();
        this.timeSource = timeSource;
        this.placementComputer = placementComputer;
        this.placementPolicy = placementPolicy;
        this.capabilityIssuer = capabilityIssuer;
        this.quotaChecker = quotaChecker;
        this.checkDuplicateIds = checkDuplicateIds;
    }

    /**
     * Truncate the file by replacing the inode keeping all other file
     * properties, like name etc still pointing to this same inode.
     */
    public FileMetadataRecord truncateFile(MetadataSession m, FileMetadataRecord file,
            long now, long rpcRequestId) {
        // Both asserts run only with assertions enabled; without them a non-FILE or unlinked
        // record reaches the replacement steps below.
        assert file.getFileType() == FileType.FILE : "Can't truncate non-FILE "
                + file;
        assert file.getNlinks() > 0 : "truncateNew on unlinked file " + file;
        // create completely new file inode but keep all file metadata (nlinks,
        // deleted) and reuse old attributes for new file
        FileMetadataRecord newFile = createFileWithMetadata(m,
                file.getParentIds(), file.getFileNames(), file.getMode(),
                file.getAcl(), file.getOwnerBytes(),
                file.getGroupBytes(), file.getWindowsAttributes(),
                now, rpcRequestId);

        // close the old inode with the new inode
        long v = m.getSnapshotVersion();
        // newFile was stamped with the current snapshot version in createFileWithMetadata, so an
        // old inode created at that same version would share its created version with its
        // replacement.
        assert file.getCreatedAtSnapshotVersion() != v : "New inode on truncate, but no snapshot in between: "
                + m.getSnapshotVersion() + " " + file + " " + newFile;
        // The old inode loses its links and is marked deleted at v, the same version at which
        // newFile was created, so the two records meet at one version.
        file.setNlinks(0);
        file.setDeletedAtSnapshotVersion(v);
        IndexEntryFactory.markReplaced(newFile, file, v);        
        // Only records stored in the file-id index are written back; any other record is detached
        // from the session instead of updated.
        if (file.getMetadataLocation() != MetadataLocation.FILE_ID_INDEX) {
            //Not persisting the dropped inode
            m.detachFile(file);
        } else {
            m.updateFile(file);
        }
        //Drop physical file data
        m.unregisterFile(file);
        return newFile;
    }

    /**
     * The group comes from the parent when it has the set-group-ID bit, otherwise from the caller;
     * the owner is always the caller. The parent's version is unmarked with now before the child
     * is built, and the result has a single parent id and a single name.
     */
    @SneakyThrows
    public FileMetadataRecord createFile(MetadataSession m, AccessContext context,
            FileMetadataRecord parent, ByteString name, int mode, int umask,
            long windowsAttributes, long now, long rpcRequestId) {

        int createmode = m.getFileCreateMode(mode);
        
        FileTimes.checkName(FileType.FILE, createmode, name);
        GlobalTypes$AccessControlList acl = AccessChecker
                .getInheritedAcl(parent, createmode, FileType.FILE);
        
        // The final mode depends on the inherited ACL as well as the create mode and umask, so the
        // umask alone does not decide it.
        int filemode = AccessChecker.computeCreateMode(acl, createmode, umask);
        
        ByteString group, owner;
        // Checked only with assertions enabled; a null context would otherwise fail at getOwner
        // below.
        assert context != null : "user/groups unknown at volume "
                + m.getVolumeName().toStringUtf8();
        //for setgid folders
        if ((parent.getMode() & 0x400) != 0) {
            group = parent.getGroupBytes();
        }  else {
            group = context.getGroup();
        }
        
        owner = context.getOwner();

        m.unmarkFileVersion(parent, now);
        // Single-element collections, whereas truncateFile passes every parent id and name of the
        // old inode.
        return createFileWithMetadata(m, Collections.singleton(parent.getId()),
                Collections.singleton(name), filemode,
                acl, owner, group,
                windowsAttributes, now, rpcRequestId);
    }

    /**
     * The quota check comes before the sequence number is taken, so a create refused for quota
     * uses up no file id; a create aborted by the duplicate check has already used one.
     */
    @SneakyThrows
    private FileMetadataRecord createFileWithMetadata(
            MetadataSession m,
            Collection parentIds, Collection fileNames, int mode,
            GlobalTypes$AccessControlList acl, ByteString owner, ByteString group,
            long windowsAttributes, long now, long rpcRequestId) {
	if (quotaChecker.isQuotaExceeded(QUOTADATAMODEL$Resource$Unit.FILE_COUNT,
                owner, group, m.getVolumeUuid(), m.getVolumeName())) {
            throw new ErrorResponseException(RPC$ErrorType.OUT_OF_QUOTA,
                    "File creation aborted because the file count quota limit has been exceeded.");
        }
        RequestTrace.logLine("checkFileCountQuota");
        // The sequence number is used directly as the file id, so each call takes a new one.
        long fileID = m.getNextSequence();

        RequestTrace.logLine("createFileId");

        FileMetadataRecord newFile = FileMetadataRecord.createFile(
                m.getVolumeUuid(),
                m.getVolumeName(), parentIds, fileNames, fileID, now, owner, 
                group, mode,
                windowsAttributes, false, 0, 0, acl);
        RequestTrace.logLine("createFileMetadata");
        
        // A freshly allocated id should have no attributes; if some are found, both records are
        // logged, the counter is incremented and the create fails with EIO before size and
        // versions are set.
        if (checkDuplicateIds) {
            //A freshly allocated file id must not have dynamic metadata yet
            FileEntry dynamicMetadata = m.getFileAttributes(fileID);
            if (!dynamicMetadata.isEmpty()) {
                FileMetadataRecord existingFile = m.getFileById(fileID);
                duplicateFileIdCounter.increment();
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Potential duplicate file id allocation detected." +
                                " New file id %d with metadata\n%s\n\n" +
                                "Existing file\n%s\n" +
                                "with dynamic metadata\n%s.",
                        fileID, newFile.toFileMetadata(), existingFile,
                        dynamicMetadata);
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EIO,
                        "Unexpected existing dynamic metadata for file id " +
                                fileID);
            }
        }
        // Size, creating request id and created snapshot version are set only after all checks
        // pass.
        newFile.setSize(0);
        newFile.setCreatedByRpcRequestId(rpcRequestId);
        newFile.setCreatedAtSnapshotVersion(m.getSnapshotVersion());
        return newFile;
    }

    /**
     * The layout factory builds a placement request tied to the client's identity, and the
     * placement engine turns it into a layout builder for the client address and key provider. Its
     * layout is wrapped in a FileEntry keyed by the file id and resolved against the device table;
     * a non-null record replaces the builder's layout, otherwise the builder keeps the engine's
     * layout and a warning is logged.
     */
    public OpenResult openFile(VolumeMetadataStore store, FileMetadataRecord file,
            long now, InetAddress clientAddress, RpcCall call,
            EncryptionKeyProvider keyProvider) {
        FileCreateRequest placementRequest = placementPolicy
                .createLayout(store, file, now,
                        PolicyListener.forClient(call.getClientIdentity()));
        FileLayoutBuilder descriptor = placementComputer.createFile(
                placementRequest, file, clientAddress, keyProvider);
        RequestTrace.logLine("computePlacement");
        FileEntry layout = new FileEntry(file.getId(), descriptor.getFileLayout());

        MRCDATAMODEL$FileLayout layoutRecord = layout
                .getLayout(timeSource.getDeviceTable());
        RequestTrace.logLine("getFileLayout");

        if (layoutRecord != null) {
            descriptor.setFileLayout(layoutRecord);
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "resultingDescriptor.setFileLayout %d : %s",
                    layoutRecord.getSegmentCount(), layoutRecord.toString());
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Opening file w/o file layout: %s", file);
        }

        // The passed record is changed in place with the request's storage layout in both branches
        // above.
        file.setStorageLayout(placementRequest.getStorageLayout());
        
        // This instance is kept as the result's owner alongside the entry, builder and request.
        return new OpenResult(this, layout, descriptor, placementRequest);
    }
    
    /**
     * Read-only capabilities skip the quota query. For read-write, disk-space quota of the file's
     * owner and group is checked against the hardware types of the layout's devices, and a true
     * answer yields a capability that does not allow extending. Each branch names the file by
     * volume name plus file id.
     */
    public FILEDATAMODEL$FileAccessCapability issueCapability(
            MetadataSession m, FileMetadataRecord file, 
            FileEntry layout, boolean forReadWrite) {

        FILEDATAMODEL$FileAccessCapability capability;
        if (!forReadWrite) {
            capability = capabilityIssuer.readOnly(
                    GlobalFileIdBytes.format(m.getVolumeName(), file.getId()),
                    layout.getDeviceIds());
        } else {
            Set devs = layout.getDeviceIds();
            // True means the quota query reported the disk-space quota exceeded for these devices.
            boolean capCorrupt = quotaChecker.isQuotaExceeded(diskSpaceUnits,
                    file.getOwnerBytes(), file.getGroupBytes(),
                    m.getVolumeUuid(), m.getVolumeName(),
                    timeSource.getDeviceTable().getHardwareTypes(devs));
            if (capCorrupt) {
                capability = capabilityIssuer.readWriteNoExtend(
                        GlobalFileIdBytes.format(m.getVolumeName(), file.getId()),
                        devs);
            } else {
                capability = capabilityIssuer.readWrite(
                        GlobalFileIdBytes.format(m.getVolumeName(), file.getId()),
                        devs);
            }
        }
        RequestTrace.logLine("createOrOpen:createCapability");
        // The guard avoids formatting the capability when debug logging is off.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "issued the following credentials for %s:%d: %s",
                    m.getVolumeName(), file.getId(), capability);
        }
        return capability;
    }    
}
