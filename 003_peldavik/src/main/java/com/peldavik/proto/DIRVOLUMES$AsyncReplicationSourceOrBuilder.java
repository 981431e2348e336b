/*
 * Read accessors shared by the message and its builder, so code can read field 1's string list and
 * field 2's optional string, with a presence check, from either one.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface DIRVOLUMES$AsyncReplicationSourceOrBuilder extends
    MessageOrBuilder {

  List<String>
      getOBSOLETERemoteRegistryTargetList();
  int getOBSOLETERemoteRegistryTargetCount();
  String getOBSOLETERemoteRegistryTarget(int index);
  ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index);

  boolean hasRemoteVolumeUuid();
  String getRemoteVolumeUuid();
  ByteString
      getRemoteVolumeUuidBytes();
}
