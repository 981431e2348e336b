package com.peldavik.proto;

/**
 * Protobuf enum {@code MAINTENANCEAPI.TaskType}
 */
public enum MAINTENANCEAPI$TaskType
    implements com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>CLEANUP = 0;</code>
   */
  CLEANUP(0),
  /**
   * <code>RETENTION_CLEANUP = 26;</code>
   */
  RETENTION_CLEANUP(26),
  /**
   * <code>DRAIN = 1;</code>
   */
  DRAIN(1),
  /**
   * <code>REGENERATE = 2;</code>
   */
  REGENERATE(2),
  /**
   * <code>ENFORCE_PLACEMENT = 4;</code>
   */
  ENFORCE_PLACEMENT(4),
  /**
   * <code>ENFORCE_VOLUME_PLACEMENT = 14;</code>
   */
  ENFORCE_VOLUME_PLACEMENT(14),
  /**
   * <code>TIERING = 17;</code>
   */
  TIERING(17),
  /**
   * <code>REBALANCE_DATA_DEVICES = 5;</code>
   */
  REBALANCE_DATA_DEVICES(5),
  /**
   * <code>REBALANCE_METADATA_DEVICES = 10;</code>
   */
  REBALANCE_METADATA_DEVICES(10),
  /**
   * <code>SCRUB = 6;</code>
   */
  SCRUB(6),
  /**
   * <code>UPDATE_FILE_SIZES = 21;</code>
   */
  UPDATE_FILE_SIZES(21),
  /**
   * <code>CHECK_FILES = 27;</code>
   */
  CHECK_FILES(27),
  /**
   * <code>CATCH_UP = 7;</code>
   */
  CATCH_UP(7),
  /**
   * <code>FSTRIM = 8;</code>
   */
  FSTRIM(8),
  /**
   * <code>MAKE_DEVICE = 9;</code>
   */
  MAKE_DEVICE(9),
  /**
   * <code>ERASE_VOLUMES = 11;</code>
   */
  ERASE_VOLUMES(11),
  /**
   * <code>ERASE_SNAPSHOTS = 12;</code>
   */
  ERASE_SNAPSHOTS(12),
  /**
   * <code>COPY_FILES = 13;</code>
   */
  COPY_FILES(13),
  /**
   * <code>MOVE_FILES = 22;</code>
   */
  MOVE_FILES(22),
  /**
   * <code>RECODE_FILES = 23;</code>
   */
  RECODE_FILES(23),
  /**
   * <code>RELEASE_ROLLOUT = 15;</code>
   */
  RELEASE_ROLLOUT(15),
  /**
   * <code>ANALYZE_VOLUMES = 16;</code>
   */
  ANALYZE_VOLUMES(16),
  /**
   * <code>REACCOUNT_VOLUMES = 18;</code>
   */
  REACCOUNT_VOLUMES(18),
  /**
   * <code>DELETE_FILES_IN_VOLUMES = 19;</code>
   */
  DELETE_FILES_IN_VOLUMES(19),
  /**
   * <code>UPDATE_DATABASE_SCHEMA = 20;</code>
   */
  UPDATE_DATABASE_SCHEMA(20),
  /**
   * <code>CONVERT_FILES_IN_VOLUMES = 28;</code>
   */
  CONVERT_FILES_IN_VOLUMES(28),
  /**
   * <code>PUSH_DATA = 29;</code>
   */
  PUSH_DATA(29),
  /**
   * <code>PULL_DATA = 30;</code>
   */
  PULL_DATA(30),
  /**
   * Declaration order differs from wire numbers, e.g. RETENTION_CLEANUP (26) has ordinal 1.
   * Numbers run 0 to 30, but 3, 24 and 25 have no entry. getValueDescriptor and
   * valueOf(descriptor) index by position, so this order must match the descriptor.
   */
  ;

  /**
   * <code>CLEANUP = 0;</code>
   */
  public static final int CLEANUP_VALUE = 0;
  /**
   * <code>RETENTION_CLEANUP = 26;</code>
   */
  public static final int RETENTION_CLEANUP_VALUE = 26;
  /**
   * <code>DRAIN = 1;</code>
   */
  public static final int DRAIN_VALUE = 1;
  /**
   * <code>REGENERATE = 2;</code>
   */
  public static final int REGENERATE_VALUE = 2;
  /**
   * <code>ENFORCE_PLACEMENT = 4;</code>
   */
  public static final int ENFORCE_PLACEMENT_VALUE = 4;
  /**
   * <code>ENFORCE_VOLUME_PLACEMENT = 14;</code>
   */
  public static final int ENFORCE_VOLUME_PLACEMENT_VALUE = 14;
  /**
   * <code>TIERING = 17;</code>
   */
  public static final int TIERING_VALUE = 17;
  /**
   * <code>REBALANCE_DATA_DEVICES = 5;</code>
   */
  public static final int REBALANCE_DATA_DEVICES_VALUE = 5;
  /**
   * <code>REBALANCE_METADATA_DEVICES = 10;</code>
   */
  public static final int REBALANCE_METADATA_DEVICES_VALUE = 10;
  /**
   * <code>SCRUB = 6;</code>
   */
  public static final int SCRUB_VALUE = 6;
  /**
   * <code>UPDATE_FILE_SIZES = 21;</code>
   */
  public static final int UPDATE_FILE_SIZES_VALUE = 21;
  /**
   * <code>CHECK_FILES = 27;</code>
   */
  public static final int CHECK_FILES_VALUE = 27;
  /**
   * <code>CATCH_UP = 7;</code>
   */
  public static final int CATCH_UP_VALUE = 7;
  /**
   * <code>FSTRIM = 8;</code>
   */
  public static final int FSTRIM_VALUE = 8;
  /**
   * <code>MAKE_DEVICE = 9;</code>
   */
  public static final int MAKE_DEVICE_VALUE = 9;
  /**
   * <code>ERASE_VOLUMES = 11;</code>
   */
  public static final int ERASE_VOLUMES_VALUE = 11;
  /**
   * <code>ERASE_SNAPSHOTS = 12;</code>
   */
  public static final int ERASE_SNAPSHOTS_VALUE = 12;
  /**
   * <code>COPY_FILES = 13;</code>
   */
  public static final int COPY_FILES_VALUE = 13;
  /**
   * <code>MOVE_FILES = 22;</code>
   */
  public static final int MOVE_FILES_VALUE = 22;
  /**
   * <code>RECODE_FILES = 23;</code>
   */
  public static final int RECODE_FILES_VALUE = 23;
  /**
   * <code>RELEASE_ROLLOUT = 15;</code>
   */
  public static final int RELEASE_ROLLOUT_VALUE = 15;
  /**
   * <code>ANALYZE_VOLUMES = 16;</code>
   */
  public static final int ANALYZE_VOLUMES_VALUE = 16;
  /**
   * <code>REACCOUNT_VOLUMES = 18;</code>
   */
  public static final int REACCOUNT_VOLUMES_VALUE = 18;
  /**
   * <code>DELETE_FILES_IN_VOLUMES = 19;</code>
   */
  public static final int DELETE_FILES_IN_VOLUMES_VALUE = 19;
  /**
   * <code>UPDATE_DATABASE_SCHEMA = 20;</code>
   */
  public static final int UPDATE_DATABASE_SCHEMA_VALUE = 20;
  /**
   * <code>CONVERT_FILES_IN_VOLUMES = 28;</code>
   */
  public static final int CONVERT_FILES_IN_VOLUMES_VALUE = 28;
  /**
   * <code>PUSH_DATA = 29;</code>
   */
  public static final int PUSH_DATA_VALUE = 29;
  /**
   * <code>PULL_DATA = 30;</code>
   */
  public static final int PULL_DATA_VALUE = 30;


  /**
   * Returns the wire number, not the ordinal. For CHECK_FILES this is 27, although its ordinal is
   * 11.
   */
  public final int getNumber() {
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static MAINTENANCEAPI$TaskType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static MAINTENANCEAPI$TaskType forNumber(int value) {
    // Numbers 3, 24, 25, any negative number and anything above 30 fall to the default and return
    // null, not an exception.
    switch (value) {
      case 0: return CLEANUP;
      case 26: return RETENTION_CLEANUP;
      case 1: return DRAIN;
      case 2: return REGENERATE;
      case 4: return ENFORCE_PLACEMENT;
      case 14: return ENFORCE_VOLUME_PLACEMENT;
      case 17: return TIERING;
      case 5: return REBALANCE_DATA_DEVICES;
      case 10: return REBALANCE_METADATA_DEVICES;
      case 6: return SCRUB;
      case 21: return UPDATE_FILE_SIZES;
      case 27: return CHECK_FILES;
      case 7: return CATCH_UP;
      case 8: return FSTRIM;
      case 9: return MAKE_DEVICE;
      case 11: return ERASE_VOLUMES;
      case 12: return ERASE_SNAPSHOTS;
      case 13: return COPY_FILES;
      case 22: return MOVE_FILES;
      case 23: return RECODE_FILES;
      case 15: return RELEASE_ROLLOUT;
      case 16: return ANALYZE_VOLUMES;
      case 18: return REACCOUNT_VOLUMES;
      case 19: return DELETE_FILES_IN_VOLUMES;
      case 20: return UPDATE_DATABASE_SCHEMA;
      case 28: return CONVERT_FILES_IN_VOLUMES;
      case 29: return PUSH_DATA;
      case 30: return PULL_DATA;
      default: return null;
    }
  }

  /**
   * This map resolves through forNumber, so unknown numbers yield null here as well.
   */
  public static com.google.protobuf.Internal.EnumLiteMap<MAINTENANCEAPI$TaskType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      MAINTENANCEAPI$TaskType> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<MAINTENANCEAPI$TaskType>() {
          public MAINTENANCEAPI$TaskType findValueByNumber(int number) {
            return MAINTENANCEAPI$TaskType.forNumber(number);
          }
        };

  public final com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Uses the position in the declaration as the list index, not the wire number. The two differ
    // for most entries here.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Index 0 ties this enum to the first enum type in the MAINTENANCEAPI descriptor; TaskState is
    // index 1.
    return MAINTENANCEAPI.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached once because values() builds a new array on every call.
   */
  private static final MAINTENANCEAPI$TaskType[] VALUES = values();

  public static MAINTENANCEAPI$TaskType valueOf(
      com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Rejects a descriptor from another enum. Its index would otherwise pick an unrelated constant
    // or run past the array.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private MAINTENANCEAPI$TaskType(int value) {
    this.value = value;
  }

  // @@protoc_insertion_point(enum_scope:MAINTENANCEAPI.TaskType)
}
