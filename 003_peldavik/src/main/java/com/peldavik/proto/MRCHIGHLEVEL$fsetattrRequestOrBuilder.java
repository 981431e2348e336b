/*
 * Read-only accessors shared by the fsetattr request and its builder, pairing each of the three
 * fields with a has-method that reports whether it was set.
 */
package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

public interface MRCHIGHLEVEL$fsetattrRequestOrBuilder extends
    MessageOrBuilder {

  boolean hasStbuf();
  MRCLOWLEVEL$Stat getStbuf();
  MRCLOWLEVEL$StatOrBuilder getStbufOrBuilder();

  boolean hasToSet();
  int getToSet();

  boolean hasFileAccessCapability();
  FILEDATAMODEL$FileAccessCapability getFileAccessCapability();
  FILEDATAMODEL$FileAccessCapabilityOrBuilder getFileAccessCapabilityOrBuilder();
}
