/*
 * Holds a mutable set of system statistics values and turns them into an immutable
 * MGMTAPI$SystemStatistics message. Values come in through setters, by merging another message, or
 * by parsing from a CodedInputStream. One int, bitField0_, is shared by all members: its lowest
 * bit records whether the task-count list is a private mutable copy, and the next 23 bits record
 * which scalar counts have been set. The task-count list lives either in the plain taskCounts_
 * list or, once any nested-builder accessor is called, in a RepeatedFieldBuilderV3, and every list
 * method first checks which of the two is active. buildPartial copies only the set scalars into
 * the message and remaps their presence bits, and build adds an initialization check on the
 * result.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every setter and list mutator returns this so calls can be chained, and most of them call
 * onChanged, the superclass hook that passes a change notice on to any parent builder.
 */
public  final class MGMTAPI$SystemStatistics$Builder extends
    GeneratedMessageV3.Builder<MGMTAPI$SystemStatistics$Builder> implements
    MGMTAPI$SystemStatisticsOrBuilder {
  /**
   * Static form of getDescriptorForType; both return the same descriptor held on MGMTAPI, so
   * reflective code can reach it without a builder instance.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_SystemStatistics_descriptor;
  }

  /**
   * ensureFieldAccessorsInitialized binds the message and builder classes to the shared table on
   * first use; the reflective setField, clearField and repeated-field overrides further down rely
   * on that table through the superclass.
   */
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_SystemStatistics_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$SystemStatistics.class, MGMTAPI$SystemStatistics$Builder.class);
  }

  /**
   * Builder with no parent; the task-count list starts as the shared empty list with bit 0 clear,
   * so the first write copies it.
   */
  MGMTAPI$SystemStatistics$Builder() {
    maybeForceBuilderInitialization();
  }

  /**
   * Builder nested under a parent: the argument passes through GeneratedAccess.parent before
   * reaching the superclass, and the same eager field-builder setup follows.
   */
  MGMTAPI$SystemStatistics$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  /**
   * When the message class's alwaysUseFieldBuilders flag is on, this switches the task-count list
   * to builder mode at once instead of on first nested-builder access; otherwise the plain list
   * stays in use.
   */
  private void maybeForceBuilderInitialization() {
    if (MGMTAPI$SystemStatistics.alwaysUseFieldBuilders) {
      getTaskCountsFieldBuilder();
    }
  }
  /**
   * Resets every field to its default and drops every presence bit. In list mode the task-count
   * list is replaced by the shared empty list rather than emptied in place, because taskCounts_
   * may be the very list a built message holds. In builder mode the field builder is emptied but
   * kept, so builder mode persists.
   */
  public MGMTAPI$SystemStatistics$Builder clear() {
    super.clear();
    if (taskCountsBuilder_ == null) {
      taskCounts_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
    } else {
      taskCountsBuilder_.clear();
    }
    // Each scalar is zeroed and its presence bit cleared as a pair, so afterwards hasX is false
    // for all 23 counts; the masks 0x2 to 0x800000 are the same ones the has methods below test.
    registeredDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000002);
    unassociatedDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000004);
    unavailableDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000008);
    decommissionedDevice_ = 0;
    bitField0_ = (bitField0_ & ~0x00000010);
    volumeCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000020);
    defectiveDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000040);
    unmountedAvailableDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000080);
    notOnlineEmptyUndefectiveDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000100);
    offlineUndefectiveDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000200);
    onlineUnavailableUndefectiveDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000400);
    unformattedDeviceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00000800);
    totalPhysicalCapacity_ = 0L;
    bitField0_ = (bitField0_ & ~0x00001000);
    totalPhysicalUsage_ = 0L;
    bitField0_ = (bitField0_ & ~0x00002000);
    totalLogicalCapacity_ = 0L;
    bitField0_ = (bitField0_ & ~0x00004000);
    totalLogicalUsage_ = 0L;
    bitField0_ = (bitField0_ & ~0x00008000);
    activeInfoAlertCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00010000);
    activeWarnAlertCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00020000);
    activeErrorAlertCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00040000);
    silencedAlertCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00080000);
    acknowledgedAlertCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00100000);
    clientCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00200000);
    availableServiceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00400000);
    unavailableServiceCount_ = 0;
    bitField0_ = (bitField0_ & ~0x00800000);
    return this;
  }

  public Descriptors.Descriptor
      getDescriptorForType() {
    return MGMTAPI.internal_static_peldavik_json_SystemStatistics_descriptor;
  }

  public MGMTAPI$SystemStatistics getDefaultInstanceForType() {
    return MGMTAPI$SystemStatistics.getDefaultInstance();
  }

  /**
   * Delegates to buildPartial, then throws only if the built message reports itself uninitialized;
   * the message is returned unchanged otherwise.
   */
  public MGMTAPI$SystemStatistics build() {
    MGMTAPI$SystemStatistics result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Snapshots the builder into a new message without the initialization check. The presence word
   * is read once into from_bitField0_, and the scalar checks below test that snapshot rather than
   * the live field.
   */
  public MGMTAPI$SystemStatistics buildPartial() {
    MGMTAPI$SystemStatistics result = new MGMTAPI$SystemStatistics(this);
    int from_bitField0_ = bitField0_;
    // The message has no presence bit for the repeated field, so every bit shifts down by one.
    int to_bitField0_ = 0;
    // In list mode the list is wrapped read-only and handed to the message, and bit 0 is cleared
    // so that the next change through ensureTaskCountsIsMutable copies the list instead of
    // altering the one the message now holds.
    if (taskCountsBuilder_ == null) {
      if (((bitField0_ & 0x00000001) != 0)) {
        taskCounts_ = Collections.unmodifiableList(taskCounts_);
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.taskCounts_ = taskCounts_;
    } else {
      // In builder mode the field builder produces the list for the message.
      result.taskCounts_ = taskCountsBuilder_.build();
    }
    // Example: a builder holding only volumeCount_ has bitField0_ 0x20; this test fails, the 0x20
    // test passes, and the message ends with bitField0_ 0x10. Scalars whose bit is clear are not
    // copied at all, so the new message keeps whatever value its constructor left.
    if (((from_bitField0_ & 0x00000002) != 0)) {
      result.registeredDeviceCount_ = registeredDeviceCount_;
      to_bitField0_ |= 0x00000001;
    }
    if (((from_bitField0_ & 0x00000004) != 0)) {
      result.unassociatedDeviceCount_ = unassociatedDeviceCount_;
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000008) != 0)) {
      result.unavailableDeviceCount_ = unavailableDeviceCount_;
      to_bitField0_ |= 0x00000004;
    }
    if (((from_bitField0_ & 0x00000010) != 0)) {
      result.decommissionedDevice_ = decommissionedDevice_;
      to_bitField0_ |= 0x00000008;
    }
    if (((from_bitField0_ & 0x00000020) != 0)) {
      result.volumeCount_ = volumeCount_;
      to_bitField0_ |= 0x00000010;
    }
    if (((from_bitField0_ & 0x00000040) != 0)) {
      result.defectiveDeviceCount_ = defectiveDeviceCount_;
      to_bitField0_ |= 0x00000020;
    }
    if (((from_bitField0_ & 0x00000080) != 0)) {
      result.unmountedAvailableDeviceCount_ = unmountedAvailableDeviceCount_;
      to_bitField0_ |= 0x00000040;
    }
    if (((from_bitField0_ & 0x00000100) != 0)) {
      result.notOnlineEmptyUndefectiveDeviceCount_ = notOnlineEmptyUndefectiveDeviceCount_;
      to_bitField0_ |= 0x00000080;
    }
    if (((from_bitField0_ & 0x00000200) != 0)) {
      result.offlineUndefectiveDeviceCount_ = offlineUndefectiveDeviceCount_;
      to_bitField0_ |= 0x00000100;
    }
    if (((from_bitField0_ & 0x00000400) != 0)) {
      result.onlineUnavailableUndefectiveDeviceCount_ = onlineUnavailableUndefectiveDeviceCount_;
      to_bitField0_ |= 0x00000200;
    }
    if (((from_bitField0_ & 0x00000800) != 0)) {
      result.unformattedDeviceCount_ = unformattedDeviceCount_;
      to_bitField0_ |= 0x00000400;
    }
    if (((from_bitField0_ & 0x00001000) != 0)) {
      result.totalPhysicalCapacity_ = totalPhysicalCapacity_;
      to_bitField0_ |= 0x00000800;
    }
    if (((from_bitField0_ & 0x00002000) != 0)) {
      result.totalPhysicalUsage_ = totalPhysicalUsage_;
      to_bitField0_ |= 0x00001000;
    }
    if (((from_bitField0_ & 0x00004000) != 0)) {
      result.totalLogicalCapacity_ = totalLogicalCapacity_;
      to_bitField0_ |= 0x00002000;
    }
    if (((from_bitField0_ & 0x00008000) != 0)) {
      result.totalLogicalUsage_ = totalLogicalUsage_;
      to_bitField0_ |= 0x00004000;
    }
    if (((from_bitField0_ & 0x00010000) != 0)) {
      result.activeInfoAlertCount_ = activeInfoAlertCount_;
      to_bitField0_ |= 0x00008000;
    }
    if (((from_bitField0_ & 0x00020000) != 0)) {
      result.activeWarnAlertCount_ = activeWarnAlertCount_;
      to_bitField0_ |= 0x00010000;
    }
    if (((from_bitField0_ & 0x00040000) != 0)) {
      result.activeErrorAlertCount_ = activeErrorAlertCount_;
      to_bitField0_ |= 0x00020000;
    }
    if (((from_bitField0_ & 0x00080000) != 0)) {
      result.silencedAlertCount_ = silencedAlertCount_;
      to_bitField0_ |= 0x00040000;
    }
    if (((from_bitField0_ & 0x00100000) != 0)) {
      result.acknowledgedAlertCount_ = acknowledgedAlertCount_;
      to_bitField0_ |= 0x00080000;
    }
    if (((from_bitField0_ & 0x00200000) != 0)) {
      result.clientCount_ = clientCount_;
      to_bitField0_ |= 0x00100000;
    }
    if (((from_bitField0_ & 0x00400000) != 0)) {
      result.availableServiceCount_ = availableServiceCount_;
      to_bitField0_ |= 0x00200000;
    }
    if (((from_bitField0_ & 0x00800000) != 0)) {
      result.unavailableServiceCount_ = unavailableServiceCount_;
      to_bitField0_ |= 0x00400000;
    }
    // Written once after all copies, so the message's presence word holds exactly the bits
    // gathered above and nothing from earlier state.
    result.bitField0_ = to_bitField0_;
    // The superclass is told through onBuilt that a message has been produced from the current
    // state.
    onBuilt();
    return result;
  }

  /**
   * The superclass does the copy; this override only narrows the return type to this builder.
   */
  public MGMTAPI$SystemStatistics$Builder clone() {
    return (MGMTAPI$SystemStatistics$Builder) super.clone();
  }
  /**
   * This and the next four overrides only narrow the return type for chaining; the work is done by
   * the superclass through the accessor table from internalGetFieldAccessorTable.
   */
  public MGMTAPI$SystemStatistics$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MGMTAPI$SystemStatistics$Builder) super.setField(field, value);
  }
  public MGMTAPI$SystemStatistics$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (MGMTAPI$SystemStatistics$Builder) super.clearField(field);
  }
  public MGMTAPI$SystemStatistics$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (MGMTAPI$SystemStatistics$Builder) super.clearOneof(oneof);
  }
  public MGMTAPI$SystemStatistics$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (MGMTAPI$SystemStatistics$Builder) super.setRepeatedField(field, index, value);
  }
  public MGMTAPI$SystemStatistics$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MGMTAPI$SystemStatistics$Builder) super.addRepeatedField(field, value);
  }
  /**
   * A message of this exact type takes the typed merge below; any other Message goes to the
   * superclass's descriptor-based merge.
   */
  public MGMTAPI$SystemStatistics$Builder mergeFrom(Message other) {
    if (other instanceof MGMTAPI$SystemStatistics) {
      return mergeFrom((MGMTAPI$SystemStatistics)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Set scalars in other overwrite ours, task counts are appended after ours, and unknown fields
   * are merged. Passing the default instance returns at once, without touching state or calling
   * onChanged.
   */
  public MGMTAPI$SystemStatistics$Builder mergeFrom(MGMTAPI$SystemStatistics other) {
    if (other == MGMTAPI$SystemStatistics.getDefaultInstance()) return this;
    if (taskCountsBuilder_ == null) {
      // If our list is empty, other's list is adopted as is with bit 0 cleared, so the two share
      // one list until a later write copies it; otherwise our list is made private and other's
      // entries appended. Example: ours [a], theirs [b, c] gives [a, b, c].
      if (!other.taskCounts_.isEmpty()) {
        if (taskCounts_.isEmpty()) {
          taskCounts_ = other.taskCounts_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          ensureTaskCountsIsMutable();
          taskCounts_.addAll(other.taskCounts_);
        }
        onChanged();
      }
    } else {
      if (!other.taskCounts_.isEmpty()) {
        // An empty field builder is disposed and replaced by other's list, with the same sharing
        // as above; a new field builder is made only when alwaysUseFieldBuilders is on, otherwise
        // this builder falls back to list mode.
        if (taskCountsBuilder_.isEmpty()) {
          taskCountsBuilder_.dispose();
          taskCountsBuilder_ = null;
          taskCounts_ = other.taskCounts_;
          bitField0_ = (bitField0_ & ~0x00000001);
          taskCountsBuilder_ =
              MGMTAPI$SystemStatistics.alwaysUseFieldBuilders ?
                 getTaskCountsFieldBuilder() : null;
        } else {
          taskCountsBuilder_.addAllMessages(other.taskCounts_);
        }
      }
    }
    // Only counts that other has set are copied, and through the setters, so each also sets our
    // presence bit; a count other set explicitly to 0 still overwrites a nonzero value here.
    if (other.hasRegisteredDeviceCount()) {
      setRegisteredDeviceCount(other.getRegisteredDeviceCount());
    }
    if (other.hasUnassociatedDeviceCount()) {
      setUnassociatedDeviceCount(other.getUnassociatedDeviceCount());
    }
    if (other.hasUnavailableDeviceCount()) {
      setUnavailableDeviceCount(other.getUnavailableDeviceCount());
    }
    if (other.hasDecommissionedDevice()) {
      setDecommissionedDevice(other.getDecommissionedDevice());
    }
    if (other.hasVolumeCount()) {
      setVolumeCount(other.getVolumeCount());
    }
    if (other.hasDefectiveDeviceCount()) {
      setDefectiveDeviceCount(other.getDefectiveDeviceCount());
    }
    if (other.hasUnmountedAvailableDeviceCount()) {
      setUnmountedAvailableDeviceCount(other.getUnmountedAvailableDeviceCount());
    }
    if (other.hasNotOnlineEmptyUndefectiveDeviceCount()) {
      setNotOnlineEmptyUndefectiveDeviceCount(other.getNotOnlineEmptyUndefectiveDeviceCount());
    }
    if (other.hasOfflineUndefectiveDeviceCount()) {
      setOfflineUndefectiveDeviceCount(other.getOfflineUndefectiveDeviceCount());
    }
    if (other.hasOnlineUnavailableUndefectiveDeviceCount()) {
      setOnlineUnavailableUndefectiveDeviceCount(other.getOnlineUnavailableUndefectiveDeviceCount());
    }
    if (other.hasUnformattedDeviceCount()) {
      setUnformattedDeviceCount(other.getUnformattedDeviceCount());
    }
    if (other.hasTotalPhysicalCapacity()) {
      setTotalPhysicalCapacity(other.getTotalPhysicalCapacity());
    }
    if (other.hasTotalPhysicalUsage()) {
      setTotalPhysicalUsage(other.getTotalPhysicalUsage());
    }
    if (other.hasTotalLogicalCapacity()) {
      setTotalLogicalCapacity(other.getTotalLogicalCapacity());
    }
    if (other.hasTotalLogicalUsage()) {
      setTotalLogicalUsage(other.getTotalLogicalUsage());
    }
    if (other.hasActiveInfoAlertCount()) {
      setActiveInfoAlertCount(other.getActiveInfoAlertCount());
    }
    if (other.hasActiveWarnAlertCount()) {
      setActiveWarnAlertCount(other.getActiveWarnAlertCount());
    }
    if (other.hasActiveErrorAlertCount()) {
      setActiveErrorAlertCount(other.getActiveErrorAlertCount());
    }
    if (other.hasSilencedAlertCount()) {
      setSilencedAlertCount(other.getSilencedAlertCount());
    }
    if (other.hasAcknowledgedAlertCount()) {
      setAcknowledgedAlertCount(other.getAcknowledgedAlertCount());
    }
    if (other.hasClientCount()) {
      setClientCount(other.getClientCount());
    }
    if (other.hasAvailableServiceCount()) {
      setAvailableServiceCount(other.getAvailableServiceCount());
    }
    if (other.hasUnavailableServiceCount()) {
      setUnavailableServiceCount(other.getUnavailableServiceCount());
    }
    // Unknown fields are merged after the known ones, and onChanged is called once more whether or
    // not any field actually moved.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * Always true: the builder has no required content to check.
   */
  public final boolean isInitialized() {
    return true;
  }

  /**
   * Parses a whole message from input and merges it into this builder. The finally block merges
   * whatever was parsed even when parsing fails, so a truncated stream still leaves the fields
   * read so far in this builder before the exception propagates.
   */
  public MGMTAPI$SystemStatistics$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      MGMTAPI$SystemStatistics parsedMessage = null;
      try {
        parsedMessage = (MGMTAPI$SystemStatistics) MGMTAPI$SystemStatistics.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partly read message carried by the exception is kept for the finally block;
        // unwrapIOException rethrows the underlying IOException when that is the cause, otherwise
        // the parse exception itself.
        parsedMessage = (MGMTAPI$SystemStatistics) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }
  /**
   * Bit 0x1 means taskCounts_ is a private ArrayList this builder may change; bits 0x2 to 0x800000
   * mark, in declaration order, which of the 23 scalar counts have been set.
   */
  private int bitField0_;

  /**
   * Starts as the shared immutable empty list and may later hold a list shared with a built or
   * merged message, which is why every write goes through ensureTaskCountsIsMutable first. Set to
   * null once the field builder takes over.
   */
  private List taskCounts_ =
    Collections.emptyList();
  /**
   * Copy-on-write: while bit 0 is clear, copies the current entries into a new ArrayList and sets
   * the bit, so changes never reach a list shared with a message; once the bit is set, further
   * calls do nothing.
   */
  private void ensureTaskCountsIsMutable() {
    if (!((bitField0_ & 0x00000001) != 0)) {
      taskCounts_ = new ArrayList<MGMTAPI$SystemStatistics$TaskCount>(taskCounts_);
      bitField0_ |= 0x00000001;
     }
  }

  /**
   * Null while the plain list is in use; once non-null, every list accessor routes through it and
   * taskCounts_ is no longer read.
   */
  private RepeatedFieldBuilderV3 taskCountsBuilder_;

  /**
   * In list mode this is a read-only view over the live list, not a copy, so later adds through
   * this builder show up in it.
   */
  public List<MGMTAPI$SystemStatistics$TaskCount> getTaskCountsList() {
    if (taskCountsBuilder_ == null) {
      return Collections.unmodifiableList(taskCounts_);
    } else {
      return taskCountsBuilder_.getMessageList();
    }
  }
  public int getTaskCountsCount() {
    if (taskCountsBuilder_ == null) {
      return taskCounts_.size();
    } else {
      return taskCountsBuilder_.getCount();
    }
  }
  /**
   * In list mode the index goes straight to List.get, so an index outside 0 to count minus 1
   * throws IndexOutOfBoundsException.
   */
  public MGMTAPI$SystemStatistics$TaskCount getTaskCounts(int index) {
    if (taskCountsBuilder_ == null) {
      return (MGMTAPI$SystemStatistics$TaskCount) taskCounts_.get(index);
    } else {
      return (MGMTAPI$SystemStatistics$TaskCount) taskCountsBuilder_.getMessage(index);
    }
  }
  /**
   * In list mode a null value is rejected with NullPointerException before the list is copied, so
   * a failed call leaves the list untouched; in builder mode the value goes to setMessage without
   * a check here.
   */
  public MGMTAPI$SystemStatistics$Builder setTaskCounts(
      int index, MGMTAPI$SystemStatistics$TaskCount value) {
    if (taskCountsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTaskCountsIsMutable();
      taskCounts_.set(index, value);
      onChanged();
    } else {
      taskCountsBuilder_.setMessage(index, value);
    }
    return this;
  }
  /**
   * The nested builder is built at call time, so later changes to builderForValue do not reach
   * this list.
   */
  public MGMTAPI$SystemStatistics$Builder setTaskCounts(
      int index, MGMTAPI$SystemStatistics$TaskCount$Builder builderForValue) {
    if (taskCountsBuilder_ == null) {
      ensureTaskCountsIsMutable();
      taskCounts_.set(index, builderForValue.build());
      onChanged();
    } else {
      taskCountsBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * Appends at the end, with the same null rule and copy-on-write as setTaskCounts.
   */
  public MGMTAPI$SystemStatistics$Builder addTaskCounts(MGMTAPI$SystemStatistics$TaskCount value) {
    if (taskCountsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTaskCountsIsMutable();
      taskCounts_.add(value);
      onChanged();
    } else {
      taskCountsBuilder_.addMessage(value);
    }
    return this;
  }
  /**
   * Inserts before index and shifts later entries up; in list mode index may equal the count,
   * which appends.
   */
  public MGMTAPI$SystemStatistics$Builder addTaskCounts(
      int index, MGMTAPI$SystemStatistics$TaskCount value) {
    if (taskCountsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTaskCountsIsMutable();
      taskCounts_.add(index, value);
      onChanged();
    } else {
      taskCountsBuilder_.addMessage(index, value);
    }
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder addTaskCounts(
      MGMTAPI$SystemStatistics$TaskCount$Builder builderForValue) {
    if (taskCountsBuilder_ == null) {
      ensureTaskCountsIsMutable();
      taskCounts_.add(builderForValue.build());
      onChanged();
    } else {
      taskCountsBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder addTaskCounts(
      int index, MGMTAPI$SystemStatistics$TaskCount$Builder builderForValue) {
    if (taskCountsBuilder_ == null) {
      ensureTaskCountsIsMutable();
      taskCounts_.add(index, builderForValue.build());
      onChanged();
    } else {
      taskCountsBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * The list is made private first, then every element of values is copied into it through the
   * library's AbstractMessageLite.Builder.addAll.
   */
  public MGMTAPI$SystemStatistics$Builder addAllTaskCounts(
      Iterable<? extends MGMTAPI$SystemStatistics$TaskCount> values) {
    if (taskCountsBuilder_ == null) {
      ensureTaskCountsIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, taskCounts_);
      onChanged();
    } else {
      taskCountsBuilder_.addAllMessages(values);
    }
    return this;
  }
  /**
   * In list mode the list is replaced by the shared empty list with bit 0 cleared rather than
   * emptied in place; in builder mode the field builder is emptied and builder mode stays.
   */
  public MGMTAPI$SystemStatistics$Builder clearTaskCounts() {
    if (taskCountsBuilder_ == null) {
      taskCounts_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
    } else {
      taskCountsBuilder_.clear();
    }
    return this;
  }
  /**
   * Removal also copies first, so a list shared with a built message never loses an entry.
   */
  public MGMTAPI$SystemStatistics$Builder removeTaskCounts(int index) {
    if (taskCountsBuilder_ == null) {
      ensureTaskCountsIsMutable();
      taskCounts_.remove(index);
      onChanged();
    } else {
      taskCountsBuilder_.remove(index);
    }
    return this;
  }
  /**
   * Forces builder mode through getTaskCountsFieldBuilder, so the plain list is no longer used
   * after this call; the returned nested builder edits the entry at index in place.
   */
  public MGMTAPI$SystemStatistics$TaskCount$Builder getTaskCountsBuilder(
      int index) {
    return (MGMTAPI$SystemStatistics$TaskCount$Builder) getTaskCountsFieldBuilder().getBuilder(index);
  }
  /**
   * Unlike getTaskCountsBuilder this does not switch modes: in list mode it returns the stored
   * message itself.
   */
  public MGMTAPI$SystemStatistics$TaskCountOrBuilder getTaskCountsOrBuilder(
      int index) {
    if (taskCountsBuilder_ == null) {
      return (MGMTAPI$SystemStatistics$TaskCountOrBuilder) taskCounts_.get(index);  } else {
      return (MGMTAPI$SystemStatistics$TaskCountOrBuilder) taskCountsBuilder_.getMessageOrBuilder(index);
    }
  }
  public List<? extends MGMTAPI$SystemStatistics$TaskCountOrBuilder>
       getTaskCountsOrBuilderList() {
    if (taskCountsBuilder_ != null) {
      return taskCountsBuilder_.getMessageOrBuilderList();
    } else {
      return Collections.unmodifiableList(taskCounts_);
    }
  }
  /**
   * Appends a new entry started from the TaskCount default instance and returns its builder; this
   * also switches to builder mode.
   */
  public MGMTAPI$SystemStatistics$TaskCount$Builder addTaskCountsBuilder() {
    return (MGMTAPI$SystemStatistics$TaskCount$Builder) getTaskCountsFieldBuilder().addBuilder(
        MGMTAPI$SystemStatistics$TaskCount.getDefaultInstance());
  }
  public MGMTAPI$SystemStatistics$TaskCount$Builder addTaskCountsBuilder(
      int index) {
    return (MGMTAPI$SystemStatistics$TaskCount$Builder) getTaskCountsFieldBuilder().addBuilder(
        index, MGMTAPI$SystemStatistics$TaskCount.getDefaultInstance());
  }
  /**
   * Also switches to builder mode, returning one nested builder per entry.
   */
  public List<MGMTAPI$SystemStatistics$TaskCount$Builder>
       getTaskCountsBuilderList() {
    return getTaskCountsFieldBuilder().getBuilderList();
  }
  /**
   * On first call, hands the current list to a new field builder together with whether that list
   * is already a private copy (bit 0), the parent link for change notices, and whether this
   * builder is clean. taskCounts_ is then nulled so no path keeps using the old list; later calls
   * return the same field builder.
   */
  private RepeatedFieldBuilderV3
      getTaskCountsFieldBuilder() {
    if (taskCountsBuilder_ == null) {
      taskCountsBuilder_ = new RepeatedFieldBuilderV3(
              taskCounts_,
              ((bitField0_ & 0x00000001) != 0),
              getParentForChildren(),
              isClean());
      taskCounts_ = null;
    }
    return taskCountsBuilder_;
  }

  /**
   * Each scalar count from here on follows one pattern: a private value, a has method testing its
   * own bit, a setter that sets bit and value, and a clear method that drops the bit and zeroes
   * the value.
   */
  private int registeredDeviceCount_ ;
  public boolean hasRegisteredDeviceCount() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  public int getRegisteredDeviceCount() {
    return registeredDeviceCount_;
  }
  /**
   * Setting any value, even 0, marks the count present, so hasRegisteredDeviceCount then returns
   * true and buildPartial copies it into the message.
   */
  public MGMTAPI$SystemStatistics$Builder setRegisteredDeviceCount(int value) {
    bitField0_ |= 0x00000002;
    registeredDeviceCount_ = value;
    onChanged();
    return this;
  }
  /**
   * After this the count cannot be told apart from one never set; a count set to 0 differs from it
   * only through hasRegisteredDeviceCount.
   */
  public MGMTAPI$SystemStatistics$Builder clearRegisteredDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000002);
    registeredDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int unassociatedDeviceCount_ ;
  public boolean hasUnassociatedDeviceCount() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  public int getUnassociatedDeviceCount() {
    return unassociatedDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setUnassociatedDeviceCount(int value) {
    bitField0_ |= 0x00000004;
    unassociatedDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearUnassociatedDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000004);
    unassociatedDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int unavailableDeviceCount_ ;
  public boolean hasUnavailableDeviceCount() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  public int getUnavailableDeviceCount() {
    return unavailableDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setUnavailableDeviceCount(int value) {
    bitField0_ |= 0x00000008;
    unavailableDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearUnavailableDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000008);
    unavailableDeviceCount_ = 0;
    onChanged();
    return this;
  }

  /**
   * decommissionedDevice_ is held under bit 0x10 here and ends up under bit 0x8 in the built
   * message.
   */
  private int decommissionedDevice_ ;
  public boolean hasDecommissionedDevice() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  public int getDecommissionedDevice() {
    return decommissionedDevice_;
  }
  public MGMTAPI$SystemStatistics$Builder setDecommissionedDevice(int value) {
    bitField0_ |= 0x00000010;
    decommissionedDevice_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearDecommissionedDevice() {
    bitField0_ = (bitField0_ & ~0x00000010);
    decommissionedDevice_ = 0;
    onChanged();
    return this;
  }

  private int volumeCount_ ;
  public boolean hasVolumeCount() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  public int getVolumeCount() {
    return volumeCount_;
  }
  /**
   * setVolumeCount(0) still sets bit 0x20, so merging this into another builder overwrites that
   * builder's volume count with 0.
   */
  public MGMTAPI$SystemStatistics$Builder setVolumeCount(int value) {
    bitField0_ |= 0x00000020;
    volumeCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearVolumeCount() {
    bitField0_ = (bitField0_ & ~0x00000020);
    volumeCount_ = 0;
    onChanged();
    return this;
  }

  private int defectiveDeviceCount_ ;
  public boolean hasDefectiveDeviceCount() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  public int getDefectiveDeviceCount() {
    return defectiveDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setDefectiveDeviceCount(int value) {
    bitField0_ |= 0x00000040;
    defectiveDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearDefectiveDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000040);
    defectiveDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int unmountedAvailableDeviceCount_ ;
  public boolean hasUnmountedAvailableDeviceCount() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  public int getUnmountedAvailableDeviceCount() {
    return unmountedAvailableDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setUnmountedAvailableDeviceCount(int value) {
    bitField0_ |= 0x00000080;
    unmountedAvailableDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearUnmountedAvailableDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000080);
    unmountedAvailableDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int notOnlineEmptyUndefectiveDeviceCount_ ;
  public boolean hasNotOnlineEmptyUndefectiveDeviceCount() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  public int getNotOnlineEmptyUndefectiveDeviceCount() {
    return notOnlineEmptyUndefectiveDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setNotOnlineEmptyUndefectiveDeviceCount(int value) {
    bitField0_ |= 0x00000100;
    notOnlineEmptyUndefectiveDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearNotOnlineEmptyUndefectiveDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000100);
    notOnlineEmptyUndefectiveDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int offlineUndefectiveDeviceCount_ ;
  public boolean hasOfflineUndefectiveDeviceCount() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  public int getOfflineUndefectiveDeviceCount() {
    return offlineUndefectiveDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setOfflineUndefectiveDeviceCount(int value) {
    bitField0_ |= 0x00000200;
    offlineUndefectiveDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearOfflineUndefectiveDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000200);
    offlineUndefectiveDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int onlineUnavailableUndefectiveDeviceCount_ ;
  public boolean hasOnlineUnavailableUndefectiveDeviceCount() {
    return ((bitField0_ & 0x00000400) != 0);
  }
  public int getOnlineUnavailableUndefectiveDeviceCount() {
    return onlineUnavailableUndefectiveDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setOnlineUnavailableUndefectiveDeviceCount(int value) {
    bitField0_ |= 0x00000400;
    onlineUnavailableUndefectiveDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearOnlineUnavailableUndefectiveDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000400);
    onlineUnavailableUndefectiveDeviceCount_ = 0;
    onChanged();
    return this;
  }

  private int unformattedDeviceCount_ ;
  public boolean hasUnformattedDeviceCount() {
    return ((bitField0_ & 0x00000800) != 0);
  }
  public int getUnformattedDeviceCount() {
    return unformattedDeviceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setUnformattedDeviceCount(int value) {
    bitField0_ |= 0x00000800;
    unformattedDeviceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearUnformattedDeviceCount() {
    bitField0_ = (bitField0_ & ~0x00000800);
    unformattedDeviceCount_ = 0;
    onChanged();
    return this;
  }

  /**
   * The four totals from here on are long, so they hold values above Integer.MAX_VALUE that the
   * int counts cannot; their clear methods reset to 0L.
   */
  private long totalPhysicalCapacity_ ;
  public boolean hasTotalPhysicalCapacity() {
    return ((bitField0_ & 0x00001000) != 0);
  }
  public long getTotalPhysicalCapacity() {
    return totalPhysicalCapacity_;
  }
  public MGMTAPI$SystemStatistics$Builder setTotalPhysicalCapacity(long value) {
    bitField0_ |= 0x00001000;
    totalPhysicalCapacity_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearTotalPhysicalCapacity() {
    bitField0_ = (bitField0_ & ~0x00001000);
    totalPhysicalCapacity_ = 0L;
    onChanged();
    return this;
  }

  private long totalPhysicalUsage_ ;
  public boolean hasTotalPhysicalUsage() {
    return ((bitField0_ & 0x00002000) != 0);
  }
  public long getTotalPhysicalUsage() {
    return totalPhysicalUsage_;
  }
  public MGMTAPI$SystemStatistics$Builder setTotalPhysicalUsage(long value) {
    bitField0_ |= 0x00002000;
    totalPhysicalUsage_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearTotalPhysicalUsage() {
    bitField0_ = (bitField0_ & ~0x00002000);
    totalPhysicalUsage_ = 0L;
    onChanged();
    return this;
  }

  private long totalLogicalCapacity_ ;
  public boolean hasTotalLogicalCapacity() {
    return ((bitField0_ & 0x00004000) != 0);
  }
  public long getTotalLogicalCapacity() {
    return totalLogicalCapacity_;
  }
  public MGMTAPI$SystemStatistics$Builder setTotalLogicalCapacity(long value) {
    bitField0_ |= 0x00004000;
    totalLogicalCapacity_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearTotalLogicalCapacity() {
    bitField0_ = (bitField0_ & ~0x00004000);
    totalLogicalCapacity_ = 0L;
    onChanged();
    return this;
  }

  private long totalLogicalUsage_ ;
  public boolean hasTotalLogicalUsage() {
    return ((bitField0_ & 0x00008000) != 0);
  }
  public long getTotalLogicalUsage() {
    return totalLogicalUsage_;
  }
  public MGMTAPI$SystemStatistics$Builder setTotalLogicalUsage(long value) {
    bitField0_ |= 0x00008000;
    totalLogicalUsage_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearTotalLogicalUsage() {
    bitField0_ = (bitField0_ & ~0x00008000);
    totalLogicalUsage_ = 0L;
    onChanged();
    return this;
  }

  /**
   * The alert counts start at bit 0x10000, which buildPartial maps to 0x8000.
   */
  private int activeInfoAlertCount_ ;
  public boolean hasActiveInfoAlertCount() {
    return ((bitField0_ & 0x00010000) != 0);
  }
  public int getActiveInfoAlertCount() {
    return activeInfoAlertCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setActiveInfoAlertCount(int value) {
    bitField0_ |= 0x00010000;
    activeInfoAlertCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearActiveInfoAlertCount() {
    bitField0_ = (bitField0_ & ~0x00010000);
    activeInfoAlertCount_ = 0;
    onChanged();
    return this;
  }

  private int activeWarnAlertCount_ ;
  public boolean hasActiveWarnAlertCount() {
    return ((bitField0_ & 0x00020000) != 0);
  }
  public int getActiveWarnAlertCount() {
    return activeWarnAlertCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setActiveWarnAlertCount(int value) {
    bitField0_ |= 0x00020000;
    activeWarnAlertCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearActiveWarnAlertCount() {
    bitField0_ = (bitField0_ & ~0x00020000);
    activeWarnAlertCount_ = 0;
    onChanged();
    return this;
  }

  private int activeErrorAlertCount_ ;
  public boolean hasActiveErrorAlertCount() {
    return ((bitField0_ & 0x00040000) != 0);
  }
  public int getActiveErrorAlertCount() {
    return activeErrorAlertCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setActiveErrorAlertCount(int value) {
    bitField0_ |= 0x00040000;
    activeErrorAlertCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearActiveErrorAlertCount() {
    bitField0_ = (bitField0_ & ~0x00040000);
    activeErrorAlertCount_ = 0;
    onChanged();
    return this;
  }

  private int silencedAlertCount_ ;
  public boolean hasSilencedAlertCount() {
    return ((bitField0_ & 0x00080000) != 0);
  }
  public int getSilencedAlertCount() {
    return silencedAlertCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setSilencedAlertCount(int value) {
    bitField0_ |= 0x00080000;
    silencedAlertCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearSilencedAlertCount() {
    bitField0_ = (bitField0_ & ~0x00080000);
    silencedAlertCount_ = 0;
    onChanged();
    return this;
  }

  private int acknowledgedAlertCount_ ;
  public boolean hasAcknowledgedAlertCount() {
    return ((bitField0_ & 0x00100000) != 0);
  }
  public int getAcknowledgedAlertCount() {
    return acknowledgedAlertCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setAcknowledgedAlertCount(int value) {
    bitField0_ |= 0x00100000;
    acknowledgedAlertCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearAcknowledgedAlertCount() {
    bitField0_ = (bitField0_ & ~0x00100000);
    acknowledgedAlertCount_ = 0;
    onChanged();
    return this;
  }

  private int clientCount_ ;
  public boolean hasClientCount() {
    return ((bitField0_ & 0x00200000) != 0);
  }
  public int getClientCount() {
    return clientCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setClientCount(int value) {
    bitField0_ |= 0x00200000;
    clientCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearClientCount() {
    bitField0_ = (bitField0_ & ~0x00200000);
    clientCount_ = 0;
    onChanged();
    return this;
  }

  private int availableServiceCount_ ;
  public boolean hasAvailableServiceCount() {
    return ((bitField0_ & 0x00400000) != 0);
  }
  public int getAvailableServiceCount() {
    return availableServiceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setAvailableServiceCount(int value) {
    bitField0_ |= 0x00400000;
    availableServiceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearAvailableServiceCount() {
    bitField0_ = (bitField0_ & ~0x00400000);
    availableServiceCount_ = 0;
    onChanged();
    return this;
  }

  /**
   * Highest presence bit in use, 0x800000, mapped to 0x400000 in the message; a new scalar would
   * need the next bit added in clear, buildPartial and the typed mergeFrom alike.
   */
  private int unavailableServiceCount_ ;
  public boolean hasUnavailableServiceCount() {
    return ((bitField0_ & 0x00800000) != 0);
  }
  public int getUnavailableServiceCount() {
    return unavailableServiceCount_;
  }
  public MGMTAPI$SystemStatistics$Builder setUnavailableServiceCount(int value) {
    bitField0_ |= 0x00800000;
    unavailableServiceCount_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$SystemStatistics$Builder clearUnavailableServiceCount() {
    bitField0_ = (bitField0_ & ~0x00800000);
    unavailableServiceCount_ = 0;
    onChanged();
    return this;
  }
  /**
   * Narrows the superclass's return type so the call can be chained.
   */
  public final MGMTAPI$SystemStatistics$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (MGMTAPI$SystemStatistics$Builder) super.setUnknownFields(unknownFields);
  }

  /**
   * The typed mergeFrom calls this to fold in the other message's unknown fields.
   */
  public final MGMTAPI$SystemStatistics$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (MGMTAPI$SystemStatistics$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so no cast happens at runtime and the original
    // throwable propagates unchanged; the RuntimeException return type only lets callers write
    // throw rethrow$(...).
    throw (T) thrown;
  }
}
