/*
 * Reads a directory tree cursor in key order and groups consecutive entries that share parent id
 * and name, ignoring version, into EntryGroup batches. nextGroup keeps the group being built in
 * currentGroup between calls. A group is returned only when the first entry of a different group
 * arrives, which then seeds the new currentGroup, or when the cursor runs out. limit caps how many
 * groups are closed at such boundaries. lastKey records the last key of the group just returned,
 * and is null once the source is exhausted. Cursor RuntimeExceptions come out as
 * ErrorResponseException, and @SneakyThrows lets them propagate without a throws clause.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import lombok.SneakyThrows;

/**
 * reads directory tree entries and groups consecutive entries with the same
 * parent and file name, delivering one group per call
 */
public class BatchReader implements AutoCloseable {

  /**
   * A null marker. When getLastKey returns it, the cursor has been drained.
   */
  public static final byte[] EMPTY_KEY = null;

  private final Cursor source;
  /**
   * Decremented only when a group is closed by a boundary. The final group flushed at the end of
   * the cursor does not count.
   */
  private long limit;
  private EntryGroup currentGroup;
  private byte[] lastKey;

  public BatchReader(Cursor source, long limit) {
    this.source = source;
    this.limit = limit;
  }

  @SneakyThrows
  public boolean hasNext() {
    boolean isSourceEmpty;
    try {
      isSourceEmpty = !source.hasNext();
    } catch (RuntimeException e) {
      // An ErrorResponseException wrapped by the cursor is rethrown as is. Any other runtime
      // failure is wrapped in a new one.
      if (e.getCause() instanceof ErrorResponseException) {
        throw (ErrorResponseException) e.getCause();
      } else {
        throw new ErrorResponseException(e);
      }
    }
    // Nothing is left in the cursor or the buffer, so the resume key is cleared here as well.
    if (isSourceEmpty && currentGroup == null) {
      lastKey = EMPTY_KEY;
    }

    // Example: with limit 0 this is false even though entries remain, so iteration stops with the
    // last buffered group unread.
    return (!isSourceEmpty || currentGroup != null) && limit > 0;
  }

  @SneakyThrows
  public EntryGroup nextGroup() {
    CursorEntry entry;
    long version;
    long parentId;
    byte[] key;
    try {
      // key always holds the last key added to currentGroup, so it can be reported as lastKey when
      // that group is handed out.
      key = (currentGroup == null) ? EMPTY_KEY : currentGroup.lastKey();
      while (source.hasNext() && limit > 0) {
        entry = source.nextEntry();
        byte[] entryKey = entry.getKey();
        version = DirectoryTreeIndexKeys.parseVersion(entryKey);
        parentId = DirectoryTreeIndexKeys.parseParentId(entryKey);
        ByteString fileName = DirectoryTreeIndexKeys.parseNameWithoutVersion(entryKey);

        // The first entry seen only seeds a group. Nothing can be returned until a later entry or
        // the end of the cursor closes it.
        if (currentGroup == null) {
          currentGroup = new EntryGroup(entryKey, version, parentId, fileName,
              entry
                  .parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance()));
          key = entryKey;
          continue;
        }

        // Each entry's value is parsed as a DirectoryTreeIndexEntry before the group check,
        // whether it joins this group or starts the next.
        if (!currentGroup.addIfSameGroup(entryKey, version, parentId, fileName,
            entry
                .parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance()))) {
          EntryGroup result = currentGroup;
          currentGroup = new EntryGroup(entryKey, version, parentId, fileName,
              entry
                  .parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance()));
          // the last key of the returned group
          lastKey = key;
          limit--;
          return result;
        }
        key = entryKey;
      }

      // End of cursor: the buffered group is flushed and currentGroup is cleared, so the next
      // hasNext returns false.
      if (!source.hasNext()) {
        lastKey = EMPTY_KEY;
        if (currentGroup != null) {
          EntryGroup result = currentGroup;
          currentGroup = null;
          return result;
        }
      }
      // Reached when the loop stopped on limit with entries still pending, or when neither the
      // cursor nor the buffer had anything.
      return null;
    } catch (RuntimeException e) {
      if (e.getCause() instanceof ErrorResponseException) {
        throw (ErrorResponseException) e.getCause();
      } else {
        throw new ErrorResponseException(e);
      }
    }
  }

  @Override
  public void close() {
    source.close();
  }

  public byte[] getLastKey() {
    return lastKey;
  }
}
