/*
 * Path entry carrying the index keys and directory flag that drive resumable listing.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;

class DirectoryEntry extends PathEntry {

  byte[] parentKey;
  boolean isDirectory;
  byte[] directoryKey;

  DirectoryEntry(long id, ByteString path, ByteString parentPath) {
    super(id, path, parentPath);
  }
}
