/*
 * Collects the fields of a maintenance start-task request in mutable form and turns them into an
 * immutable StartTaskRequest through build or buildPartial. One int, bitField0_, records which
 * optional fields are present and whether each repeated list is owned by this builder;
 * buildPartial re-packs those bits into the message's own presence layout. Each of the six nested
 * settings messages is held either as a plain message reference or, once its builder is asked for,
 * inside a SingleFieldBuilderV3, and every accessor checks that builder first. Values arrive
 * through typed setters, merges from another request, reflective field calls, or parsing from a
 * CodedInputStream.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

/**
 * A mutable holder for one task type, one priority, two repeated target lists, an audit comment
 * and six optional settings messages. It can be built many times: each build shares the current
 * lists with the result, and the next edit copies them, so earlier results never change.
 */
public final class MAINTENANCEAPI$StartTaskRequest$Builder extends
    GeneratedMessageV3.Builder<MAINTENANCEAPI$StartTaskRequest$Builder> implements
    MAINTENANCEAPI$StartTaskRequestOrBuilder {
  /**
   * Gives the same descriptor as getDescriptorForType, but statically, so reflective code can
   * reach the schema without an instance.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_descriptor;
  }

  /**
   * Binds the reflective accessor table to the message class and this builder class; the ensure
   * call initializes accessors on first use, and later calls return the same table.
   */
  protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest.class, com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest$Builder.class);
  }

  /**
   * A builder with no parent starts with every field at its default;
   * maybeForceBuilderInitialization may still create the nested builders eagerly.
   */
  MAINTENANCEAPI$StartTaskRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  /**
   * The parent goes through GeneratedAccess.parent before reaching the superclass, which keeps it
   * so that changes here can be reported upward.
   */
  MAINTENANCEAPI$StartTaskRequest$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  /**
   * When GeneratedAccess.alwaysUseFieldBuilders is set, calls each of the six field-builder
   * getters once so every nested settings field starts out held by a SingleFieldBuilderV3 instead
   * of a plain reference.
   */
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getRebalanceSettingsFieldBuilder();
      getCatchUpSettingsFieldBuilder();
      getScrubSettingsFieldBuilder();
      getMakeDeviceSettingsFieldBuilder();
      getCopyFilesSettingsFieldBuilder();
      getDeleteFilesSettingsFieldBuilder();
    }
  }
  /**
   * Returns every field to its default and drops its presence or ownership bit. Nested builders
   * that already exist are cleared in place rather than discarded, so a caller still holding one
   * from a getXBuilder method keeps editing this builder's field.
   */
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder clear() {
    super.clear();
    taskType_ = 0;
    bitField0_ = (bitField0_ & ~0x00000001);
    // Resetting to the shared empty list and dropping bit 0x2 means the next add copies first
    // instead of writing into the shared instance.
    targetVolume_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    // Same rule for the device ids: a fresh empty LongList that is not owned, so
    // ensureTargetDeviceIsMutable copies before the first write.
    targetDevice_ = GeneratedAccess.emptyLongList();
    bitField0_ = (bitField0_ & ~0x00000004);
    auditComment_ = "";
    bitField0_ = (bitField0_ & ~0x00000008);
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettings_ = null;
    } else {
      rebalanceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettings_ = null;
    } else {
      catchUpSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    if (scrubSettingsBuilder_ == null) {
      scrubSettings_ = null;
    } else {
      scrubSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000040);
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettings_ = null;
    } else {
      makeDeviceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000080);
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettings_ = null;
    } else {
      copyFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000100);
    // The priority resets to raw number 3, matching its field initializer and clearTaskPriority,
    // not to 0 as the task type does.
    taskPriority_ = 3;
    bitField0_ = (bitField0_ & ~0x00000200);
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettings_ = null;
    } else {
      deleteFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000400);
    return this;
  }

  public Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_descriptor;
  }

  @Override
  public com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest getDefaultInstanceForType() {
    return com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest.getDefaultInstance();
  }

  /**
   * Delegates to buildPartial, then throws if the result reports itself uninitialized; the check
   * runs on the result, not on this builder, whose own isInitialized always returns true.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest build() {
    com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Copies every field into a new message and translates presence bits, because the two repeated
   * lists own bits 0x2 and 0x4 here but take no presence bit in the message. Builder bits 0x8
   * through 0x400 therefore move down, for example 0x8 becomes 0x2 and 0x400 becomes 0x100.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest buildPartial() {
    com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest result = new com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest(this);
    // Snapshot taken before the list-ownership bits are cleared below, so presence checks read the
    // bits as they stood on entry.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    // Copied even when unset, so the message then holds the raw default 0; whether it counts as
    // present comes only from to_bitField0_.
    result.taskType_ = taskType_;
    // Freezes the list and gives up ownership: the result and this builder now share it, and a
    // later add goes through ensureTargetVolumeIsMutable, which copies it, so the built message
    // cannot change afterwards.
    if (((bitField0_ & 0x00000002) != 0)) {
      targetVolume_ = targetVolume_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000002);
    }
    result.targetVolume_ = targetVolume_;
    // Same hand-off for the long list: makeImmutable freezes it in place, and clearing bit 0x4
    // forces a copy on the builder's next write.
    if (((bitField0_ & 0x00000004) != 0)) {
      targetDevice_.makeImmutable();
      bitField0_ = (bitField0_ & ~0x00000004);
    }
    result.targetDevice_ = targetDevice_;
    // Builder bit 0x8 for the audit comment becomes message bit 0x2.
    if (((from_bitField0_ & 0x00000008) != 0)) {
      to_bitField0_ |= 0x00000002;
    }
    result.auditComment_ = auditComment_;
    // Each nested message is copied only when present, so absent ones stay null in the result;
    // when a nested builder exists it is built here, so later edits through it do not reach this
    // result.
    if (((from_bitField0_ & 0x00000010) != 0)) {
      if (rebalanceSettingsBuilder_ == null) {
        result.rebalanceSettings_ = rebalanceSettings_;
      } else {
        result.rebalanceSettings_ = rebalanceSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000004;
    }
    if (((from_bitField0_ & 0x00000020) != 0)) {
      if (catchUpSettingsBuilder_ == null) {
        result.catchUpSettings_ = catchUpSettings_;
      } else {
        result.catchUpSettings_ = catchUpSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000008;
    }
    if (((from_bitField0_ & 0x00000040) != 0)) {
      if (scrubSettingsBuilder_ == null) {
        result.scrubSettings_ = scrubSettings_;
      } else {
        result.scrubSettings_ = scrubSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000010;
    }
    if (((from_bitField0_ & 0x00000080) != 0)) {
      if (makeDeviceSettingsBuilder_ == null) {
        result.makeDeviceSettings_ = makeDeviceSettings_;
      } else {
        result.makeDeviceSettings_ = makeDeviceSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000020;
    }
    if (((from_bitField0_ & 0x00000100) != 0)) {
      if (copyFilesSettingsBuilder_ == null) {
        result.copyFilesSettings_ = copyFilesSettings_;
      } else {
        result.copyFilesSettings_ = copyFilesSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000040;
    }
    // Priority presence moves from builder bit 0x200 to message bit 0x80, while the raw value
    // below is always copied.
    if (((from_bitField0_ & 0x00000200) != 0)) {
      to_bitField0_ |= 0x00000080;
    }
    result.taskPriority_ = taskPriority_;
    if (((from_bitField0_ & 0x00000400) != 0)) {
      if (deleteFilesSettingsBuilder_ == null) {
        result.deleteFilesSettings_ = deleteFilesSettings_;
      } else {
        result.deleteFilesSettings_ = deleteFilesSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000100;
    }
    // Example: with taskType, scrub settings and priority set, bitField0_ is 0x241; bits 0x1, 0x40
    // and 0x200 map to 0x1, 0x10 and 0x80, so the result gets 0x91.
    result.bitField0_ = to_bitField0_;
    // Tells the superclass that a message has been produced from this builder before the result is
    // handed back.
    onBuilt();
    return result;
  }

  /**
   * The superclass clone is cast back so chained calls keep this builder's type.
   */
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder clone() {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.clone();
  }
  /**
   * The reflective setters work through the superclass and the field accessor table; each override
   * only narrows the return type for chaining.
   */
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.setField(field, value);
  }
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.clearField(field);
  }
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.clearOneof(oneof);
  }
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.addRepeatedField(field, value);
  }
  /**
   * A StartTaskRequest takes the typed merge below; any other Message goes to the superclass's
   * reflective merge, which works field by field through descriptors.
   */
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeFrom(com.google.protobuf.Message other) {
    if (other instanceof com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest) {
      return mergeFrom((com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Rules of the merge: scalar fields present in other overwrite, repeated lists append, the audit
   * comment replaces, nested settings merge recursively, and unknown fields are merged last. A
   * single onChanged at the end also runs when nothing was present.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeFrom(com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest other) {
    // An identity check against the shared default instance skips the work, since that instance
    // carries no set fields.
    if (other == com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest.getDefaultInstance()) return this;
    if (other.hasTaskType()) {
      setTaskType(other.getTaskType());
    }
    // Lists append, so merging ["b","c"] into ["a"] gives ["a","b","c"]; merging an empty list
    // leaves this builder untouched.
    if (!other.targetVolume_.isEmpty()) {
      if (targetVolume_.isEmpty()) {
        // When this side is empty, the other message's list is adopted without copying, and the
        // ownership bit is cleared so the next write copies it instead of changing the other
        // message.
        targetVolume_ = other.targetVolume_;
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        // A list that already has entries is made owned before appending, so a list shared with an
        // earlier result is copied and not changed.
        ensureTargetVolumeIsMutable();
        targetVolume_.addAll(other.targetVolume_);
      }
      onChanged();
    }
    if (!other.targetDevice_.isEmpty()) {
      if (targetDevice_.isEmpty()) {
        targetDevice_ = other.targetDevice_;
        bitField0_ = (bitField0_ & ~0x00000004);
      } else {
        ensureTargetDeviceIsMutable();
        targetDevice_.addAll(other.targetDevice_);
      }
      onChanged();
    }
    // The raw reference is copied, String or ByteString, with no decoding; getAuditComment decodes
    // it later if needed.
    if (other.hasAuditComment()) {
      bitField0_ |= 0x00000008;
      auditComment_ = other.auditComment_;
      onChanged();
    }
    // These calls merge into any settings already present here instead of replacing them; see
    // mergeRebalanceSettings for the case split.
    if (other.hasRebalanceSettings()) {
      mergeRebalanceSettings(other.getRebalanceSettings());
    }
    if (other.hasCatchUpSettings()) {
      mergeCatchUpSettings(other.getCatchUpSettings());
    }
    if (other.hasScrubSettings()) {
      mergeScrubSettings(other.getScrubSettings());
    }
    if (other.hasMakeDeviceSettings()) {
      mergeMakeDeviceSettings(other.getMakeDeviceSettings());
    }
    if (other.hasCopyFilesSettings()) {
      mergeCopyFilesSettings(other.getCopyFilesSettings());
    }
    // Only a present priority is copied, so an unset priority in other never resets this builder's
    // value back to 3.
    if (other.hasTaskPriority()) {
      setTaskPriority(other.getTaskPriority());
    }
    if (other.hasDeleteFilesSettings()) {
      mergeDeleteFilesSettings(other.getDeleteFilesSettings());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * No required fields are checked here, so build never throws for this builder's own state.
   */
  public final boolean isInitialized() {
    return true;
  }

  /**
   * Parses one message from the stream and merges it into this builder. Fields decoded before a
   * parse error are still merged, and the error is then rethrown.
   */
  @Override
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry) {
    try {
      com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parsedMessage = null;
      try {
        // parsePartialFrom does not enforce initialization, so a message with missing fields still
        // parses.
        parsedMessage = (com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest) com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partly decoded message is kept so the finally block can merge it, then the
        // underlying IOException is thrown in place of the wrapper where one exists.
        parsedMessage = (com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike; parsedMessage stays null only when nothing at all
        // was recovered.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  /**
   * Bit 0x1 marks taskType present, 0x2 and 0x4 mark the two lists as owned and mutable, 0x8 marks
   * the audit comment, 0x10 to 0x100 mark rebalance, catch-up, scrub, make-device and copy-files
   * settings, 0x200 the priority and 0x400 the delete-files settings.
   */
  private int bitField0_;

  /**
   * Raw enum number; stays 0 while unset, and presence lives only in bit 0x1.
   */
  private int taskType_ = 0;
  /**
   * @return Whether the taskType field is set.
   */
  @Override
  public boolean hasTaskType() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The taskType.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$TaskType getTaskType() {
    // When valueOf finds no constant for the stored number, CLEANUP is returned instead of null,
    // so callers never see null here.
    com.peldavik.proto.MAINTENANCEAPI$TaskType result = com.peldavik.proto.MAINTENANCEAPI$TaskType.valueOf(taskType_);
    return result == null ? com.peldavik.proto.MAINTENANCEAPI$TaskType.CLEANUP : result;
  }
  /**
   * @param value The taskType to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setTaskType(com.peldavik.proto.MAINTENANCEAPI$TaskType value) {
    // A null is rejected before any state changes, so the presence bit is not set by a failed
    // call.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    taskType_ = value.getNumber();
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearTaskType() {
    // Drops the presence bit and restores raw 0, so hasTaskType turns false and getTaskType falls
    // back to the number-0 result.
    bitField0_ = (bitField0_ & ~0x00000001);
    taskType_ = 0;
    onChanged();
    return this;
  }

  /**
   * Starts as the shared empty list with bit 0x2 clear, so the first write copies it instead of
   * changing the shared instance.
   */
  private com.google.protobuf.LazyStringList targetVolume_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  /**
   * Copy-on-write: a list that is not owned, whether shared, adopted in a merge or frozen by
   * buildPartial, is copied into a new LazyStringArrayList and marked owned; an owned list is left
   * alone.
   */
  private void ensureTargetVolumeIsMutable() {
    if (!((bitField0_ & 0x00000002) != 0)) {
      targetVolume_ = new com.google.protobuf.LazyStringArrayList(targetVolume_);
      bitField0_ |= 0x00000002;
    }
  }
  /**
   * @return A list containing the targetVolume.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
      getTargetVolumeList() {
    // An unmodifiable view is returned, so callers cannot change the list behind the ownership
    // bit.
    return targetVolume_.getUnmodifiableView();
  }
  /**
   * @return The count of targetVolume.
   */
  @Override
  public int getTargetVolumeCount() {
    return targetVolume_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The targetVolume at the given index.
   */
  @Override
  public String getTargetVolume(int index) {
    return targetVolume_.get(index);
  }
  /**
   * @param index The index of the value to return.
   * @return The bytes of the targetVolume at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
      getTargetVolumeBytes(int index) {
    // Returns the byte form of the same element that getTargetVolume returns as a String.
    return targetVolume_.getByteString(index);
  }
  /**
   * @param index The index to set the value at.
   * @param value The targetVolume to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setTargetVolume(
      int index, String value) {
    // The null check comes before ensureTargetVolumeIsMutable, so a rejected value does not
    // trigger a copy.
    if (value == null) { throw new NullPointerException(); }
    ensureTargetVolumeIsMutable();
    targetVolume_.set(index, value);
    onChanged();
    return this;
  }
  /**
   * @param value The targetVolume to add.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder addTargetVolume(
      String value) {
    if (value == null) { throw new NullPointerException(); }
    ensureTargetVolumeIsMutable();
    targetVolume_.add(value);
    onChanged();
    return this;
  }
  /**
   * @param values The targetVolume to add.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder addAllTargetVolume(
      Iterable<String> values) {
    // The list is made owned before the library addAll appends the values into it.
    ensureTargetVolumeIsMutable();
    AbstractMessageLite.Builder.addAll(
        values, targetVolume_);
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearTargetVolume() {
    // Drops the current list instead of emptying it, which matters when it is shared with an
    // earlier result.
    targetVolume_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    onChanged();
    return this;
  }
  /**
   * @param value The bytes of the targetVolume to add.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder addTargetVolumeBytes(
      com.google.protobuf.ByteString value) {
    // Stores the bytes as given; they are decoded only when an element is read back as a String.
    if (value == null) { throw new NullPointerException(); }
    ensureTargetVolumeIsMutable();
    targetVolume_.add(value);
    onChanged();
    return this;
  }

  /**
   * A primitive long list, so device ids are stored without boxing; like the volume list it starts
   * shared and not owned.
   */
  private com.google.protobuf.Internal.LongList targetDevice_ = GeneratedAccess.emptyLongList();
  /**
   * Same copy-on-write rule as the volume list, using GeneratedAccess.mutableCopy and ownership
   * bit 0x4.
   */
  private void ensureTargetDeviceIsMutable() {
    if (!((bitField0_ & 0x00000004) != 0)) {
      targetDevice_ = GeneratedAccess.mutableCopy(targetDevice_);
      bitField0_ |= 0x00000004;
    }
  }
  /**
   * @return A list containing the targetDevice.
   */
  @Override
  public java.util.List<Long>
      getTargetDeviceList() {
    // An owned list is wrapped unmodifiable; a list that is not owned is returned as is, since
    // every write here goes through ensureTargetDeviceIsMutable and copies it first.
    return ((bitField0_ & 0x00000004) != 0) ?
             java.util.Collections.unmodifiableList(targetDevice_) : targetDevice_;
  }
  /**
   * @return The count of targetDevice.
   */
  @Override
  public int getTargetDeviceCount() {
    return targetDevice_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The targetDevice at the given index.
   */
  @Override
  public long getTargetDevice(int index) {
    return targetDevice_.getLong(index);
  }
  /**
   * @param index The index to set the value at.
   * @param value The targetDevice to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setTargetDevice(
      int index, long value) {
    // The list is made owned before the value is stored at the given index.
    ensureTargetDeviceIsMutable();
    targetDevice_.setLong(index, value);
    onChanged();
    return this;
  }
  /**
   * @param value The targetDevice to add.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder addTargetDevice(long value) {
    ensureTargetDeviceIsMutable();
    targetDevice_.addLong(value);
    onChanged();
    return this;
  }
  /**
   * @param values The targetDevice to add.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder addAllTargetDevice(
      Iterable<? extends Long> values) {
    ensureTargetDeviceIsMutable();
    AbstractMessageLite.Builder.addAll(
        values, targetDevice_);
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearTargetDevice() {
    // Replaces the list with a new empty one rather than emptying it, so a list shared with a
    // built message keeps its values.
    targetDevice_ = GeneratedAccess.emptyLongList();
    bitField0_ = (bitField0_ & ~0x00000004);
    onChanged();
    return this;
  }

  /**
   * Holds either a String or a ByteString; each getter converts on demand and caches its own form
   * here.
   */
  private Object auditComment_ = "";
  /**
   * @return Whether the auditComment field is set.
   */
  @Override
  public boolean hasAuditComment() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * @return The auditComment.
   */
  @Override
  public String getAuditComment() {
    // A ByteString is decoded on read; the decoded String is cached only when the bytes are valid
    // UTF-8, so invalid input keeps its original bytes and is decoded again on each call.
    Object ref = auditComment_;
    if (!(ref instanceof String)) {
      com.google.protobuf.ByteString bs =
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        auditComment_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * @return The bytes for auditComment.
   */
  @Override
  public com.google.protobuf.ByteString
      getAuditCommentBytes() {
    // A String is encoded once and the ByteString replaces it in the field, so the next
    // getAuditComment decodes again.
    Object ref = auditComment_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      auditComment_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }
  /**
   * @param value The auditComment to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setAuditComment(
      String value) {
    if (value == null) { throw new NullPointerException(); }
    bitField0_ |= 0x00000008;
    auditComment_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearAuditComment() {
    bitField0_ = (bitField0_ & ~0x00000008);
    // Takes the empty value from the default instance instead of a literal, and drops presence bit
    // 0x8.
    auditComment_ = com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest.getDefaultInstance().getAuditComment();
    onChanged();
    return this;
  }
  /**
   * @param value The bytes for auditComment to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setAuditCommentBytes(
      com.google.protobuf.ByteString value) {
    // The bytes are stored without any UTF-8 check; the check happens only when getAuditComment
    // reads them.
    if (value == null) { throw new NullPointerException(); }
    bitField0_ |= 0x00000008;
    auditComment_ = value;
    onChanged();
    return this;
  }

  /**
   * Only one of this pair is in use: rebalanceSettings_ while rebalanceSettingsBuilder_ is null,
   * and the nested builder once it exists, after which the plain field is null.
   */
  private com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings rebalanceSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings, com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$RebalanceSettingsOrBuilder> rebalanceSettingsBuilder_;
  /**
   * @return Whether the rebalanceSettings field is set.
   */
  @Override
  public boolean hasRebalanceSettings() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * @return The rebalanceSettings.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings getRebalanceSettings() {
    // Never returns null: an unset field yields the default instance, which is why presence must
    // be read from hasRebalanceSettings.
    if (rebalanceSettingsBuilder_ == null) {
      return rebalanceSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.getDefaultInstance() : rebalanceSettings_;
    } else {
      return rebalanceSettingsBuilder_.getMessage();
    }
  }
  /**
   * Replaces any current value. Without a nested builder a null is rejected here; with one, the
   * value goes to its setMessage. Presence bit 0x10 is set on both paths.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setRebalanceSettings(com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings value) {
    if (rebalanceSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      rebalanceSettings_ = value;
      onChanged();
    } else {
      rebalanceSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  /**
   * The passed builder is built at once, so later changes to it do not reach this field.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setRebalanceSettings(
      com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings$Builder builderForValue) {
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettings_ = builderForValue.build();
      onChanged();
    } else {
      rebalanceSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  /**
   * Merges into an existing value instead of replacing it, then marks the field present.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeRebalanceSettings(com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings value) {
    if (rebalanceSettingsBuilder_ == null) {
      // Merges field by field only when the field is present and holds a real, non-default
      // message; otherwise the value is simply stored. So merging into an unset field gives
      // exactly the value passed.
      if (((bitField0_ & 0x00000010) != 0) &&
        rebalanceSettings_ != null &&
        rebalanceSettings_ != com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.getDefaultInstance()) {
        rebalanceSettings_ =
          com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.newBuilder(rebalanceSettings_).mergeFrom(value).buildPartial();
      } else {
        rebalanceSettings_ = value;
      }
      onChanged();
    } else {
      rebalanceSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  /**
   * With a nested builder, clearing empties that builder instead of dropping it, so references
   * handed out earlier stay attached.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearRebalanceSettings() {
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettings_ = null;
      onChanged();
    } else {
      rebalanceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }
  /**
   * Asking for the builder marks the field present even if nothing is then set on it, so the built
   * message carries a default rebalance message.
   */
  public com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings$Builder getRebalanceSettingsBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getRebalanceSettingsFieldBuilder().getBuilder();
  }
  /**
   * With a nested builder this returns a live view of the settings being edited; otherwise the
   * stored message or the default instance.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$RebalanceSettingsOrBuilder getRebalanceSettingsOrBuilder() {
    if (rebalanceSettingsBuilder_ != null) {
      return rebalanceSettingsBuilder_.getMessageOrBuilder();
    } else {
      return rebalanceSettings_ == null ?
          com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.getDefaultInstance() : rebalanceSettings_;
    }
  }
  /**
   * Creates the nested builder on first use, seeded with the current message, this builder as
   * parent and the current clean state.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings, com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$RebalanceSettingsOrBuilder> 
      getRebalanceSettingsFieldBuilder() {
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings, com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$RebalanceSettingsOrBuilder>(
              getRebalanceSettings(),
              getParentForChildren(),
              isClean());
      // Nulling the plain field leaves the nested builder as the only copy, which every accessor
      // above reads first.
      rebalanceSettings_ = null;
    }
    return rebalanceSettingsBuilder_;
  }

  /**
   * Paired like the rebalance fields: catchUpSettings_ is used only while catchUpSettingsBuilder_
   * is null, with presence in bit 0x20.
   */
  private com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings catchUpSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings, com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$CatchUpSettingsOrBuilder> catchUpSettingsBuilder_;
  /**
   * @return Whether the catchUpSettings field is set.
   */
  @Override
  public boolean hasCatchUpSettings() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * @return The catchUpSettings.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings getCatchUpSettings() {
    // An unset field gives the default instance, never null.
    if (catchUpSettingsBuilder_ == null) {
      return catchUpSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.getDefaultInstance() : catchUpSettings_;
    } else {
      return catchUpSettingsBuilder_.getMessage();
    }
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setCatchUpSettings(com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings value) {
    if (catchUpSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      catchUpSettings_ = value;
      onChanged();
    } else {
      catchUpSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  /**
   * Builds the passed builder at once, so later edits to it are not seen here.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setCatchUpSettings(
      com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings$Builder builderForValue) {
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettings_ = builderForValue.build();
      onChanged();
    } else {
      catchUpSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  /**
   * Presence 0x20 plus a non-null, non-default current value triggers a field-by-field merge;
   * otherwise the passed value is stored.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeCatchUpSettings(com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings value) {
    if (catchUpSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000020) != 0) &&
        catchUpSettings_ != null &&
        catchUpSettings_ != com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.getDefaultInstance()) {
        catchUpSettings_ =
          com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.newBuilder(catchUpSettings_).mergeFrom(value).buildPartial();
      } else {
        catchUpSettings_ = value;
      }
      onChanged();
    } else {
      catchUpSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder clearCatchUpSettings() {
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettings_ = null;
      onChanged();
    } else {
      catchUpSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }
  /**
   * Marks bit 0x20 before returning, so requesting the builder alone makes the field present.
   */
  public com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings$Builder getCatchUpSettingsBuilder() {
    bitField0_ |= 0x00000020;
    onChanged();
    return getCatchUpSettingsFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$CatchUpSettingsOrBuilder getCatchUpSettingsOrBuilder() {
    if (catchUpSettingsBuilder_ != null) {
      return catchUpSettingsBuilder_.getMessageOrBuilder();
    } else {
      return catchUpSettings_ == null ?
          com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.getDefaultInstance() : catchUpSettings_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings, com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$CatchUpSettingsOrBuilder> 
      getCatchUpSettingsFieldBuilder() {
    // After the first call the nested builder holds the value and catchUpSettings_ is set to null.
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings, com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$CatchUpSettingsOrBuilder>(
              getCatchUpSettings(),
              getParentForChildren(),
              isClean());
      catchUpSettings_ = null;
    }
    return catchUpSettingsBuilder_;
  }

  /**
   * Scrub settings follow the same pairing, with presence in bit 0x40.
   */
  private com.peldavik.proto.MAINTENANCEAPI$ScrubSettings scrubSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$ScrubSettings, com.peldavik.proto.MAINTENANCEAPI$ScrubSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$ScrubSettingsOrBuilder> scrubSettingsBuilder_;
  /**
   * @return Whether the scrubSettings field is set.
   */
  @Override
  public boolean hasScrubSettings() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * @return The scrubSettings.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$ScrubSettings getScrubSettings() {
    if (scrubSettingsBuilder_ == null) {
      return scrubSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.getDefaultInstance() : scrubSettings_;
    } else {
      return scrubSettingsBuilder_.getMessage();
    }
  }
  /**
   * A null is rejected only on the plain-field path; with a nested builder the value is passed to
   * setMessage.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setScrubSettings(com.peldavik.proto.MAINTENANCEAPI$ScrubSettings value) {
    if (scrubSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      scrubSettings_ = value;
      onChanged();
    } else {
      scrubSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000040;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setScrubSettings(
      com.peldavik.proto.MAINTENANCEAPI$ScrubSettings$Builder builderForValue) {
    if (scrubSettingsBuilder_ == null) {
      scrubSettings_ = builderForValue.build();
      onChanged();
    } else {
      scrubSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000040;
    return this;
  }
  /**
   * Merges only into a present, non-null, non-default value; otherwise the passed value is stored
   * as is.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeScrubSettings(com.peldavik.proto.MAINTENANCEAPI$ScrubSettings value) {
    if (scrubSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000040) != 0) &&
        scrubSettings_ != null &&
        scrubSettings_ != com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.getDefaultInstance()) {
        scrubSettings_ =
          com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.newBuilder(scrubSettings_).mergeFrom(value).buildPartial();
      } else {
        scrubSettings_ = value;
      }
      onChanged();
    } else {
      scrubSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000040;
    return this;
  }
  /**
   * Keeps an existing nested builder but empties it, then drops bit 0x40.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearScrubSettings() {
    if (scrubSettingsBuilder_ == null) {
      scrubSettings_ = null;
      onChanged();
    } else {
      scrubSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000040);
    return this;
  }
  public com.peldavik.proto.MAINTENANCEAPI$ScrubSettings$Builder getScrubSettingsBuilder() {
    bitField0_ |= 0x00000040;
    onChanged();
    return getScrubSettingsFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$ScrubSettingsOrBuilder getScrubSettingsOrBuilder() {
    if (scrubSettingsBuilder_ != null) {
      return scrubSettingsBuilder_.getMessageOrBuilder();
    } else {
      return scrubSettings_ == null ?
          com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.getDefaultInstance() : scrubSettings_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$ScrubSettings, com.peldavik.proto.MAINTENANCEAPI$ScrubSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$ScrubSettingsOrBuilder> 
      getScrubSettingsFieldBuilder() {
    // Seeds the nested builder from getScrubSettings, so an unset field starts from the default
    // instance.
    if (scrubSettingsBuilder_ == null) {
      scrubSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MAINTENANCEAPI$ScrubSettings, com.peldavik.proto.MAINTENANCEAPI$ScrubSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$ScrubSettingsOrBuilder>(
              getScrubSettings(),
              getParentForChildren(),
              isClean());
      scrubSettings_ = null;
    }
    return scrubSettingsBuilder_;
  }

  /**
   * Make-device settings use presence bit 0x80 and the same plain-field or nested-builder pairing.
   */
  private com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings makeDeviceSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings, com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettingsOrBuilder> makeDeviceSettingsBuilder_;
  /**
   * @return Whether the makeDeviceSettings field is set.
   */
  @Override
  public boolean hasMakeDeviceSettings() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * @return The makeDeviceSettings.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings getMakeDeviceSettings() {
    if (makeDeviceSettingsBuilder_ == null) {
      return makeDeviceSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.getDefaultInstance() : makeDeviceSettings_;
    } else {
      return makeDeviceSettingsBuilder_.getMessage();
    }
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setMakeDeviceSettings(com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings value) {
    if (makeDeviceSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      makeDeviceSettings_ = value;
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000080;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setMakeDeviceSettings(
      com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$Builder builderForValue) {
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettings_ = builderForValue.build();
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000080;
    return this;
  }
  /**
   * Same merge split: field-by-field into a present non-default value, plain store otherwise, then
   * bit 0x80 is set.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeMakeDeviceSettings(com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings value) {
    if (makeDeviceSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000080) != 0) &&
        makeDeviceSettings_ != null &&
        makeDeviceSettings_ != com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.getDefaultInstance()) {
        makeDeviceSettings_ =
          com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.newBuilder(makeDeviceSettings_).mergeFrom(value).buildPartial();
      } else {
        makeDeviceSettings_ = value;
      }
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000080;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder clearMakeDeviceSettings() {
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettings_ = null;
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000080);
    return this;
  }
  /**
   * Requesting this builder sets presence bit 0x80 even when no field of it is changed.
   */
  public com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$Builder getMakeDeviceSettingsBuilder() {
    bitField0_ |= 0x00000080;
    onChanged();
    return getMakeDeviceSettingsFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettingsOrBuilder getMakeDeviceSettingsOrBuilder() {
    if (makeDeviceSettingsBuilder_ != null) {
      return makeDeviceSettingsBuilder_.getMessageOrBuilder();
    } else {
      return makeDeviceSettings_ == null ?
          com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.getDefaultInstance() : makeDeviceSettings_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings, com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettingsOrBuilder> 
      getMakeDeviceSettingsFieldBuilder() {
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings, com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettingsOrBuilder>(
              getMakeDeviceSettings(),
              getParentForChildren(),
              isClean());
      makeDeviceSettings_ = null;
    }
    return makeDeviceSettingsBuilder_;
  }

  /**
   * Copy-files settings use presence bit 0x100, held like the other settings messages.
   */
  private com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings copyFilesSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings, com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettingsOrBuilder> copyFilesSettingsBuilder_;
  /**
   * @return Whether the copyFilesSettings field is set.
   */
  @Override
  public boolean hasCopyFilesSettings() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * @return The copyFilesSettings.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings getCopyFilesSettings() {
    if (copyFilesSettingsBuilder_ == null) {
      return copyFilesSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance() : copyFilesSettings_;
    } else {
      return copyFilesSettingsBuilder_.getMessage();
    }
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setCopyFilesSettings(com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings value) {
    if (copyFilesSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      copyFilesSettings_ = value;
      onChanged();
    } else {
      copyFilesSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000100;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setCopyFilesSettings(
      com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder builderForValue) {
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettings_ = builderForValue.build();
      onChanged();
    } else {
      copyFilesSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000100;
    return this;
  }
  /**
   * Present non-default values are merged field by field; anything else is replaced by the passed
   * value.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeCopyFilesSettings(com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings value) {
    if (copyFilesSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000100) != 0) &&
        copyFilesSettings_ != null &&
        copyFilesSettings_ != com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance()) {
        copyFilesSettings_ =
          com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.newBuilder(copyFilesSettings_).mergeFrom(value).buildPartial();
      } else {
        copyFilesSettings_ = value;
      }
      onChanged();
    } else {
      copyFilesSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000100;
    return this;
  }
  /**
   * An existing nested builder is emptied rather than discarded before bit 0x100 is dropped.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearCopyFilesSettings() {
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettings_ = null;
      onChanged();
    } else {
      copyFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000100);
    return this;
  }
  public com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder getCopyFilesSettingsBuilder() {
    bitField0_ |= 0x00000100;
    onChanged();
    return getCopyFilesSettingsFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettingsOrBuilder getCopyFilesSettingsOrBuilder() {
    if (copyFilesSettingsBuilder_ != null) {
      return copyFilesSettingsBuilder_.getMessageOrBuilder();
    } else {
      return copyFilesSettings_ == null ?
          com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance() : copyFilesSettings_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings, com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettingsOrBuilder> 
      getCopyFilesSettingsFieldBuilder() {
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings, com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettingsOrBuilder>(
              getCopyFilesSettings(),
              getParentForChildren(),
              isClean());
      copyFilesSettings_ = null;
    }
    return copyFilesSettingsBuilder_;
  }

  /**
   * Raw enum number with default 3, used whenever the priority is unset; presence is bit 0x200.
   */
  private int taskPriority_ = 3;
  /**
   * @return Whether the taskPriority field is set.
   */
  @Override
  public boolean hasTaskPriority() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * @return The taskPriority.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$TaskPriority getTaskPriority() {
    // A number with no TaskPriority constant falls back to NORMAL instead of returning null.
    com.peldavik.proto.MAINTENANCEAPI$TaskPriority result = com.peldavik.proto.MAINTENANCEAPI$TaskPriority.valueOf(taskPriority_);
    return result == null ? com.peldavik.proto.MAINTENANCEAPI$TaskPriority.NORMAL : result;
  }
  /**
   * @param value The taskPriority to set.
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder setTaskPriority(com.peldavik.proto.MAINTENANCEAPI$TaskPriority value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000200;
    taskPriority_ = value.getNumber();
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder clearTaskPriority() {
    // Restores raw 3 instead of 0, the same value clear() uses.
    bitField0_ = (bitField0_ & ~0x00000200);
    taskPriority_ = 3;
    onChanged();
    return this;
  }

  /**
   * Delete-files settings use the highest builder bit, 0x400, which buildPartial moves to message
   * bit 0x100.
   */
  private com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings deleteFilesSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings, com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettingsOrBuilder> deleteFilesSettingsBuilder_;
  /**
   * @return Whether the deleteFilesSettings field is set.
   */
  @Override
  public boolean hasDeleteFilesSettings() {
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * @return The deleteFilesSettings.
   */
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings getDeleteFilesSettings() {
    if (deleteFilesSettingsBuilder_ == null) {
      return deleteFilesSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance() : deleteFilesSettings_;
    } else {
      return deleteFilesSettingsBuilder_.getMessage();
    }
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setDeleteFilesSettings(com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings value) {
    if (deleteFilesSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      deleteFilesSettings_ = value;
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000400;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder setDeleteFilesSettings(
      com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder builderForValue) {
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettings_ = builderForValue.build();
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000400;
    return this;
  }
  /**
   * Merges into a present non-default value; otherwise the passed value is stored, and bit 0x400
   * is set either way.
   */
  public MAINTENANCEAPI$StartTaskRequest$Builder mergeDeleteFilesSettings(com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings value) {
    if (deleteFilesSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000400) != 0) &&
        deleteFilesSettings_ != null &&
        deleteFilesSettings_ != com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance()) {
        deleteFilesSettings_ =
          com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.newBuilder(deleteFilesSettings_).mergeFrom(value).buildPartial();
      } else {
        deleteFilesSettings_ = value;
      }
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000400;
    return this;
  }
  public MAINTENANCEAPI$StartTaskRequest$Builder clearDeleteFilesSettings() {
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettings_ = null;
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000400);
    return this;
  }
  /**
   * Bit 0x400 is set before the builder is returned, so the field counts as present from then on.
   */
  public com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder getDeleteFilesSettingsBuilder() {
    bitField0_ |= 0x00000400;
    onChanged();
    return getDeleteFilesSettingsFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettingsOrBuilder getDeleteFilesSettingsOrBuilder() {
    if (deleteFilesSettingsBuilder_ != null) {
      return deleteFilesSettingsBuilder_.getMessageOrBuilder();
    } else {
      return deleteFilesSettings_ == null ?
          com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance() : deleteFilesSettings_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings, com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettingsOrBuilder> 
      getDeleteFilesSettingsFieldBuilder() {
    // Creates the nested builder once, from the current value, and then drops the plain reference.
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings, com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder, com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettingsOrBuilder>(
              getDeleteFilesSettings(),
              getParentForChildren(),
              isClean());
      deleteFilesSettings_ = null;
    }
    return deleteFilesSettingsBuilder_;
  }
  /**
   * Unknown fields are handled by the superclass; these overrides narrow the return type for
   * chaining.
   */
  @Override
  public final MAINTENANCEAPI$StartTaskRequest$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.setUnknownFields(unknownFields);
  }

  @Override
  public final MAINTENANCEAPI$StartTaskRequest$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return (MAINTENANCEAPI$StartTaskRequest$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Throws any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // Casting to the type parameter T is unchecked and erased, so t leaves as itself with no
    // throws clause needed; the RuntimeException return type lets a caller write throw rethrow(t),
    // so the compiler sees the path end.
    throw (T) t;
  }
}
