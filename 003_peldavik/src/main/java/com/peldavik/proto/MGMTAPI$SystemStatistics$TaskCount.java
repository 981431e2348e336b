/*
 * Immutable TaskCount message with three optional fields: an enum task state, an int count and a
 * boolean error flag, each tracked by a presence bit in bitField0_. An instance comes either from
 * a Builder's buildPartial or from the stream constructor that decodes the wire format.
 * Serialisation, size, equality and hashing consider only fields whose bit is set, plus any
 * preserved unknown fields. The static parse methods delegate to PARSER, and newBuilder and
 * toBuilder hand out Builders that start empty or merge this message in.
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

public final class MGMTAPI$SystemStatistics$TaskCount extends GeneratedMessageV3 implements
        MGMTAPI$SystemStatistics$TaskCountOrBuilder {

  MGMTAPI$SystemStatistics$TaskCount(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets taskState_ to 1 so an unset state matches the builder's default; it is used for
   * DEFAULT_INSTANCE, for newInstance and as the first step of the stream constructor.
   */
  private MGMTAPI$SystemStatistics$TaskCount() {
    taskState_ = 1;
  }

  @Override
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new MGMTAPI$SystemStatistics$TaskCount();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0, which means end of input, or until parseUnknownField says to stop. A
   * tag is the field number shifted left by 3, ORed with the wire type, so 8, 16 and 24 are fields
   * 1, 2 and 3 as varints. On any error, this partly filled message is attached to the thrown
   * exception. The finally block freezes the collected unknown fields in both cases.
   */
  MGMTAPI$SystemStatistics$TaskCount(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    final UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // This label's place before the numbered cases does not matter: Java goes to default
          // only for tags that no case label matches.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 8: {
            int rawValue = input.readEnum();
            // An enum number with no constant is stored as unknown field 1 instead of being set.
            // It survives re-serialisation, but hasTaskState() stays false.
            MGMTAPI$TaskState value = MGMTAPI$TaskState.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              bitField0_ |= 0x00000001;
              taskState_ = rawValue;
            }
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            taskCount_ = input.readInt32();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            hasErrors_ = input.readBool();
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_SystemStatistics_TaskCount_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_SystemStatistics_TaskCount_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$SystemStatistics$TaskCount.class, MGMTAPI$SystemStatistics$TaskCount$Builder.class);
  }

  /**
   * Same bit layout as the builder. This field and the value fields are package-private so the
   * builder's buildPartial can write them directly.
   */
  int bitField0_;
  public static final int TASK_STATE_FIELD_NUMBER = 1;
  int taskState_;
  @Override
  public boolean hasTaskState() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public MGMTAPI$TaskState getTaskState() {
    MGMTAPI$TaskState result = MGMTAPI$TaskState.valueOf(taskState_);
    return result == null ? MGMTAPI$TaskState.SCHEDULED : result;
  }

  public static final int TASK_COUNT_FIELD_NUMBER = 2;
  int taskCount_;
  @Override
  public boolean hasTaskCount() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public int getTaskCount() {
    return taskCount_;
  }

  public static final int HAS_ERRORS_FIELD_NUMBER = 3;
  boolean hasErrors_;
  @Override
  public boolean hasHasErrors() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  @Override
  public boolean getHasErrors() {
    return hasErrors_;
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false. With no checks to run, the first
   * call always stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes the set fields in ascending field-number order, then the unknown fields; unset fields
   * produce no bytes.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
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

  /**
   * Cached in memoizedSize after the first call. Example: state=1, count=300, errors=true takes 2
   * + 3 + 2 = 7 bytes: each tag is 1 byte, the varint 300 needs 2 bytes, and the enum and the bool
   * need 1 byte each.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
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

  /**
   * Compares presence first, then the values of present fields only, so a message with count
   * explicitly 0 differs from one with no count. The state is compared as its raw number. Objects
   * that are not a TaskCount are passed to the base equals.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MGMTAPI$SystemStatistics$TaskCount)) {
      return super.equals(obj);
    }
    MGMTAPI$SystemStatistics$TaskCount other = (MGMTAPI$SystemStatistics$TaskCount) obj;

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

  /**
   * Mixes in the descriptor, then each present field's number and value, then the unknown fields.
   * The result is cached in memoizedHashCode, where 0 also means not computed, so a hash that
   * really is 0 is recomputed on every call.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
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
      hash = (53 * hash) + Internal.hashBoolean(
          getHasErrors());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$SystemStatistics$TaskCount parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$SystemStatistics$TaskCount$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Returns an empty builder, obtained through the default instance's toBuilder.
   */
  public static MGMTAPI$SystemStatistics$TaskCount$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Returns a builder pre-filled with the prototype's set fields and unknown fields.
   */
  public static MGMTAPI$SystemStatistics$TaskCount$Builder newBuilder(MGMTAPI$SystemStatistics$TaskCount prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance has nothing to copy, so it gets a blank builder; any other message is
   * merged into a new one.
   */
  @Override
  public MGMTAPI$SystemStatistics$TaskCount$Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$SystemStatistics$TaskCount$Builder() : new MGMTAPI$SystemStatistics$TaskCount$Builder().mergeFrom(this);
  }

  /**
   * Returns a builder bound to the given parent, which the Builder constructor passes to the base
   * builder.
   */
  @Override
  protected MGMTAPI$SystemStatistics$TaskCount$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    MGMTAPI$SystemStatistics$TaskCount$Builder builder = new MGMTAPI$SystemStatistics$TaskCount$Builder(parent);
    return builder;
  }
  public static MGMTAPI$SystemStatistics$TaskCount getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared empty instance with taskState_ = 1 and no presence bits; getDefaultInstance returns it,
   * and the builder's mergeFrom and toBuilder compare against it by identity.
   */
  private static final MGMTAPI$SystemStatistics$TaskCount DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MGMTAPI$SystemStatistics$TaskCount();
  }

  public static Parser<MGMTAPI$SystemStatistics$TaskCount> parser() {
    return PARSER;
  }

  @Override
  public Parser<MGMTAPI$SystemStatistics$TaskCount> getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$SystemStatistics$TaskCount getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  private static final long serialVersionUID = 0L;
  /**
   * Used by every static parse method here, including the delimited ones, and by
   * Builder.mergeFrom(CodedInputStream, ExtensionRegistryLite).
   */
  public static final Parser<MGMTAPI$SystemStatistics$TaskCount>
      PARSER = new TaskCountParser();

}
