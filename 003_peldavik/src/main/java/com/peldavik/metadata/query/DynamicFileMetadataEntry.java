/*
 * Query entry over a raw dynamic file metadata row, with the file id decoded from the row key. The
 * value is parsed only when getDynamicMetadata is first called, then cached together with that id
 * in the inherited fileEntry field.
 */
package com.peldavik.metadata.query;

import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;

class DynamicFileMetadataEntry extends QueryEntry {
  
  private final DirectoryTreeRow entry;

  DynamicFileMetadataEntry(DirectoryTreeRow entry, MetadataSession session) {
    super(FileIdKeys.toFileId(entry.getKey()), session);
    this.entry = entry;
  }

  @Override
  public FileEntry getDynamicMetadata() {
    if (fileEntry == null) {
      fileEntry = new FileEntry(
          fileId,
          entry.parseValue(MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance()));
    }
    return fileEntry;
  } 
}
