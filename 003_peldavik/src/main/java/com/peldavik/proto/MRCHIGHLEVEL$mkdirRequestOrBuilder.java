package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * This is the read-only view shared by the message and its builder. Each has-method reports
 * whether the field was explicitly set, because the getters return defaults (empty string, empty
 * bytes, 0) for unset fields.
 */
public interface MRCHIGHLEVEL$mkdirRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:peldavik.pbrpc.mkdirRequest)
    MessageOrBuilder {

  /**
   * <code>required string volume_uuid = 1;</code>
   * @return Whether the volumeUuid field is set.
   */
  boolean hasVolumeUuid();
  /**
   * <code>required string volume_uuid = 1;</code>
   * @return The volumeUuid.
   */
  String getVolumeUuid();
  /**
   * <code>required string volume_uuid = 1;</code>
   * @return The bytes for volumeUuid.
   */
  ByteString
      getVolumeUuidBytes();

  /**
   * <pre>
   * The pathname to be created.
   * </pre>
   *
   * <code>required bytes path = 2;</code>
   * @return Whether the path field is set.
   */
  boolean hasPath();
  /**
   * <pre>
   * The pathname to be created.
   * </pre>
   *
   * <code>required bytes path = 2;</code>
   * @return The path.
   */
  ByteString getPath();

  /**
   * <pre>
   * The POSIX mode on the new path.
   * </pre>
   *
   * <code>required fixed32 mode = 3;</code>
   * @return Whether the mode field is set.
   */
  boolean hasMode();
  /**
   * <pre>
   * The POSIX mode on the new path.
   * </pre>
   *
   * <code>required fixed32 mode = 3;</code>
   * @return The mode.
   */
  int getMode();
}
