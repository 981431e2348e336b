/*
 * Read-only view shared by the renameResponse message and its builder: for each of the three
 * optional fields, a has-method reports presence and getters return the value.
 */
package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

public interface MRCHIGHLEVEL$renameResponseOrBuilder extends
    MessageOrBuilder {

  boolean hasFileStorageDescriptor();
  FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor();
  FILEDATAMODEL$FileStorageDescriptorOrBuilder getFileStorageDescriptorOrBuilder();

  boolean hasTimestampRenameS();
  long getTimestampRenameS();

  boolean hasStat();
  MRCLOWLEVEL$Stat getStat();
  MRCLOWLEVEL$StatOrBuilder getStatOrBuilder();
}
