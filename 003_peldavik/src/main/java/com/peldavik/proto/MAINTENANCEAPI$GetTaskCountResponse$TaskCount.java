/*
 * Holds one immutable protobuf message that pairs a task state with a task count and an error
 * flag, each optional and each tracked by its own presence bit in bitField0_. Bytes come in
 * through PARSER, which calls the stream constructor. Values set on the Builder come in through
 * its buildPartial, which copies fields and bits into a new instance. Output goes through writeTo
 * and getSerializedSize. The presence bits drive writing, sizing, equality and hashing alike, so a
 * field left unset and a field set to its zero value stay distinct. Size and hash are cached after
 * first use, which relies on the fields staying unchanged once the parser or builder hands the
 * instance out.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

/**
 * <pre>
 * Task status-count, which wraps task count
 * </pre>
 *
 * Protobuf type {@code peldavik.maintenance.GetTaskCountResponse.TaskCount}
 */
public  final class MAINTENANCEAPI$GetTaskCountResponse$TaskCount extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.maintenance.GetTaskCountResponse.TaskCount)
    MAINTENANCEAPI$GetTaskCountResponse$TaskCountOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MAINTENANCEAPI$GetTaskCountResponse$TaskCount.newBuilder() to construct.
  MAINTENANCEAPI$GetTaskCountResponse$TaskCount(GeneratedMessageV3.Builder<?> builder) {
    // Called by the Builder's buildPartial, which then writes the field values and presence bits
    // straight into the new instance.
    super(builder);
  }
  private MAINTENANCEAPI$GetTaskCountResponse$TaskCount() {
    // Presence bits stay clear here, so an instance made by this constructor, such as
    // DEFAULT_INSTANCE, reports no field as set.
    taskState_ = 0;
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MAINTENANCEAPI$GetTaskCountResponse$TaskCount();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MAINTENANCEAPI$GetTaskCountResponse$TaskCount(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Calling this() first means any field absent from the input keeps its default value with its
    // presence bit clear.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input, which ends the loop through case 0. Every other tag
        // packs the field number and wire type as (number << 3) | type.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Field 1 read as a varint: (1 << 3) | 0 = 8.
          case 8: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            MAINTENANCEAPI$TaskState value = MAINTENANCEAPI$TaskState.valueOf(rawValue);
            // A number with no matching TaskState constant goes into the unknown fields under
            // field 1. It is written back out unchanged, while hasTaskState stays false.
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              bitField0_ |= 0x00000001;
              taskState_ = rawValue;
            }
            break;
          }
          // Field 2 as a varint, (2 << 3) = 16. If the field appears more than once, each
          // occurrence overwrites the one before, so the last one wins.
          case 16: {
            bitField0_ |= 0x00000002;
            taskCount_ = input.readInt32();
            break;
          }
          // Field 3 as a varint, (3 << 3) = 24.
          case 24: {
            bitField0_ |= 0x00000004;
            hasErrors_ = input.readBool();
            break;
          }
          default: {
            // Unrecognised fields are kept in unknownFields. A false return, as for an end-group
            // tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this lets callers, such as the Builder's stream mergeFrom, recover the fields
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure alike, so even a partial message carries the unknown
      // fields gathered up to that point.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount.class, com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder.class);
  }

  /**
   * Presence bits: 0x1 is the task state, 0x2 the task count and 0x4 the error flag.
   */
  int bitField0_;
  public static final int TASK_STATE_FIELD_NUMBER = 1;
  int taskState_ ;
  /**
   * <pre>
   * Task status
   * </pre>
   *
   * <code>optional .peldavik.maintenance.TaskState task_state = 1;</code>
   * @return Whether the taskState field is set.
   */
  @java.lang.Override public boolean hasTaskState() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Task status
   * </pre>
   *
   * <code>optional .peldavik.maintenance.TaskState task_state = 1;</code>
   * @return The taskState.
   */
  @java.lang.Override public com.peldavik.proto.MAINTENANCEAPI$TaskState getTaskState() {
    @SuppressWarnings("deprecation")
    com.peldavik.proto.MAINTENANCEAPI$TaskState result = com.peldavik.proto.MAINTENANCEAPI$TaskState.valueOf(taskState_);
    // A stored number with no matching constant reads back as SCHEDULED rather than null. Only
    // hasTaskState tells an unset field apart from a set one.
    return result == null ? com.peldavik.proto.MAINTENANCEAPI$TaskState.SCHEDULED : result;
  }

  public static final int TASK_COUNT_FIELD_NUMBER = 2;
  int taskCount_ ;
  /**
   * <pre>
   * Number of tasks in this state
   * </pre>
   *
   * <code>optional int32 task_count = 2;</code>
   * @return Whether the taskCount field is set.
   */
  @java.lang.Override
  public boolean hasTaskCount() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * Number of tasks in this state
   * </pre>
   *
   * <code>optional int32 task_count = 2;</code>
   * @return The taskCount.
   */
  @java.lang.Override
  public int getTaskCount() {
    return taskCount_;
  }

  public static final int HAS_ERRORS_FIELD_NUMBER = 3;
  boolean hasErrors_ ;
  /**
   * <pre>
   * Whether the tasks in a certain state (e.g. failed tasks) have errors
   * </pre>
   *
   * <code>optional bool has_errors = 3;</code>
   * @return Whether the hasErrors field is set.
   */
  @java.lang.Override
  public boolean hasHasErrors() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * Whether the tasks in a certain state (e.g. failed tasks) have errors
   * </pre>
   *
   * <code>optional bool has_errors = 3;</code>
   * @return The hasErrors.
   */
  @java.lang.Override
  public boolean getHasErrors() {
    return hasErrors_;
  }

  /**
   * -1 means not yet checked, 1 means valid and 0 means invalid.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the check succeeds on the first call and records 1 for later calls.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Only fields whose presence bit is set are written, in field-number order, followed by the
    // unknown fields. For example, a message with only taskCount set to 5 writes tag 16 and then
    // the varint 5.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeEnum(1, taskState_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(2, taskCount_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(3, hasErrors_);
    }
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // A memoizedSize of -1 means the size is not computed yet. Any other value is returned as is,
    // which holds because the fields do not change after construction.
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(1, taskState_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(2, taskCount_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(3, hasErrors_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount)) {
      return super.equals(obj);
    }
    com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount other = (com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount) obj;

    // Presence is compared before value. So a message with taskCount set to 0 and one with
    // taskCount unset are unequal, even though both getters return 0.
    if (hasTaskState() != other.hasTaskState()) return false;
    if (hasTaskState()) {
      if (taskState_ != other.taskState_) return false;
    }
    if (hasTaskCount() != other.hasTaskCount()) return false;
    if (hasTaskCount()) {
      if (getTaskCount()
          != other.getTaskCount()) return false;
    }
    if (hasHasErrors() != other.hasHasErrors()) return false;
    if (hasHasErrors()) {
      if (getHasErrors()
          != other.getHasErrors()) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A stored value of 0 is read as "not computed yet". Any other stored value is reused without
    // mixing the fields again.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each set field mixes in its field number and then its value, so the same value in different
    // fields moves the hash differently. Unset fields add nothing, which keeps the hash consistent
    // with equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasTaskState()) {
      hash = (37 * hash) + TASK_STATE_FIELD_NUMBER;
      hash = (53 * hash) + taskState_;
    }
    if (hasTaskCount()) {
      hash = (37 * hash) + TASK_COUNT_FIELD_NUMBER;
      hash = (53 * hash) + getTaskCount();
    }
    if (hasHasErrors()) {
      hash = (37 * hash) + HAS_ERRORS_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getHasErrors());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream variants go through parseWithIOException, so failures from the stream itself surface
    // to the caller as IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The delimited form reads a varint length first and then parses only that many bytes, which
    // lets several messages follow one another on one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder newBuilderForType() { return newBuilder(); }
  public static MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder newBuilder() {
    // Starting from the default instance yields an empty Builder with no presence bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder newBuilder(com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount prototype) {
    // Only the prototype's set fields and its unknown fields are copied into the fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder() : new MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent lets a builder nested inside an outer message's builder report its changes to
    // that outer builder.
    MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder builder = new MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.maintenance.GetTaskCountResponse.TaskCount)
  private static final com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount DEFAULT_INSTANCE;
  static {
    // Built in the static initializer, so it exists before newBuilder or getDefaultInstance run.
    // The Builder's mergeFrom compares against it by identity to skip merging an empty message.
    DEFAULT_INSTANCE = new com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount();
  }

  public static com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final com.google.protobuf.Parser<MAINTENANCEAPI$GetTaskCountResponse$TaskCount>
      PARSER = new com.google.protobuf.AbstractParser<MAINTENANCEAPI$GetTaskCountResponse$TaskCount>() {
    @java.lang.Override
    public MAINTENANCEAPI$GetTaskCountResponse$TaskCount parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse path ends here. On failure, the exception carries whatever part of the message
      // was filled in.
      return new MAINTENANCEAPI$GetTaskCountResponse$TaskCount(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MAINTENANCEAPI$GetTaskCountResponse$TaskCount> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<MAINTENANCEAPI$GetTaskCountResponse$TaskCount> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
