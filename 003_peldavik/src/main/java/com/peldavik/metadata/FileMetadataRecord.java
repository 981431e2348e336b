/*
 * Holds one file's metadata as it is read from the metadata store or prepared for it, with pending
 * changes layered over an immutable FileMetadata protocol buffer. Records come either from stored
 * protos (a plain FileMetadata, a file-id-index entry or a directory-tree-index entry, where the
 * index entries also supply hard links and the index location) or from the create* factories for
 * regular files, directories, symlinks and special files. Getters return an override or builder
 * value when one exists and otherwise fall back to the stored proto. Setters copy the stored
 * sub-message into a builder the first time it changes. toFileMetadata, toFileIdIndexEntry and
 * toStat merge both sources into new protos, and toFileMetadata hands back the stored proto itself
 * when no override is pending. Static helpers convert between POSIX modes and FileType, and
 * isPastTombstoneExpiry and isWithinTombstoneExpiry test record age against the two expiry
 * constants.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.GlobalTypes$SYSTEM_V_FCNTL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL$FileRetentionLock;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes$Builder;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes$Builder;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$HardLink;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes$Builder;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$Stat$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SystemAttributes;
import com.peldavik.proto.MRCLOWLEVEL$XAttrs;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$FileRetentionPolicy;
import com.peldavik.proto.POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Utility class to record and to manage metadata of files.
 */
public class FileMetadataRecord {
    /**
     * Waiting time used by isPastTombstoneExpiry for unlinked records that are not copy-file
     * tombstones, compared against both atime and mtime.
     */
    static final TimeConstant expiryOnUnlink
            = new TimeConstant("metadata.file.expiryOnUnlink", 28, TimeUnit.DAYS);
    /**
     * Shorter waiting time used for copy-file tombstones in isPastTombstoneExpiry, and the window
     * checked by isWithinTombstoneExpiry.
     */
    static final TimeConstant tombstoneExpiry
            = new TimeConstant("metadata.file.tombstoneExpiry", 48, TimeUnit.HOURS);
    /**
     * Union of all seven file-type constants. Clearing these bits with ~fileTypeMask in
     * getModeForType removes any existing type before the requested one is set, so a mode can
     * never carry two types at once.
     */
    public static final int fileTypeMask =
            GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG.getNumber()
            | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber()
            | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber()
            | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFBLK.getNumber()
            | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFIFO.getNumber()
            | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFCHR.getNumber()
            | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFSOCK.getNumber();
    /**
     * Octal permission mask for read, write and execute for owner, group and others. Symlinks
     * always get exactly this value, and the sample directory uses it as well.
     */
    private final static int allPermissionBits = 0777;
    /**
     * Block size that toStat reports for files with a mixed segment layout, in place of the block
     * size of the storage layout.
     */
    private static final IntegerConstant mixedLayoutConstant =
            new IntegerConstant("metadata.file.mixedLayoutConstant", 4096);

    // the volume's UUID
    private final ByteString volumeUuid;
    private final ByteString volumeName;
    /**
     * Fixed for the life of the record: either derived from the stored mode bits or set by the
     * create constructor. Mode changes through setMode never alter it.
     */
    private final FileType fileType;
    /**
     * The immutable proto this record was loaded from. It is null for records built by the create
     * factories, and each getter that falls back to it then relies on its own override or builder
     * being set.
     */
    private final MRCDATAMODEL$FileMetadata storedMetadata;

    // fields that are modifiable
    // all must be nullable in that a null value means the field was not modified and the one in
    // storedMetadata is to be used
    private final List<Long> parentIds; // can contain more than one entry
    /**
     * parentIds and fileNames are parallel lists, and index i of both forms one hard link. Records
     * loaded from a stored proto get ArrayLists that start empty. The create constructors for
     * directories, symlinks and special files use immutable singleton lists, so add, remove,
     * replace, clear and set operations on those lists throw UnsupportedOperationException.
     */
    private final List<ByteString> fileNames; // can contain more than one entry
    /**
     * Set by clearHardLinks when the stored proto still has the obsolete single-link fields. It
     * makes hasLegacyLinkFields return false and forces toFileMetadata to rebuild the proto, which
     * drops those fields.
     */
    private boolean hardLinksMigrated;
    /**
     * Created lazily as a copy of the stored POSIX attributes on the first change. It is created
     * eagerly by the create constructors. Once it exists, every POSIX getter reads from it instead
     * of storedMetadata.
     */
    private MRCDATAMODEL$PosixAttributes$Builder posixBuilder;
    /**
     * Same copy-on-first-write pattern as posixBuilder, applied to the system attributes such as
     * epochs, Windows attributes, immutability and allocated-size records.
     */
    private MRCDATAMODEL$SystemAttributes$Builder systemBuilder;
    /**
     * Replaces the whole stored xattr list when it is non-null. It is never merged with the stored
     * entries.
     */
    private List<GlobalTypes$XAttr> xattrOverride;
    private MRCDATAMODEL$StorageLayout storageLayoutOverride;
    /**
     * Null means the stored segment creation type applies. createFile sets it to UNIFORM, and
     * setSegmentCreationParameters sets it to MIXED.
     */
    private MRCDATAMODEL$FileMetadata$SegmentCreationType segmentCreationType;
    private MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParams;
    private GlobalTypes$AccessControlList acl;
    private MRCDATAMODEL$FileRetentionLock retentionLock;
    private FILEDATAMODEL$FileEncryptionContext encryptionContext;
    /**
     * Only ever goes from false to true, and it is ORed with the stored flag, so a stored
     * tombstone mark cannot be cleared through this record.
     */
    private boolean copyFileTombstoneSet;
    /**
     * Boxed so that null can mean "not overridden", which lets the getters below fall back to the
     * stored values.
     */
    private Long previousVersionFileId;
    private Boolean isHeadOfVersionList;
    /**
     * Primitive, so 0 means "not overridden". The getters treat only values greater than 0 as an
     * override.
     */
    private long createdAtSnapshotVersion;
    private long deletedAtSnapshotVersion;
    /**
     * Request ids of the RPCs that created or deleted the record and that last changed its
     * metadata. Only lastMetadataUpdateByRpcRequestId is written into the FileMetadata proto. The
     * created and deleted ids come from a directory-tree entry or from the setters.
     */
    private Long createdByRpcRequestId;
    private Long deletedByRpcRequestId;
    private Long lastMetadataUpdateByRpcRequestId;
    /**
     * Index the record was loaded from or moved to, with indexKey as its key there. The location
     * stays UNKNOWN and the key stays null until a loader or setMetadataLocationAndKey sets them.
     */
    private MetadataLocation metadataLocation;
    private byte[] indexKey;
    /**
     * Version stamped into toStat when the caller passes no positive version. It is not written by
     * toFileMetadata.
     */
    private long snapshotVersion;

    /**
     * Creates an instance of FileMetadataRecord based on data from a FileMetadata protocol buffer.
     */
    public static FileMetadataRecord fromFileMetadata(MRCDATAMODEL$FileMetadata proto,
                                                      ByteString volumeUuid,
                                                      ByteString volumeName) {
        // The record starts with no hard links and location UNKNOWN. Link information is therefore
        // only available through the obsolete fields of the proto, if they are present.
        return new FileMetadataRecord(proto, volumeUuid, volumeName);
    }

    /**
     * Creates an instance from a FileMetadata protocol buffer.
     */
    private FileMetadataRecord(MRCDATAMODEL$FileMetadata data,
                               ByteString volumeUuid,
                               ByteString volumeName) {
        // Only active when assertions are enabled. A discarded inode that gets past this point is
        // still rejected below if its mode is 0.
        assert !data.getDiscarded()
                : "discarded inode has no valid file metadata: " + data;
        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        this.storedMetadata = data;
        int fileMode = data.getPosixAttrs().getMode();
        // A mode of 0 has no type bits, so getTypeFromMode would fail anyway. This check gives a
        // clearer message that names the volume and the proto.
        if (fileMode == 0) {
            throw new IllegalArgumentException("Invalid mode " + fileMode + " of file "
                    + TextFormat.shortDebugString(data) + " in volume "
                    + volumeName.toStringUtf8());
        }
        fileType = getTypeFromMode(fileMode);

        // These are mutable ArrayLists, so the link operations work on every record loaded from
        // storage.
        parentIds = new ArrayList<Long>();
        fileNames = new ArrayList<ByteString>();

        metadataLocation = MetadataLocation.UNKNOWN;
    }

    /**
     * The start key is kept as indexKey, and FileIdKeys.toFileId decodes the file id from it for
     * error messages.
     */
    public static FileMetadataRecord fromFileIdIndexEntry(MRCDATAMODEL$FileIdIndexEntry fileEntry,
            byte[] startKey, ByteString volumeUuid, ByteString volumeName) {
        return new FileMetadataRecord(fileEntry, startKey, volumeUuid, volumeName);
    }

    private FileMetadataRecord(MRCDATAMODEL$FileIdIndexEntry entry, byte[] startKey,
                               ByteString volumeUuid, ByteString volumeName) {
       // The entry is validated in a static helper because this(...) must be the first statement.
       // For mode 0 the helper's message, which includes the file id from the key, is therefore
       // the one the caller sees.
       this(checkFileIdIndexEntry(entry, startKey, volumeName).getMetadata(),
            volumeUuid, volumeName);

        // A mismatch would pair parents and names wrongly when the lists are zipped in
        // getHardLinks.
        assert entry.getParentIdCount() == entry.getFileNameCount()
                : "Invalid links: " + entry;

        metadataLocation = MetadataLocation.FILE_ID_INDEX;
        this.indexKey = startKey;

        // With no names in the entry, the lists stay empty and the link getters fall back to the
        // obsolete proto fields.
        if (!entry.getFileNameList().isEmpty()) {
            fileNames.addAll(entry.getFileNameList());
            parentIds.addAll(entry.getParentIdList());
        }
    }

    /**
     * Returns the entry unchanged so it can be used inside the this(...) call. It throws
     * IllegalArgumentException only when the stored mode is 0.
     */
    private static MRCDATAMODEL$FileIdIndexEntry checkFileIdIndexEntry(
            MRCDATAMODEL$FileIdIndexEntry data, byte[] startKey,
            ByteString volumeName) {
        int inodeMode = data.getMetadata().getPosixAttrs().getMode();
        if (inodeMode == 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid mode %d of file %d [%s] in volume %s",
                    data.getMetadata().getPosixAttrs().getMode(),
                    FileIdKeys.toFileId(startKey), TextFormat.shortDebugString(data),
                    volumeName.toStringUtf8()));
        }
        return data;
    }

    public static FileMetadataRecord fromDirectoryTreeIndexEntry(
            MRCDATAMODEL$DirectoryTreeIndexEntry indexEntryData, byte[] key,
            long parentId, ByteString fileName,
            ByteString volumeUuid,
            ByteString volumeName) {
        // The parent id and file name identify the single directory entry this record is read
        // through, so the record starts with exactly that one link, whatever nlinks says.
        return new FileMetadataRecord(indexEntryData, key, parentId, fileName, volumeUuid, volumeName);
    }

    private FileMetadataRecord(MRCDATAMODEL$DirectoryTreeIndexEntry indexEntryData,
                               byte[] startKey, long parentId, ByteString fileName,
                               ByteString volumeUuid,
                               ByteString volumeName) {
        // Validated before delegation for the same reason as in the file-id-index constructor, so
        // the error names the file, its parent and the volume.
        this(checkDirectoryTreeIndexEntry(indexEntryData, parentId, fileName, volumeName)
                .getMetadata(), volumeUuid, volumeName);
        metadataLocation = MetadataLocation.DIRECTORY_TREE_INDEX;
        indexKey = startKey;
        parentIds.add(parentId);
        fileNames.add(fileName);
        // The request ids are taken only when the entry has them, so absent ids stay null rather
        // than becoming 0.
        if (indexEntryData.hasDeletedByRpcRequestId())
            deletedByRpcRequestId = indexEntryData.getDeletedByRpcRequestId();
        if (indexEntryData.hasCreatedByRpcRequestId())
            createdByRpcRequestId = indexEntryData.getCreatedByRpcRequestId();
    }

    /**
     * Throws IllegalArgumentException for mode 0 and otherwise returns the entry as is.
     */
    private static MRCDATAMODEL$DirectoryTreeIndexEntry checkDirectoryTreeIndexEntry(
            MRCDATAMODEL$DirectoryTreeIndexEntry data, long parentId, ByteString fileName,
            ByteString volumeName) {
        int inodeMode = data.getMetadata().getPosixAttrs().getMode();
        if (inodeMode == 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid mode %d of file name %s;parent %d [%s] in volume %s",
                    data.getMetadata().getPosixAttrs().getMode(), fileName.toStringUtf8(), parentId,
                    TextFormat.shortDebugString(data), volumeName.toStringUtf8()));
        }
        return data;
    }

    public static FileMetadataRecord createFile(ByteString volumeUuid,
                                                ByteString volumeName,
                                                Collection<Long> parentIds,
                                                Collection<ByteString> fileNames,
                                                long fileId,
                                                long timeS,
                                                ByteString owner,
                                                ByteString group,
                                                int mode,
                                                long windowsAttributes,
                                                boolean immutable,
                                                int truncateEpoch,
                                                int issuedTruncateEpoch,
                                                GlobalTypes$AccessControlList acl) {
        // The two collections are copied in order and zipped by index, so they need equal,
        // non-zero sizes. nlinks is set from the number of names.
        assert parentIds.size() == fileNames.size();
        assert !fileNames.isEmpty();

        // The single timeS is passed four times and becomes atime, ctime, mtime and crtime alike.
        return new FileMetadataRecord(volumeUuid, volumeName, parentIds, fileNames, fileId,
                                      timeS, timeS, timeS, timeS,
                                      owner, group, mode,
                                      windowsAttributes, immutable, truncateEpoch,
                                      issuedTruncateEpoch, acl);
    }

    /**
     * Creates a 'placeholder' file with a single link below the parent id 0.
     */
    public static FileMetadataRecord createPlaceholder(String placeholderName,
                                                       long timeS,
                                                       long snapshotVersion) {
        // The parameter order places timeS in atime, 0 in ctime and snapshotVersion in both mtime
        // and crtime. Mode 0 becomes the regular-file type bits alone through getModeForType, and
        // the file id is 1 under parent 0.
        FileMetadataRecord fmdr = new FileMetadataRecord(ByteString.EMPTY, ByteString.EMPTY,
                Collections.singleton(0L), Collections.singleton(ByteString.copyFromUtf8(placeholderName)),
                1, timeS, 0, snapshotVersion, snapshotVersion,
                ByteString.EMPTY, ByteString.EMPTY, 0, 0, false, 0, 0, null);
        // One name is given, so nlinks is 1. No deleted snapshot version is set, so
        // isDeletedAtSnapshot is false.
        assert fmdr.hasLinks();
        assert !fmdr.isDeletedAtSnapshot();
        return fmdr;
    }

    /**
     * Creates a symlink file with some example data.
     */
    public static FileMetadataRecord createSampleSymlink() {
        // Builds a symlink named "symlink" with id 1 under parent 1, time 1 and target "target",
        // so its size is 6.
        FileMetadataRecord fmdr = FileMetadataRecord.createSymlink(
            ByteString.EMPTY,
            ByteString.copyFromUtf8("volume"),
            1,
            ByteString.copyFromUtf8("symlink"),
            1,
            1,
            ByteString.copyFromUtf8("owner"),
            ByteString.copyFromUtf8("group"),
            ByteString.copyFromUtf8("target"));
            assert fmdr.hasLinks();
            assert !fmdr.isDeletedAtSnapshot();
            return fmdr;
    }

    /**
     * Creates a directory with some example data.
     */
    public static FileMetadataRecord createSampleFile(String fileName,
                                                      long fileId) {
        // Despite the method name, this builds a directory with the given name and id under parent
        // 1, with full permission bits and Windows attributes 5.
        FileMetadataRecord fmdr = FileMetadataRecord.createDirectory(
            ByteString.EMPTY,
            ByteString.copyFromUtf8("volume"),
            1,
            ByteString.copyFromUtf8(fileName),
            fileId,
            1,
            ByteString.copyFromUtf8("owner"),
            ByteString.copyFromUtf8("group"),
            allPermissionBits,
            5,
            null);
        assert fmdr.hasLinks();
        assert !fmdr.isDeletedAtSnapshot();
        return fmdr;
    }

    /**
     * Constructor for regular files. Segment creation starts as UNIFORM, size 0, and nlinks equals
     * the number of names.
     */
    private FileMetadataRecord(ByteString volumeUuid,
                               ByteString volumeName,
                               Collection<Long> parentIds,
                               Collection<ByteString> fileNames,
                               long fileId,
                               long atimeS,
                               long ctimeS,
                               long mtimeS,
                               long crtimeS,
                               ByteString owner,
                               ByteString group,
                               int mode,
                               long windowsAttributes,
                               boolean immutable,
                               int truncateEpoch,
                               int issuedTruncateEpoch,
                               GlobalTypes$AccessControlList optionalAcl) {
        // The type is fixed before the mode is normalized, so any type bits in the caller's mode
        // are replaced by the regular-file bits.
        this.fileType = FileType.FILE;
        // clear and set file type bits
        mode = getModeForType(mode, fileType);

        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        // Copies are taken so later link changes do not touch the caller's collections, and so the
        // lists can grow or shrink.
        this.parentIds = new ArrayList<Long>(parentIds);
        this.fileNames = new ArrayList<ByteString>(fileNames);
        // For a new file, atime, ctime, mtime and crtime all come from the arguments. No allocated
        // or physical bytes are set, so hasAllocatedBytes is false until setAllocatedSizeRecords
        // runs.
        this.posixBuilder = MRCDATAMODEL$PosixAttributes.newBuilder()
                .setId(fileId)
                .setOwnerBytes(owner)
                .setGroupBytes(group)
                .setAtime(atimeS)
                .setCtime(ctimeS)
                .setMtime(mtimeS)
                .setCrtime(crtimeS)
                .setMode(mode)
                .setSize(0)
                .setNlinks(fileNames.size());
        // The epochs and the immutable flag come from the caller. No allocated-size records exist
        // yet.
        this.systemBuilder = MRCDATAMODEL$SystemAttributes.newBuilder()
                .setWindowsAttributes(windowsAttributes)
                .setTruncateEpoch(truncateEpoch)
                .setIssuedTruncateEpoch(issuedTruncateEpoch)
                .setImmutable(immutable);
        this.acl = optionalAcl;
        this.xattrOverride = null;
        this.storedMetadata = null;
        this.metadataLocation = MetadataLocation.UNKNOWN;
        // Marks new files as uniform. Together with a null segmentCreationParams, this keeps
        // hasMixedLayout false unless setSegmentCreationParameters is called later.
        segmentCreationType = MRCDATAMODEL$FileMetadata$SegmentCreationType.UNIFORM;
    }

    /**
     * Directories always get exactly one link, and the constructor forces the directory type bits
     * on top of the caller's mode.
     */
    public static FileMetadataRecord createDirectory(ByteString volumeUuid,
                                                     ByteString volumeName,
                                                     long parentId,
                                                     ByteString fileName,
                                                     long fileId,
                                                     long timeS,
                                                     ByteString owner,
                                                     ByteString group,
                                                     int mode,
                                                     long windowsAttributes,
                                                     GlobalTypes$AccessControlList optionalAcl) {
        // The argument order differs from the regular-file constructor. Owner and group come
        // before fileId here, which is what selects this overload.
        return new FileMetadataRecord(volumeUuid, volumeName, parentId, fileName,
                                      owner, group, fileId, timeS, timeS, timeS, timeS,
                                      mode, windowsAttributes, optionalAcl);
    }

    private FileMetadataRecord(ByteString volumeUuid,
                               ByteString volumeName,
                               long parentId,
                               ByteString fileName,
                               ByteString owner,
                               ByteString group,
                               long fileId,
                               long atimeS,
                               long ctimeS,
                               long mtimeS,
                               long crtimeS,
                               int mode,
                               long windowsAttributes,
                               GlobalTypes$AccessControlList optionalAcl) {
        this.fileType = FileType.DIRECTORY;
        // clear and set file type bits
        mode = getModeForType(mode, fileType);

        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        // These are immutable singleton lists. The single link cannot be changed through
        // addHardLink, removeHardLink or setHardLinks on this instance.
        this.fileNames = Collections.singletonList(fileName);
        this.parentIds = Collections.singletonList(parentId);
        // Size is left at its proto default of 0, and nlinks is fixed at 1.
        this.posixBuilder = MRCDATAMODEL$PosixAttributes.newBuilder()
                .setId(fileId)
                .setOwnerBytes(owner)
                .setGroupBytes(group)
                .setAtime(atimeS)
                .setCtime(ctimeS)
                .setMtime(mtimeS)
                .setCrtime(crtimeS)
                .setMode(mode)
                .setNlinks(1);
        // Both epochs are 0. The immutable flag is left at its default.
        this.systemBuilder = MRCDATAMODEL$SystemAttributes.newBuilder()
                .setWindowsAttributes(windowsAttributes)
                .setTruncateEpoch(0)
                .setIssuedTruncateEpoch(0);
        this.acl = optionalAcl;
        this.xattrOverride = null;
        this.storedMetadata = null;
        this.metadataLocation = MetadataLocation.UNKNOWN;
    }

    public static FileMetadataRecord createSymlink(ByteString volumeUuid,
                                                   ByteString volumeName,
                                                   long parentId,
                                                   ByteString fileName,
                                                   long fileId,
                                                   long timeS,
                                                   ByteString owner,
                                                   ByteString group,
                                                   ByteString symlinkTarget) {
        // Every symlink gets the same fixed permission bits, so no mode parameter is taken.
        return new FileMetadataRecord(volumeUuid, volumeName, parentId, fileName,
                symlinkTarget, owner, group, fileId, timeS, timeS, timeS, timeS);
    }

    private FileMetadataRecord(ByteString volumeUuid,
                               ByteString volumeName,
                               long parentId,
                               ByteString fileName,
                               ByteString symlinkTarget,
                               ByteString owner,
                               ByteString group,
                               long fileId,
                               long atimeS,
                               long ctimeS,
                               long mtimeS,
                               long crtimeS) {
        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        // getModeForType asserts that the mode equals allPermissionBits for symlinks and ORs in
        // the link type bit.
        this.fileType = FileType.SYMLINK;
        // clear and set file type bits
        int mode = getModeForType(allPermissionBits, FileType.SYMLINK);
        this.fileNames = Collections.singletonList(fileName);
        this.parentIds = Collections.singletonList(parentId);
        // The size reported for a symlink is the byte length of its target. For example, target
        // "target" gives size 6.
        this.posixBuilder = MRCDATAMODEL$PosixAttributes.newBuilder()
                .setId(fileId)
                .setOwnerBytes(owner)
                .setGroupBytes(group)
                .setAtime(atimeS)
                .setCtime(ctimeS)
                .setMtime(mtimeS)
                .setCrtime(crtimeS)
                .setMode(mode)
                .setNlinks(1)
                .setSymlinkTarget(symlinkTarget)
                .setSize(symlinkTarget.size());
        // No ACL is assigned to a symlink, so getAcl returns null unless setAcl is called.
        this.systemBuilder = MRCDATAMODEL$SystemAttributes.newBuilder()
                .setWindowsAttributes(0)
                .setTruncateEpoch(0)
                .setIssuedTruncateEpoch(0);
        this.xattrOverride = null;
        this.storedMetadata = null;
        this.metadataLocation = MetadataLocation.UNKNOWN;
    }

    /**
     * The file type is taken from the caller's mode bits. rdev is kept only for block and
     * character devices.
     */
    public static FileMetadataRecord createSpecialFile(ByteString volumeUuid,
                                                       ByteString volumeName,
                                                       long parentId,
                                                       ByteString fileName,
                                                       long fileId,
                                                       long timeS,
                                                       ByteString owner,
                                                       ByteString group,
                                                       int mode,
                                                       long deviceId) {
        return new FileMetadataRecord(volumeUuid, volumeName, parentId, fileName,
                owner, group, fileId, timeS, timeS, timeS, timeS, mode, deviceId);
    }

    private FileMetadataRecord(ByteString volumeUuid,
                               ByteString volumeName,
                               long parentId,
                               ByteString fileName,
                               ByteString owner,
                               ByteString group,
                               long fileId,
                               long atimeS,
                               long ctimeS,
                               long mtimeS,
                               long crtimeS,
                               int mode,
                               long deviceId) {
        // The type is derived before the mode is normalized, because the caller's type bits are
        // what choose among FIFO, socket and the two device kinds.
        this.fileType = getTypeFromMode(mode);
        assert fileType == FileType.FIFO_FILE
                || fileType == FileType.SOCKET_FILE
                || fileType == FileType.BLOCK_DEVICE
                || fileType == FileType.CHARACTER_DEVICE
                : "Unexpected special file type " + fileType;
        // clear and set file type bits
        mode = getModeForType(mode, fileType);

        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        this.fileNames = Collections.singletonList(fileName);
        this.parentIds = Collections.singletonList(parentId);
        // nlinks is the size of the one-element name list, so it is always 1 here.
        this.posixBuilder = MRCDATAMODEL$PosixAttributes.newBuilder()
                .setId(fileId)
                .setOwnerBytes(owner)
                .setGroupBytes(group)
                .setAtime(atimeS)
                .setCtime(ctimeS)
                .setMtime(mtimeS)
                .setCrtime(crtimeS)
                .setMode(mode)
                .setSize(0)
                .setNlinks(fileNames.size());
        // Left empty, so the epochs, Windows attributes and immutable flag all read as proto
        // defaults.
        this.systemBuilder = MRCDATAMODEL$SystemAttributes.newBuilder();
        // For FIFOs and sockets the device id is ignored and rdev reads as 0.
        if (fileType == FileType.BLOCK_DEVICE
                || fileType == FileType.CHARACTER_DEVICE) {
            posixBuilder.setRdev(deviceId);
        }
        this.xattrOverride = null;
        this.storedMetadata = null;
        this.metadataLocation = MetadataLocation.UNKNOWN;
    }

    /**
     * Creates a FIFO, Socket, BlockDevice or CharacterDevice without a device id.
     */
    public static FileMetadataRecord createSpecialFileWithoutRdev(
        ByteString volumeUuid,
        ByteString volumeName,
        long parentId,
        ByteString fileName,
        long fileId,
        long timeS,
        ByteString owner,
        ByteString group,
        int mode) {
        // Passes 0 as the device id, so a device created this way explicitly stores rdev 0.
        return new FileMetadataRecord(volumeUuid, volumeName, parentId, fileName,
                owner, group, fileId, timeS, timeS, timeS, timeS, mode, 0);
    }

    // public getters

    /**
     * @return the volume's UUID
     */
    public ByteString getVolumeUuid() {
        // volumeUuid may be empty, as for placeholders and sample records, but it must not be
        // null.
        assert volumeUuid != null : this;
        return volumeUuid;
    }

    public ByteString getVolumeName() {
        return volumeName;
    }

    /**
     * Same value as getType.
     */
    public FileType getFileType() {
        return fileType;
    }

    public FileType getType() {
        return fileType;
    }

    /**
     * True for symlinks, FIFOs, sockets and both device kinds, which means for everything except
     * regular files and directories.
     */
    public boolean isSpecialFile() {
        return fileType != FileType.DIRECTORY && fileType != FileType.FILE;
    }

    /**
     * The override wins, even when it is false. Without an override or a stored proto the result
     * is false.
     */
    public boolean getIsHeadOfVersionList() {
        return isHeadOfVersionList != null
               ? isHeadOfVersionList.booleanValue()
               : (storedMetadata != null && storedMetadata.getIsHeadOfVersionList()) ;
    }

    /**
     * 0 means there is no previous version, both as the stored default and when neither source
     * exists.
     */
    public long getPreviousVersionFileId() {
        return previousVersionFileId != null
               ? previousVersionFileId.longValue()
               : storedMetadata != null
                 ? storedMetadata.getPreviousVersionFileId()
                 : 0;
    }

    /**
     * Only a positive override counts. For example, an override of 0 with a stored value of 4
     * yields 4, and an override of 6 yields 6.
     */
    public long getCreatedAtSnapshotVersion() {
        return createdAtSnapshotVersion > 0
               ? createdAtSnapshotVersion
               : storedMetadata != null
                 ? storedMetadata.getCreatedAtSnapshotVersion()
                 : createdAtSnapshotVersion;
    }

    /**
     * Falls back the same way as the created version, so clearDeletedAtSnapshotVersion can only
     * hide the override, not a stored positive value.
     */
    public long getDeletedAtSnapshotVersion() {
        return deletedAtSnapshotVersion > 0
               ? deletedAtSnapshotVersion
               : storedMetadata != null
                 ? storedMetadata.getDeletedAtSnapshotVersion()
                 : deletedAtSnapshotVersion;
    }

    /**
     * @return true if the file was deleted at some snapshot version.
     */
    public boolean isDeletedAtSnapshot() {
        // A record deleted at a snapshot is expected to have no links left. The non-short-circuit
        // | evaluates hasNoLinks in every case.
        boolean isInsideSnapshot = getDeletedAtSnapshotVersion() > 0;
        assert !isInsideSnapshot | hasNoLinks() : this;
        return isInsideSnapshot;
    }

    /**
     * @return true if the file was deleted at or before the given snapshot version.
     */
    public boolean isDeletedBeforeVersion(long atSnapshotVersion) {
        // Version 0 and negative versions are never treated as deleted, so callers passing 0
        // always see the record as existing.
        if (atSnapshotVersion <= 0)
            return false;

        // Example: deleted at 3, queried at 5 gives true; queried at 2 gives false; deleted
        // version 0 gives false for any query.
        long deletedVersion = getDeletedAtSnapshotVersion();
        assert deletedVersion >= 0;
        if (deletedVersion == 0)
            return false;
        // When this line is reached, both versions are already positive, so only the first
        // comparison can decide the result.
        return deletedVersion <= atSnapshotVersion
                || (deletedVersion != 0 && atSnapshotVersion == 0);
    }

    /**
     * Maps "deleted at or before this version" to the ENOENT POSIX error. For a version of 0 or
     * below it never throws.
     */
    public void checkNotDeleted(long atSnapshotVersion) throws ErrorResponseException {
        if (isDeletedBeforeVersion(atSnapshotVersion))
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                    "file or directory does not exist");
    }

    /**
     * Setting the same id twice is allowed, so a repeated RPC with the same request id is
     * accepted. A different id trips the assertion.
     */
    public void setDeletedByRpcRequestId(long proposalRpcId) {
        assert deletedByRpcRequestId == null || deletedByRpcRequestId == proposalRpcId;
        deletedByRpcRequestId = proposalRpcId;
    }

    public Long getDeletedByRpcRequestId() {
        return deletedByRpcRequestId;
    }

    /**
     * Same rule as the deleted id: the value may only be repeated, never changed, unless
     * clearCreatedByRpcRequestId runs first.
     */
    public void setCreatedByRpcRequestId(long proposalRpcId) {
        assert createdByRpcRequestId == null || createdByRpcRequestId == proposalRpcId;
        createdByRpcRequestId = proposalRpcId;
    }

    public Long getCreatedByRpcRequestId() {
        return createdByRpcRequestId;
    }

    /**
     * The only way to allow a different creating request id afterwards.
     */
    public void clearCreatedByRpcRequestId() {
        createdByRpcRequestId = null;
    }

    /**
     * @return id of the file
     */
    public long getId() {
        // Like every POSIX getter below, this reads the builder once it exists. It therefore sees
        // unsaved changes, and it needs storedMetadata only when no builder has been created.
        return posixBuilder == null ? storedMetadata.getPosixAttrs().getId() : posixBuilder.getId();
    }

    public ByteString getOwnerBytes() {
        return posixBuilder != null ? posixBuilder.getOwnerBytes() : storedMetadata.getPosixAttrs().getOwnerBytes();
    }

    public ByteString getGroupBytes() {
        return posixBuilder != null ? posixBuilder.getGroupBytes() : storedMetadata.getPosixAttrs().getGroupBytes();
    }

    public long getAtimeS() {
        return posixBuilder != null ? posixBuilder.getAtime() : storedMetadata.getPosixAttrs().getAtime();
    }

    public long getCtimeS() {
        return posixBuilder != null ? posixBuilder.getCtime() : storedMetadata.getPosixAttrs().getCtime();
    }

    public long getMtimeS() {
        return posixBuilder != null ? posixBuilder.getMtime() : storedMetadata.getPosixAttrs().getMtime();
    }

    public long getCrtimeS() {
        return posixBuilder != null ? posixBuilder.getCrtime() : storedMetadata.getPosixAttrs().getCrtime();
    }

    /**
     * This is the stored count, which setHardLinksRaw and setReferenceCount can set apart from the
     * size of the link lists.
     */
    public int getNlinks() {
        return posixBuilder != null ? posixBuilder.getNlinks() : storedMetadata.getPosixAttrs().getNlinks();
    }

    /**
     * hasLinks and hasNoLinks both derive from getNlinks. Negative counts, if they could occur,
     * would make both false.
     */
    public boolean hasLinks() {
        return getNlinks() > 0;
    }

    public boolean hasNoLinks() {
        return getNlinks() == 0;
    }

    public int getMode() {
        return posixBuilder != null ? posixBuilder.getMode() : storedMetadata.getPosixAttrs().getMode();
    }

    public long getSize() {
        return posixBuilder != null ? posixBuilder.getSize() : storedMetadata.getPosixAttrs().getSize();
    }

    /**
     * Tells an explicit 0 apart from an unset value, and toStat includes allocated bytes only when
     * this is true.
     */
    public boolean hasAllocatedBytes() {
        return posixBuilder != null ? posixBuilder.hasAllocatedBytes() : storedMetadata.getPosixAttrs().hasAllocatedBytes();
    }

    /**
     * @return the total number of bytes allocated on disk for this file
     */
    public long getAllocatedBytes() {
        return getAllocatedBytesFor(null);
    }

    /**
     * @return the number of bytes allocated for the given device class; and the total for null.
     */
    long getAllocatedBytesFor(MRCDATAMODEL$DeviceClass deviceClassId) {
        // null asks for the total kept in the POSIX attributes. A device class asks for its entry
        // among the system attributes' allocated-size records.
        if (deviceClassId == null) {
            return posixBuilder == null
                   ? storedMetadata.getPosixAttrs().getAllocatedBytes()
                   : posixBuilder.getAllocatedBytes();
        } else {
            // The first record with the same device class wins. setAllocatedSizeRecords asserts
            // that a class appears at most once.
            for (MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord sizeRecord
                    : getAllocatedSizeRecords()) {
                if (deviceClassId == sizeRecord.getDeviceClass())
                    return sizeRecord.getAllocatedSizeInBytes();
            }
            // A device class without a record counts as 0 bytes rather than as an error.
            return 0;
        }
    }

    public boolean hasPhysicalBytes() {
        return posixBuilder != null ? posixBuilder.hasPhysicalBytes() : storedMetadata.getPosixAttrs().hasPhysicalBytes();
    }

    /**
     * @return the total number of physical bytes required for this file on disk.
     */
    public long getPhysicalBytes() {
        return getPhysicalBytesFor(null);
    }

    /**
     * @return the physical bytes for the given device class; and the total physical bytes for null.
     */
    long getPhysicalBytesFor(MRCDATAMODEL$DeviceClass deviceClassId) {
        if (deviceClassId == null) {
            return posixBuilder == null
                   ? storedMetadata.getPosixAttrs().getPhysicalBytes()
                   : posixBuilder.getPhysicalBytes();
        } else {
            for (MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord sizeRecord
                    : getAllocatedSizeRecords()) {
                if (deviceClassId == sizeRecord.getDeviceClass())
                    return sizeRecord.getPhysicalSizeInBytes();
            }
            return 0;
        }
    }

    /**
     * Goes through getSystemAttrs, so each call builds a fresh system attribute proto when a
     * builder exists.
     */
    public Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> getAllocatedSizeRecords() {
        return getSystemAttrs().getAllocatedSizeRecordList();
    }

    public ByteString getSymlinkTarget() {
        return posixBuilder != null ? posixBuilder.getSymlinkTarget() : storedMetadata.getPosixAttrs().getSymlinkTarget();
    }

    public long getRdev() {
        return posixBuilder != null ? posixBuilder.getRdev() : storedMetadata.getPosixAttrs().getRdev();
    }

    public long getTruncateEpoch() {
        return systemBuilder != null ? systemBuilder.getTruncateEpoch() : storedMetadata.getSystemAttrs().getTruncateEpoch();
    }

    public long getIssuedTruncateEpoch() {
        return systemBuilder != null ? systemBuilder.getIssuedTruncateEpoch() : storedMetadata.getSystemAttrs().getIssuedTruncateEpoch();
    }

    /**
     * All four conditions must hold. The session check runs last, so it is reached only for
     * unlinked, snapshot-deleted records that are old enough.
     */
    public boolean isPurgeable(MetadataSession session) {
        return hasNoLinks()
                && this.isDeletedAtSnapshot()
                && isPastTombstoneExpiry()
                && !session.isUnlinkedButReferenced(this);
    }

    /**
     * Reads the current clock from TimeSync on every call, so repeated calls can flip to true as
     * time passes.
     */
    private boolean isPastTombstoneExpiry() {
        long nowMs = TimeSync.getMillisFromMicros();
        // Copy-file tombstones use the shorter tombstoneExpiry. All other records use
        // expiryOnUnlink.
        long expiry = isCopyFileTombstone() ? tombstoneExpiry.getInS() : expiryOnUnlink.getInS();
        // Both access time and modification time must lie more than the expiry in the past. A
        // recent read or write alone keeps the record.
        return nowMs > expiry + getAtimeS() && nowMs > expiry + getMtimeS();
    }

    public long getWindowsAttributes() {
        return systemBuilder != null ? systemBuilder.getWindowsAttributes() : storedMetadata.getSystemAttrs().getWindowsAttributes();
    }

    public boolean getImmutable() {
        return systemBuilder != null
            ? systemBuilder.getImmutable()
            : storedMetadata.getSystemAttrs().getImmutable();
    }

    /**
     * Only regular files have a storage layout. Without an override the stored proto must exist.
     */
    public MRCDATAMODEL$StorageLayout getStorageLayout() {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        // The override replaces the stored layout as a whole.
        MRCDATAMODEL$StorageLayout layout = storageLayoutOverride == null ? storedMetadata.getStorageLayout() : storageLayoutOverride;
        // Reed-Solomon layouts are always reported with the EC commit id extension
        if (layout.getDistribution().getCodingMethod() ==
                FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON &&
                layout.getOnDiskFormat().getExtensions() !=
                FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS) {
            // Builds a modified copy for the caller only. toFileMetadata persists the unconverted
            // layout, so the extension is added again on every read.
            layout = layout.toBuilder().setOnDiskFormat(
                    layout.getOnDiskFormat().toBuilder()
                    .setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS))
                    .build();
        }
        return layout;
    }

    /**
     * An override that was set to an empty list hides every stored xattr. A record without a
     * stored proto and without an override yields an immutable empty list.
     */
    public List<GlobalTypes$XAttr> getXAttrs() {
        return xattrOverride == null
               ? (storedMetadata == null ? Collections.<GlobalTypes$XAttr>emptyList() : storedMetadata.getXattrsList())
               : xattrOverride;
    }

    /**
     * The override wins. Otherwise the stored ACL is used only when the proto actually has one, so
     * a missing ACL is null rather than a default instance.
     */
    public GlobalTypes$AccessControlList getAcl() {
        if (acl != null) {
            return acl;
        }
        if (storedMetadata != null && storedMetadata.hasAcl()) {
            return storedMetadata.getAcl();
        }
        return null;
    }

    /**
     * @return the value of the given xattr or null if not found
     */
    public ByteString getXAttr(ByteString name) {
        // Names are compared byte for byte, and a null or empty name is a caller error.
        assert !ByteStringUtil.isNullOrEmpty(name);
        // The list is untyped, so each element is cast to XAttr when it is read.
        List xAttrs = getXAttrs();
        if (xAttrs == null) {
            return null;
        }
        for (int pos = 0; pos < xAttrs.size(); pos++) {
            if (((GlobalTypes$XAttr) xAttrs.get(pos)).getNameBytes().equals(name)) {
                return ((GlobalTypes$XAttr) xAttrs.get(pos)).getValue();
            }
        }
        return null;
    }

    public FILEDATAMODEL$FileEncryptionContext getEncryptionContext() {
        if (encryptionContext != null) {
            return encryptionContext;
        }
        if (storedMetadata != null && storedMetadata.hasEncryptionContext()) {
            return storedMetadata.getEncryptionContext();
        }
        return null;
    }

    public boolean isCopyFileTombstone() {
        return copyFileTombstoneSet
               || (storedMetadata != null && storedMetadata.getCopyFileTombstone());
    }

    // public setters
    public void setXAttr(ByteString name, ByteString value) {
        assert name != null && !name.isEmpty();
        // An empty value means delete, so no attribute object is built for it.
        GlobalTypes$XAttr newAttr = value.isEmpty() ? null :
            GlobalTypes$XAttr.newBuilder().setNameBytes(name).setValue(value).build();
        // Empty byte strings are used to delete an attribute.
        List xAttrs = getXAttrs();
        // Deleting from an empty list is a no-op and leaves any override untouched.
        if (xAttrs.isEmpty() && newAttr == null) {
            return;
        }
        // The first attribute goes into an immutable singleton list. Later calls copy it into an
        // ArrayList before editing, so the immutability does no harm.
        if (xAttrs.isEmpty()) {
            setXAttrs(Collections.singletonList(newAttr));
            return;
        }
        // The edit works on a copy, so the stored proto's list and any earlier override are never
        // changed in place.
        List tmp = new ArrayList<GlobalTypes$XAttr>(xAttrs);

        // Only the first entry with the matching name is replaced or removed. For example, setting
        // "a" to empty on [a, b] leaves [b].
        for (int pos = 0; pos < tmp.size(); pos++) {
            if (((GlobalTypes$XAttr) tmp.get(pos)).getNameBytes().equals(name)) {
                if (newAttr == null) {
                    tmp.remove(pos);
                } else {
                    tmp.set(pos, newAttr);
                }
                setXAttrs(tmp);
                return;
            }
        }
        // No match was found: a new value is appended at the end, and a deletion of a missing name
        // changes nothing.
        if (newAttr != null) {
            tmp.add(newAttr);
            setXAttrs(tmp);
        }
    }

    /**
     * Returns the first link's parent. Records without list entries fall back to the obsolete
     * single parent field of the stored proto.
     */
    public long getParentId() {
        if (!parentIds.isEmpty())
            return parentIds.get(0);
        // This fallback does not consult hardLinksMigrated, unlike getParentIds.
        if (storedMetadata != null)
            return storedMetadata.getOBSOLETEParentFileId();
        assert false : "File has no links: " + this;
        return 0L;
    }

    /**
     * Same first-link rule as getParentId, with the obsolete file name field as the fallback.
     */
    public ByteString getFileName() {
        if (!fileNames.isEmpty())
            return fileNames.get(0);
        if (storedMetadata != null)
            return storedMetadata.getOBSOLETEFileName();
        assert false : "File has no links: " + this;
        return ByteString.EMPTY;
    }

    /**
     * Appends the link and sets nlinks to the new list size, which overwrites any count set
     * through setReferenceCount.
     */
    public void addHardLink(long newParentId, ByteString newFileName) {
        // A directory may gain a link only while it has none, except for file id 1, which may hold
        // several.
        assert fileType != FileType.DIRECTORY
               || hasNoLinks()
               || getId() == 1L
               : "Must not add more than 1 link to a directory: " + this;
        // Both lists grow together, which keeps index i of each describing the same link.
        parentIds.add(newParentId);
        fileNames.add(newFileName);
        setNlinksOnBuilder(fileNames.size());
    }

    /**
     * Removes the first link whose parent and name both match. nlinks is then set to the remaining
     * list size.
     */
    public void removeHardLink(long fileParentId, ByteString fileName) {
        assert hasLinks()
                : "Link count == 0, cannot remove hard link: " + this;
        // Comparing parentIds.get(i) with == unboxes the Long against the long parameter, so it
        // compares values, not references.
        for (int i = 0; i < parentIds.size(); i++) {
            if (parentIds.get(i) == fileParentId && fileNames.get(i).equals(fileName)) {
                parentIds.remove(i);
                fileNames.remove(i);
                setNlinksOnBuilder(fileNames.size());
                return;
            }
        }
        // Reached only when no link matched, and then only the assertion reports it. With
        // assertions disabled, the lists and nlinks stay unchanged.
        assert false : String.format(
                "could not removeHardlink, not found: volume=%s parentId=%s, fileName=%s, proto=%s",
                volumeName.toStringUtf8(), fileParentId, fileName.toStringUtf8(), toFileMetadata());
    }

    /**
     * Renaming a link onto itself returns at once, before the check below that asserts the target
     * does not already exist.
     */
    public void replaceHardLink(long oldParentId, ByteString oldFileName, long newParentId, ByteString newFileName) {
        // Without this early return, the loop would remove the link and then trip the "target
        // already exists" assertion on the same entry.
        if (oldParentId == newParentId && oldFileName.equals(newFileName))
            return;
        boolean found = false;
        // Two iterators walk the parallel lists in step, so removing through both keeps the
        // indices aligned.
        Iterator<Long> currentParent = parentIds.iterator();
        Iterator<ByteString> currentName = fileNames.iterator();
        while (currentParent.hasNext()) {
            long pid = currentParent.next();
            ByteString fn = currentName.next();
            if (pid == oldParentId && fn.equals(oldFileName)) {
                currentParent.remove();
                currentName.remove();
                found = true;
            }
            // Every existing link, including ones not being replaced, is checked against the new
            // target, so a rename onto an existing name is caught.
            assert pid != newParentId || !fn.equals(newFileName)
                   : String.format(
                           "Target link already exists: parentId=%s, fileName=%s, proto=%s",
                           newParentId, newFileName.toStringUtf8(), toFileMetadata());
        }
        // The replacement goes to the end of the lists, so after a move getParentId and
        // getFileName may report a different first link. nlinks is not touched here.
        if (found) {
            parentIds.add(newParentId);
            fileNames.add(newFileName);
            return;
        }
        assert false : String.format(
                "could not replaceHardlink, not found: volume=%s parentId=%s, fileName=%s, proto=%s",
                volumeName.toStringUtf8(), oldParentId, oldFileName.toStringUtf8(), toFileMetadata());
    }

    /**
     * Sets nlinks to 0. When the obsolete fields are present, it also marks the links migrated, so
     * getParentIds and getFileNames return empty lists and toFileMetadata rebuilds without those
     * fields.
     */
    public void clearHardLinks() {
        setHardLinks(Collections.<Long>emptyList(), Collections.<ByteString>emptyList());
        // Ensure all proto fields related to old hard links get removed.
        if (hasLegacyLinkFields()) {
            hardLinksMigrated = true;
        }
    }

    /**
     * Replaces all links and sets nlinks to the new count. For example, two parents and two names
     * give nlinks 2.
     */
    public void setHardLinks(Collection<Long> parents, Collection<ByteString> names) {
        assert parents.size() == names.size()
                : String.format("Invalid links ns:%s pIds:%s", names, parents);
        this.parentIds.clear();
        this.parentIds.addAll(parents);
        this.fileNames.clear();
        this.fileNames.addAll(names);
        setNlinksOnBuilder(names.size());
    }

    /**
     * Sets the hard links without updating the link count.
     */
    public void setHardLinksRaw(Collection<Long> parents, Collection<ByteString> names) {
        // Replaces the links while leaving nlinks as it is, so the count can cover references that
        // have no directory entry.
        assert parents.size() == names.size()
                : String.format("Invalid links ns:%s pIds:%s", names, parents);
        this.parentIds.clear();
        this.parentIds.addAll(parents);
        this.fileNames.clear();
        this.fileNames.addAll(names);
    }

    /**
     * The returned list is a read-only view of the internal list, so it reflects later link
     * changes.
     */
    public List<Long> getParentIds() {
        if (!parentIds.isEmpty())
            return Collections.unmodifiableList(parentIds);
        // The obsolete single link counts only while it has not been migrated away by
        // clearHardLinks.
        if (hasLegacyLinkFields()) {
            return Collections.singletonList(storedMetadata.getOBSOLETEParentFileId());
        }
        return Collections.<Long>emptyList();
    }

    public List<ByteString> getFileNames() {
        if (!fileNames.isEmpty())
            return Collections.unmodifiableList(fileNames);
        if (hasLegacyLinkFields()) {
            return Collections.singletonList(storedMetadata.getOBSOLETEFileName());
        }
        return Collections.<ByteString>emptyList();
    }

    /**
     * Builds new HardLink protos on each call, pairing names with parents by index.
     */
    public List<MRCLOWLEVEL$HardLink> getHardLinks() {
        if (fileNames != null && !fileNames.isEmpty()) {
            assert fileNames.size() == parentIds.size()
                    : storedMetadata;
            // Presized to the link count. The lists themselves are left untouched.
            List<MRCLOWLEVEL$HardLink> links = new ArrayList<>(fileNames.size());
            for (int i = 0; i < fileNames.size(); i++) {
                links.add(MRCLOWLEVEL$HardLink.newBuilder().setFileName(fileNames.get(i))
                        .setParentId(parentIds.get(i)).build());
            }

            return links;
        } else if (hasLegacyLinkFields()) {
            // legacy metadata keeps its single link in the obsolete fields
            return Collections.singletonList(MRCLOWLEVEL$HardLink.newBuilder()
                    .setFileName(storedMetadata.getOBSOLETEFileName())
                    .setParentId(storedMetadata.getOBSOLETEParentFileId())
                    .build());
        }
        return Collections.emptyList();
    }

    /** The names of the file's links (UTF-8), as clients are told them. */
    public List<String> getLinkNames() {
        // Decodes each name as UTF-8 in link order, giving an empty list when the record has no
        // links.
        List<String> names = new ArrayList<>();
        for (MRCLOWLEVEL$HardLink link : getHardLinks()) {
            names.add(link.getFileName().toStringUtf8());
        }
        return names;
    }

    /**
     * True only for a stored proto that still has the obsolete file name and has not been migrated
     * by clearHardLinks.
     */
    public boolean hasLegacyLinkFields() {
        return storedMetadata != null && !hardLinksMigrated && storedMetadata.hasOBSOLETEFileName();
    }

    /** The number of links (directory entries and snapshot versions) that keep the file. */
    public void setReferenceCount(int count) {
        // Writes the count straight into nlinks without touching the link lists.
        setNlinks(count);
    }

    /**
     * Like setReferenceCount, this leaves the link lists alone. A later addHardLink,
     * removeHardLink or setHardLinks overwrites the value.
     */
    public void setNlinks(int nlinks) {
        setNlinksOnBuilder(nlinks);
    }

    /**
     * Shared by all link-count updates. It creates the POSIX builder from the stored proto if
     * needed, so a record that has neither fails here.
     */
    private void setNlinksOnBuilder(int nlinks) {
        // Copy on first write: the stored proto stays unchanged, and from now on every POSIX
        // getter reads this builder.
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setNlinks(nlinks);
    }

    /**
     * Any set value, including false, counts as an override and triggers a rebuild in
     * toFileMetadata.
     */
    public void setHeadOfVersionList(boolean isHeadOfVersionList) {
        this.isHeadOfVersionList = isHeadOfVersionList;
    }

    public void setPreviousVersionFileId(long fileId) {
        this.previousVersionFileId = fileId;
    }

    /**
     * Only positive values act as an override. Setting 0 returns the getters to the stored value.
     */
    public void setCreatedAtSnapshotVersion(long createdAtSnapshotVersion) {
        this.createdAtSnapshotVersion = createdAtSnapshotVersion;
    }

    public void setDeletedAtSnapshotVersion(long deletedAtSnapshotVersion) {
        // 0 is reserved as the "not deleted" fallback, so the assertion rejects it.
        assert deletedAtSnapshotVersion >= 1; // versions start at 1, 0 is the fallback
        this.deletedAtSnapshotVersion = deletedAtSnapshotVersion;
    }

    /**
     * Removes only the override. getDeletedAtSnapshotVersion and toFileMetadata then use the
     * stored value, if the proto has one.
     */
    public void clearDeletedAtSnapshotVersion() {
        deletedAtSnapshotVersion = 0;
    }

    /**
     * Builds a fresh proto from the builder on each call, so later setter calls do not change a
     * previously returned object.
     */
    public MRCDATAMODEL$PosixAttributes getPosixAttrs() {
        if (posixBuilder != null)
            return posixBuilder.build();
        else
            return storedMetadata.getPosixAttrs();
    }

    /**
     * Like the other POSIX setters, this creates the builder from the stored attributes on first
     * use.
     */
    public void setId(long fileId) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setId(fileId);
    }

    public void setOwnerBytes(ByteString ownerName) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setOwnerBytes(ownerName);
    }

    public void setGroupBytes(ByteString groupName) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setGroupBytes(groupName);
    }

    public void setAtimeS(long atime) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setAtime(atime);
    }

    public void setCtimeS(long ctime) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setCtime(ctime);
    }

    public void setMtimeS(long mtime) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setMtime(mtime);
    }

    /**
     * The file type cannot be changed through this method. Only the low twelve bits of the
     * argument are used.
     */
    public void setMode(int mode) {
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        // keep the file type bits, replace the permission bits
        posixBuilder.setMode(posixBuilder.getMode() & ~0xfff | mode & 0xfff);
    }

    /**
     * Unlike the other POSIX setters, there is no assertion on the stored POSIX attributes before
     * the builder is copied.
     */
    public void setSize(long size) {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        if (posixBuilder == null) {
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setSize(size);
    }

    /**
     * @return true if the provided allocated size record values differ from what is stored for this record;
     * false if they are the same.
     */
    public boolean differsFromAllocatedSizeRecords(Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> records) {
        // Regular files only. Returns true when the counts differ or when any new record is not
        // among the stored ones.
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        // Example: stored [A, B] and new [A, C] have equal size, but C is missing, so the result
        // is true. Reordered equal sets give false.
        Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> oldRecords = getAllocatedSizeRecords();
        // A size mismatch is decided without scanning the contents.
        if (oldRecords.size() != records.size()) {
            return true;
        }
        // all entries of the former collection are also contained in the latter:
        return ! oldRecords.containsAll(records);
    }

    /**
     * Overrides the bytes allocated for each device class to the respective allocated size for the device class
     * from parameter, and sets the total allocated and physical sizes to the sums of the provided values.
     *
     * @param records any existing old allocated size records are cleared, and set to this collection.
     *                DeviceClass IDs must not repeat.
     */
    public void setAllocatedSizeRecords(Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> records) {
        // Replaces every allocated-size record and recomputes both totals in the POSIX attributes,
        // so the per-class and total values stay consistent.
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        if (systemBuilder == null) {
            assert storedMetadata.hasSystemAttrs() : this;
            systemBuilder = storedMetadata.getSystemAttrs().toBuilder();
        }
        // Old records are dropped first, so device classes missing from the argument end up with
        // no record and read as 0 bytes.
        systemBuilder.clearAllocatedSizeRecord();
        long totalAllocatedSizeInBytes = 0;
        long totalPhysicalSizeInBytes = 0;
        // One bit per device class ordinal, used only to detect a class that appears more than
        // once.
        BitSet deviceClassPositions = new BitSet(MRCDATAMODEL$DeviceClass.values().length);
        for (MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord record : records) {
            // A repeated device class trips this assertion, because getAllocatedBytesFor would
            // only ever see the first of two records.
            assert !deviceClassPositions.get(record.getDeviceClass().ordinal());
            deviceClassPositions.set(record.getDeviceClass().ordinal());
            systemBuilder.addAllocatedSizeRecord(record);
            totalAllocatedSizeInBytes += record.getAllocatedSizeInBytes();
            totalPhysicalSizeInBytes += record.getPhysicalSizeInBytes();
        }
        // The totals are stored in the POSIX attributes. Example: records with allocated 100 and
        // 50 and physical 150 and 75 give totals of 150 allocated and 225 physical.
        if (posixBuilder == null) {
            assert storedMetadata.hasPosixAttrs() : this;
            posixBuilder = storedMetadata.getPosixAttrs().toBuilder();
        }
        posixBuilder.setAllocatedBytes(totalAllocatedSizeInBytes);
        posixBuilder.setPhysicalBytes(totalPhysicalSizeInBytes);
    }

    /**
     * A new proto is built from the builder on each call.
     */
    public MRCDATAMODEL$SystemAttributes getSystemAttrs() {
        if (systemBuilder != null)
            return systemBuilder.build();
        else
            return storedMetadata.getSystemAttrs();
    }

    /**
     * The applied truncate epoch may never exceed the issued one. For example, with issued epoch
     * 3, setting 3 is accepted and 4 trips the assertion.
     */
    public void setTruncateEpoch(long epoch) {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        // Reads the issued epoch through its getter, so an issued epoch raised earlier on this
        // record is taken into account.
        assert getIssuedTruncateEpoch() >= epoch
                : "truncate epoch " + epoch + " was never issued (" + getIssuedTruncateEpoch() + ")";
        if (systemBuilder == null) {
            assert storedMetadata.hasSystemAttrs() : this;
            systemBuilder = storedMetadata.getSystemAttrs().toBuilder();
        }
        systemBuilder.setTruncateEpoch(epoch);
    }

    /**
     * No ordering check here, so the issued epoch should be raised before setTruncateEpoch uses
     * the new value.
     */
    public void setIssuedTruncateEpoch(long epoch) {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        if (systemBuilder == null) {
            assert storedMetadata.hasSystemAttrs() : this;
            systemBuilder = storedMetadata.getSystemAttrs().toBuilder();
        }
        systemBuilder.setIssuedTruncateEpoch(epoch);
    }

    /**
     * Regular files only. The flag is reported to clients through the system attributes in toStat.
     */
    public void setImmutable(boolean immutable) {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        if (systemBuilder == null) {
            assert storedMetadata.hasSystemAttrs() : this;
            systemBuilder = storedMetadata.getSystemAttrs().toBuilder();
        }
        systemBuilder.setImmutable(immutable);
    }

    /**
     * Allowed for every file type, unlike the epoch and immutable setters.
     */
    public void setWindowsAttributes(long windowsAttrs) {
        if (systemBuilder == null) {
            assert storedMetadata.hasSystemAttrs() : this;
            systemBuilder = storedMetadata.getSystemAttrs().toBuilder();
        }
        systemBuilder.setWindowsAttributes(windowsAttrs);
    }

    /**
     * Passing null removes only the override, so the stored context, if any, becomes visible
     * again.
     */
    public void setEncryptionContext(FILEDATAMODEL$FileEncryptionContext encryptionContext) {
        this.encryptionContext = encryptionContext;
    }

    /**
     * Allowed only once the record has no links. The mark gives isPastTombstoneExpiry the shorter
     * tombstone expiry.
     */
    public void markCopyFileTombstone() {
        assert this.hasNoLinks() : "invalid copy file tombstone with link count > 0: " + this;
        this.copyFileTombstoneSet = true;
    }

    /**
     * Sets the rpcRequestId of the last request which changed any metadata.
     */
    public void setLastMetadataUpdateByRpcRequestId(long rpcRequestId) {
        lastMetadataUpdateByRpcRequestId = rpcRequestId;
    }

    /**
     * Returns the rpcRequestId of the last request which changed any metadata.
     *
     * @return  the requestId or null if it is not set
     */
    public Long getLastMetadataUpdateByRpcRequestId() {
        // An override wins over the stored id. Without an override, the stored id is returned only
        // when the proto has it, so null means unset.
        if (lastMetadataUpdateByRpcRequestId == null && storedMetadata != null) {
            if (storedMetadata.hasLastMetadataUpdateByRpcRequestId()) {
                return storedMetadata.getLastMetadataUpdateByRpcRequestId();
            }
            return null;
        }
        return lastMetadataUpdateByRpcRequestId;
    }

    /**
     * An explicit type other than UNKNOWN decides the result directly. For UNKNOWN, the mere
     * presence of segment creation parameters means mixed.
     */
    public boolean hasMixedLayout() {
        // getSegmentCreationType reads storedMetadata when no override is set.
        MRCDATAMODEL$FileMetadata$SegmentCreationType creationType = getSegmentCreationType();
        if (creationType != MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN) {
            return creationType == MRCDATAMODEL$FileMetadata$SegmentCreationType.MIXED;
        } else {
            // Covers protos stored without a segment creation type but with parameters.
            return segmentCreationParams != null
                    || (storedMetadata != null && storedMetadata.hasSegmentCreationParameters());
        }
    }

    /**
     * Created directories, symlinks and special files have neither an override nor a stored proto,
     * so they must not reach this call.
     */
    public MRCDATAMODEL$FileMetadata$SegmentCreationType getSegmentCreationType() {
        return segmentCreationType == null
                ? storedMetadata.getSegmentCreationType()
                : segmentCreationType;
    }

    public MRCDATAMODEL$FileMetadata$SegmentCreationParameters getSegmentCreationParameters() {
        return segmentCreationParams == null
                ? storedMetadata.getSegmentCreationParameters()
                : segmentCreationParams;
    }

    /**
     * Switches a regular file to a mixed layout. This is one-way: once the type is MIXED, this
     * method may not be called again.
     */
    public void setSegmentCreationParameters(
            MRCDATAMODEL$FileMetadata$SegmentCreationParameters params) {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        assert params.getSubsequentSegmentSizeBytes() > 0
                && params.hasSubsequentSegmentLayout()
                : "Invalid mixed layout segment creation parameters: " + params;
        assert params.getSubsequentSegmentLayout().getReplicationFactor() > 0
                && params.getSubsequentSegmentLayout().hasDistribution()
                && params.getSubsequentSegmentLayout().hasOnDiskFormat()
                : "Incomplete subsequent segment layout: " + params;
        // Calling this after MIXED is already set, whether stored or through an override, trips
        // the assertion, so the parameters cannot be replaced.
        assert getSegmentCreationType() != MRCDATAMODEL$FileMetadata$SegmentCreationType.MIXED
                : "Unmodifiable segment creation parameters already set: " + getSegmentCreationParameters();
        // Type and parameters are set together, so toFileMetadata writes the parameters because
        // the type is no longer UNIFORM.
        segmentCreationType = MRCDATAMODEL$FileMetadata$SegmentCreationType.MIXED;
        segmentCreationParams = params;
    }

    /**
     * Valid only while no parameters are overridden. Stored parameters are not written by
     * toFileMetadata once the type is UNIFORM.
     */
    public void setUniformSegmentCreation() {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        assert segmentCreationParams  == null;
        segmentCreationType = MRCDATAMODEL$FileMetadata$SegmentCreationType.UNIFORM;
    }

    /**
     * The override is written by toFileMetadata and shapes what getStorageLayout returns, but not
     * what toStat reports for mixed layouts.
     */
    public void setStorageLayout(MRCDATAMODEL$StorageLayout storageLayout) {
        assert fileType == FileType.FILE : "unexpected file metadata: " + this;
        storageLayoutOverride = storageLayout;
    }

    /**
     * Takes the list without copying it. A later change to the caller's list also changes the
     * record's xattrs.
     */
    public void setXAttrs(List xattrs) {
        this.xattrOverride = xattrs;
    }

    public void setAcl(GlobalTypes$AccessControlList acl) {
        this.acl = acl;
    }

    /**
     * Requires an existing retention lock, either overridden or stored. Only the timestamp
     * changes, and the flags are kept.
     */
    public void setRetentionTimestampS(long timestamp) {
        this.retentionLock = getFileRetentionLock().toBuilder()
                .setRetentionTimestampS(timestamp)
                .build();
    }

    /**
     * Builds a new lock that replaces any previous flags and timestamp completely.
     */
    public void setRetentionLock(long retentionFlags, long retentionTimestampS) {
        this.retentionLock = MRCDATAMODEL$FileRetentionLock.newBuilder()
                .setRetentionFlags(retentionFlags)
                .setRetentionTimestampS(retentionTimestampS).build();
    }

    /**
     * The override wins over the stored lock. null means the file has no retention lock.
     */
    public MRCDATAMODEL$FileRetentionLock getFileRetentionLock() {
        if (retentionLock != null) {
            return retentionLock;
        }
        if (storedMetadata != null && storedMetadata.hasFileRetentionLock()) {
            return storedMetadata.getFileRetentionLock();
        }
        return null;
    }

    /**
     * Read only by toStat. The value is not written to the FileMetadata proto.
     */
    public void setSnapshotVersion (long version) {
        this.snapshotVersion = version;
    }

    public long getSnapshotVersion() {
        return this.snapshotVersion;
    }

    /**
     * @param snapVersion copy snapVersion to Stat if snapVersion > zero
     * @return a protocol buffer with field values of this updater
     */
    public MRCLOWLEVEL$Stat toStat(long snapVersion, boolean forStat, boolean forXAttrs, boolean forMandatoryFields) {
        // Builds the client-facing stat. The flags choose which parts are filled: the POSIX
        // attributes, the xattrs, and the ACL.
        MRCLOWLEVEL$Stat$Builder statBuilder = MRCLOWLEVEL$Stat.newBuilder()
                .setFileId(getId());
        // A positive argument wins over the record's own version, and 0 on both sides leaves the
        // field unset.
        if (snapVersion > 0) {
            statBuilder.setSnapshotVersion(snapVersion);
        } else if (this.snapshotVersion != 0) {
            statBuilder.setSnapshotVersion(this.snapshotVersion);
        }
        // Non-regular files report a block size of 0.
        int blockSize = 0;
        if (fileType == FileType.FILE) {
            // Mixed layouts report the fixed constant, because their segments can use different
            // layouts. Otherwise the block size comes from getStorageLayout.
            blockSize = hasMixedLayout() ? mixedLayoutConstant.get()
                                         : getStorageLayout().getOnDiskFormat().getBlockSizeBytes();
        }
        // The system attributes are always included, regardless of the flags.
        statBuilder.setSystemAttrs(MRCLOWLEVEL$SystemAttributes.newBuilder()
                .setTruncateEpoch(getTruncateEpoch())
                .setWindowsAttributes(getWindowsAttributes())
                .setImmutable(getImmutable()));
        // The local posixBuilder shadows the field, and it is a different proto type from
        // MRCLOWLEVEL.
        if (forStat) {
            MRCLOWLEVEL$PosixAttributes$Builder posixBuilder = MRCLOWLEVEL$PosixAttributes.newBuilder()
                    .setOwnerBytes(getOwnerBytes())
                    .setGroupBytes(getGroupBytes())
                    .setMode(getMode())
                    .setAtimeS(getAtimeS())
                    .setCtimeS(getCtimeS())
                    .setMtimeS(getMtimeS())
                    .setCrtimeS(getCrtimeS())
                    .setSize(getSize())
                    .setNlinks(getNlinks())
                    .setSymlinkTarget(getSymlinkTarget())
                    .setRdev(getRdev())
                    .setBlockSize(blockSize);
            // Allocated bytes are reported only when they were ever set, so clients can tell an
            // unknown value from 0.
            if (hasAllocatedBytes()) {
                posixBuilder.setAllocatedBytes(getAllocatedBytes());
            }
            statBuilder.setPosixAttrs(posixBuilder);
        }
        // Includes every xattr from getXAttrs, with no filtering.
        if (forXAttrs) {
            statBuilder.setXattrs(MRCLOWLEVEL$XAttrs.newBuilder().addAllXattrs(getXAttrs()));
        }
        // forMandatoryFields controls only the ACL, and the ACL is still omitted when the file has
        // none.
        if (forMandatoryFields && getAcl() != null) {
            statBuilder.setAcl(getAcl());
        }
        return statBuilder.build();
    }

    /**
     * @return whether any not serialized pending overrides exist.
     */
    private boolean hasPendingOverrides() {
        // Lists every override whose presence requires a rebuild. hardLinksMigrated is included
        // because a rebuild is the only way to drop the obsolete link fields.
        return posixBuilder != null
                || systemBuilder != null
                || storageLayoutOverride != null
                || segmentCreationType != null
                || segmentCreationParams != null
                || xattrOverride != null
                || acl != null
                || retentionLock != null
                || encryptionContext != null
                || previousVersionFileId != null
                || isHeadOfVersionList != null
                || createdAtSnapshotVersion > 0
                || deletedAtSnapshotVersion > 0
                || hardLinksMigrated;
    }

    /**
     * @return a protocol buffer with field values of this updater
     */
    public MRCDATAMODEL$FileMetadata toFileMetadata() {
        // With nothing overridden, the stored proto object itself is returned, without a copy.
        if (storedMetadata != null && !hasPendingOverrides()) {
            return storedMetadata;
        }
        // The rebuild starts from an empty builder and copies only the fields handled below. A
        // stored field not listed here, such as the obsolete link fields, is absent from the
        // result.
        MRCDATAMODEL$FileMetadata$Builder metadataBuilder =
                MRCDATAMODEL$FileMetadata.newBuilder()
                .setPosixAttrs(posixBuilder != null ? posixBuilder.build() : storedMetadata.getPosixAttrs())
                .setSystemAttrs(systemBuilder != null ? systemBuilder.build() : storedMetadata.getSystemAttrs());
        // The layout is written only if it exists in either source, so directories and other
        // non-files stay without one.
        if (storageLayoutOverride != null || (storedMetadata != null && storedMetadata.hasStorageLayout())) {
            metadataBuilder.setStorageLayout((storageLayoutOverride == null) ? storedMetadata.getStorageLayout() : storageLayoutOverride);
        }
        // The stored type is kept only when the proto explicitly had one, so an unset stored type
        // stays unset.
        if (segmentCreationType != null
                || (storedMetadata != null && storedMetadata.hasSegmentCreationType())) {
            metadataBuilder.setSegmentCreationType(
                    segmentCreationType == null
                            ? storedMetadata.getSegmentCreationType()
                            : segmentCreationType);
        }
        // Checks the type just written into the builder: with UNIFORM, any parameters are dropped
        // from the result.
        if (metadataBuilder.getSegmentCreationType()
                != MRCDATAMODEL$FileMetadata$SegmentCreationType.UNIFORM
                && (segmentCreationParams != null
                    || (storedMetadata != null
                        && storedMetadata.hasSegmentCreationParameters()))) {
            metadataBuilder.setSegmentCreationParameters(segmentCreationParams == null
                    ? storedMetadata.getSegmentCreationParameters()
                    : segmentCreationParams);
        }
        // An xattr override replaces the stored list. A record without a stored proto and without
        // an override writes no xattrs.
        if (xattrOverride != null || storedMetadata != null) {
            metadataBuilder.addAllXattrs(xattrOverride != null ? xattrOverride : storedMetadata.getXattrsList());
        }
        // A false head flag is written by clearing the field rather than setting it to false, so
        // the field is absent, not present and false.
        if (isHeadOfVersionList != null
                || (storedMetadata != null && storedMetadata.hasIsHeadOfVersionList())) {
            if (getIsHeadOfVersionList()) {
                metadataBuilder.setIsHeadOfVersionList(true);
            } else {
                metadataBuilder.clearIsHeadOfVersionList();
            }
        }
        // The previous version id is written through the getter whenever either source has it, so
        // an override of 0 is stored as 0.
        if (previousVersionFileId != null
                || (storedMetadata != null && storedMetadata.hasPreviousVersionFileId())) {
            metadataBuilder.setPreviousVersionFileId(getPreviousVersionFileId());
        }
        // The snapshot versions pass through their getters, which prefer positive overrides and
        // otherwise keep the stored value.
        if (createdAtSnapshotVersion > 0
                || (storedMetadata != null && storedMetadata.hasCreatedAtSnapshotVersion())) {
            metadataBuilder.setCreatedAtSnapshotVersion(getCreatedAtSnapshotVersion());
        }
        if (deletedAtSnapshotVersion > 0
                || (storedMetadata != null && storedMetadata.hasDeletedAtSnapshotVersion())) {
            metadataBuilder.setDeletedAtSnapshotVersion(getDeletedAtSnapshotVersion());
        }
        if (acl != null || (storedMetadata != null && storedMetadata.hasAcl())) {
            metadataBuilder.setAcl(acl != null ? acl : storedMetadata.getAcl());
        }
        if (retentionLock != null
                || (storedMetadata != null && storedMetadata.hasFileRetentionLock())) {
            metadataBuilder.setFileRetentionLock(retentionLock != null
                    ? retentionLock : storedMetadata.getFileRetentionLock());
        }
        if (encryptionContext != null
                || (storedMetadata != null && storedMetadata.hasEncryptionContext())) {
            metadataBuilder.setEncryptionContext(encryptionContext == null
                    ? storedMetadata.getEncryptionContext() : encryptionContext);
        }
        // The tombstone flag is only ever set to true here, never written as false.
        if (copyFileTombstoneSet || (storedMetadata != null && storedMetadata.getCopyFileTombstone())) {
            metadataBuilder.setCopyFileTombstone(true);
        }
        // The override wins, and the stored id is kept when there is no override.
        if (lastMetadataUpdateByRpcRequestId != null) {
            metadataBuilder.setLastMetadataUpdateByRpcRequestId(lastMetadataUpdateByRpcRequestId);
        } else if (storedMetadata != null && storedMetadata.hasLastMetadataUpdateByRpcRequestId()) {
            metadataBuilder.setLastMetadataUpdateByRpcRequestId(storedMetadata.getLastMetadataUpdateByRpcRequestId());
        }

        // A zero mode means the record has no type, and getTypeFromMode would later reject it.
        // describeOrigin adds the index and key to the message.
        assert metadataBuilder.getPosixAttrs().getMode() != 0
                : "Incomplete metadata of file " + metadataBuilder + " from " + describeOrigin()
                + " in volume " + volumeName.toStringUtf8();

        return metadataBuilder.build();
    }

    /**
     * Gives a readable origin such as a location followed by a decoded file id, or a key debug
     * string for the directory tree. It reports "unknown" when either the location or the key is
     * missing.
     */
    private String describeOrigin() {
        if (metadataLocation == MetadataLocation.UNKNOWN || indexKey == null) {
            return "unknown";
        }
        // File-id-index keys decode to a number. Any other index uses the generic debug form of
        // the key.
        String keyDescription = (metadataLocation == MetadataLocation.FILE_ID_INDEX) ?
                String.valueOf(FileIdKeys.toFileId(indexKey)) : IndexKeys.toDebugString(indexKey);
        return metadataLocation + "/" + keyDescription;
    }

    /**
     * Packs the merged metadata together with every current link, falling back to the obsolete
     * single link when it has not been migrated.
     */
    public MRCDATAMODEL$FileIdIndexEntry toFileIdIndexEntry() {
        MRCDATAMODEL$FileIdIndexEntry$Builder builder =
                MRCDATAMODEL$FileIdIndexEntry.newBuilder().setMetadata(toFileMetadata());
        // Links go into the entry's own repeated fields, not into the metadata proto.
        builder.addAllParentId(getParentIds()).addAllFileName(getFileNames());
        return builder.build();
    }

    public MetadataLocation getMetadataLocation() {
        return metadataLocation;
    }

    public byte[] getIndexKey() {
        return indexKey;
    }

    /**
     * Computes the file-id-index key from the current id, so setId must already have its final
     * value.
     */
    public void moveToFileIdIndex() {
        assert metadataLocation != MetadataLocation.FILE_ID_INDEX : "Cannot move metadata to file id index, " +
                "because it is already there: " + this;
        metadataLocation = MetadataLocation.FILE_ID_INDEX;
        // Replaces any directory-tree key, so the record no longer remembers its directory entry
        // key.
        indexKey = FileIdKeys.toKey(getId());
    }

    /**
     * Allowed only for records located in the directory tree. The location itself stays unchanged.
     */
    public void setDirectoryIndexKey(byte[] indexKey) {
        assert metadataLocation == MetadataLocation.DIRECTORY_TREE_INDEX : "Invalid database index location to " +
                "update directory index key for " + this;
        this.indexKey = indexKey;
    }

    /**
     * For records without a key only, as used after create factories. Loaded records already carry
     * their key.
     */
    public void setMetadataLocationAndKey(MetadataLocation metadataLocation, byte[] key) {
        assert indexKey == null;
        assert metadataLocation != MetadataLocation.UNKNOWN : "Invalid unknown location.";
        this.metadataLocation = metadataLocation;
        indexKey = key;
    }

    /**
     * Two records are equal when their file ids match, whatever their links, overrides or volume.
     */
    @Override
    public boolean equals(Object obj) {
        // With assertions disabled, a non-record argument causes a ClassCastException and a null
        // argument a NullPointerException.
        assert obj instanceof FileMetadataRecord;
        return getId() == ((FileMetadataRecord) obj).getId();
    }

    // static utility methods
    /**
     * Returns a given POSIX file mode with the file type bits replaced by those of the given file type.
     */
    public static int getModeForType(int mode, FileType type) {
        // Returns the mode with its type bits replaced. For example, a permission-only 0644
        // becomes 0644 combined with the directory type bits for DIRECTORY.
        switch (type) {
            case SYMLINK:
                // Symlinks accept only the full permission value, and their existing bits are not
                // cleared before the link type bit is ORed in.
                assert mode == allPermissionBits : "unexpected mode for symlink: " + mode;
                return mode | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber();
            case FILE:
                // Every type bit is cleared with the mask first, so a caller's mode carrying
                // another type is converted rather than mixed.
                return (mode & ~fileTypeMask) | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG.getNumber();
            case DIRECTORY:
                return (mode & ~fileTypeMask) | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber();
            case BLOCK_DEVICE:
                return (mode & ~fileTypeMask) | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFBLK.getNumber();
            case CHARACTER_DEVICE:
                return (mode & ~fileTypeMask) | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFCHR.getNumber();
            case FIFO_FILE:
                return (mode & ~fileTypeMask) | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFIFO.getNumber();
            case SOCKET_FILE:
                return (mode & ~fileTypeMask) | GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFSOCK.getNumber();
            default:
                throw new IllegalArgumentException("unsupported type: " + type);
        }
    }

    /**
     * True only when all bits of the given constant are present in the mode, not just some of
     * them.
     */
    private static boolean hasModeBit(int mode, GlobalTypes$SYSTEM_V_FCNTL bit) {
        return (mode & bit.getNumber()) == bit.getNumber();
    }

    /**
     * Checks each type's full bit pattern in a fixed order and returns the first match.
     */
    public static FileType getTypeFromMode(int mode) {
        // types whose bits contain the bits of other types are checked first
        if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK)) {
            return FileType.SYMLINK;
        } else if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFBLK)) {
            return FileType.BLOCK_DEVICE;
        } else if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFCHR)) {
            return FileType.CHARACTER_DEVICE;
        } else if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFIFO)) {
            return FileType.FIFO_FILE;
        } else if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFSOCK)) {
            return FileType.SOCKET_FILE;
        } else if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFREG)) {
            return FileType.FILE;
        } else if (hasModeBit(mode, GlobalTypes$SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR)) {
            return FileType.DIRECTORY;
        } else {
            // A mode without any type pattern, including 0, is rejected here.
            throw new IllegalArgumentException("Invalid mode " + mode);
        }
    }

    /**
     * Tests bit value 2 of the retention flags. A missing lock gives false.
     */
    public boolean hasRetentionLockFlag() {
        return getFileRetentionLock() != null
               && (getFileRetentionLock().getRetentionFlags() & 2L) != 0;
    }

    /**
     * Returns false for unlinked files, for files without that flag, and for locks with a
     * timestamp of 0 or less.
     */
    public boolean isRetentionExpiredAt(long currentTimeS) {
        if (!hasLinks() || !hasRetentionLockFlag() || getFileRetentionLock().getRetentionTimestampS() <= 0) {
            return false;
        }
        // Strictly earlier counts as expired. For example, timestamp 100 is expired at 101 but not
        // at 100.
        return getFileRetentionLock().getRetentionTimestampS() < currentTimeS;
    }

    /**
     * Lombok's SneakyThrows lets the checked ErrorResponseException leave the method without a
     * throws clause, so callers are not forced to catch it.
     */
    @SneakyThrows
    public void checkTimestamps(long checkAtimeS, long checkCtimeS) {
        // atime is checked before ctime, so when both differ only the atime mismatch is reported.
        // Both report EINVAL with the first link's name.
        if (getAtimeS() != checkAtimeS) throw new ErrorResponseException(
                RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    getFileName().toStringUtf8() + " with atime " + getAtimeS()
                    + " does not have expected atime: " + checkAtimeS));
        if (getCtimeS() != checkCtimeS) throw new ErrorResponseException(
                RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    getFileName().toStringUtf8() + " with ctime " + getCtimeS()
                    + " does not have expected ctime: " + checkCtimeS));
    }

    /**
     * Makes this record the new head of a version list, with prevHead as its predecessor. prevHead
     * must be either unlinked in any version chain or the current head.
     */
    public void insertVersionBefore(FileMetadataRecord prevHead) {
        assert prevHead.getId() != getId()
                : "self-referencing version list entries are forbidden";
        assert (prevHead.getPreviousVersionFileId() == 0)
                || prevHead.getIsHeadOfVersionList()
                : "previous head is part of a version list but not its head: " + prevHead;
        assert !getIsHeadOfVersionList()
                : this + " is already head of version list when inserting before " + prevHead;

        // Example: this record with id 20 and prevHead with id 10 give 20 as head pointing to 10,
        // and 10 is no longer head. prevHead keeps its own previous id.
        this.setHeadOfVersionList(true);
        this.setPreviousVersionFileId(prevHead.getId());
        prevHead.setHeadOfVersionList(false);
    }

    /**
     * This record takes over the head role from originalHead. The new head points at
     * originalHead's predecessor, and originalHead is detached from the list.
     */
    public void spliceVersion(FileMetadataRecord originalHead,
                              FileMetadataRecord versionToRemove) {
        assert originalHead.getId() != getId()
                : "self-referencing version list entries are forbidden";
        assert (originalHead.getPreviousVersionFileId() == 0)
                || originalHead.getIsHeadOfVersionList()
                : "previous head is part of a version list but not its head: " + originalHead;

        assert !getIsHeadOfVersionList();
        // originalHead's predecessor must be exactly versionToRemove.
        assert originalHead.getPreviousVersionFileId() == versionToRemove.getId();

        // Example: head 10 points to 7 (versionToRemove), and this record is 20. Afterwards 20 is
        // head and points to 7, while 10 is neither head nor linked to any predecessor.
        this.setHeadOfVersionList(true);
        this.setPreviousVersionFileId(originalHead.getPreviousVersionFileId());
        originalHead.setHeadOfVersionList(false);
        originalHead.setPreviousVersionFileId(0);
    }

    /**
     * Applies retention changes by policy. The retention timestamp is the policy's default
     * duration added to the current time.
     */
    public void applyRetentionPolicy(POLICIESDATAMODEL$FileRetentionPolicy retentionPolicy) {
        // Only non-directories may use this. A policy without properties leaves any existing lock
        // untouched.
        assert fileType != FileType.DIRECTORY;
        if (retentionPolicy.getPropertyCount() == 0) {
            return;
        }
        // The timestamp stays 0 unless the policy has DELETE_AFTER or RETAIN_UNTIL together with a
        // default duration.
        long retentionTimestampMs = 0L;
        if ((retentionPolicy.getPropertyList()
             .contains(POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty.DELETE_AFTER)
            || retentionPolicy.getPropertyList()
             .contains(POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty.RETAIN_UNTIL))
            && retentionPolicy.hasDefaultRetentionDurationS()) {
            retentionTimestampMs = retentionPolicy.getDefaultRetentionDurationS()
                    + TimeSync.getMillisFromMicros();
        }
        // The flags are the bitwise OR of the numbers of every listed property.
        long retentionFlags = 0;
        for (POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty property
                : retentionPolicy.getPropertyList()) {
            retentionFlags |= property.getNumber();
        }
        // Whenever flag value 1 ends up set, value 0x10 is added as well. For example, if the
        // property numbers were 1 and 4, the flags would become 0x15.
        if ((retentionFlags & 1L) != 0) {
            retentionFlags |= 0x10L;
        }
        // Replaces any previous lock entirely, including flags set by an earlier policy.
        setRetentionLock(retentionFlags, retentionTimestampMs);
    }

    /**
     * Applies the DELETE_AFTER property of a retention policy to a directory.
     */
    public void applyDirectoryRetentionPolicy(POLICIESDATAMODEL$FileRetentionPolicy retentionPolicy) {
        // Directories use only DELETE_AFTER, and any other property in the policy is ignored.
        assert fileType == FileType.DIRECTORY;
        if (retentionPolicy.getPropertyCount() == 0) {
            return;
        }
        // Without DELETE_AFTER, the directory's existing lock is left as it is.
        if (!retentionPolicy.getPropertyList().contains(POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty.DELETE_AFTER)) {
            return;
        }
        // Without a default duration, the lock is stored with timestamp 0.
        long retentionTimestampS = 0L;
        if (retentionPolicy.hasDefaultRetentionDurationS()) {
            retentionTimestampS = retentionPolicy.getDefaultRetentionDurationS()
                                  + TimeSync.getMillisFromMicros();
        }

        // The flags hold only DELETE_AFTER's number, unlike the file variant, which ORs all
        // properties and can add extra bits.
        setRetentionLock(POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty.DELETE_AFTER.getNumber(),
                         retentionTimestampS);
    }


    /**
     * The xattr name checked and removed by the security-capability methods.
     */
    static final ByteString securityCapabilitiesXAttr = ByteString.copyFromUtf8("security.capabilities");
    /**
     * Mode bits checked together with the security.capabilities xattr in hasSecurityCapabilities.
     */
    private static final int securityCapabilityModeBits = 06000;

    /**
     * True when either a mode bit in securityCapabilityModeBits is set or the
     * security.capabilities xattr exists with a non-empty value.
     */
    public boolean hasSecurityCapabilities() {
        return (getMode() & securityCapabilityModeBits) != 0
               || getXAttr(securityCapabilitiesXAttr) != null;
    }

    /**
     * Clears both indicators. The mode is rewritten only when needed, so a record without those
     * bits gets no POSIX builder from this step.
     */
    public void clearSecurityCapabilities() {
        // setMode keeps only the low twelve bits, so clearing these bits keeps the file type
        // unchanged.
        int mode = getMode();
        if ((mode & securityCapabilityModeBits) != 0) {
            setMode(mode & ~securityCapabilityModeBits);
        }
        // an empty value removes the xattr if it exists
        setXAttr(securityCapabilitiesXAttr, ByteString.EMPTY);
    }

    /**
     * Any use as a key in a hash-based collection throws UnsupportedOperationException, even
     * though equals compares by file id.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Starts with the merged proto text, so it also runs toFileMetadata and its mode assertion.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(toFileMetadata().toString());
        // Links are appended in a text-format-like block, because the FileMetadata text does not
        // include them.
        for (MRCLOWLEVEL$HardLink hardLink : getHardLinks()) {
            sb.append("hardlink {\n");
            sb.append("  parent_id: " + hardLink.getParentId() + "\n");
            sb.append("  file_name: \"" + hardLink.getFileName().toStringUtf8() + "\"\n");
            sb.append("}\n");
        }
        sb.append("database_index_location: \"" + getMetadataLocation() + "\"\n");
        return sb.toString();
    }

    /**
     * @param pastTimeS timestamp in time seconds
     * @param futureTimeS timestamp in time seconds
     * @return true if the later of both timestamps is still within the tombstone expiry
     */
    public static boolean isWithinTombstoneExpiry(long pastTimeS, long futureTimeS) {
        // The later of the two timestamps is converted from seconds to milliseconds. If getInMs
        // gives the 48-hour default, a timestamp 24 hours old yields 86,400,000 ms, which is below
        // 172,800,000, so the result is true.
        return (TimeSync.getMillis() - Math.max(pastTimeS, futureTimeS) * 1000L) < tombstoneExpiry.getInMs();

    }
}
