/*
 * Maps the report format's wire numbers to enum constants, and HTML, with number 1, is the only
 * constant. forNumber and the value map return null for any other number. The descriptor-based
 * valueOf first checks that the descriptor belongs to this enum and then indexes VALUES by the
 * descriptor's position.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public enum MGMTAPI$GetAnalyzeReportsRequest$Format
      implements ProtocolMessageEnum {
    HTML(1), 
    ;

    public static final int HTML_VALUE = 1;
    public final int getNumber() {
      return value;
    }

    public static MGMTAPI$GetAnalyzeReportsRequest$Format valueOf(int value) {
      return forNumber(value);
    }

    public static MGMTAPI$GetAnalyzeReportsRequest$Format forNumber(int value) {
      switch (value) {
        case 1: return HTML;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<MGMTAPI$GetAnalyzeReportsRequest$Format>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        MGMTAPI$GetAnalyzeReportsRequest$Format> internalValueMap =
          new Internal.EnumLiteMap<MGMTAPI$GetAnalyzeReportsRequest$Format>() {
            // Delegates to forNumber, so library lookups also return null for unlisted numbers.
            public MGMTAPI$GetAnalyzeReportsRequest$Format findValueByNumber(int number) {
              return MGMTAPI$GetAnalyzeReportsRequest$Format.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Uses ordinal as the index, so the order of the constants must match the order of values in
      // the descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return MGMTAPI$GetAnalyzeReportsRequest.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once, because values() returns a fresh array on every call.
     */
    private static final MGMTAPI$GetAnalyzeReportsRequest$Format[] VALUES = values();

    public static MGMTAPI$GetAnalyzeReportsRequest$Format valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Rejects value descriptors from any other enum type before they are used as an index.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    MGMTAPI$GetAnalyzeReportsRequest$Format(int value) {
      this.value = value;
    }
  }
