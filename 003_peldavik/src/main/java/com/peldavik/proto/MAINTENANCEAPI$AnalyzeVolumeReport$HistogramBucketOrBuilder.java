package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared through a common type. Call the has methods before the getters, since an
 * unset int64 reads as 0 in the message.
 */
public interface MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucketOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional string label = 1;</code>
   */
  boolean hasLabel();
  /**
   * <code>optional string label = 1;</code>
   */
  String getLabel();
  /**
   * <code>optional string label = 1;</code>
   */
  ByteString
      getLabelBytes();

  /**
   * <code>optional int64 limit = 2;</code>
   */
  boolean hasLimit();
  /**
   * <code>optional int64 limit = 2;</code>
   */
  long getLimit();

  /**
   * <code>optional int64 count = 3;</code>
   */
  boolean hasCount();
  /**
   * <code>optional int64 count = 3;</code>
   */
  long getCount();
}
