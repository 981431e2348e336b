package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Protobuf enum {@code peldavik.dir.GetClusterHealthSummaryResponse.ClusterHealthSummary}
 */
public enum HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary
    implements ProtocolMessageEnum {
  /**
   * <code>HEALTHY = 1;</code>
   */
  HEALTHY(1),
  /**
   * <code>NOT_HEALTHY = 2;</code>
   */
  NOT_HEALTHY(2),
  ;

  /**
   * <code>HEALTHY = 1;</code>
   */
  public static final int HEALTHY_VALUE = 1;
  /**
   * <code>NOT_HEALTHY = 2;</code>
   */
  public static final int NOT_HEALTHY_VALUE = 2;


  /**
   * Returns the wire number, not the ordinal. HEALTHY is 1 and NOT_HEALTHY is 2.
   */
  public final int getNumber() {
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary forNumber(int value) {
    // Numbers other than 1 and 2 return null rather than throwing, so callers must handle null.
    switch (value) {
      case 1: return HEALTHY;
      case 2: return NOT_HEALTHY;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap internalValueMap =
        new ClusterHealthSummaryValueMap();

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Relies on the order of declaration matching the order of values in the descriptor.
    return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    // This enum is the first enum type declared inside the response message.
    return (Descriptors.EnumDescriptor) com.peldavik.proto.HEALTHMANAGER$GetClusterHealthSummaryResponse.getDescriptor().getEnumTypes().get(0);
  }

  private static final HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary[] VALUES = values();

  public static HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects value descriptors that belong to a different enum type.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // The descriptor index is the value's position, which matches the order of VALUES.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary(int value) {
    this.value = value;
  }

  // @@protoc_insertion_point(enum_scope:peldavik.dir.GetClusterHealthSummaryResponse.ClusterHealthSummary)
}
