/*
 * Holds one file found for deletion: its ordering key, storage descriptor and size, plus a local
 * file ID taken from the descriptor's global file ID bytes. The key is exposed through KeyedItem.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;

class FileEntry implements KeyedItem {

  private final EntryKey key;
  private final FILEDATAMODEL$FileStorageDescriptor descriptor;
  private final long sizeBytes;
  private final long fileId;

  FileEntry(EntryKey key, FILEDATAMODEL$FileStorageDescriptor descriptor, long sizeBytes) {
    // Negative sizes are rejected only when assertions are enabled.
    assert sizeBytes >= 0;
    this.key = key;
    this.descriptor = descriptor;
    this.sizeBytes = sizeBytes;
    // Decoded once here, so getFileId and toString do not reparse the descriptor.
    this.fileId = new GlobalFileIdBytes(descriptor.getAccessCapability().
        getGlobalFileIdBytes()).getLocalFileId();
  }

  FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
    return descriptor;
  }

  long getSizeBytes() {
    return sizeBytes;
  }

  long getFileId() {
    return fileId;
  }

  @Override
  public EntryKey getKey() {
    return key;
  }

  @Override
  public String toString() {
    return Long.toString(fileId);
  }
}
