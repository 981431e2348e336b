/*
 * Walks a cursor forward from a start key and yields VersionedEntry objects whose name, with the
 * version stripped, equals the start key's name. hasNext prefetches one match into nextEntry, and
 * nextItem hands it over and clears it so the following fetch moves on. The first constructor
 * carries a context and applies no version limit. The second has no context, admits only versions
 * up to snapshotVersion, and may ask store.toVersionedEntry to include deleted entries.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.store.IndexIterator;
import com.peldavik.metadata.accounting.IndexKeyConstants;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;

import java.util.NoSuchElementException;

/**
 * iterates over the entries carrying one file or dir name
 */
public class EntryIterator implements IndexIterator {
  private final IndexKeyConstants store;
  private final Cursor cursor;
  private final long snapshotVersion;
  private final LogSequenceNumber context;
  private VersionedEntry nextEntry;
  private final ByteString targetName;
  private final ErrorClassifier treeMode;
  private final Long parentIdHint;
  /**
   * It is false for the context constructor and taken from the caller in the other. It is passed
   * on to every toVersionedEntry call.
   */
  private boolean includeDeleted;

  public EntryIterator(IndexKeyConstants store, byte[] currentKey, long snapshotVersion,
      LogSequenceNumber context, Long parentIdHint, boolean resolveParent, ErrorClassifier treeMode) {
    this.store = store;
    this.treeMode = treeMode;
    this.snapshotVersion = snapshotVersion;
    this.context = context;
    this.parentIdHint = parentIdHint;
    this.includeDeleted = false;

    targetName = DirectoryTreeIndexKeys.parseNameWithoutVersion(currentKey);
    // The cursor starts at currentKey with no end key. Entries with other names are skipped rather
    // than ending the scan.
    cursor = store.getDatabase().newCursor(store.getCurrentVersion(), context, currentKey, null, resolveParent);
  }

  public EntryIterator(IndexKeyConstants store, byte[] currentKey, long snapshotVersion,
      boolean includeDeleted, Long parentIdHint, boolean resolveParent, ErrorClassifier treeMode) {
    this.store = store;
    this.treeMode = treeMode;
    this.snapshotVersion = snapshotVersion;
    this.context = null;
    this.parentIdHint = parentIdHint;
    this.includeDeleted = includeDeleted;
    targetName = DirectoryTreeIndexKeys.parseNameWithoutVersion(currentKey);
    // `context` here reads the field just set to null, so this cursor is opened without a context.
    cursor = store.getDatabase().newCursor(store.getCurrentVersion(), context, currentKey, null, resolveParent);
  }

  @Override
  public boolean hasNext() {
    fetchNext();
    return nextEntry != null;
  }

  public VersionedEntry nextItem() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    assert nextEntry != null;
    VersionedEntry next = nextEntry;
    nextEntry = null;
    return next;
  }

  @Override
  public void close() {
    cursor.close();
  }

  @Override
  public byte[] currentKey() {
    // Not supported by this iterator. Callers must not rely on it for resume positions.
    throw new UnsupportedOperationException();
  }

  private void fetchNext() {
    // A prefetched entry is kept, so repeated hasNext calls do not consume more of the cursor.
    if (nextEntry != null) {
      return;
    }

    while (cursor.hasNext()) {
      CursorEntry entry = cursor.nextEntry();
      // toVersionedEntry may return null. Such entries are skipped and the scan continues.
      VersionedEntry en = store.toVersionedEntry(entry, context, parentIdHint, includeDeleted, treeMode);
      // Without a context only versions up to the snapshot version qualify.
      if (en != null && en.getFileName().equals(targetName)
          && (context != null || en.getVersion() <= snapshotVersion)) {
        nextEntry = en;
        break;
      }
    }
  }

  @Override
  public Object next() {
    return nextItem();
  }
}
