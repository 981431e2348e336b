package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read accessors shared by the message and its builder. The String getters decode UTF-8, and the
 * Bytes variants return the raw form. hasRemoteVolumeUuid tells an unset field apart from one set
 * to an empty string.
 */
public interface MGMTAPI$AsyncReplicationSourceOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  List<String>
      getOBSOLETERemoteRegistryTargetList();
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  int getOBSOLETERemoteRegistryTargetCount();
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  String getOBSOLETERemoteRegistryTarget(int index);
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index);

  /**
   * <pre>
  * The volume on the remote cluster.
   * </pre>
   *
   * <code>optional string remote_volume_uuid = 2;</code>
   */
  boolean hasRemoteVolumeUuid();
  /**
   * <pre>
  * The volume on the remote cluster.
   * </pre>
   *
   * <code>optional string remote_volume_uuid = 2;</code>
   */
  String getRemoteVolumeUuid();
  /**
   * <pre>
  * The volume on the remote cluster.
   * </pre>
   *
   * <code>optional string remote_volume_uuid = 2;</code>
   */
  ByteString
      getRemoteVolumeUuidBytes();
}
