/*
 * Read-only view of the three request fields, implemented by the request message: has-methods
 * report presence, getters return values.
 */
package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

public  interface MRCHIGHLEVEL$listxattrRequestOrBuilder extends
    MessageOrBuilder {

  boolean hasVolumeUuid();
  String getVolumeUuid();
  com.google.protobuf.ByteString
      getVolumeUuidBytes();

  boolean hasPath();
  com.google.protobuf.ByteString getPath();

  boolean hasNamesOnly();
  boolean getNamesOnly();
}
