package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the message and its builder, so code can read fields without knowing
 * which of the two it holds.
 */
public  interface MGMTAPI$CreateMirroredVolumeRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional string local_volume_name = 1;</code>
   */
  boolean hasLocalVolumeName();
  /**
   * <code>optional string local_volume_name = 1;</code>
   */
  java.lang.String getLocalVolumeName();
  /**
   * <code>optional string local_volume_name = 1;</code>
   */
  com.google.protobuf.ByteString
      getLocalVolumeNameBytes();

  /**
   * <code>optional string local_configuration_name = 2;</code>
   */
  boolean hasLocalConfigurationName();
  /**
   * <code>optional string local_configuration_name = 2;</code>
   */
  java.lang.String getLocalConfigurationName();
  /**
   * <code>optional string local_configuration_name = 2;</code>
   */
  com.google.protobuf.ByteString
      getLocalConfigurationNameBytes();

  /**
   * <code>optional string local_tenant_id = 3;</code>
   */
  boolean hasLocalTenantId();
  /**
   * <code>optional string local_tenant_id = 3;</code>
   */
  java.lang.String getLocalTenantId();
  /**
   * <code>optional string local_tenant_id = 3;</code>
   */
  com.google.protobuf.ByteString
      getLocalTenantIdBytes();

  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   */
  boolean hasRemoteVolumeUuid();
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   */
  java.lang.String getRemoteVolumeUuid();
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   */
  com.google.protobuf.ByteString
      getRemoteVolumeUuidBytes();

  /**
   * Values of field 5 in the order they were parsed or added, and an empty list when none were
   * sent. Valid indices for the getters below run from 0 to the count minus one.
   */
  java.util.List
      getOBSOLETERemoteRegistryTargetList();
  int getOBSOLETERemoteRegistryTargetCount();
  java.lang.String getOBSOLETERemoteRegistryTarget(int index);
  com.google.protobuf.ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index);
}
