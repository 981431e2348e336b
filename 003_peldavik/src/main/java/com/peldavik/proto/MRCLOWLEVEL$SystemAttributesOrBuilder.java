package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by the message and its builder. A get on an unset field returns 0 or false, so
 * use has to tell unset apart.
 */
public  interface MRCLOWLEVEL$SystemAttributesOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional int64 truncate_epoch = 1;</code>
   */
  boolean hasTruncateEpoch();
  /**
   * <code>optional int64 truncate_epoch = 1;</code>
   */
  long getTruncateEpoch();

  /**
   * <code>optional bool immutable = 3;</code>
   */
  boolean hasImmutable();
  /**
   * <code>optional bool immutable = 3;</code>
   */
  boolean getImmutable();

  /**
   * <code>optional int64 windows_attributes = 4;</code>
   */
  boolean hasWindowsAttributes();
  /**
   * <code>optional int64 windows_attributes = 4;</code>
   */
  long getWindowsAttributes();
}
