/*
 * Defines the one service type, NFS with wire number 1, and maps between that number, the enum
 * constant and the first nested enum type of the ExportGroup descriptor.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public enum GLOBALCONFIGURATION$ExportGroup$ServiceType implements ProtocolMessageEnum {
  NFS(1);

  public static final int NFS_VALUE = 1;

  private static final Internal.EnumLiteMap internalValueMap = new ExportGroupServiceTypeMap();

  private static final GLOBALCONFIGURATION$ExportGroup$ServiceType[] VALUES = values();

  private final int value;

  public final int getNumber() {
    return this.value;
  }

  public static GLOBALCONFIGURATION$ExportGroup$ServiceType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Any number other than 1 yields null; the ExportGroup builder's getServiceType turns that null
   * into NFS.
   */
  public static GLOBALCONFIGURATION$ExportGroup$ServiceType forNumber(int value) {
    switch (value) {
      case 1:
        return NFS;
    } 
    return null;
  }

  public static Internal.EnumLiteMap internalGetValueMap() {
    return internalValueMap;
  }

  public final Descriptors.EnumValueDescriptor getValueDescriptor() {
    // Looks up the value by declaration position, so the constants must be declared in the same
    // order as the descriptor's values.
    return getDescriptor().getValues().get(ordinal());
  }

  public final Descriptors.EnumDescriptor getDescriptorForType() {
    return getDescriptor();
  }

  public static final Descriptors.EnumDescriptor getDescriptor() {
    return GLOBALCONFIGURATION$ExportGroup.getDescriptor().getEnumTypes().get(0);
  }

  public static GLOBALCONFIGURATION$ExportGroup$ServiceType valueOf(Descriptors.EnumValueDescriptor desc) {
    // Rejects value descriptors that belong to another enum, then picks the constant at the
    // descriptor's index in VALUES.
    if (desc.getType() != getDescriptor())
      throw new IllegalArgumentException("EnumValueDescriptor is not for this type."); 
    return VALUES[desc.getIndex()];
  }

  GLOBALCONFIGURATION$ExportGroup$ServiceType(int value) {
    this.value = value;
  }
}
