/*
 * Defines Protocol, whose only constant, PELDAVIK, has the number 1. Numbers map to constants
 * through forNumber, and descriptor values map to constants by their index.
 */
package com.peldavik.proto;

public enum MRCDATAMODEL$ExternalStorageLocation$Protocol
    implements com.google.protobuf.ProtocolMessageEnum {
  /** <code>PELDAVIK = 1;</code> */
  PELDAVIK(1),
  ;

  /** <code>PELDAVIK = 1;</code> */
  public static final int PELDAVIK_VALUE = 1;


  public final int getNumber() {
    return value;
  }

  public static MRCDATAMODEL$ExternalStorageLocation$Protocol valueOf(int value) {
    return forNumber(value);
  }

  public static MRCDATAMODEL$ExternalStorageLocation$Protocol forNumber(int value) {
    // Only 1 maps to a constant; 0, negative and any other number give null, which callers such as
    // getProtocol replace with a default.
    switch (value) {
      case 1: return PELDAVIK;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<MRCDATAMODEL$ExternalStorageLocation$Protocol>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      MRCDATAMODEL$ExternalStorageLocation$Protocol> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<MRCDATAMODEL$ExternalStorageLocation$Protocol>() {
          public MRCDATAMODEL$ExternalStorageLocation$Protocol findValueByNumber(int number) {
            return MRCDATAMODEL$ExternalStorageLocation$Protocol.forNumber(number);
          }
        };

  public final com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    return com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once, because values() returns a fresh array on every call.
   */
  private static final MRCDATAMODEL$ExternalStorageLocation$Protocol[] VALUES = values();

  public static MRCDATAMODEL$ExternalStorageLocation$Protocol valueOf(
      com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // The descriptor must belong to this exact enum type; its index then selects the constant in
    // declaration order from VALUES.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MRCDATAMODEL$ExternalStorageLocation$Protocol(int value) {
    this.value = value;
  }
}
