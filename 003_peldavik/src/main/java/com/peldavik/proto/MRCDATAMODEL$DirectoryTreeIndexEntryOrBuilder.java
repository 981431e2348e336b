package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by a message and its builder. Each field pairs a has method with a getter,
 * because the getters alone return 0 or false for unset scalars and can't show whether a value was
 * set.
 */
public interface MRCDATAMODEL$DirectoryTreeIndexEntryOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional .xtreemstorage.mrc.db.FileMetadata metadata = 1;</code>
   */
  boolean hasMetadata();
  /**
   * <code>optional .xtreemstorage.mrc.db.FileMetadata metadata = 1;</code>
   */
  MRCDATAMODEL$FileMetadata getMetadata();
  /**
   * <code>optional .xtreemstorage.mrc.db.FileMetadata metadata = 1;</code>
   */
  MRCDATAMODEL$FileMetadataOrBuilder getMetadataOrBuilder();

  /**
   * <code>optional int64 file_id = 2;</code>
   */
  boolean hasFileId();
  /**
   * <code>optional int64 file_id = 2;</code>
   */
  long getFileId();

  /**
   * <code>optional bool deleted = 3;</code>
   */
  boolean hasDeleted();
  /**
   * <code>optional bool deleted = 3;</code>
   */
  boolean getDeleted();

  /**
   * <code>optional int64 created_by_rpc_request_id = 4;</code>
   */
  boolean hasCreatedByRpcRequestId();
  /**
   * <code>optional int64 created_by_rpc_request_id = 4;</code>
   */
  long getCreatedByRpcRequestId();

  /**
   * <code>optional int64 deleted_by_rpc_request_id = 5;</code>
   */
  boolean hasDeletedByRpcRequestId();
  /**
   * <code>optional int64 deleted_by_rpc_request_id = 5;</code>
   */
  long getDeletedByRpcRequestId();
}
