package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read view of the two optional string fields. On the message an unset field reads as "", just
 * like one set to "", so only the has-methods tell them apart.
 */
public interface MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder extends
    // @@protoc_insertion_point(interface_extends:xtreemstorage.mrc.db.ExternalStorageLocation.PeldavikLocation)
    MessageOrBuilder {

  /**
   * <pre>
   * The Peldavik cluster UUID
   * </pre>
   *
   * <code>optional string cluster_uuid = 1;</code>
   * @return Whether the clusterUuid field is set.
   */
  boolean hasClusterUuid();
  /**
   * <pre>
   * The Peldavik cluster UUID
   * </pre>
   *
   * <code>optional string cluster_uuid = 1;</code>
   * @return The clusterUuid.
   */
  String getClusterUuid();
  /**
   * <pre>
   * The Peldavik cluster UUID
   * </pre>
   *
   * <code>optional string cluster_uuid = 1;</code>
   * @return The bytes for clusterUuid.
   */
  ByteString
      getClusterUuidBytes();

  /**
   * <pre>
   * The Peldavik volume UUID
   * </pre>
   *
   * <code>optional string volume_uuid = 2;</code>
   * @return Whether the volumeUuid field is set.
   */
  boolean hasVolumeUuid();
  /**
   * <pre>
   * The Peldavik volume UUID
   * </pre>
   *
   * <code>optional string volume_uuid = 2;</code>
   * @return The volumeUuid.
   */
  String getVolumeUuid();
  /**
   * <pre>
   * The Peldavik volume UUID
   * </pre>
   *
   * <code>optional string volume_uuid = 2;</code>
   * @return The bytes for volumeUuid.
   */
  ByteString
      getVolumeUuidBytes();
}
