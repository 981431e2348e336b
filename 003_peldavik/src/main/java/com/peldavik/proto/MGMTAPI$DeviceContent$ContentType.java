/*
 * Maps the three device content kinds to their numbers 10, 11 and 12, and back again. Lookups by
 * number go through forNumber, which both the int valueOf and the shared value map call.
 * Descriptor lookups use the DeviceContent descriptor and match constants by their declaration
 * position, so constant order and descriptor order must agree.
 */
package com.peldavik.proto;

  /**
   * <pre>
   * where do we use the device
   * </pre>
   *
   * Protobuf enum {@code peldavik_api.proto.api.DeviceContent.ContentType}
   */
  public enum MGMTAPI$DeviceContent$ContentType
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>DATA = 10;</code>
     */
    DATA(10),
    /**
     * <code>METADATA = 11;</code>
     */
    METADATA(11),
    /**
     * <code>REGISTRY = 12;</code>
     */
    REGISTRY(12),
    /**
     * The lone semicolon ends the constant list; keep this order, since the descriptor lookups
     * below index by position.
     */
    ;

    /**
     * <code>DATA = 10;</code>
     */
    public static final int DATA_VALUE = 10;
    /**
     * <code>METADATA = 11;</code>
     */
    public static final int METADATA_VALUE = 11;
    /**
     * <code>REGISTRY = 12;</code>
     */
    public static final int REGISTRY_VALUE = 12;


    public final int getNumber() {
      return value;
    }

    /**
     * Same as {@link #forNumber(int)}.
     */
    public static MGMTAPI$DeviceContent$ContentType valueOf(int value) {
      return forNumber(value);
    }

    public static MGMTAPI$DeviceContent$ContentType forNumber(int value) {
      switch (value) {
        case 10: return DATA;
        case 11: return METADATA;
        case 12: return REGISTRY;
        // Any other number, such as 0 or 13, yields null rather than an exception, so callers must
        // check the result.
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<MGMTAPI$DeviceContent$ContentType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        MGMTAPI$DeviceContent$ContentType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<MGMTAPI$DeviceContent$ContentType>() {
            public MGMTAPI$DeviceContent$ContentType findValueByNumber(int number) {
              return MGMTAPI$DeviceContent$ContentType.forNumber(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Position picks the value, so REGISTRY at ordinal 2 gets the third descriptor value.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes the first enum type declared under DeviceContent.
      return com.peldavik.proto.MGMTAPI$DeviceContent.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because each values() call returns a fresh copy of the array.
     */
    private static final MGMTAPI$DeviceContent$ContentType[] VALUES = values();

    public static MGMTAPI$DeviceContent$ContentType valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // The identity check rejects descriptors from other enums before the array is indexed.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // The descriptor index is a declaration position, so index 1 gives METADATA.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private MGMTAPI$DeviceContent$ContentType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:peldavik_api.proto.api.DeviceContent.ContentType)
  }
