/*
 * Walks directory tree entries in cursor order and deletes versions that no snapshot still needs.
 * deleteNext keeps one look-ahead entry in pendingEntry and hands the current and next entries to
 * processPair. processPair runs each decision in its own transaction and retries until it commits.
 * A version is removed when the next entry has the same parent and name and no retained snapshot
 * version falls between them. Removing a version's metadata may also delete the file when its link
 * count reaches zero. initialize must run before the first deleteNext, since the retention checks
 * need snapshotVersions and latestSnapshot.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.db.transaction.MetadataException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.transaction.Transaction;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * walks the directory tree entries of a volume and deletes versions of files
 * and dirs that are no longer retained by any snapshot
 */
public class SnapshotDeleter implements AutoCloseable {

  private static final ByteString SNAPSHOT_DIR_NAME =
      ByteString.copyFromUtf8(".snapshots");

  protected final MetadataSession volume;
  protected final Cursor cursor;
  /**
   * Filled once by initialize and only read afterwards.
   */
  private final Set snapshotVersions;
  protected CursorEntry pendingEntry;
  /**
   * The value -1 means not computed yet. processPair sets it on the first entry to the lowest
   * snapshot version of at least 1, or to latestSnapshot if there is none.
   */
  protected long minRetained;
  protected long latestSnapshot;

  public SnapshotDeleter(MetadataSession volume, Cursor cursor) {
    this.volume = volume;
    this.cursor = cursor;
    snapshotVersions = new HashSet();
    minRetained = -1;
    latestSnapshot = -1;
  }

  public void initialize() {
    // Get all snapshots to retain.
    for (MRCMANAGEMENT$VolumeSnapshot snap
        : (Collection<MRCMANAGEMENT$VolumeSnapshot>) volume.getSnapshots()) {
      assert snap != null;
      snapshotVersions.add(snap.getVersion());
    }
    latestSnapshot = volume.getSnapshotVersion();
  }

  public boolean isFinished() throws ErrorResponseException {
    // Finished only when no look-ahead entry is held and the cursor is empty.
    return pendingEntry == null && !cursor.hasNext();
  }

  public DeletedFile deleteNext() throws ErrorResponseException {
    assert !isFinished() : "Can't delete next snapshot file. Already finished.";
    CursorEntry currentEntry;
    // A look-ahead entry left by the previous call becomes the current entry, so it is processed
    // before new cursor entries.
    if (pendingEntry != null) {
      currentEntry = pendingEntry;
      pendingEntry = null;
    } else {
      currentEntry = cursor.nextEntry();
    }

    // The next entry is read here so that the supersede check can compare the two.
    if (cursor.hasNext()) {
      pendingEntry = cursor.nextEntry();
    }

    DeletionResult resultPair = processPair(currentEntry, pendingEntry);

    // After a deletion the result carries null here, so the look-ahead entry is dropped and the
    // next call starts from a fresh cursor entry.
    pendingEntry = resultPair.getNextEntry();
    return resultPair.getDeletedFile();
  }

  protected DeletionResult processPair(CursorEntry currentEntry,
      CursorEntry nextEntry) {
    DeletionResult result = null;
    // Each attempt begins a new transaction and session. A MetadataException repeats the whole
    // attempt with the same entries.
    while (true) {
      try {
        final Transaction transaction = Transaction.begin();
        final MetadataSession session = volume.newSession(
            IsolationMode.ISOLATED, transaction);

        long version = DirectoryTreeIndexKeys.parseVersion(currentEntry.getKey());

        if (minRetained == -1) {
          // Computed once, on the first processed entry.
          minRetained = firstSnapshotAtLeast(1);
        }

        // Versions equal to a snapshot version or to latestSnapshot are kept. Example: with
        // snapshots {4, 9} and latestSnapshot 12, versions 4 and 12 are kept, while 6 maps to 9
        // and 15 maps to 12, so both are examined.
        if (firstSnapshotAtLeast(version) != version) {
          result = processVersions(currentEntry, nextEntry, minRetained, session);
        }

        session.commit();
        transaction.end();
        break;
      } catch (final MetadataException exc) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Transaction aborted", exc);
      }
    }
    // A skipped or kept version yields no deleted file and keeps the look-ahead entry.
    return result != null ? result : new DeletionResult(null, nextEntry);
  }

  private DeletionResult processVersions(CursorEntry currentEntry, CursorEntry nextEntry,
      long minRetained, MetadataSession session) {
    // An entry that does not convert is left alone, along with the protected parent 0, id 1 and
    // .snapshots cases below.
    VersionedEntry currentVersion = session.toVersionedEntry(currentEntry);
    if (currentVersion == null) {
      return new DeletionResult(null, nextEntry);
    } else if (currentVersion.getParentId() == 0L
        || (currentVersion.getMetadata() != null && currentVersion.getMetadata().getId() == 1L)
        || (currentVersion.getParentId() == 1L && currentVersion.getFileName().equals(SNAPSHOT_DIR_NAME))) {
      // versions of the root directory and of the snapshot directory (.snapshots) are never deleted
      return new DeletionResult(null, nextEntry);
    }

    if (nextEntry != null) {
      VersionedEntry nextVersion = session.toVersionedEntry(nextEntry);
      if (nextVersion == null) {
        return new DeletionResult(null, nextEntry);
      }

      // The check asks whether any snapshot version lies in [current+1, next). Example: current 3,
      // next 7 and snapshots {5} gives 5, not 7, so version 3 stays; with snapshots {8} the result
      // is 7, so version 3 goes.
      if (currentVersion.getParentId() == nextVersion.getParentId()
          && currentVersion.getFileName().equals(nextVersion.getFileName())
          && (nextVersion.getVersion()
              == findRetainedVersion(currentVersion.getVersion() + 1, nextVersion.getVersion()))) {
        // The next entry supersedes this version, so this version can be deleted.
        // Move the newer entry if necessary.
        if (nextVersion.isMoved()) {
          // A moved successor is rewritten with minRetained before the older version is dropped.
          session.moveEntry(nextVersion, minRetained, nextEntry);
        } else if (nextVersion.isTombstone()) {
          // A tombstone successor is removed as well, since the version it hides is being deleted.
          session.removeKey(nextEntry.getKey());
        }

        DeletedFile fileInfo = null;
        if (currentVersion.getMetadata() != null) {
          fileInfo = deleteFile(currentVersion, session);
        }

        // The tree key of the superseded version is removed in all cases, even when it carried no
        // metadata.
        session.removeKey(currentEntry.getKey());

        return new DeletionResult(fileInfo, null);
      }
    }

    // Otherwise -- we don't know yet.
    return new DeletionResult(null, nextEntry);
  }

  private DeletedFile deleteFile(VersionedEntry deletedFileVersion,
      MetadataSession session) {
    FileMetadataRecord meta;
    try {
      meta = session.createFile(deletedFileVersion.getParentId(),
          deletedFileVersion.getFileName(),
          deletedFileVersion.getVersion(),
          null);
    } catch (ErrorResponseException e){
      // A failed lookup is treated like a missing file, so nothing is deleted for this version.
      meta = null;
    }
    if (meta == null) {
      return null;
    }
    // The reference count is set one below the current link count, and hasNoLinks is checked after
    // this decrement.
    meta.setReferenceCount(meta.getNlinks() - 1);
    if (meta.hasNoLinks()) {
      DeletedFile fileInfo = null;
      FileEntry fileInfoDynamic = null;
      boolean hasError = false;
      // Only regular files yield a DeletedFile with their attributes. Other types are still
      // deleted but return null.
      if (meta.getType() == FileType.FILE) {
        fileInfoDynamic = session.getFileAttributes(meta.getId());
        hasError = session.hasFileError(meta.getId());
        fileInfo = new DeletedFile(
            deletedFileVersion.getPayload(), meta, fileInfoDynamic);
      }
      // The record is removed first, then the file is deleted with its attributes and the error
      // flag.
      session.deleteFileRecord(meta);
      session.deleteFile(meta, fileInfoDynamic, hasError);
      return fileInfo;
    } else {
      // The file still has links, so only its lowered count is stored.
      session.updateFile(meta);
    }

    return null;
  }

  protected long firstSnapshotAtLeast(long lowerLimit) {
    assert latestSnapshot > -1
        : "call initialize()";
    // Searches from lowerLimit up to latestSnapshot. The assertion catches calls made before
    // initialize.
    return findRetainedVersion(lowerLimit, latestSnapshot);
  }

  /**
   * Linear search for the first snapshot version in [from, to). It returns to when none exists, or
   * immediately when from >= to.
   */
  protected long findRetainedVersion(long from, long to) {
    for (long version = from; version < to; version++) {
      if (snapshotVersions.contains(version)) {
        return version;
      }
    }
    return to;
  }

  @Override
  public void close() {
    cursor.close();
  }
}
