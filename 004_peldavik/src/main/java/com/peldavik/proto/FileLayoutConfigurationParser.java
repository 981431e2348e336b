/*
 * Parses FileLayoutConfiguration messages from a coded protobuf stream by handing every call to
 * the parser that the message type itself exposes.
 */
package com.peldavik.proto;

class FileLayoutConfigurationParser extends com.google.protobuf.AbstractParser<com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration> {

  @java.lang.Override
  public com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration parsePartialFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // As a partial parse, no required-field check runs here; malformed input surfaces as
    // InvalidProtocolBufferException from the delegate.
    return com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration.parser()
        .parsePartialFrom(input, extensionRegistry);
  }

}
