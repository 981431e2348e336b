/*
 * Declares the read accessors shared by a histogram message and its builder: optional name and
 * description strings, optional int64 count and sum, and a repeated list of histogram buckets.
 * Each has* method reports whether its optional field was set, since the plain getters return a
 * value either way.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface MAINTENANCEAPI$AnalyzeVolumeReport$HistogramOrBuilder extends
    MessageOrBuilder {

  boolean hasName();
  String getName();
  ByteString
      getNameBytes();

  boolean hasDescription();
  String getDescription();
  ByteString
      getDescriptionBytes();

  List<MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket> 
      getBucketList();
  MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket getBucket(int index);
  int getBucketCount();
  List<? extends MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucketOrBuilder> 
      getBucketOrBuilderList();
  MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucketOrBuilder getBucketOrBuilder(
      int index);

  boolean hasCount();
  long getCount();

  boolean hasSum();
  long getSum();
}
