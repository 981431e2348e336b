package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the message and its builder. Each getter returns the default (empty, 0 or
 * false) when its field is absent, so call the matching has method to tell an unset field from one
 * set to that default. getVolumeUuid and getVolumeUuidBytes return the same field as text and as
 * bytes.
 */
public  interface MRCHIGHLEVEL$openRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * The ID of the volume, e.g. a UUID.
   * </pre>
   *
   * <code>required string volume_uuid = 1;</code>
   */
  boolean hasVolumeUuid();
  /**
   * <pre>
   * The ID of the volume, e.g. a UUID.
   * </pre>
   *
   * <code>required string volume_uuid = 1;</code>
   */
  String getVolumeUuid();
  /**
   * <pre>
   * The ID of the volume, e.g. a UUID.
   * </pre>
   *
   * <code>required string volume_uuid = 1;</code>
   */
  ByteString
      getVolumeUuidBytes();

  /**
   * <code>required bytes path = 2;</code>
   */
  boolean hasPath();
  /**
   * <code>required bytes path = 2;</code>
   */
  ByteString getPath();

  /**
   * <code>required fixed32 flags = 3;</code>
   */
  boolean hasFlags();
  /**
   * <code>required fixed32 flags = 3;</code>
   */
  int getFlags();

  /**
   * <code>required fixed32 mode = 4;</code>
   */
  boolean hasMode();
  /**
   * <code>required fixed32 mode = 4;</code>
   */
  int getMode();

  /**
   * <code>required fixed32 attributes = 5;</code>
   */
  boolean hasAttributes();
  /**
   * <code>required fixed32 attributes = 5;</code>
   */
  int getAttributes();

  /**
   * <code>optional int64 estimated_file_size = 6;</code>
   */
  boolean hasEstimatedFileSize();
  /**
   * <code>optional int64 estimated_file_size = 6;</code>
   */
  long getEstimatedFileSize();

  /**
   * <code>optional bool no_atime_update = 10;</code>
   */
  boolean hasNoAtimeUpdate();
  /**
   * <code>optional bool no_atime_update = 10;</code>
   */
  boolean getNoAtimeUpdate();

  /**
   * <pre>
   * If the file is encrypted, don't return the decryption keys.
   * </pre>
   *
   * <code>optional bool no_encryption_keys = 11;</code>
   */
  boolean hasNoEncryptionKeys();
  /**
   * <pre>
   * If the file is encrypted, don't return the decryption keys.
   * </pre>
   *
   * <code>optional bool no_encryption_keys = 11;</code>
   */
  boolean getNoEncryptionKeys();
}
