package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;

/**
 * Builds the entries the volume store writes into the directory tree and file id indexes.
 */
public final class IndexEntryFactory {

    private IndexEntryFactory() {
    }

    /** Back pointer of a file kept in the file id index: its one parent and name. */
    public static MRCDATAMODEL$FileIdIndexEntry fileIdEntry(long parentId, ByteString name) {
        return MRCDATAMODEL$FileIdIndexEntry.newBuilder().addParentId(parentId).addFileName(name).build();
    }

    /** Back pointer of a directory, with the snapshot version it was created at. */
    public static MRCDATAMODEL$FileIdIndexEntry directoryFileIdEntry(long parentId, ByteString name, long snapshotVersion) {
        return fileIdEntry(parentId, name).toBuilder().setCreatedAtSnapshotVersion(snapshotVersion).build();
    }

    /** Back pointer on a versioned (2.x) tree, naming the row version of the link. */
    public static MRCDATAMODEL$FileIdIndexEntry versionedFileIdEntry(long parentId, ByteString name, long version) {
        return fileIdEntry(parentId, name).toBuilder().setOBSOLETEVersion(version).build();
    }

    public static MRCDATAMODEL$FileIdIndexEntry fileIdEntryWithMetadata(MRCDATAMODEL$FileMetadata metadata) {
        return MRCDATAMODEL$FileIdIndexEntry.newBuilder().setMetadata(metadata).build();
    }

    /** Stand-in for a version of a file that was removed from a version list. */
    public static MRCDATAMODEL$FileIdIndexEntry previousVersionEntry(long previousVersionFileId, long deletedAtSnapshotVersion) {
        return MRCDATAMODEL$FileIdIndexEntry.newBuilder().setMetadata(MRCDATAMODEL$FileMetadata.newBuilder()
                .setDiscarded(true).setPreviousVersionFileId(previousVersionFileId)
                .setDeletedAtSnapshotVersion(deletedAtSnapshotVersion)).build();
    }

    public static MRCDATAMODEL$FileIdIndexEntry withPreviousVersion(MRCDATAMODEL$FileIdIndexEntry entry,
            long previousVersionFileId, boolean isHead) {
        return entry.toBuilder().setMetadata(entry.getMetadata().toBuilder()
                .setPreviousVersionFileId(previousVersionFileId).setIsHeadOfVersionList(isHead)).build();
    }

    private static MRCDATAMODEL$DirectoryTreeIndexEntry$Builder created(Long createdByRpcRequestId) {
        MRCDATAMODEL$DirectoryTreeIndexEntry$Builder entry = MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder();
        if (createdByRpcRequestId != null) {
            entry.setCreatedByRpcRequestId(createdByRpcRequestId);
        }
        return entry;
    }

    /** A tree entry holding the file's metadata inline. */
    public static MRCDATAMODEL$DirectoryTreeIndexEntry directoryTreeEntry(MRCDATAMODEL$FileMetadata metadata,
            Long createdByRpcRequestId) {
        return created(createdByRpcRequestId).setMetadata(metadata).build();
    }

    public static MRCDATAMODEL$DirectoryTreeIndexEntry directoryTreeEntryWithDeleted(MRCDATAMODEL$FileMetadata metadata,
            Long createdByRpcRequestId, Boolean deleted) {
        MRCDATAMODEL$DirectoryTreeIndexEntry$Builder entry = created(createdByRpcRequestId).setMetadata(metadata);
        if (deleted != null) {
            entry.setDeleted(deleted);
        }
        return entry.build();
    }

    /** A tree entry pointing to metadata kept in the file id index. */
    public static MRCDATAMODEL$DirectoryTreeIndexEntry fileIdLink(long fileId, Long createdByRpcRequestId) {
        return created(createdByRpcRequestId).setFileId(fileId).build();
    }

    /** The entry left behind at the old name of a file moved by the request. */
    public static MRCDATAMODEL$DirectoryTreeIndexEntry movedEntry(FileMetadataRecord file, long requestId) {
        return MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder().setFileId(file.getId()).setDeleted(true)
                .setDeletedByRpcRequestId(requestId).build();
    }

    /** Marks the current row version of a name that has no content at that version. */
    public static MRCDATAMODEL$DirectoryTreeIndexEntry currentVersionMarker() {
        return MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder().setDeleted(true).build();
    }

    public static MRCDATAMODEL$DirectoryTreeIndexEntry copyOf(MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
        return entry.toBuilder().build();
    }

    /** The new file becomes the head of the version list, the old one its predecessor. */
    public static void markReplaced(FileMetadataRecord newFile, FileMetadataRecord oldFile, long snapshotVersion) {
        newFile.insertVersionBefore(oldFile);
        newFile.setCreatedAtSnapshotVersion(snapshotVersion);
    }
}
