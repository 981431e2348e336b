/*
 * Query entry over one raw file error row, with the file id decoded from the row key by
 * ErrorDetailsIndex. The error details are parsed from the value on first request and cached in
 * the inherited errorDetails field.
 */
package com.peldavik.metadata.query;

import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.metadata.attributes.ErrorDetailsIndex;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;

class FileErrorEntry extends QueryEntry {
  
  private final DirectoryTreeRow entry;

  FileErrorEntry(DirectoryTreeRow entry, MetadataSession session) {
    super(ErrorDetailsIndex.fileIdFromKey(entry.getKey()), session);
    this.entry = entry;
  }

  @Override
  public MRCDATAMODEL$FileErrorDetails getErrorDetails() {
    if (errorDetails == null) {
      errorDetails = entry.parseValue(
          MRCDATAMODEL$FileErrorDetails.getDefaultInstance());
    }
    return errorDetails;
  }

}
