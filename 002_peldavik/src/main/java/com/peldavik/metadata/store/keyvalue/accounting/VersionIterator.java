/*
 * Iterates directory tree entries between two keys and yields one VersionedEntry per run of
 * consecutive entries sharing parent id and name. The chosen entry is the last in the run whose
 * version is not above maxVersion. fetchGroup collects one run into pending and parks the first
 * entry of the next run in carry. fillPending discards runs whose chosen entry is missing or a
 * tombstone, until a visible one or the end of the cursor. remaining caps how many entries
 * nextVersion may return.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.metadata.store.IndexIterator;
import com.peldavik.metadata.accounting.IndexKeyConstants;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * iterates over directory tree entries and returns, per parent and name, the
 * latest version not newer than the given version unless it is a tombstone
 */
public class VersionIterator implements IndexIterator {
  private final IndexKeyConstants index;
  private final Cursor cursor;
  /**
   * Decremented by each nextVersion. hasNext turns false at 0 even if runs remain.
   */
  private int remaining;
  private final long maxVersion;

  private final ByteString fileName;
  /**
   * Holds the current run in cursor order. It is cleared after each nextVersion so the next run
   * can load.
   */
  private final List pending;
  /**
   * Holds the first entry of the following run, read while detecting the end of the current one.
   */
  private VersionedEntry carry;

  public VersionIterator(ByteString fileName, IndexKeyConstants index, byte[] startKey,
      byte[] endKey, int remaining, long maxVersion) {
    this.fileName = fileName;
    this.pending = new ArrayList();
    this.index = index;
    this.maxVersion = maxVersion;
    this.cursor = index.getDatabase().newCursor(index.getCurrentVersion(), null, startKey, endKey, true);
    this.remaining = remaining;
  }

  @Override
  public boolean hasNext() {
    fillPending();
    return !pending.isEmpty() && remaining > 0;
  }

  public VersionedEntry nextVersion() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    assert !pending.isEmpty();
    remaining--;
    // pending passed the visibility check in fillPending, so this selection is non-null and not a
    // tombstone.
    VersionedEntry nextVersion = selectVersion(pending, maxVersion);
    pending.clear();
    return nextVersion;
  }

  @Override
  public byte[] currentKey() {
    fillPending();
    if (!pending.isEmpty()) {
      VersionedEntry entry = (VersionedEntry) pending.get(0);
      // Built from the first entry of the pending run, which precedes the returned version in
      // cursor order.
      return DirectoryTreeIndexKeys.makeVersionedKey(
          entry.getParentId(), entry.getFileName(), entry.getVersion());
    }
    return null;
  }

  @Override
  public void close() {
    cursor.close();
    pending.clear();
    carry = null;
  }

  private void fillPending() {
    // Keeps loading runs until one has a visible version or the cursor yields nothing.
    while (pending.isEmpty()) {
      fetchGroup();
      if (pending.isEmpty()) {
        return;
      }
      // Example: versions 2, 5 and 9 with maxVersion 1 select nothing, so the run is dropped; with
      // maxVersion 6, version 5 is selected and kept unless it is a tombstone.
      if (!hasVisibleVersion(pending, maxVersion)) {
        pending.clear();
      }
    }
  }

  private void fetchGroup() {
    if (!pending.isEmpty()) {
      return;
    }
    // The parked entry opens the new run before any further cursor reads.
    if (carry != null) {
      pending.add(carry);
      carry = null;
    }
    while (cursor.hasNext()) {
      CursorEntry cursorEntry = cursor.nextEntry();
      // Entries that do not convert are skipped and never start or end a run.
      VersionedEntry entry = index.toVersionedEntry(cursorEntry, null, null, false, null);
      if (entry == null) {
        continue;
      }

      if (!pending.isEmpty()) {
        // A change of parent id or name ends the run. That entry waits in carry for the next call.
        if (entry.getParentId() != ((VersionedEntry) pending.get(0)).getParentId()
            || !entry.getFileName().equals(((VersionedEntry) pending.get(0)).getFileName())) {
          carry = entry;
          return;
        }
      }
      pending.add(entry);
    }
  }

  private static VersionedEntry selectVersion(List versions, long maxVersion) {
    assert !versions.isEmpty();
    // Return the last version <= the requested version.
    for (int i = versions.size() - 1; i >= 0; i--) {
      if (((VersionedEntry) versions.get(i)).getVersion() <= maxVersion) {
        return (VersionedEntry) versions.get(i);
      }
    }
    return null;
  }

  private static boolean hasVisibleVersion(List versions, long maxVersion) {
    VersionedEntry entry = selectVersion(versions, maxVersion);
    if (entry == null) {
      return false;
    }
    return !entry.isTombstone();
  }

  @Override
  public Object next() {
    return nextVersion();
  }
}
