/*
 * Read accessors implemented by MRCDATAMODEL$FileIdIndexEntry, letting code read the repeated
 * parentId and fileName fields as a list or by index, and check whether the optional version and
 * metadata fields are present before reading them.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface MRCDATAMODEL$FileIdIndexEntryOrBuilder extends
    MessageOrBuilder {

  List getParentIdList();
  int getParentIdCount();
  long getParentId(int index);

  List getFileNameList();
  int getFileNameCount();
  ByteString getFileName(int index);

  boolean hasOBSOLETEVersion();
  long getOBSOLETEVersion();

  boolean hasCreatedAtSnapshotVersion();
  long getCreatedAtSnapshotVersion();

  boolean hasDeletedAtSnapshotVersion();
  long getDeletedAtSnapshotVersion();

  boolean hasMetadata();
  MRCDATAMODEL$FileMetadata getMetadata();
  MRCDATAMODEL$FileMetadataOrBuilder getMetadataOrBuilder();
}
