/*
 * Holds one persisted snapshot of a maintenance task: a task descriptor and a progress submessage,
 * the service UUID it runs at, its state, a resume cursor, a version, an update timestamp, an
 * owner type, the latest scheduling reason and a preemption count. The stream constructor reads
 * tags until the input ends and sets one presence bit in bitField0_ for each known field it
 * stores. writeTo, getSerializedSize, equals and hashCode test those same bits, so a field counts
 * only when its bit is set, whatever its stored value. Unknown tags and unrecognised enum numbers
 * go into unknownFields and are written back after the known fields. Instances come from the
 * builder via newBuilder or toBuilder, or from the parseFrom overloads, all of which use PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Each optional field pairs a has method, which reads one bit of bitField0_, with a getter that
 * returns the stored value, or a fixed fallback for message and enum fields.
 */
public final class MAINTENANCEDATAMODEL$PersistentTaskState extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:xtreemstorage.maintenance.db.PersistentTaskState)
    MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Presence bits: 0x1 task_descriptor, 0x2 task_progress, 0x4 running_at_service_uuid, 0x8
   * task_state, 0x10 continuation_cursor, 0x20 version, 0x40 last_update_timestamp_ms, 0x80
   * latest_scheduling_reason, 0x100 preemption_count, 0x200 owner_type; bit order does not follow
   * field numbers for the last three.
   */
  int bitField0_;
  // Use PersistentTaskState.newBuilder() to construct.
  MAINTENANCEDATAMODEL$PersistentTaskState(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the field values for an empty message; every presence bit stays clear, so none of these
   * values is serialized or compared until a parse or the builder marks the field present.
   */
  private MAINTENANCEDATAMODEL$PersistentTaskState() {
    runningAtServiceUuid_ = "";
    // Holds a raw enum number, not an enum object; getTaskState turns it into an enum with valueOf
    // and falls back to QUEUED if the number is unknown.
    taskState_ = 6;
    continuationCursor_ = ByteString.EMPTY;
    latestSchedulingReason_ = 0;
    ownerType_ = 0;
  }

  /**
   * Returns a new empty message whose presence bits are all clear, through the same defaults as
   * the no-argument constructor.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MAINTENANCEDATAMODEL$PersistentTaskState();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message from the stream. Fields may arrive in any order and may repeat: a repeated
   * scalar overwrites the earlier value, and a repeated submessage is merged into the earlier one.
   */
  MAINTENANCEDATAMODEL$PersistentTaskState(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Applies the defaults first, so fields missing from the input keep them.
    this();
    // A null registry is rejected before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input; otherwise the tag is the field number shifted left by
        // three, ORed with the wire type, so 10 is field 1 with wire type 2 (length-delimited).
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1, task_descriptor, as a length-prefixed nested message.
          case 10: {
            MAINTENANCEDATAMODEL$TaskDescriptor$Builder subBuilder = null;
            // If the field was already seen, the new occurrence is merged into the old value
            // instead of replacing it, so two partial descriptors in one input combine into one.
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = taskDescriptor_.toBuilder();
            }
            taskDescriptor_ = (MAINTENANCEDATAMODEL$TaskDescriptor) input.readMessage(MAINTENANCEDATAMODEL$TaskDescriptor.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(taskDescriptor_);
              taskDescriptor_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // Tag 18 = 2<<3|2 is field 2, task_progress, merged on repeat the same way as field 1.
          case 18: {
            MAINTENANCEDATAMODEL$TaskProgress$Builder subBuilder = null;
            if (((bitField0_ & 0x00000002) != 0)) {
              subBuilder = taskProgress_.toBuilder();
            }
            taskProgress_ = (MAINTENANCEDATAMODEL$TaskProgress) input.readMessage(MAINTENANCEDATAMODEL$TaskProgress.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(taskProgress_);
              taskProgress_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000002;
            break;
          }
          // Tag 26 = 3<<3|2 is field 3; the raw bytes are stored without UTF-8 checking, and
          // getRunningAtServiceUuid decodes them later.
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            runningAtServiceUuid_ = bs;
            break;
          }
          // Tag 32 = 4<<3|0 is field 4, task_state, read as a varint.
          case 32: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            MAINTENANCEDATAMODEL$TaskState$State value = MAINTENANCEDATAMODEL$TaskState$State.valueOf(rawValue);
            // A number with no matching State is kept in unknownFields under field 4 and leaves
            // bit 0x8 clear and taskState_ unchanged, so hasTaskState stays false while the number
            // is still written back out by writeTo.
            if (value == null) {
              unknownFields.mergeVarintField(4, rawValue);
            } else {
              bitField0_ |= 0x00000008;
              taskState_ = rawValue;
            }
            break;
          }
          // Tag 42 = 5<<3|2 is field 5, continuation_cursor, kept as raw bytes.
          case 42: {
            bitField0_ |= 0x00000010;
            continuationCursor_ = input.readBytes();
            break;
          }
          // Tag 48 = 6<<3|0 is field 6, version, a varint read as int32.
          case 48: {
            bitField0_ |= 0x00000020;
            version_ = input.readInt32();
            break;
          }
          // Tag 56 = 7<<3|0 is field 7, last_update_timestamp_ms, a varint read as int64.
          case 56: {
            bitField0_ |= 0x00000040;
            lastUpdateTimestampMs_ = input.readInt64();
            break;
          }
          // Tag 64 = 8<<3|0 is field 8, owner_type; it sets bit 0x200, not the next bit after
          // field 7.
          case 64: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType value = MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.valueOf(rawValue);
            // An unrecognised owner type is kept under field 8 in unknownFields, with the presence
            // bit left clear.
            if (value == null) {
              unknownFields.mergeVarintField(8, rawValue);
            } else {
              bitField0_ |= 0x00000200;
              ownerType_ = rawValue;
            }
            break;
          }
          // Tag 88 = 11<<3|0 is field 11, latest_scheduling_reason, which uses bit 0x80.
          case 88: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason value = MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.valueOf(rawValue);
            // An unrecognised reason is kept under field 11 in unknownFields and leaves
            // hasLatestSchedulingReason false.
            if (value == null) {
              unknownFields.mergeVarintField(11, rawValue);
            } else {
              bitField0_ |= 0x00000080;
              latestSchedulingReason_ = rawValue;
            }
            break;
          }
          // Tag 96 = 12<<3|0 is field 12, preemption_count, which uses bit 0x100.
          case 96: {
            bitField0_ |= 0x00000100;
            preemptionCount_ = input.readInt64();
            break;
          }
          // Any other tag is stored in unknownFields; parseUnknownField returns false on an
          // end-group tag, which also ends this message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception, so a caller can inspect what was read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are rethrown as InvalidProtocolBufferException, carrying the partial
      // message the same way.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message ends up with a built
      // unknown-field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  /**
   * Descriptor held by the outer MAINTENANCEDATAMODEL class; hashCode also mixes it in.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_PersistentTaskState_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its builder on first use.
    return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_PersistentTaskState_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEDATAMODEL$PersistentTaskState.class, MAINTENANCEDATAMODEL$PersistentTaskState$Builder.class);
  }

  public static final int TASK_DESCRIPTOR_FIELD_NUMBER = 1;
  /**
   * Stays null unless set; getters fall back to the default instance.
   */
  MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor_;
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskDescriptor task_descriptor = 1;</code>
   */
  @Override
  public boolean hasTaskDescriptor() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskDescriptor task_descriptor = 1;</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$TaskDescriptor getTaskDescriptor() {
    // Never returns null, so with hasTaskDescriptor false a caller gets an empty default
    // descriptor, not a null.
    return taskDescriptor_ == null ? MAINTENANCEDATAMODEL$TaskDescriptor.getDefaultInstance() : taskDescriptor_;
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskDescriptor task_descriptor = 1;</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$TaskDescriptorOrBuilder getTaskDescriptorOrBuilder() {
    return taskDescriptor_ == null ? MAINTENANCEDATAMODEL$TaskDescriptor.getDefaultInstance() : taskDescriptor_;
  }

  public static final int TASK_PROGRESS_FIELD_NUMBER = 2;
  /**
   * Same null and fallback rule as taskDescriptor_.
   */
  MAINTENANCEDATAMODEL$TaskProgress taskProgress_;
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskProgress task_progress = 2;</code>
   */
  @Override
  public boolean hasTaskProgress() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskProgress task_progress = 2;</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$TaskProgress getTaskProgress() {
    // Never returns null; an unset field yields the default TaskProgress.
    return taskProgress_ == null ? MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance() : taskProgress_;
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskProgress task_progress = 2;</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$TaskProgressOrBuilder getTaskProgressOrBuilder() {
    return taskProgress_ == null ? MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance() : taskProgress_;
  }

  public static final int RUNNING_AT_SERVICE_UUID_FIELD_NUMBER = 3;
  /**
   * Holds either a String or a ByteString; each getter converts on demand and stores its result
   * back here, and volatile makes that swap visible across threads.
   */
  volatile Object runningAtServiceUuid_;
  /**
   * <code>optional string running_at_service_uuid = 3;</code>
   */
  @Override
  public boolean hasRunningAtServiceUuid() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string running_at_service_uuid = 3;</code>
   */
  @Override
  public String getRunningAtServiceUuid() {
    // Returns the cached String if there is one; otherwise decodes the bytes.
    Object ref = runningAtServiceUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String replaces the bytes only when they are valid UTF-8; invalid bytes stay
      // stored and are decoded again on every call.
      if (bs.isValidUtf8()) {
        runningAtServiceUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string running_at_service_uuid = 3;</code>
   */
  @Override
  public ByteString
      getRunningAtServiceUuidBytes() {
    // Encodes a cached String once and keeps the ByteString, so later calls to either getter reuse
    // the stored form.
    Object ref = runningAtServiceUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      runningAtServiceUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TASK_STATE_FIELD_NUMBER = 4;
  /**
   * Raw enum number; it may hold a value only through the defaults or a recognised parse, since
   * unknown numbers go to unknownFields instead.
   */
  int taskState_;
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskState.State task_state = 4 [default = QUEUED];</code>
   */
  @Override
  public boolean hasTaskState() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.TaskState.State task_state = 4 [default = QUEUED];</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$TaskState$State getTaskState() {
      @SuppressWarnings("deprecation")
    MAINTENANCEDATAMODEL$TaskState$State result = MAINTENANCEDATAMODEL$TaskState$State.valueOf(taskState_);
    // An unmatched number yields QUEUED, so this getter never returns null.
    return result == null ? MAINTENANCEDATAMODEL$TaskState$State.QUEUED : result;
  }

  public static final int CONTINUATION_CURSOR_FIELD_NUMBER = 5;
  /**
   * Starts as the empty ByteString, so the getter never returns null even when
   * hasContinuationCursor is false.
   */
  ByteString continuationCursor_;
  /**
   * <code>optional bytes continuation_cursor = 5;</code>
   */
  @Override
  public boolean hasContinuationCursor() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional bytes continuation_cursor = 5;</code>
   */
  @Override
  public ByteString getContinuationCursor() {
    return continuationCursor_;
  }

  public static final int VERSION_FIELD_NUMBER = 6;
  /**
   * Returns 0 when unset; only hasVersion tells an explicit 0 from an absent field.
   */
  int version_;
  /**
   * <code>optional int32 version = 6;</code>
   */
  @Override
  public boolean hasVersion() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional int32 version = 6;</code>
   */
  @Override
  public int getVersion() {
    return version_;
  }

  public static final int LAST_UPDATE_TIMESTAMP_MS_FIELD_NUMBER = 7;
  /**
   * Like version_, 0 both when unset and when set to 0; check hasLastUpdateTimestampMs to tell
   * them apart.
   */
  long lastUpdateTimestampMs_;
  /**
   * <code>optional int64 last_update_timestamp_ms = 7;</code>
   */
  @Override
  public boolean hasLastUpdateTimestampMs() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional int64 last_update_timestamp_ms = 7;</code>
   */
  @Override
  public long getLastUpdateTimestampMs() {
    return lastUpdateTimestampMs_;
  }

  public static final int LATEST_SCHEDULING_REASON_FIELD_NUMBER = 11;
  /**
   * Field 11 but presence bit 0x80; the field numbers are not contiguous with the earlier fields.
   */
  int latestSchedulingReason_;
  /**
   * <code>optional .xtreemstorage.maintenance.db.PersistentTaskState.SchedulingReason latest_scheduling_reason = 11 [default = ALL_SUBTASKS_TERMINATED];</code>
   */
  @Override
  public boolean hasLatestSchedulingReason() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.PersistentTaskState.SchedulingReason latest_scheduling_reason = 11 [default = ALL_SUBTASKS_TERMINATED];</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason getLatestSchedulingReason() {
      @SuppressWarnings("deprecation")
    MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason result = MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.valueOf(latestSchedulingReason_);
    // An unmatched number yields ALL_SUBTASKS_TERMINATED.
    return result == null ? MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.ALL_SUBTASKS_TERMINATED : result;
  }

  public static final int PREEMPTION_COUNT_FIELD_NUMBER = 12;
  /**
   * Field 12, presence bit 0x100; reads as 0 when unset.
   */
  long preemptionCount_;
  /**
   * <code>optional int64 preemption_count = 12;</code>
   */
  @Override
  public boolean hasPreemptionCount() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>optional int64 preemption_count = 12;</code>
   */
  @Override
  public long getPreemptionCount() {
    return preemptionCount_;
  }

  public static final int OWNER_TYPE_FIELD_NUMBER = 8;
  /**
   * Field 8 is declared after fields 11 and 12 and uses the highest bit, 0x200.
   */
  int ownerType_;
  /**
   * <code>optional .xtreemstorage.maintenance.db.PersistentTaskState.OwnerType owner_type = 8 [default = USER];</code>
   */
  @Override
  public boolean hasOwnerType() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>optional .xtreemstorage.maintenance.db.PersistentTaskState.OwnerType owner_type = 8 [default = USER];</code>
   */
  @Override
  public MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType getOwnerType() {
      @SuppressWarnings("deprecation")
    MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType result = MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.valueOf(ownerType_);
    // An unmatched number yields USER.
    return result == null ? MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER : result;
  }

  /**
   * Caches the result of isInitialized: -1 not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There are no required fields to check, so the first call caches true and every call returns
    // true.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes only fields whose presence bit is set, in ascending field number, so owner_type (8) is
   * written before latest_scheduling_reason (11) even though its bit is higher.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getTaskDescriptor());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getTaskProgress());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      // writeString accepts the field in either of its two stored forms.
      GeneratedMessageV3.writeString(output, 3, runningAtServiceUuid_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      // Enums are written as their raw number, the same value the parser accepted.
      output.writeEnum(4, taskState_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeBytes(5, continuationCursor_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt32(6, version_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeInt64(7, lastUpdateTimestampMs_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      output.writeEnum(8, ownerType_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeEnum(11, latestSchedulingReason_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      output.writeInt64(12, preemptionCount_);
    }
    // Unknown fields, including unrecognised enum numbers kept by the parser, are appended after
    // the known ones.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation; after that the cached size is returned at
    // once.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(1, getTaskDescriptor());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(2, getTaskProgress());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      // Works on whichever form runningAtServiceUuid_ holds, without converting it.
      size += GeneratedMessageV3.computeStringSize(3, runningAtServiceUuid_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(4, taskState_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeBytesSize(5, continuationCursor_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(6, version_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(7, lastUpdateTimestampMs_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(8, ownerType_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(11, latestSchedulingReason_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(12, preemptionCount_);
    }
    // Unknown fields add to the size just as they add to the output of writeTo.
    size += unknownFields.getSerializedSize();
    // Caching is sound only if the fields do not change after the first call.
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MAINTENANCEDATAMODEL$PersistentTaskState)) {
      // Falls back to the inherited comparison for objects of another type.
      return super.equals(obj);
    }
    MAINTENANCEDATAMODEL$PersistentTaskState other = (MAINTENANCEDATAMODEL$PersistentTaskState) obj;

    if (hasTaskDescriptor() != other.hasTaskDescriptor()) return false;
    if (hasTaskDescriptor()) {
      if (!getTaskDescriptor()
          .equals(other.getTaskDescriptor())) return false;
    }
    if (hasTaskProgress() != other.hasTaskProgress()) return false;
    if (hasTaskProgress()) {
      if (!getTaskProgress()
          .equals(other.getTaskProgress())) return false;
    }
    if (hasRunningAtServiceUuid() != other.hasRunningAtServiceUuid()) return false;
    if (hasRunningAtServiceUuid()) {
      // Compares decoded Strings, so a String-backed and a ByteString-backed value with the same
      // text are equal.
      if (!getRunningAtServiceUuid()
          .equals(other.getRunningAtServiceUuid())) return false;
    }
    if (hasTaskState() != other.hasTaskState()) return false;
    if (hasTaskState()) {
      // Enum fields are compared by raw number.
      if (taskState_ != other.taskState_) return false;
    }
    if (hasContinuationCursor() != other.hasContinuationCursor()) return false;
    if (hasContinuationCursor()) {
      if (!getContinuationCursor()
          .equals(other.getContinuationCursor())) return false;
    }
    if (hasVersion() != other.hasVersion()) return false;
    if (hasVersion()) {
      if (getVersion()
          != other.getVersion()) return false;
    }
    if (hasLastUpdateTimestampMs() != other.hasLastUpdateTimestampMs()) return false;
    if (hasLastUpdateTimestampMs()) {
      if (getLastUpdateTimestampMs()
          != other.getLastUpdateTimestampMs()) return false;
    }
    if (hasLatestSchedulingReason() != other.hasLatestSchedulingReason()) return false;
    if (hasLatestSchedulingReason()) {
      if (latestSchedulingReason_ != other.latestSchedulingReason_) return false;
    }
    if (hasPreemptionCount() != other.hasPreemptionCount()) return false;
    if (hasPreemptionCount()) {
      if (getPreemptionCount()
          != other.getPreemptionCount()) return false;
    }
    if (hasOwnerType() != other.hasOwnerType()) return false;
    if (hasOwnerType()) {
      if (ownerType_ != other.ownerType_) return false;
    }
    // Unknown fields take part too, so two messages that differ only in unparsed data are not
    // equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that happens to come out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field adds its field number and then its value; with only version set to 5,
    // after the descriptor step hash = 53 * (37 * hash + 6) + 5.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasTaskDescriptor()) {
      hash = (37 * hash) + TASK_DESCRIPTOR_FIELD_NUMBER;
      hash = (53 * hash) + getTaskDescriptor().hashCode();
    }
    if (hasTaskProgress()) {
      hash = (37 * hash) + TASK_PROGRESS_FIELD_NUMBER;
      hash = (53 * hash) + getTaskProgress().hashCode();
    }
    if (hasRunningAtServiceUuid()) {
      hash = (37 * hash) + RUNNING_AT_SERVICE_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getRunningAtServiceUuid().hashCode();
    }
    if (hasTaskState()) {
      hash = (37 * hash) + TASK_STATE_FIELD_NUMBER;
      // Enum fields hash by raw number, matching how equals compares them.
      hash = (53 * hash) + taskState_;
    }
    if (hasContinuationCursor()) {
      hash = (37 * hash) + CONTINUATION_CURSOR_FIELD_NUMBER;
      hash = (53 * hash) + getContinuationCursor().hashCode();
    }
    if (hasVersion()) {
      hash = (37 * hash) + VERSION_FIELD_NUMBER;
      hash = (53 * hash) + getVersion();
    }
    if (hasLastUpdateTimestampMs()) {
      hash = (37 * hash) + LAST_UPDATE_TIMESTAMP_MS_FIELD_NUMBER;
      // Folds the 64-bit value into an int so both halves affect the hash.
      hash = (53 * hash) + Internal.hashLong(
          getLastUpdateTimestampMs());
    }
    if (hasLatestSchedulingReason()) {
      hash = (37 * hash) + LATEST_SCHEDULING_REASON_FIELD_NUMBER;
      hash = (53 * hash) + latestSchedulingReason_;
    }
    if (hasPreemptionCount()) {
      hash = (37 * hash) + PREEMPTION_COUNT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getPreemptionCount());
    }
    if (hasOwnerType()) {
      hash = (37 * hash) + OWNER_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + ownerType_;
    }
    // Unknown fields are mixed in last, in line with equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload hands the data to PARSER and casts the result; malformed input ends
    // in InvalidProtocolBufferException.
    return (MAINTENANCEDATAMODEL$PersistentTaskState) PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) PARSER.parseFrom(data);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(InputStream input)
      throws IOException {
    // Stream-based forms declare IOException, so read failures reach the caller as checked I/O
    // errors.
    return (MAINTENANCEDATAMODEL$PersistentTaskState) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can
    // follow one another on one stream.
    return (MAINTENANCEDATAMODEL$PersistentTaskState) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      CodedInputStream input)
      throws IOException {
    // Parses from an already open coded stream, going through the same PARSER.
    return (MAINTENANCEDATAMODEL$PersistentTaskState) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MAINTENANCEDATAMODEL$PersistentTaskState) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEDATAMODEL$PersistentTaskState$Builder newBuilderForType() { return newBuilder(); }
  public static MAINTENANCEDATAMODEL$PersistentTaskState$Builder newBuilder() {
    // Starts from the default instance, whose toBuilder returns an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEDATAMODEL$PersistentTaskState$Builder newBuilder(MAINTENANCEDATAMODEL$PersistentTaskState prototype) {
    // Copies the fields of prototype into a fresh builder; later changes to the builder do not
    // alter prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MAINTENANCEDATAMODEL$PersistentTaskState$Builder toBuilder() {
    // The default instance skips the merge, since it has no fields to copy.
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEDATAMODEL$PersistentTaskState$Builder() : new MAINTENANCEDATAMODEL$PersistentTaskState$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEDATAMODEL$PersistentTaskState$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent lets a nested builder report changes to the builder that contains it.
    MAINTENANCEDATAMODEL$PersistentTaskState$Builder builder = new MAINTENANCEDATAMODEL$PersistentTaskState$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:xtreemstorage.maintenance.db.PersistentTaskState)
  private static final MAINTENANCEDATAMODEL$PersistentTaskState DEFAULT_INSTANCE;
  static {
    // Created once when the class loads, with every presence bit clear; newBuilder and the
    // fallback getters rely on it.
    DEFAULT_INSTANCE = new MAINTENANCEDATAMODEL$PersistentTaskState();
  }

  public static MAINTENANCEDATAMODEL$PersistentTaskState getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One shared parser used by every parseFrom overload and returned by parser and
   * getParserForType.
   */
  public static final Parser
      PARSER = new PersistentTaskStateParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEDATAMODEL$PersistentTaskState getDefaultInstanceForType() {
    // Returns the same shared empty instance that getDefaultInstance returns.
    return DEFAULT_INSTANCE;
  }

}
