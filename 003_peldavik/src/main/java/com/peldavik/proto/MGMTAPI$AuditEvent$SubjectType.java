/*
 * Maps the kinds of audit event subject to the wire numbers 1 to 10 and back. forNumber and
 * valueOf(int) return null for an unknown number, while valueOf(EnumValueDescriptor) indexes
 * VALUES by the descriptor's position. Both getValueDescriptor and that lookup rely on the
 * constants being declared in the same order as the values in the enum descriptor, which is the
 * first enum type of the AuditEvent descriptor.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public enum MGMTAPI$AuditEvent$SubjectType implements ProtocolMessageEnum {
  DEVICE(1),
  VOLUME(2),
  TASK(3),
  CONFIGURATION(4),
  USER(5),
  VOLUME_CONFIGURATION(6),
  QUOTA(7),
  RULE(8),
  POLICY_RULE(9),
  KEY_STORE(10),
  ;

  public static final int DEVICE_VALUE = 1;
  public static final int VOLUME_VALUE = 2;
  public static final int TASK_VALUE = 3;
  public static final int CONFIGURATION_VALUE = 4;
  public static final int USER_VALUE = 5;
  public static final int VOLUME_CONFIGURATION_VALUE = 6;
  public static final int QUOTA_VALUE = 7;
  public static final int RULE_VALUE = 8;
  public static final int POLICY_RULE_VALUE = 9;
  public static final int KEY_STORE_VALUE = 10;


  @Override
  public final int getNumber() {
    return value;
  }

  public static MGMTAPI$AuditEvent$SubjectType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * For example, 7 returns QUOTA, while 0 or 11 returns null, so callers must handle a null result
   * for numbers outside 1 to 10.
   */
  public static MGMTAPI$AuditEvent$SubjectType forNumber(int value) {
    switch (value) {
      case 1: return DEVICE;
      case 2: return VOLUME;
      case 3: return TASK;
      case 4: return CONFIGURATION;
      case 5: return USER;
      case 6: return VOLUME_CONFIGURATION;
      case 7: return QUOTA;
      case 8: return RULE;
      case 9: return POLICY_RULE;
      case 10: return KEY_STORE;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<MGMTAPI$AuditEvent$SubjectType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      MGMTAPI$AuditEvent$SubjectType> internalValueMap =
        new AuditEventSubjectTypeValueMap();

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Uses ordinal(), so reordering the constants would pair each one with the wrong descriptor
    // value.
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return MGMTAPI$AuditEvent.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() returns a new array on each call.
   */
  private static final MGMTAPI$AuditEvent$SubjectType[] VALUES = values();

  public static MGMTAPI$AuditEvent$SubjectType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects a descriptor that belongs to a different enum type with IllegalArgumentException
    // before the index is used.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MGMTAPI$AuditEvent$SubjectType(int value) {
    this.value = value;
  }
}
