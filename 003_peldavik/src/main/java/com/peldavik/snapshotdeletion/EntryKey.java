/*
 * Wraps raw key bytes with the KeyComparator that orders them, so keys sort by that comparator and
 * not by array identity; toString decodes the bytes as UTF-8 for display.
 */
package com.peldavik.snapshotdeletion;

import com.google.protobuf.ByteString;
import com.peldavik.storage.keys.KeyComparator;

class EntryKey implements Comparable {
  private final byte[] keyBytes;
  private final KeyComparator comparator;

  public EntryKey(byte[] keyBytes, KeyComparator comparator) {
    this.keyBytes = keyBytes;
    this.comparator = comparator;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  public int compareKeys(EntryKey other) {
    return comparator.compare(keyBytes, other.keyBytes);
  }

  @Override
  public String toString() {
    return ByteString.copyFrom(keyBytes).toStringUtf8();
  }

  @Override
  public int compareTo(Object other) {
    // Casting means comparing against any other type throws ClassCastException.
    return compareKeys((EntryKey) other);
  }
}
