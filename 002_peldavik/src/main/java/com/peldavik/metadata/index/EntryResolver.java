/*
 * Resolves file metadata from two indexes: the file id index, keyed by FileIdKeys, and the
 * directory tree index, keyed by parent id and name with or without an inline version. lookupFile
 * and resolveFileEntry start from a file id. If that entry has no inline metadata, they follow its
 * first parent and name back into the tree. The child lookups start from the tree and end in
 * buildResult, which uses the tree entry's inline metadata or, when resolveFile is set, fetches
 * the referenced file id through lookupFileById. When the file id path falls back to the tree, it
 * passes resolveFile as false, so that tree lookup never jumps back into the file id index. Each
 * tree lookup asserts that the index's version mode matches the key layout it builds.
 */
package com.peldavik.metadata.index;

import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.google.protobuf.ByteString;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;

/**
 * Resolves directory tree and file id index entries into FileMetadataRecord. Every result carries
 * nameSpace and pathName, which also label the assertion messages.
 */
public class EntryResolver {

  private final ByteString nameSpace;
  private final ByteString pathName;
  /**
   * Its getVersionMode decides which of the two tree key layouts applies, and it also serves every
   * tree entry read.
   */
  private final DirectoryTreeIndex versionScheme;
  private final FileIdIndex fileIndex;

  public EntryResolver(DirectoryTreeIndex versionScheme, FileIdIndex fileIndex,
      ByteString nameSpace, ByteString pathName) {
    this.versionScheme = versionScheme;
    this.fileIndex = fileIndex;
    this.nameSpace = nameSpace;
    this.pathName = pathName;
  }

  /** Looks up a file by ID. */
  public FileMetadataRecord lookupFile(long fileId, LogSequenceNumber context, ErrorClassifier treeMode,
      boolean resolveFile) {
    // The same key bytes are stored in the returned record by fromFileIdIndexEntry.
    byte[] key = FileIdKeys.toKey(fileId);

    MRCDATAMODEL$FileIdIndexEntry indexEntry = fileIndex.getEntryByKey(key, treeMode);
    if (indexEntry == null) {
      return null;
    }
    return resolveFileEntry(indexEntry, key, context, treeMode, resolveFile);
  }

  /** Resolves a file entry and returns the metadata. */
  public FileMetadataRecord resolveFileEntry(MRCDATAMODEL$FileIdIndexEntry indexEntry,
      byte[] key, LogSequenceNumber context, ErrorClassifier treeMode, boolean resolveFile) {
    // Inline metadata is used directly. Without it, the entry can only point back into the tree
    // through its parent ids and file names.
    if (indexEntry.hasMetadata()) {
      MRCDATAMODEL$FileMetadata fd = indexEntry.getMetadata();
      // A discarded version counts as absent. The assertion requires such metadata to still name a
      // previous version's file id.
      if (fd.getDiscarded()) {
        assert fd.hasPreviousVersionFileId() : pathName.toStringUtf8() + ": " + indexEntry;
        return null;
      }
      return FileMetadataRecord.fromFileIdIndexEntry(indexEntry, key, nameSpace, pathName);
    }

    // When resolution is off, an entry without inline metadata gives null instead of a tree
    // lookup.
    if (!resolveFile) {
      return null;
    }

    DirectoryTreeKeyType vs = versionScheme.getVersionMode();
    // The entry may list several parent ids and names, but only the pair at index 0 is followed.
    assert indexEntry.getFileNameCount() >= 1 && indexEntry.getParentIdCount() >= 1 :
        pathName.toStringUtf8() + ": " + indexEntry;
    long parentId = indexEntry.getParentId(0);
    ByteString name = indexEntry.getFileName(0);
    switch (vs) {
      case WITH_INLINE_VERSION_2X:
        // The hint comes from the obsolete version field and defaults to 1 when the field is
        // unset.
        long versionHint = indexEntry.hasOBSOLETEVersion()
            ? indexEntry.getOBSOLETEVersion()
            : 1L;
        // resolveFile is false here, so a tree entry that only holds a file id resolves to null
        // instead of another file id lookup.
        return lookupChildInlineVersion(
            parentId, name, versionHint, context, treeMode, null/* deletedBy */, /* resolveFile */ false);
      case NO_INLINE_VERSION:
        return lookupChildVersioned(
            parentId, name, context, treeMode, null/* deletedBy */, /* resolveFile */ false, /* ensureTreeIndexEntry */ false);
      // Any mode other than the two handled ones throws.
      default:
        throw new UnsupportedOperationException("Unknown key type: " + vs);
    }
  }

  /** Looks up a single child by name. */
  public FileMetadataRecord lookupChild(long parentId, ByteString name, LogSequenceNumber context,
      ErrorClassifier treeMode, Long deletedBy, boolean ensureTreeIndexEntry) {
    // Always resolves file id references. ensureTreeIndexEntry also makes the later file id lookup
    // use the required variant.
    return lookupChildVersioned(parentId, name, context, treeMode, deletedBy, /* resolveFile */ true, ensureTreeIndexEntry);
  }

  /**
   * Package-private worker for the non-inline key layout. It builds the key from parent id and
   * name only.
   */
  FileMetadataRecord lookupChildVersioned(long parentId, ByteString name, LogSequenceNumber context,
      ErrorClassifier treeMode, Long deletedBy, boolean resolveFile, boolean ensureTreeIndexEntry) {
    assert versionScheme.getVersionMode() == DirectoryTreeKeyType.NO_INLINE_VERSION : pathName.toStringUtf8();
    byte[] key = DirectoryTreeIndexKeys.makeKey(parentId, name);
    MRCDATAMODEL$DirectoryTreeIndexEntry treeEntry;
    if (ensureTreeIndexEntry) {
      // The required variant is used only when ensureTreeIndexEntry is set. The same flag goes on
      // to buildResult as ensureMetadataEntry.
      treeEntry = versionScheme.getEntryByKeyRequired(key, context, treeMode);
    } else {
      treeEntry = versionScheme.getEntryByKey(key, context, treeMode);
    }
    // The entry is filtered against deletedBy. A null result ends the lookup with null before any
    // record is built.
    treeEntry = DirectoryTreeIndex.ifNotDeletedBy(treeEntry, deletedBy);
    return treeEntry == null
        ? null
        : buildResult(treeEntry, key, parentId, name, context, treeMode, resolveFile,
            ensureTreeIndexEntry);
  }

  /** Looks up a single child by name without requiring the tree index entry. */
  public FileMetadataRecord lookupChildFirst(long parentId, ByteString name, LogSequenceNumber context,
      ErrorClassifier treeMode, Long deletedBy, boolean resolveFile) {
    assert versionScheme.getVersionMode() == DirectoryTreeKeyType.NO_INLINE_VERSION : pathName.toStringUtf8();
    byte[] key = DirectoryTreeIndexKeys.makeKey(parentId, name);

    // Unlike lookupChildVersioned, this goes through toResult, so the file id lookup never uses
    // the required variant.
    MRCDATAMODEL$DirectoryTreeIndexEntry treeEntry = DirectoryTreeIndex.ifNotDeletedBy(
        versionScheme.getEntryByKey(key, context, treeMode), deletedBy);
    return treeEntry == null
        ? null
        : toResult(treeEntry, key, parentId, name, context, treeMode, resolveFile);
  }

  /** Looks up a child using an inline version hint. */
  public FileMetadataRecord lookupChildInlineVersion(long parentId, ByteString name,
      long versionHint, LogSequenceNumber context, ErrorClassifier treeMode, Long deletedBy, boolean resolveFile) {
    assert versionScheme.getVersionMode() == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X
        : pathName.toStringUtf8();
    // Check the versioned key first; then the legacy key
    byte[] key = DirectoryTreeIndexKeys.makeVersionedKey(parentId, name, versionHint);
    MRCDATAMODEL$DirectoryTreeIndexEntry treeEntry = DirectoryTreeIndex.ifNotDeletedBy(
        versionScheme.getEntryByKey(key, context, treeMode), deletedBy);
    if (treeEntry == null) {
      // The fallback reuses the same parent, name and hint. key is reassigned, so the record
      // carries whichever key actually matched.
      key = DirectoryTreeIndexKeys.makeLegacyKey(parentId, name, versionHint);
      treeEntry = DirectoryTreeIndex.ifNotDeletedBy(
          versionScheme.getEntryByKey(key, context, treeMode), deletedBy);
    }
    return treeEntry == null
        ? null
        : toResult(treeEntry, key, parentId, name, context, treeMode, resolveFile);
  }

  /** Looks up a file by ID, optionally ensuring the entry exists. */
  private FileMetadataRecord lookupFileById(long metadataId, boolean ensureMetadataEntry,
      ErrorClassifier treeMode) {
    // A file id of zero or less means no file is referenced. An unset protobuf fileId reads as 0,
    // so a tree entry without one ends here.
    if (metadataId <= 0) {
      return null;
    }

    byte[] fileKey = FileIdKeys.toKey(metadataId);
    MRCDATAMODEL$FileIdIndexEntry indexEntry;
    // The required variant is chosen only on the lookupChild path with ensureTreeIndexEntry set.
    // Every other caller passes false.
    if (ensureMetadataEntry) {
      indexEntry = fileIndex.getEntryByKeyRequired(fileKey, treeMode);
    } else {
      indexEntry = fileIndex.getEntryByKey(fileKey, treeMode);
    }

    if (indexEntry == null) {
      return null;
    }

    if (indexEntry.hasMetadata()) {
      MRCDATAMODEL$FileMetadata fd = indexEntry.getMetadata();
      if (fd.getDiscarded()) {
        assert fd.hasPreviousVersionFileId() : pathName.toStringUtf8() + ": " + indexEntry;
        return null;
      }
      return FileMetadataRecord.fromFileIdIndexEntry(indexEntry, fileKey, nameSpace, pathName);
    }
    // Unlike resolveFileEntry, an entry without inline metadata is not followed back into the
    // tree; it simply yields null.
    return null;
  }

  /** Converts a tree index entry into file metadata. */
  public FileMetadataRecord toResult(MRCDATAMODEL$DirectoryTreeIndexEntry treeEntry, byte[] treeIndexKey,
      long parentId, ByteString name, LogSequenceNumber context, ErrorClassifier treeMode, boolean resolveFile) {
    // Fixes ensureMetadataEntry to false, so callers outside the class never force the file id
    // entry to exist.
    return buildResult(treeEntry, treeIndexKey, parentId, name, context, treeMode,
        resolveFile, /* ensureMetadataEntry */ false);
  }

  /** Builds file metadata from an entry and resolves file references if needed. */
  private FileMetadataRecord buildResult(MRCDATAMODEL$DirectoryTreeIndexEntry treeEntry,
      byte[] treeIndexKey, long parentId, ByteString name, LogSequenceNumber context,
      ErrorClassifier treeMode, boolean resolveFile, boolean ensureMetadataEntry) {
    FileMetadataRecord newEntry = null;
    // Inline metadata takes precedence. The assertions require that it is not discarded and that
    // no file id is stored alongside it.
    if (treeEntry.hasMetadata()) {
      // entry includes the metadata inline
      assert !treeEntry.getMetadata().getDiscarded()
          : pathName.toStringUtf8() + ": " + treeEntry;
      assert !treeEntry.hasFileId() : pathName.toStringUtf8() + ": " + treeEntry;
      newEntry = FileMetadataRecord.fromDirectoryTreeIndexEntry(treeEntry, treeIndexKey, parentId, name, nameSpace, pathName);
    } else if (resolveFile) {
      // entry only references the file id; resolve it via the file id index
      newEntry = lookupFileById(treeEntry.getFileId(), ensureMetadataEntry, treeMode);
    }

    // Null when the tree entry has no inline metadata and resolveFile is false, or when the file
    // id lookup found nothing usable.
    if (newEntry == null) {
      return null;
    }

    // The tree entry's request ids are copied onto the record even when its metadata came from the
    // file id index, replacing any values the record already held.
    if (treeEntry.hasDeletedByRpcRequestId()) {
      newEntry.setDeletedByRpcRequestId(treeEntry.getDeletedByRpcRequestId());
    }

    if (treeEntry.hasCreatedByRpcRequestId()) {
      newEntry.setCreatedByRpcRequestId(treeEntry.getCreatedByRpcRequestId());
    }
    return newEntry;
  }
}
