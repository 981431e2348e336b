package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;

/**
 * <pre>
 * Task status-count, which wraps task count
 * </pre>
 *
 * Protobuf type {@code peldavik.maintenance.GetTaskCountResponse.TaskCount}
 */
public  final class MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder extends
    GeneratedMessageV3.Builder<MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder> implements
    // @@protoc_insertion_point(builder_implements:peldavik.maintenance.GetTaskCountResponse.TaskCount)
    com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCountOrBuilder {
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount.class, com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder.class);
  }

  // Construct using com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount.newBuilder()
  MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder() {
    maybeForceBuilderInitialization();
  }

  MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    // The body is empty because this message has no message-typed fields that would need nested
    // builders.
    if (GeneratedAccess.alwaysUseFieldBuilders) {
    }
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clear() {
    // Each field's value and its presence bit are reset together, so every has method returns
    // false afterwards.
    super.clear();
    taskState_ = 0;
    bitField0_ = (bitField0_ & ~0x00000001);
    taskCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000002);
    hasErrors_ = false;
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  @java.lang.Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor;
  }

  @java.lang.Override
  public com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount getDefaultInstanceForType() {
    return com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount.getDefaultInstance();
  }

  @java.lang.Override
  public com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount build() {
    com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount result = buildPartial();
    // isInitialized is always true for this type, so this branch cannot fire.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @java.lang.Override
  public com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount buildPartial() {
    com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount result = new com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount(this);
    // Presence bits are copied only for fields set on this builder. Bit 0x1 is task_state, 0x2 is
    // task_count and 0x4 is has_errors.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    // The value is copied even when its presence bit is clear; that is harmless because clear
    // methods reset it to 0, and readers check the bit before using it.
    result.taskState_ = taskState_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      result.taskCount_ = taskCount_;
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000004) != 0)) {
      result.hasErrors_ = hasErrors_;
      to_bitField0_ |= 0x00000004;
    }
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clone() {
    return super.clone();
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      java.lang.Object value) {
    return super.setField(field, value);
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, java.lang.Object value) {
    return super.setRepeatedField(field, index, value);
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      java.lang.Object value) {
    return super.addRepeatedField(field, value);
  }
  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder mergeFrom(com.google.protobuf.Message other) {
    // Any other message type is merged through the superclass by field descriptor.
    if (other instanceof com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount) {
      return mergeFrom((com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder mergeFrom(com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount other) {
    // The default instance has nothing set, so merging it would change nothing.
    if (other == com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount.getDefaultInstance()) return this;
    // Only fields set in other overwrite this builder; fields unset in other keep their current
    // values here.
    if (other.hasTaskState()) {
      setTaskState(other.getTaskState());
    }
    if (other.hasTaskCount()) {
      setTaskCount(other.getTaskCount());
    }
    if (other.hasHasErrors()) {
      setHasErrors(other.getHasErrors());
    }
    // Unknown fields accumulate instead of being replaced, including task_state numbers the parser
    // could not map to a constant.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * This message has no required fields, so build() never throws the uninitialized exception.
   */
  public final boolean isInitialized() {
    return true;
  }

  @java.lang.Override
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount parsedMessage = null;
    // If parsing fails, the part read so far is still merged in the finally block before the
    // exception propagates, so fields decoded before the error stay in this builder.
    try {
      parsedMessage = com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      parsedMessage = (com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Bit 0x1 marks task_state, 0x2 task_count and 0x4 has_errors as explicitly set.
   */
  private int bitField0_;

  private int taskState_ = 0;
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
    // valueOf returns null for a number with no TaskState constant, and such a number reads back
    // as SCHEDULED. Check hasTaskState to tell "unset" apart from a real value.
    return result == null ? com.peldavik.proto.MAINTENANCEAPI$TaskState.SCHEDULED : result;
  }
  /**
   * <pre>
   * Task status
   * </pre>
   *
   * <code>optional .peldavik.maintenance.TaskState task_state = 1;</code>
   * @param value The taskState to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder setTaskState(com.peldavik.proto.MAINTENANCEAPI$TaskState value) {
    // Null is rejected before the presence bit is touched, so a failed call leaves the builder
    // unchanged.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    // The wire number is stored instead of the enum object; getTaskState maps it back on each
    // read.
    taskState_ = value.getNumber();
    onChanged();
    return this;
  }
  /**
   * <pre>
   * Task status
   * </pre>
   *
   * <code>optional .peldavik.maintenance.TaskState task_state = 1;</code>
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clearTaskState() {
    bitField0_ = (bitField0_ & ~0x00000001);
    taskState_ = 0;
    onChanged();
    return this;
  }

  private int taskCount_ ;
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
  /**
   * <pre>
   * Number of tasks in this state
   * </pre>
   *
   * <code>optional int32 task_count = 2;</code>
   * @param value The taskCount to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder setTaskCount(int value) {
    bitField0_ |= 0x00000002;
    taskCount_ = value;
    onChanged();
    return this;
  }
  /**
   * <pre>
   * Number of tasks in this state
   * </pre>
   *
   * <code>optional int32 task_count = 2;</code>
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clearTaskCount() {
    bitField0_ = (bitField0_ & ~0x00000002);
    taskCount_ = 0;
    onChanged();
    return this;
  }

  private boolean hasErrors_ ;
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
   * <pre>
   * Whether the tasks in a certain state (e.g. failed tasks) have errors
   * </pre>
   *
   * <code>optional bool has_errors = 3;</code>
   * @param value The hasErrors to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder setHasErrors(boolean value) {
    bitField0_ |= 0x00000004;
    hasErrors_ = value;
    onChanged();
    return this;
  }
  /**
   * <pre>
   * Whether the tasks in a certain state (e.g. failed tasks) have errors
   * </pre>
   *
   * <code>optional bool has_errors = 3;</code>
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder clearHasErrors() {
    bitField0_ = (bitField0_ & ~0x00000004);
    hasErrors_ = false;
    onChanged();
    return this;
  }
  @java.lang.Override
  public final MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @java.lang.Override
  public final MAINTENANCEAPI$GetTaskCountResponse$TaskCount$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }


  // @@protoc_insertion_point(builder_scope:peldavik.maintenance.GetTaskCountResponse.TaskCount)
}
