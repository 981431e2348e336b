/*
 * Immutable pairing of a path with the metadata records resolved for it.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;

class ResolvedPath {

  final ByteString path;
  final FileMetadataRecord[] records;

  ResolvedPath(ByteString path, FileMetadataRecord[] records) {
    this.path = path;
    this.records = records;
  }

}
