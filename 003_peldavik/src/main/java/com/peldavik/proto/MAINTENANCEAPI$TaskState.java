package com.peldavik.proto;

/**
 * Protobuf enum {@code MAINTENANCEAPI.TaskState}
 */
public enum MAINTENANCEAPI$TaskState
    implements com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>SCHEDULED = 0;</code>
   */
  SCHEDULED(0),
  /**
   * <code>QUEUED = 6;</code>
   */
  QUEUED(6),
  /**
   * <code>RUNNING = 1;</code>
   */
  RUNNING(1),
  /**
   * <code>FINISHED = 2;</code>
   */
  FINISHED(2),
  /**
   * <code>FAILED = 3;</code>
   */
  FAILED(3),
  /**
   * <code>CANCELLING = 4;</code>
   */
  CANCELLING(4),
  /**
   * <code>CANCELED = 5;</code>
   */
  CANCELED(5),
  /**
   * Declaration order differs from wire numbers, since QUEUED (6) sits second. getValueDescriptor
   * and valueOf(descriptor) index by position, so this order must match the descriptor's value
   * list.
   */
  ;

  /**
   * <code>SCHEDULED = 0;</code>
   */
  public static final int SCHEDULED_VALUE = 0;
  /**
   * <code>QUEUED = 6;</code>
   */
  public static final int QUEUED_VALUE = 6;
  /**
   * <code>RUNNING = 1;</code>
   */
  public static final int RUNNING_VALUE = 1;
  /**
   * <code>FINISHED = 2;</code>
   */
  public static final int FINISHED_VALUE = 2;
  /**
   * <code>FAILED = 3;</code>
   */
  public static final int FAILED_VALUE = 3;
  /**
   * <code>CANCELLING = 4;</code>
   */
  public static final int CANCELLING_VALUE = 4;
  /**
   * <code>CANCELED = 5;</code>
   */
  public static final int CANCELED_VALUE = 5;


  /**
   * Returns the wire number, not the ordinal. For QUEUED this is 6, although its ordinal is 1.
   */
  public final int getNumber() {
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static MAINTENANCEAPI$TaskState valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static MAINTENANCEAPI$TaskState forNumber(int value) {
    // Numbers with no entry return null instead of throwing, e.g. forNumber(7) is null. Callers
    // must check for null.
    switch (value) {
      case 0: return SCHEDULED;
      case 6: return QUEUED;
      case 1: return RUNNING;
      case 2: return FINISHED;
      case 3: return FAILED;
      case 4: return CANCELLING;
      case 5: return CANCELED;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<MAINTENANCEAPI$TaskState>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      MAINTENANCEAPI$TaskState> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<MAINTENANCEAPI$TaskState>() {
          public MAINTENANCEAPI$TaskState findValueByNumber(int number) {
            return MAINTENANCEAPI$TaskState.forNumber(number);
          }
        };

  public final com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Uses the position in the declaration, not the wire number, as the list index.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Index 1 ties this enum to the second enum type in the MAINTENANCEAPI descriptor; TaskType is
    // index 0.
    return MAINTENANCEAPI.getDescriptor().getEnumTypes().get(1);
  }

  /**
   * Cached once because values() builds a new array on every call.
   */
  private static final MAINTENANCEAPI$TaskState[] VALUES = values();

  public static MAINTENANCEAPI$TaskState valueOf(
      com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // getIndex is the position in the descriptor, which only matches VALUES while both keep the
    // same order.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MAINTENANCEAPI$TaskState(int value) {
    this.value = value;
  }

  // @@protoc_insertion_point(enum_scope:MAINTENANCEAPI.TaskState)
}
