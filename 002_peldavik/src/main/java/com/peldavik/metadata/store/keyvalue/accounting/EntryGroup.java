/*
 * Accumulates the keys of consecutive directory tree entries that share one parent id and file
 * name, and keeps the entry with the highest version seen.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntryGroup {
  /**
   * Keys are kept in the order they were added. lastKey returns the final one, which is not
   * necessarily the highest version.
   */
  private final List keys;
  private long maxVersion;
  private MRCDATAMODEL$DirectoryTreeIndexEntry latestEntry;
  private long parentId;
  private ByteString fileName;

  EntryGroup(byte[] firstKey, long firstVersion, long firstParentId,
      ByteString fileName, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
    this.maxVersion = firstVersion;
    this.parentId = firstParentId;
    this.fileName = fileName;
    this.latestEntry = entry;
    keys = new ArrayList();
    keys.add(firstKey);
  }

  final boolean addIfSameGroup(byte[] key, long version, long parentId,
      ByteString fileName, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
    // Version plays no part in membership; only parent id and name decide whether an entry joins.
    if (this.parentId != parentId || !this.fileName.equals(fileName)) {
      return false;
    }
    keys.add(key);
    // The comparison is strict, so for versions 3, 5, 5 the entry of the first version 5 is kept.
    if (version > this.maxVersion) {
      this.maxVersion = version;
      this.latestEntry = entry;
    }

    return true;
  }

  public Collection getKeys() {
    return keys;
  }

  public long getParentId() {
    return this.parentId;
  }

  public ByteString getFileName() {
    return this.fileName;
  }

  public MRCDATAMODEL$DirectoryTreeIndexEntry getLatestEntry() {
    return this.latestEntry;
  }

  final byte[] lastKey() {
    return (byte[]) keys.get(keys.size() - 1);
  }
}
