/*
 * Collects the values of a create-task request and turns them into an immutable request message
 * through buildPartial or build. A single int, bitField0_, records which fields are set and, for
 * the two repeated fields, whether the builder holds its own writable copy of the list; setters,
 * clearers and merges keep that int in step with the field values. Each of the six nested settings
 * messages is held either as a plain message reference or, once a nested builder is requested,
 * inside a SingleFieldBuilderV3 that from then on owns the value. Data arrives through typed
 * setters, through merging another request, through reflective setField calls, or by parsing a
 * CodedInputStream, which ends in the typed merge. Built messages share the repeated lists with
 * the builder, so the builder copies a list again before it next writes to it.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;

/**
 * Builder for the create-task request; it also implements the read interface, so code that only
 * reads fields can take either a builder or a finished message.
 */
public final class MGMTAPI$CreateTaskRequest$Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<MGMTAPI$CreateTaskRequest$Builder> implements
        MGMTAPI$CreateTaskRequestOrBuilder {
  /**
   * Returns the same shared descriptor as getDescriptorForType; the reflective setField and
   * clearField calls below resolve fields against it.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
  getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_CreateTaskRequest_descriptor;
  }

  /**
   * Links the message and builder classes to the shared accessor table;
   * ensureFieldAccessorsInitialized fills the table on first use, so reflective access works
   * without any earlier setup.
   */
  protected GeneratedMessageV3.FieldAccessorTable
  internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_CreateTaskRequest_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    MGMTAPI$CreateTaskRequest.class, MGMTAPI$CreateTaskRequest$Builder.class);
  }

  /**
   * Creates a builder with no parent; the initial field values come from the field initializers
   * below, so a new builder matches the state that clear() restores.
   */
  MGMTAPI$CreateTaskRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  /**
   * Creates a builder nested under a parent builder, so that changes reported through onChanged
   * reach the parent; GeneratedAccess.parent converts the argument before it is passed to the
   * superclass.
   */
  MGMTAPI$CreateTaskRequest$Builder(
          Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }

  /**
   * Creates all six nested field builders up front, but only when the alwaysUseFieldBuilders flag
   * read from GeneratedAccess is set; otherwise they are created lazily on the first get...Builder
   * call.
   */
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess
            .alwaysUseFieldBuilders) {
      getRebalanceSettingsFieldBuilder();
      getScrubSettingsFieldBuilder();
      getCatchUpSettingsFieldBuilder();
      getMakeDeviceSettingsFieldBuilder();
      getCopyFilesSettingsFieldBuilder();
      getDeleteFilesSettingsFieldBuilder();
    }
  }

  /**
   * Resets every field to its initial value and clears its bit in bitField0_, so afterwards each
   * has... method returns false and both repeated lists are empty and shared again.
   */
  @Override
  public MGMTAPI$CreateTaskRequest$Builder clear() {
    super.clear();
    // 16 is the same number the field initializer and clearTaskType use, so all three resets
    // agree.
    taskType_ = 16;
    bitField0_ = (bitField0_ & ~0x00000001);
    // When a nested builder exists it is cleared in place rather than dropped, because a caller
    // may still hold the builder returned by getRebalanceSettingsBuilder.
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettings_ = null;
    } else {
      rebalanceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    if (scrubSettingsBuilder_ == null) {
      scrubSettings_ = null;
    } else {
      scrubSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettings_ = null;
    } else {
      catchUpSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettings_ = null;
    } else {
      makeDeviceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettings_ = null;
    } else {
      copyFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettings_ = null;
    } else {
      deleteFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000040);
    // Going back to the shared empty list with bit 0x80 cleared means the next add copies before
    // writing, so the shared empty instance is never written to.
    restrictToDevices_ = GeneratedAccess.emptyLongList();
    bitField0_ = (bitField0_ & ~0x00000080);
    // Bit 0x100, cleared next, marks whether restrictToVolumes_ is a writable copy; pointing at
    // the shared EMPTY list with the bit off sends the next add through
    // ensureRestrictToVolumesIsMutable.
    restrictToVolumes_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000100);
    comment_ = "";
    bitField0_ = (bitField0_ & ~0x00000200);
    oBSOLETETargetUuid_ = "";
    bitField0_ = (bitField0_ & ~0x00000400);
    // 3 is the same number the field initializer and clearTaskPriority restore.
    taskPriority_ = 3;
    bitField0_ = (bitField0_ & ~0x00000800);
    return this;
  }

  public com.google.protobuf.Descriptors.Descriptor
  getDescriptorForType() {
    return MGMTAPI.internal_static_peldavik_json_CreateTaskRequest_descriptor;
  }

  @Override
  public MGMTAPI$CreateTaskRequest getDefaultInstanceForType() {
    return MGMTAPI$CreateTaskRequest.getDefaultInstance();
  }

  /**
   * Builds the message and throws if it reports itself uninitialized; use buildPartial to skip
   * that check.
   */
  @Override
  public MGMTAPI$CreateTaskRequest build() {
    MGMTAPI$CreateTaskRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Copies the builder's fields into a new message and maps presence bits, which do not line up:
   * builder bits 0x1 to 0x40 keep their positions, 0x80 and 0x100 track list ownership and are not
   * copied, and comment 0x200, uuid 0x400 and priority 0x800 move to 0x80, 0x100 and 0x200.
   * Example: with a comment and a priority set, bitField0_ is 0xA00 and the message gets 0x280.
   */
  @Override
  public MGMTAPI$CreateTaskRequest buildPartial() {
    MGMTAPI$CreateTaskRequest result = new MGMTAPI$CreateTaskRequest(this);
    // The bits are read once into a local so the message bits are computed from the state at
    // entry, even though the list steps below change bitField0_.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    // Scalar and string values are copied whether or not their bit is set; the message's has...
    // results depend only on to_bitField0_.
    result.taskType_ = taskType_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      // A nested builder, when present, holds the current value, so it is built here; otherwise
      // the stored message reference is shared as is.
      if (rebalanceSettingsBuilder_ == null) {
        result.rebalanceSettings_ = rebalanceSettings_;
      } else {
        result.rebalanceSettings_ = rebalanceSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000004) != 0)) {
      if (scrubSettingsBuilder_ == null) {
        result.scrubSettings_ = scrubSettings_;
      } else {
        result.scrubSettings_ = scrubSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000004;
    }
    if (((from_bitField0_ & 0x00000008) != 0)) {
      if (catchUpSettingsBuilder_ == null) {
        result.catchUpSettings_ = catchUpSettings_;
      } else {
        result.catchUpSettings_ = catchUpSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000008;
    }
    if (((from_bitField0_ & 0x00000010) != 0)) {
      if (makeDeviceSettingsBuilder_ == null) {
        result.makeDeviceSettings_ = makeDeviceSettings_;
      } else {
        result.makeDeviceSettings_ = makeDeviceSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000010;
    }
    if (((from_bitField0_ & 0x00000020) != 0)) {
      if (copyFilesSettingsBuilder_ == null) {
        result.copyFilesSettings_ = copyFilesSettings_;
      } else {
        result.copyFilesSettings_ = copyFilesSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000020;
    }
    if (((from_bitField0_ & 0x00000040) != 0)) {
      if (deleteFilesSettingsBuilder_ == null) {
        result.deleteFilesSettings_ = deleteFilesSettings_;
      } else {
        result.deleteFilesSettings_ = deleteFilesSettingsBuilder_.build();
      }
      to_bitField0_ |= 0x00000040;
    }
    // If the builder owns a writable device list, it is frozen and ownership is given up, so the
    // message and the builder now share one unchangeable list.
    if (((bitField0_ & 0x00000080) != 0)) {
      restrictToDevices_.makeImmutable();
      // Clearing the bit makes the next change in this builder copy the list first, so the message
      // just built never sees later edits.
      bitField0_ = (bitField0_ & ~0x00000080);
    }
    // The list is assigned even when no bit is set; in that case it is either the shared empty
    // list or one taken over unchanged from a merge.
    result.restrictToDevices_ = restrictToDevices_;
    if (((bitField0_ & 0x00000100) != 0)) {
      // An unmodifiable view replaces the writable volume list, and the bit is cleared so a later
      // add makes a new copy instead of writing through to the message.
      restrictToVolumes_ = restrictToVolumes_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000100);
    }
    result.restrictToVolumes_ = restrictToVolumes_;
    // Builder bit 0x200 (comment) becomes message bit 0x80, because the message has no ownership
    // bits for the lists.
    if (((from_bitField0_ & 0x00000200) != 0)) {
      to_bitField0_ |= 0x00000080;
    }
    result.comment_ = comment_;
    if (((from_bitField0_ & 0x00000400) != 0)) {
      to_bitField0_ |= 0x00000100;
    }
    result.oBSOLETETargetUuid_ = oBSOLETETargetUuid_;
    if (((from_bitField0_ & 0x00000800) != 0)) {
      to_bitField0_ |= 0x00000200;
    }
    result.taskPriority_ = taskPriority_;
    // All presence bits are written at once, after every field is in place.
    result.bitField0_ = to_bitField0_;
    // Informs the library that a message was built from this builder, as the base Builder contract
    // expects.
    onBuilt();
    return result;
  }

  /**
   * Delegates to the superclass clone and narrows the result type so calls can be chained.
   */
  @Override
  public MGMTAPI$CreateTaskRequest$Builder clone() {
    return (MGMTAPI$CreateTaskRequest$Builder) super.clone();
  }

  /**
   * The reflective overrides from here on only narrow the return type; the descriptor-based work
   * happens in the superclass.
   */
  @Override
  public MGMTAPI$CreateTaskRequest$Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
    return (MGMTAPI$CreateTaskRequest$Builder) super.setField(field, value);
  }

  @Override
  public MGMTAPI$CreateTaskRequest$Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (MGMTAPI$CreateTaskRequest$Builder) super.clearField(field);
  }

  @Override
  public MGMTAPI$CreateTaskRequest$Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (MGMTAPI$CreateTaskRequest$Builder) super.clearOneof(oneof);
  }

  @Override
  public MGMTAPI$CreateTaskRequest$Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
    return (MGMTAPI$CreateTaskRequest$Builder) super.setRepeatedField(field, index, value);
  }

  @Override
  public MGMTAPI$CreateTaskRequest$Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
    return (MGMTAPI$CreateTaskRequest$Builder) super.addRepeatedField(field, value);
  }

  /**
   * Uses the typed merge when the argument is a create-task request and falls back to the
   * reflective field-by-field merge for any other message type.
   */
  @Override
  public MGMTAPI$CreateTaskRequest$Builder mergeFrom(com.google.protobuf.Message other) {
    if (other instanceof MGMTAPI$CreateTaskRequest) {
      return mergeFrom((MGMTAPI$CreateTaskRequest) other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merges another request into this one: set scalars and strings overwrite, set nested messages
   * are merged field by field, and repeated lists are appended.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeFrom(MGMTAPI$CreateTaskRequest other) {
    // Merging the default instance changes nothing, so the method returns before the unknown
    // fields are merged or onChanged is called.
    if (other == MGMTAPI$CreateTaskRequest.getDefaultInstance()) return this;
    // Only fields the other message marks as present are copied, so an unset field there never
    // overwrites a value set here.
    if (other.hasTaskType()) {
      setTaskType(other.getTaskType());
    }
    // Goes through mergeRebalanceSettings, so a value already set here is combined with the
    // incoming one rather than replaced.
    if (other.hasRebalanceSettings()) {
      mergeRebalanceSettings(other.getRebalanceSettings());
    }
    if (other.hasScrubSettings()) {
      mergeScrubSettings(other.getScrubSettings());
    }
    if (other.hasCatchUpSettings()) {
      mergeCatchUpSettings(other.getCatchUpSettings());
    }
    if (other.hasMakeDeviceSettings()) {
      mergeMakeDeviceSettings(other.getMakeDeviceSettings());
    }
    if (other.hasCopyFilesSettings()) {
      mergeCopyFilesSettings(other.getCopyFilesSettings());
    }
    if (other.hasDeleteFilesSettings()) {
      mergeDeleteFilesSettings(other.getDeleteFilesSettings());
    }
    // Device lists are concatenated, not replaced; example: [1, 2] here merged with [3] gives [1,
    // 2, 3].
    if (!other.restrictToDevices_.isEmpty()) {
      if (restrictToDevices_.isEmpty()) {
        // When this list is empty, the other message's list is taken by reference instead of
        // copied; the ownership bit is cleared so any later change here copies the list before
        // writing.
        restrictToDevices_ = other.restrictToDevices_;
        bitField0_ = (bitField0_ & ~0x00000080);
      } else {
        // A non-empty list here must be writable before addAll, so it is copied if it is still
        // shared.
        ensureRestrictToDevicesIsMutable();
        restrictToDevices_.addAll(other.restrictToDevices_);
      }
      onChanged();
    }
    // Same rules as the device list, for the string list of volumes under bit 0x100.
    if (!other.restrictToVolumes_.isEmpty()) {
      if (restrictToVolumes_.isEmpty()) {
        restrictToVolumes_ = other.restrictToVolumes_;
        bitField0_ = (bitField0_ & ~0x00000100);
      } else {
        ensureRestrictToVolumesIsMutable();
        restrictToVolumes_.addAll(other.restrictToVolumes_);
      }
      onChanged();
    }
    if (other.hasComment()) {
      // The raw comment_ value is copied as stored, String or ByteString, so no UTF-8 conversion
      // happens during the merge.
      bitField0_ |= 0x00000200;
      comment_ = other.comment_;
      onChanged();
    }
    if (other.hasOBSOLETETargetUuid()) {
      bitField0_ |= 0x00000400;
      oBSOLETETargetUuid_ = other.oBSOLETETargetUuid_;
      onChanged();
    }
    // setTaskPriority stores the enum's number, so a priority number here that the other message
    // kept unchanged is read back through getTaskPriority first.
    if (other.hasTaskPriority()) {
      setTaskPriority(other.getTaskPriority());
    }
    // Unknown fields from the other message are merged too, so data this builder cannot read is
    // kept when the request is written out again.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * Returns true unconditionally, so this builder never reports a missing field.
   */
  public final boolean isInitialized() {
    return true;
  }

  /**
   * Parses one request from the stream with parsePartialFrom and merges it into this builder.
   */
  @Override
  public MGMTAPI$CreateTaskRequest$Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
    MGMTAPI$CreateTaskRequest parsedMessage = null;
    try {
      parsedMessage = MGMTAPI$CreateTaskRequest.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // On a parse failure the partly read message is kept so the finally block can merge it
      // before the exception reaches the caller.
      parsedMessage = (MGMTAPI$CreateTaskRequest) e.getUnfinishedMessage();
      // unwrapIOException rethrows the underlying IOException when the parse failure came from the
      // stream itself, otherwise the protocol exception.
      throw e.unwrapIOException();
    } finally {
      // Whatever was parsed before a failure is still merged.
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }

  /**
   * Presence and ownership bits: 0x1 task type, 0x2 to 0x40 the six settings messages in
   * declaration order, 0x80 and 0x100 writable copies of the device and volume lists, 0x200
   * comment, 0x400 oBSOLETETargetUuid, 0x800 task priority.
   */
  private int bitField0_;

  /**
   * Stores the enum number rather than the enum, so a number read from the wire is kept even if no
   * enum constant matches it.
   */
  private int taskType_ = 16;

  /**
   * <pre>
   * Type of the task to be created.
   * </pre>
   */
  @Override
  public boolean hasTaskType() {
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <pre>
   * Type of the task to be created.
   * </pre>
   */
  @Override
  public MGMTAPI$TaskType getTaskType() {
    // valueOf returns null for a number with no matching constant; the getter then returns
    // CLEANUP, while the stored number stays unchanged and is still what buildPartial copies.
    MGMTAPI$TaskType result = MGMTAPI$TaskType.valueOf(taskType_);
    return result == null ? MGMTAPI$TaskType.CLEANUP : result;
  }

  /**
   * <pre>
   * Type of the task to be created.
   * </pre>
   */
  public MGMTAPI$CreateTaskRequest$Builder setTaskType(MGMTAPI$TaskType value) {
    // A null enum is rejected before the bit is set, so a failed call leaves the builder
    // unchanged.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    // Only the number is stored; getTaskType maps it back through valueOf.
    taskType_ = value.getNumber();
    onChanged();
    return this;
  }

  /**
   * <pre>
   * Type of the task to be created.
   * </pre>
   */
  public MGMTAPI$CreateTaskRequest$Builder clearTaskType() {
    // Clearing the bit alone would leave the old number in place, which buildPartial would still
    // copy, so the initial number 16 is written back as well.
    bitField0_ = (bitField0_ & ~0x00000001);
    taskType_ = 16;
    onChanged();
    return this;
  }

  /**
   * Plain storage for the rebalance settings, used only while rebalanceSettingsBuilder_ is null;
   * once the nested builder exists this field is set to null and the builder holds the value.
   */
  private MGMTAPI$RebalanceSettings rebalanceSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$RebalanceSettings, MGMTAPI$RebalanceSettings$Builder, MGMTAPI$RebalanceSettingsOrBuilder> rebalanceSettingsBuilder_;

  @Override
  public boolean hasRebalanceSettings() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  @Override
  public MGMTAPI$RebalanceSettings getRebalanceSettings() {
    // Either storage form can be active, so the getter checks the nested builder first and returns
    // the default instance rather than null when nothing is stored.
    if (rebalanceSettingsBuilder_ == null) {
      return rebalanceSettings_ == null ? MGMTAPI$RebalanceSettings.getDefaultInstance() : rebalanceSettings_;
    } else {
      return rebalanceSettingsBuilder_.getMessage();
    }
  }

  /**
   * Replaces the rebalance settings with a finished message and sets bit 0x2; only the branch
   * without a nested builder checks for null here.
   */
  public MGMTAPI$CreateTaskRequest$Builder setRebalanceSettings(MGMTAPI$RebalanceSettings value) {
    if (rebalanceSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      rebalanceSettings_ = value;
      onChanged();
    } else {
      // With a nested builder active, the new message goes into that builder so a caller holding
      // it sees the replacement.
      rebalanceSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }

  /**
   * Calls build() on the passed builder once, so later changes to that builder are not reflected
   * here.
   */
  public MGMTAPI$CreateTaskRequest$Builder setRebalanceSettings(
          MGMTAPI$RebalanceSettings$Builder builderForValue) {
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettings_ = builderForValue.build();
      onChanged();
    } else {
      rebalanceSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000002;
    return this;
  }

  /**
   * Merges into an existing value only when the field is set and not the default instance;
   * otherwise the argument is stored by reference. Example: with nothing set, merging X stores X
   * itself; with X set, merging Y stores a new message holding X's fields overwritten by those Y
   * sets.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeRebalanceSettings(MGMTAPI$RebalanceSettings value) {
    if (rebalanceSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000002) != 0)
              && rebalanceSettings_ != null
              && rebalanceSettings_ != MGMTAPI$RebalanceSettings.getDefaultInstance()) {
        // buildPartial is used so that merging cannot throw on missing fields of the combined
        // message.
        rebalanceSettings_ =
                MGMTAPI$RebalanceSettings.newBuilder(rebalanceSettings_).mergeFrom(value).buildPartial();
      } else {
        rebalanceSettings_ = value;
      }
      onChanged();
    } else {
      // The nested builder performs its own merge, so the combined value stays inside the builder
      // the caller may hold.
      rebalanceSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }

  /**
   * Drops the rebalance settings and clears bit 0x2; an existing nested builder is emptied instead
   * of being discarded.
   */
  public MGMTAPI$CreateTaskRequest$Builder clearRebalanceSettings() {
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettings_ = null;
      onChanged();
    } else {
      rebalanceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }

  /**
   * Sets bit 0x2 before returning the nested builder, so requesting the builder marks the field
   * present even if nothing is changed through it.
   */
  public MGMTAPI$RebalanceSettings$Builder getRebalanceSettingsBuilder() {
    bitField0_ |= 0x00000002;
    onChanged();
    return getRebalanceSettingsFieldBuilder().getBuilder();
  }

  /**
   * Returns a read-only view without creating a nested builder, unlike
   * getRebalanceSettingsBuilder.
   */
  @Override
  public MGMTAPI$RebalanceSettingsOrBuilder getRebalanceSettingsOrBuilder() {
    if (rebalanceSettingsBuilder_ != null) {
      return rebalanceSettingsBuilder_.getMessageOrBuilder();
    } else {
      return rebalanceSettings_ == null ?
              MGMTAPI$RebalanceSettings.getDefaultInstance() : rebalanceSettings_;
    }
  }

  /**
   * Creates the nested builder on first use, seeds it with the current value, and registers this
   * builder as parent so edits made through it call back to onChanged here.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$RebalanceSettings, MGMTAPI$RebalanceSettings$Builder, MGMTAPI$RebalanceSettingsOrBuilder>
  getRebalanceSettingsFieldBuilder() {
    if (rebalanceSettingsBuilder_ == null) {
      rebalanceSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              MGMTAPI$RebalanceSettings, MGMTAPI$RebalanceSettings$Builder, MGMTAPI$RebalanceSettingsOrBuilder>(getRebalanceSettings(),
              getParentForChildren(), isClean());
      // Once the nested builder holds the value the plain field is set to null, so only one of the
      // two stores holds it at any time.
      rebalanceSettings_ = null;
    }
    return rebalanceSettingsBuilder_;
  }

  /**
   * Scrub settings use the same two-store scheme as the rebalance settings, under presence bit
   * 0x4.
   */
  private MGMTAPI$ScrubSettings scrubSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$ScrubSettings, MGMTAPI$ScrubSettings$Builder, MGMTAPI$ScrubSettingsOrBuilder> scrubSettingsBuilder_;

  @Override
  public boolean hasScrubSettings() {
    return ((bitField0_ & 0x00000004) != 0);
  }

  @Override
  public MGMTAPI$ScrubSettings getScrubSettings() {
    if (scrubSettingsBuilder_ == null) {
      return scrubSettings_ == null ? MGMTAPI$ScrubSettings.getDefaultInstance() : scrubSettings_;
    } else {
      return scrubSettingsBuilder_.getMessage();
    }
  }

  public MGMTAPI$CreateTaskRequest$Builder setScrubSettings(MGMTAPI$ScrubSettings value) {
    if (scrubSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      scrubSettings_ = value;
      onChanged();
    } else {
      scrubSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder setScrubSettings(
          MGMTAPI$ScrubSettings$Builder builderForValue) {
    if (scrubSettingsBuilder_ == null) {
      scrubSettings_ = builderForValue.build();
      onChanged();
    } else {
      scrubSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000004;
    return this;
  }

  /**
   * Merges only into a set, non-default value; otherwise the argument is stored as is, exactly as
   * for the rebalance settings.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeScrubSettings(MGMTAPI$ScrubSettings value) {
    if (scrubSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000004) != 0)
              && scrubSettings_ != null
              && scrubSettings_ != MGMTAPI$ScrubSettings.getDefaultInstance()) {
        scrubSettings_ =
                MGMTAPI$ScrubSettings.newBuilder(scrubSettings_).mergeFrom(value).buildPartial();
      } else {
        scrubSettings_ = value;
      }
      onChanged();
    } else {
      scrubSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder clearScrubSettings() {
    if (scrubSettingsBuilder_ == null) {
      scrubSettings_ = null;
      onChanged();
    } else {
      scrubSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  /**
   * Marks scrub settings present through bit 0x4 and hands out the nested builder, creating it on
   * first call.
   */
  public MGMTAPI$ScrubSettings$Builder getScrubSettingsBuilder() {
    bitField0_ |= 0x00000004;
    onChanged();
    return getScrubSettingsFieldBuilder().getBuilder();
  }

  @Override
  public MGMTAPI$ScrubSettingsOrBuilder getScrubSettingsOrBuilder() {
    if (scrubSettingsBuilder_ != null) {
      return scrubSettingsBuilder_.getMessageOrBuilder();
    } else {
      return scrubSettings_ == null ?
              MGMTAPI$ScrubSettings.getDefaultInstance() : scrubSettings_;
    }
  }

  /**
   * Lazily creates the scrub settings builder and moves the current value into it, nulling the
   * plain field.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$ScrubSettings, MGMTAPI$ScrubSettings$Builder, MGMTAPI$ScrubSettingsOrBuilder>
  getScrubSettingsFieldBuilder() {
    if (scrubSettingsBuilder_ == null) {
      scrubSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              MGMTAPI$ScrubSettings, MGMTAPI$ScrubSettings$Builder, MGMTAPI$ScrubSettingsOrBuilder>(getScrubSettings(),
              getParentForChildren(), isClean());
      scrubSettings_ = null;
    }
    return scrubSettingsBuilder_;
  }

  /**
   * Catch-up settings follow the same two-store scheme, under presence bit 0x8.
   */
  private MGMTAPI$CatchUpSettings catchUpSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$CatchUpSettings, MGMTAPI$CatchUpSettings$Builder, MGMTAPI$CatchUpSettingsOrBuilder> catchUpSettingsBuilder_;

  @Override
  public boolean hasCatchUpSettings() {
    return ((bitField0_ & 0x00000008) != 0);
  }

  @Override
  public MGMTAPI$CatchUpSettings getCatchUpSettings() {
    if (catchUpSettingsBuilder_ == null) {
      return catchUpSettings_ == null ?
              MGMTAPI$CatchUpSettings.getDefaultInstance() : catchUpSettings_;
    } else {
      return catchUpSettingsBuilder_.getMessage();
    }
  }

  public MGMTAPI$CreateTaskRequest$Builder setCatchUpSettings(MGMTAPI$CatchUpSettings value) {
    if (catchUpSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      catchUpSettings_ = value;
      onChanged();
    } else {
      catchUpSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000008;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder setCatchUpSettings(
          MGMTAPI$CatchUpSettings$Builder builderForValue) {
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettings_ = builderForValue.build();
      onChanged();
    } else {
      catchUpSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000008;
    return this;
  }

  /**
   * Combines with an existing set, non-default value through a fresh builder and buildPartial;
   * otherwise stores the argument directly.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeCatchUpSettings(MGMTAPI$CatchUpSettings value) {
    if (catchUpSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000008) != 0)
              && catchUpSettings_ != null
              && catchUpSettings_ != MGMTAPI$CatchUpSettings.getDefaultInstance()) {
        catchUpSettings_ =
                MGMTAPI$CatchUpSettings.newBuilder(catchUpSettings_).mergeFrom(value).buildPartial();
      } else {
        catchUpSettings_ = value;
      }
      onChanged();
    } else {
      catchUpSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000008;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder clearCatchUpSettings() {
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettings_ = null;
      onChanged();
    } else {
      catchUpSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    return this;
  }

  /**
   * Requesting this builder sets bit 0x8 even if the caller never changes anything through it.
   */
  public MGMTAPI$CatchUpSettings$Builder getCatchUpSettingsBuilder() {
    bitField0_ |= 0x00000008;
    onChanged();
    return getCatchUpSettingsFieldBuilder().getBuilder();
  }

  @Override
  public MGMTAPI$CatchUpSettingsOrBuilder getCatchUpSettingsOrBuilder() {
    if (catchUpSettingsBuilder_ != null) {
      return catchUpSettingsBuilder_.getMessageOrBuilder();
    } else {
      return catchUpSettings_ == null ?
              MGMTAPI$CatchUpSettings.getDefaultInstance() : catchUpSettings_;
    }
  }

  /**
   * Creates the catch-up settings builder once and moves ownership of the value into it.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$CatchUpSettings, MGMTAPI$CatchUpSettings$Builder, MGMTAPI$CatchUpSettingsOrBuilder>
  getCatchUpSettingsFieldBuilder() {
    if (catchUpSettingsBuilder_ == null) {
      catchUpSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              MGMTAPI$CatchUpSettings, MGMTAPI$CatchUpSettings$Builder, MGMTAPI$CatchUpSettingsOrBuilder>(getCatchUpSettings(),
              getParentForChildren(), isClean());
      catchUpSettings_ = null;
    }
    return catchUpSettingsBuilder_;
  }

  /**
   * Make-device settings follow the same two-store scheme, under presence bit 0x10.
   */
  private MGMTAPI$MakeDeviceSettings makeDeviceSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$MakeDeviceSettings, MGMTAPI$MakeDeviceSettings$Builder, MGMTAPI$MakeDeviceSettingsOrBuilder> makeDeviceSettingsBuilder_;

  @Override
  public boolean hasMakeDeviceSettings() {
    return ((bitField0_ & 0x00000010) != 0);
  }

  @Override
  public MGMTAPI$MakeDeviceSettings getMakeDeviceSettings() {
    if (makeDeviceSettingsBuilder_ == null) {
      return makeDeviceSettings_ == null ?
              MGMTAPI$MakeDeviceSettings.getDefaultInstance() : makeDeviceSettings_;
    } else {
      return makeDeviceSettingsBuilder_.getMessage();
    }
  }

  public MGMTAPI$CreateTaskRequest$Builder setMakeDeviceSettings(MGMTAPI$MakeDeviceSettings value) {
    if (makeDeviceSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      makeDeviceSettings_ = value;
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder setMakeDeviceSettings(
          MGMTAPI$MakeDeviceSettings$Builder builderForValue) {
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettings_ = builderForValue.build();
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000010;
    return this;
  }

  /**
   * Merging into an unset or default value just stores the argument; otherwise field-by-field
   * merging produces a new message.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeMakeDeviceSettings(MGMTAPI$MakeDeviceSettings value) {
    if (makeDeviceSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000010) != 0)
              && makeDeviceSettings_ != null
              && makeDeviceSettings_ != MGMTAPI$MakeDeviceSettings.getDefaultInstance()) {
        makeDeviceSettings_ =
                MGMTAPI$MakeDeviceSettings.newBuilder(makeDeviceSettings_).mergeFrom(value).buildPartial();
      } else {
        makeDeviceSettings_ = value;
      }
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder clearMakeDeviceSettings() {
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettings_ = null;
      onChanged();
    } else {
      makeDeviceSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }

  /**
   * Sets bit 0x10 and returns the lazily created nested builder for make-device settings.
   */
  public MGMTAPI$MakeDeviceSettings$Builder getMakeDeviceSettingsBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getMakeDeviceSettingsFieldBuilder().getBuilder();
  }

  @Override
  public MGMTAPI$MakeDeviceSettingsOrBuilder getMakeDeviceSettingsOrBuilder() {
    if (makeDeviceSettingsBuilder_ != null) {
      return makeDeviceSettingsBuilder_.getMessageOrBuilder();
    } else {
      return makeDeviceSettings_ == null ?
              MGMTAPI$MakeDeviceSettings.getDefaultInstance() : makeDeviceSettings_;
    }
  }

  /**
   * Seeds the nested builder from getMakeDeviceSettings, so it starts from the default instance
   * when nothing was set.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$MakeDeviceSettings, MGMTAPI$MakeDeviceSettings$Builder, MGMTAPI$MakeDeviceSettingsOrBuilder>
  getMakeDeviceSettingsFieldBuilder() {
    if (makeDeviceSettingsBuilder_ == null) {
      makeDeviceSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              MGMTAPI$MakeDeviceSettings, MGMTAPI$MakeDeviceSettings$Builder, MGMTAPI$MakeDeviceSettingsOrBuilder>(getMakeDeviceSettings(),
              getParentForChildren(), isClean());
      makeDeviceSettings_ = null;
    }
    return makeDeviceSettingsBuilder_;
  }

  /**
   * Copy-files settings follow the same two-store scheme, under presence bit 0x20.
   */
  private MGMTAPI$CopyFilesSettings copyFilesSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$CopyFilesSettings, MGMTAPI$CopyFilesSettings$Builder, MGMTAPI$CopyFilesSettingsOrBuilder> copyFilesSettingsBuilder_;

  @Override
  public boolean hasCopyFilesSettings() {
    return ((bitField0_ & 0x00000020) != 0);
  }

  @Override
  public MGMTAPI$CopyFilesSettings getCopyFilesSettings() {
    if (copyFilesSettingsBuilder_ == null) {
      return copyFilesSettings_ == null ?
              MGMTAPI$CopyFilesSettings.getDefaultInstance() : copyFilesSettings_;
    } else {
      return copyFilesSettingsBuilder_.getMessage();
    }
  }

  public MGMTAPI$CreateTaskRequest$Builder setCopyFilesSettings(MGMTAPI$CopyFilesSettings value) {
    if (copyFilesSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      copyFilesSettings_ = value;
      onChanged();
    } else {
      copyFilesSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder setCopyFilesSettings(
          MGMTAPI$CopyFilesSettings$Builder builderForValue) {
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettings_ = builderForValue.build();
      onChanged();
    } else {
      copyFilesSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000020;
    return this;
  }

  /**
   * Merges with an existing set, non-default value; otherwise the argument replaces what is
   * stored.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeCopyFilesSettings(MGMTAPI$CopyFilesSettings value) {
    if (copyFilesSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000020) != 0)
              && copyFilesSettings_ != null
              && copyFilesSettings_ != MGMTAPI$CopyFilesSettings.getDefaultInstance()) {
        copyFilesSettings_ =
                MGMTAPI$CopyFilesSettings.newBuilder(copyFilesSettings_).mergeFrom(value).buildPartial();
      } else {
        copyFilesSettings_ = value;
      }
      onChanged();
    } else {
      copyFilesSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder clearCopyFilesSettings() {
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettings_ = null;
      onChanged();
    } else {
      copyFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }

  /**
   * Sets bit 0x20 and returns the nested builder for copy-files settings, creating it if needed.
   */
  public MGMTAPI$CopyFilesSettings$Builder getCopyFilesSettingsBuilder() {
    bitField0_ |= 0x00000020;
    onChanged();
    return getCopyFilesSettingsFieldBuilder().getBuilder();
  }

  @Override
  public MGMTAPI$CopyFilesSettingsOrBuilder getCopyFilesSettingsOrBuilder() {
    if (copyFilesSettingsBuilder_ != null) {
      return copyFilesSettingsBuilder_.getMessageOrBuilder();
    } else {
      return copyFilesSettings_ == null ?
              MGMTAPI$CopyFilesSettings.getDefaultInstance() : copyFilesSettings_;
    }
  }

  /**
   * After this call copyFilesSettings_ stays null and all reads go through the nested builder.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$CopyFilesSettings, MGMTAPI$CopyFilesSettings$Builder, MGMTAPI$CopyFilesSettingsOrBuilder>
  getCopyFilesSettingsFieldBuilder() {
    if (copyFilesSettingsBuilder_ == null) {
      copyFilesSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              MGMTAPI$CopyFilesSettings, MGMTAPI$CopyFilesSettings$Builder, MGMTAPI$CopyFilesSettingsOrBuilder>(getCopyFilesSettings(),
              getParentForChildren(), isClean());
      copyFilesSettings_ = null;
    }
    return copyFilesSettingsBuilder_;
  }

  /**
   * Delete-files settings follow the same two-store scheme, under presence bit 0x40, the last
   * nested message bit.
   */
  private MGMTAPI$DeleteFilesSettings deleteFilesSettings_;
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$DeleteFilesSettings, MGMTAPI$DeleteFilesSettings$Builder, MGMTAPI$DeleteFilesSettingsOrBuilder> deleteFilesSettingsBuilder_;

  @Override
  public boolean hasDeleteFilesSettings() {
    return ((bitField0_ & 0x00000040) != 0);
  }

  @Override
  public MGMTAPI$DeleteFilesSettings getDeleteFilesSettings() {
    if (deleteFilesSettingsBuilder_ == null) {
      return deleteFilesSettings_ == null ?
              MGMTAPI$DeleteFilesSettings.getDefaultInstance() : deleteFilesSettings_;
    } else {
      return deleteFilesSettingsBuilder_.getMessage();
    }
  }

  public MGMTAPI$CreateTaskRequest$Builder setDeleteFilesSettings(MGMTAPI$DeleteFilesSettings value) {
    if (deleteFilesSettingsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      deleteFilesSettings_ = value;
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000040;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder setDeleteFilesSettings(
          MGMTAPI$DeleteFilesSettings$Builder builderForValue) {
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettings_ = builderForValue.build();
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000040;
    return this;
  }

  /**
   * Merges with an existing set, non-default value; otherwise the argument replaces what is
   * stored.
   */
  public MGMTAPI$CreateTaskRequest$Builder mergeDeleteFilesSettings(MGMTAPI$DeleteFilesSettings value) {
    if (deleteFilesSettingsBuilder_ == null) {
      if (((bitField0_ & 0x00000040) != 0)
              && deleteFilesSettings_ != null
              && deleteFilesSettings_ != MGMTAPI$DeleteFilesSettings.getDefaultInstance()) {
        deleteFilesSettings_ =
                MGMTAPI$DeleteFilesSettings.newBuilder(deleteFilesSettings_).mergeFrom(value).buildPartial();
      } else {
        deleteFilesSettings_ = value;
      }
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000040;
    return this;
  }

  public MGMTAPI$CreateTaskRequest$Builder clearDeleteFilesSettings() {
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettings_ = null;
      onChanged();
    } else {
      deleteFilesSettingsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000040);
    return this;
  }

  /**
   * Sets bit 0x40 and returns the lazily created nested builder for delete-files settings.
   */
  public MGMTAPI$DeleteFilesSettings$Builder getDeleteFilesSettingsBuilder() {
    bitField0_ |= 0x00000040;
    onChanged();
    return getDeleteFilesSettingsFieldBuilder().getBuilder();
  }

  @Override
  public MGMTAPI$DeleteFilesSettingsOrBuilder getDeleteFilesSettingsOrBuilder() {
    if (deleteFilesSettingsBuilder_ != null) {
      return deleteFilesSettingsBuilder_.getMessageOrBuilder();
    } else {
      return deleteFilesSettings_ == null ?
              MGMTAPI$DeleteFilesSettings.getDefaultInstance() : deleteFilesSettings_;
    }
  }

  /**
   * Creates the delete-files builder once, registered with this builder as parent, and hands the
   * current value over to it.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
          MGMTAPI$DeleteFilesSettings, MGMTAPI$DeleteFilesSettings$Builder, MGMTAPI$DeleteFilesSettingsOrBuilder>
  getDeleteFilesSettingsFieldBuilder() {
    if (deleteFilesSettingsBuilder_ == null) {
      deleteFilesSettingsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              MGMTAPI$DeleteFilesSettings, MGMTAPI$DeleteFilesSettings$Builder, MGMTAPI$DeleteFilesSettingsOrBuilder>(getDeleteFilesSettings(),
              getParentForChildren(), isClean());
      deleteFilesSettings_ = null;
    }
    return deleteFilesSettingsBuilder_;
  }

  /**
   * Starts as the shared empty list; bit 0x80 stays clear until the builder makes its own writable
   * copy.
   */
  private Internal.LongList restrictToDevices_ = GeneratedAccess.emptyLongList();

  /**
   * Copy-on-write guard: the first write after construction, clear, build or a by-reference merge
   * copies the list, so lists shared with built messages or other builders are never written to.
   */
  private void ensureRestrictToDevicesIsMutable() {
    if (!((bitField0_ & 0x00000080) != 0)) {
      restrictToDevices_ = GeneratedAccess.mutableCopy(restrictToDevices_);
      bitField0_ |= 0x00000080;
    }
  }

  /**
   * @return A list containing the restrictToDevices.
   */
  @Override
  public java.util.List
  getRestrictToDevicesList() {
    // A writable list owned by this builder is wrapped read-only so callers cannot change it
    // without onChanged; a shared list is returned directly.
    return ((bitField0_ & 0x00000080) != 0) ?
            java.util.Collections.unmodifiableList(restrictToDevices_) : restrictToDevices_;
  }

  /**
   * @return The count of restrictToDevices.
   */
  @Override
  public int getRestrictToDevicesCount() {
    return restrictToDevices_.size();
  }

  /**
   * @param index The index of the element to return.
   *
   * @return The restrictToDevices at the given index.
   */
  @Override
  public long getRestrictToDevices(int index) {
    return restrictToDevices_.getLong(index);
  }

  /**
   * @param index The index to set the value at.
   * @param value The restrictToDevices to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setRestrictToDevices(
          int index, long value) {
    // The copy must come before setLong so the write lands in this builder's own list; an index
    // out of range fails in setLong.
    ensureRestrictToDevicesIsMutable();
    restrictToDevices_.setLong(index, value);
    onChanged();
    return this;
  }

  /**
   * @param value The restrictToDevices to add.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder addRestrictToDevices(long value) {
    // Appends after making sure the list is this builder's own copy, then reports the change.
    ensureRestrictToDevicesIsMutable();
    restrictToDevices_.addLong(value);
    onChanged();
    return this;
  }

  /**
   * @param values The restrictToDevices to add.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder addAllRestrictToDevices(
          Iterable values) {
    // Copies the list once before the bulk add; AbstractMessageLite.Builder.addAll then appends
    // every element of the Iterable.
    ensureRestrictToDevicesIsMutable();
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, restrictToDevices_);
    onChanged();
    return this;
  }

  /**
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder clearRestrictToDevices() {
    // Goes back to the shared empty list instead of emptying the current one, which a built
    // message may still be using.
    restrictToDevices_ = GeneratedAccess.emptyLongList();
    bitField0_ = (bitField0_ & ~0x00000080);
    onChanged();
    return this;
  }

  /**
   * Starts as the shared EMPTY list; bit 0x100 stays clear until the builder owns a writable copy.
   */
  private com.google.protobuf.LazyStringList restrictToVolumes_ = com.google.protobuf.LazyStringArrayList.EMPTY;

  private void ensureRestrictToVolumesIsMutable() {
    if (!((bitField0_ & 0x00000100) != 0)) {
      // Copies into a new LazyStringArrayList, so edits never reach a list shared with a built
      // message or another builder.
      restrictToVolumes_ = new com.google.protobuf.LazyStringArrayList(restrictToVolumes_);
      bitField0_ |= 0x00000100;
    }
  }

  /**
   * @return A list containing the restrictToVolumes.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
  getRestrictToVolumesList() {
    // Always returns an unmodifiable view, whether or not the builder owns the list.
    return restrictToVolumes_.getUnmodifiableView();
  }

  /**
   * @return The count of restrictToVolumes.
   */
  @Override
  public int getRestrictToVolumesCount() {
    return restrictToVolumes_.size();
  }

  /**
   * @param index The index of the element to return.
   *
   * @return The restrictToVolumes at the given index.
   */
  @Override
  public String getRestrictToVolumes(int index) {
    // Returns the element as a String; LazyStringList converts a stored ByteString on demand.
    return restrictToVolumes_.get(index);
  }

  /**
   * @param index The index of the value to return.
   *
   * @return The bytes of the restrictToVolumes at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
  getRestrictToVolumesBytes(int index) {
    return restrictToVolumes_.getByteString(index);
  }

  /**
   * @param index The index to set the value at.
   * @param value The restrictToVolumes to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setRestrictToVolumes(
          int index, String value) {
    // A null element is rejected before the list is copied, so a failed call leaves the list and
    // its bit unchanged.
    if (value == null) {
      throw new NullPointerException();
    }
    ensureRestrictToVolumesIsMutable();
    restrictToVolumes_.set(index, value);
    onChanged();
    return this;
  }

  /**
   * @param value The restrictToVolumes to add.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder addRestrictToVolumes(
          String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureRestrictToVolumesIsMutable();
    restrictToVolumes_.add(value);
    onChanged();
    return this;
  }

  /**
   * @param values The restrictToVolumes to add.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder addAllRestrictToVolumes(
          Iterable values) {
    ensureRestrictToVolumesIsMutable();
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, restrictToVolumes_);
    onChanged();
    return this;
  }

  /**
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder clearRestrictToVolumes() {
    // Points back at the shared EMPTY list and clears bit 0x100, so the next add makes a fresh
    // writable copy.
    restrictToVolumes_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000100);
    onChanged();
    return this;
  }

  /**
   * @param value The bytes of the restrictToVolumes to add.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder addRestrictToVolumesBytes(
          com.google.protobuf.ByteString value) {
    // Adds raw bytes without checking that they are valid UTF-8; getRestrictToVolumes converts
    // them to a String when read.
    if (value == null) {
      throw new NullPointerException();
    }
    ensureRestrictToVolumesIsMutable();
    restrictToVolumes_.add(value);
    onChanged();
    return this;
  }

  /**
   * Holds either a String or a ByteString, whichever form was set or last requested; the two
   * getters below convert between them and cache the result.
   */
  private Object comment_ = "";

  /**
   * <pre>
   * Optional comment.
   * </pre>
   *
   * @return Whether the comment field is set.
   */
  @Override
  public boolean hasComment() {
    return ((bitField0_ & 0x00000200) != 0);
  }

  /**
   * <pre>
   * Optional comment.
   * </pre>
   *
   * @return The comment.
   */
  @Override
  public String getComment() {
    // A stored ByteString is decoded as UTF-8; the String is cached only when the bytes are valid
    // UTF-8, so invalid input keeps its original bytes and is decoded again on each call.
    Object ref = comment_;
    if (!(ref instanceof String)) {
      com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        comment_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }

  /**
   * <pre>
   * Optional comment.
   * </pre>
   *
   * @return The bytes for comment.
   */
  @Override
  public com.google.protobuf.ByteString
  getCommentBytes() {
    // A stored String is encoded once and the ByteString replaces it, so repeated calls, as when
    // the request is written out, skip encoding again.
    Object ref = comment_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
              com.google.protobuf.ByteString.copyFromUtf8(
                      (String) ref);
      comment_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * <pre>
   * Optional comment.
   * </pre>
   *
   * @param value The comment to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setComment(
          String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000200;
    comment_ = value;
    onChanged();
    return this;
  }

  /**
   * <pre>
   * Optional comment.
   * </pre>
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder clearComment() {
    bitField0_ = (bitField0_ & ~0x00000200);
    // Takes the reset value from the default request instance instead of writing a literal, so it
    // always matches what an unset message reports.
    comment_ = MGMTAPI$CreateTaskRequest.getDefaultInstance().getComment();
    onChanged();
    return this;
  }

  /**
   * <pre>
   * Optional comment.
   * </pre>
   *
   * @param value The bytes for comment to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setCommentBytes(
          com.google.protobuf.ByteString value) {
    // Stores the bytes without checking UTF-8; getComment decides later whether the decoded String
    // can be cached.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000200;
    comment_ = value;
    onChanged();
    return this;
  }

  /**
   * Same String-or-ByteString storage as comment_, under presence bit 0x400.
   */
  private Object oBSOLETETargetUuid_ = "";

  /**
   * @return Whether the oBSOLETETargetUuid field is set.
   */
  @Override
  public boolean hasOBSOLETETargetUuid() {
    return ((bitField0_ & 0x00000400) != 0);
  }

  /**
   * @return The oBSOLETETargetUuid.
   */
  @Override
  public String getOBSOLETETargetUuid() {
    // Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid UTF-8.
    Object ref = oBSOLETETargetUuid_;
    if (!(ref instanceof String)) {
      com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        oBSOLETETargetUuid_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }

  /**
   * @return The bytes for oBSOLETETargetUuid.
   */
  @Override
  public com.google.protobuf.ByteString
  getOBSOLETETargetUuidBytes() {
    // Encodes a stored String once and keeps the ByteString for later calls.
    Object ref = oBSOLETETargetUuid_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
              com.google.protobuf.ByteString.copyFromUtf8(
                      (String) ref);
      oBSOLETETargetUuid_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * @param value The oBSOLETETargetUuid to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setOBSOLETETargetUuid(
          String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000400;
    oBSOLETETargetUuid_ = value;
    onChanged();
    return this;
  }

  /**
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder clearOBSOLETETargetUuid() {
    bitField0_ = (bitField0_ & ~0x00000400);
    // Resets to the default instance's value, as clearComment does for the comment.
    oBSOLETETargetUuid_ = MGMTAPI$CreateTaskRequest.getDefaultInstance().getOBSOLETETargetUuid();
    onChanged();
    return this;
  }

  /**
   * @param value The bytes for oBSOLETETargetUuid to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setOBSOLETETargetUuidBytes(
          com.google.protobuf.ByteString value) {
    // Stores the bytes as given, unchecked; the String getter decodes them later.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000400;
    oBSOLETETargetUuid_ = value;
    onChanged();
    return this;
  }

  /**
   * Stores the priority's enum number; 3 is also what clearTaskPriority restores.
   */
  private int taskPriority_ = 3;

  /**
   * <pre>
   * Optional priority.
   * </pre>
   *
   * @return Whether the taskPriority field is set.
   */
  @Override
  public boolean hasTaskPriority() {
    return ((bitField0_ & 0x00000800) != 0);
  }

  /**
   * <pre>
   * Optional priority.
   * </pre>
   *
   * @return The taskPriority.
   */
  @Override
  public MGMTAPI$TaskPriority getTaskPriority() {
    // A number with no matching constant makes valueOf return null, and the getter then returns
    // NORMAL while the stored number stays unchanged.
    MGMTAPI$TaskPriority result = MGMTAPI$TaskPriority.valueOf(taskPriority_);
    return result == null ? MGMTAPI$TaskPriority.NORMAL : result;
  }

  /**
   * <pre>
   * Optional priority.
   * </pre>
   *
   * @param value The taskPriority to set.
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder setTaskPriority(MGMTAPI$TaskPriority value) {
    if (value == null) {
      throw new NullPointerException();
    }
    // Sets bit 0x800 and stores the enum number; buildPartial moves this bit to message bit 0x200.
    bitField0_ |= 0x00000800;
    taskPriority_ = value.getNumber();
    onChanged();
    return this;
  }

  /**
   * <pre>
   * Optional priority.
   * </pre>
   *
   * @return This builder for chaining.
   */
  public MGMTAPI$CreateTaskRequest$Builder clearTaskPriority() {
    bitField0_ = (bitField0_ & ~0x00000800);
    // Writes the initial number back as well, because buildPartial copies taskPriority_ even when
    // its bit is clear.
    taskPriority_ = 3;
    onChanged();
    return this;
  }

  /**
   * Replaces this builder's unknown fields through the superclass; the override only fixes the
   * return type for chaining.
   */
  @Override
  public final MGMTAPI$CreateTaskRequest$Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  /**
   * Adds to the unknown fields kept so far; the typed mergeFrom calls this to keep fields from the
   * other message that this builder cannot read.
   */
  @Override
  public final MGMTAPI$CreateTaskRequest$Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
