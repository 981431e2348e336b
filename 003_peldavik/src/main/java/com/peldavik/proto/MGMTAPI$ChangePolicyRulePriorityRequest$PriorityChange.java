/*
 * Maps the two wire numbers of a priority change, 1 and 2, to enum constants and back, and links
 * each constant to its entry in the enum descriptor of MGMTAPI$ChangePolicyRulePriorityRequest.
 * Lookup by number goes through forNumber, which internalValueMap also uses, while lookup by
 * descriptor depends on the declaration order matching the descriptor order.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Protobuf enum {@code peldavik.json.ChangePolicyRulePriorityRequest.PriorityChange}
 */
public enum MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange
    implements ProtocolMessageEnum {
  /**
   * <code>INCREASE = 1;</code>
   */
  INCREASE(1),
  /**
   * <code>DECREASE = 2;</code>
   */
  DECREASE(2),
  ;

  /**
   * <code>INCREASE = 1;</code>
   */
  public static final int INCREASE_VALUE = 1;
  /**
   * <code>DECREASE = 2;</code>
   */
  public static final int DECREASE_VALUE = 2;

  public final int getNumber() {
  return value;
  }

  public static MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Any number other than 1 or 2 yields null rather than an exception, so callers must check the
   * result.
   */
  public static MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange forNumber(int value) {
    switch (value) {
    case 1: return INCREASE;
    case 2: return DECREASE;
    default: return null;
  }
  }

  public static Internal.EnumLiteMap
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange> internalValueMap =
        new Internal.EnumLiteMap<
            MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange>() {
          @Override
          public MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange findValueByNumber(int number) {
            return MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Uses ordinal, so the constants must stay declared in the same order as the descriptor's
    // values.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    // Takes the first enum type declared inside the descriptor of ChangePolicyRulePriorityRequest.
    return MGMTAPI$ChangePolicyRulePriorityRequest.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a new array on every call.
   */
  private static final MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange[] VALUES = values();

  public static MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects a value descriptor that belongs to another enum; for this enum, desc.getIndex()
    // selects the constant at the same position in VALUES.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MGMTAPI$ChangePolicyRulePriorityRequest$PriorityChange(int value) {
    this.value = value;
  }

  // @@protoc_insertion_point(enum_scope:peldavik.json.ChangePolicyRulePriorityRequest.PriorityChange)
}
