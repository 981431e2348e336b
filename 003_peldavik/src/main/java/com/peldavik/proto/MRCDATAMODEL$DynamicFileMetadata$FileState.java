/*
 * Maps the two file states of DynamicFileMetadata between Java constants and their protobuf
 * numbers. forNumber and valueOf(int) turn a wire number into a constant, and internalValueMap
 * offers the same lookup to the protobuf runtime. The descriptor methods link each constant to its
 * descriptor entry by declaration position.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Protobuf enum {@code xtreemstorage.mrc.db.DynamicFileMetadata.FileState}
 */
public enum MRCDATAMODEL$DynamicFileMetadata$FileState
    implements ProtocolMessageEnum {
  /**
   * <code>ONLINE = 1;</code>
   */
  ONLINE(1),
  /**
   * <code>OFFLINE = 2;</code>
   */
  OFFLINE(2),
  ;

  /**
   * <code>ONLINE = 1;</code>
   */
  public static final int ONLINE_VALUE = 1;
  /**
   * <code>OFFLINE = 2;</code>
   */
  public static final int OFFLINE_VALUE = 2;


  public final int getNumber() {
      return value;
  }

  public static MRCDATAMODEL$DynamicFileMetadata$FileState valueOf(int value) {
    return forNumber(value);
  }

  public static MRCDATAMODEL$DynamicFileMetadata$FileState forNumber(int value) {
    switch (value) {
      case 1: return ONLINE;
      case 2: return OFFLINE;
      // Unrecognized numbers such as 0 or 3 yield null rather than an exception, so callers must
      // check the result.
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<MRCDATAMODEL$DynamicFileMetadata$FileState>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      MRCDATAMODEL$DynamicFileMetadata$FileState> internalValueMap =
        new Internal.EnumLiteMap<MRCDATAMODEL$DynamicFileMetadata$FileState>() {
          public MRCDATAMODEL$DynamicFileMetadata$FileState findValueByNumber(int number) {
            return MRCDATAMODEL$DynamicFileMetadata$FileState.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Depends on the constants being declared in the same order as the descriptor lists its
    // values.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return MRCDATAMODEL$DynamicFileMetadata.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached because values() returns a new array on every call.
   */
  private static final MRCDATAMODEL$DynamicFileMetadata$FileState[] VALUES = values();

  public static MRCDATAMODEL$DynamicFileMetadata$FileState valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects a descriptor that belongs to another enum; otherwise its index selects the constant
    // at that position.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MRCDATAMODEL$DynamicFileMetadata$FileState(int value) {
    this.value = value;
  }
}
