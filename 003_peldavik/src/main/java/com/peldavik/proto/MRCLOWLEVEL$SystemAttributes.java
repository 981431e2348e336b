/*
 * Holds one protobuf message with three optional fields: a 64-bit truncate epoch (field 1), an
 * immutable flag (field 3) and a 64-bit windows attributes value (field 4). Whether each field is
 * set is kept as one bit in bitField0_. The parsing constructor sets those bits and values, and
 * writeTo, getSerializedSize, equals and hashCode read them back. Tags it does not recognise are
 * kept in unknownFields and written out again. Callers get instances through the static parseFrom
 * methods, which go through PARSER, or through builders from newBuilder and toBuilder.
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
 * Protobuf type {@code peldavik.pbrpc.SystemAttributes}
 */
public  final class MRCLOWLEVEL$SystemAttributes extends
    GeneratedMessageV3 implements
    MRCLOWLEVEL$SystemAttributesOrBuilder {
private static final long serialVersionUID = 0L;
  // Use SystemAttributes.newBuilder() to construct.
  MRCLOWLEVEL$SystemAttributes(GeneratedMessageV3.Builder<?> builder) {
    // The builder has already filled in the field values and presence bits, and the superclass
    // takes its unknown fields.
    super(builder);
  }
  /**
   * Leaves every field at its Java default with no presence bits set, which is the state
   * DEFAULT_INSTANCE and newInstance need.
   */
  private MRCLOWLEVEL$SystemAttributes() {
  }

  @java.lang.Override
  protected java.lang.Object newInstance(
      @java.lang.SuppressWarnings("unused") GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new MRCLOWLEVEL$SystemAttributes();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MRCLOWLEVEL$SystemAttributes(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Reads tag/value pairs until tag 0 or an end-group tag, setting each field's value and its
    // presence bit as it goes.
    this();
    // A null registry fails here, before any input is read.
    if (extensionRegistry == null) throw new java.lang.NullPointerException();
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left three bits, ORed with the wire type. For example,
        // field 3 as a varint gives 3<<3 | 0 = 24.
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of the input, which ends the message.
          case 0:
            done = true;
            break;
          default: {
            // Any other tag, including field 2, is stored in unknownFields. A false return means
            // an end-group tag, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 8 is field 1 as a varint (1<<3 | 0). A repeated occurrence overwrites the earlier
          // value, so the last one wins.
          case 8: {
            bitField0_ |= 0x00000001;
            truncateEpoch_ = input.readInt64();
            break;
          }
          // Tag 24 is field 3 as a varint. It sets bit 0x2.
          case 24: {
            bitField0_ |= 0x00000002;
            immutable_ = input.readBool();
            break;
          }
          // Tag 32 is field 4 as a varint (4<<3 | 0). It sets bit 0x4.
          case 32: {
            bitField0_ |= 0x00000004;
            windowsAttributes_ = input.readInt64();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly read message, so the caller can see which fields were parsed before
      // the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped so that callers only ever see
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so unknownFields is always assigned before the object
      // escapes through setUnfinishedMessage.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SystemAttributes_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Connects reflective field access to this class and its builder. The table is initialised
    // lazily on first use.
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SystemAttributes_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCLOWLEVEL$SystemAttributes.class, MRCLOWLEVEL$SystemAttributes$Builder.class);
  }

  /**
   * Presence bits: 0x1 truncateEpoch_, 0x2 immutable_, 0x4 windowsAttributes_. A value field read
   * without its bit set holds 0 or false.
   */
  int bitField0_;
  public static final int TRUNCATE_EPOCH_FIELD_NUMBER = 1;
  long truncateEpoch_;
  /**
   * <code>optional int64 truncate_epoch = 1;</code>
   */
  public boolean hasTruncateEpoch() {
    // Reports whether field 1 was set, which is separate from its value: a field set to 0 still
    // returns true.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional int64 truncate_epoch = 1;</code>
   */
  public long getTruncateEpoch() {
    return truncateEpoch_;
  }

  public static final int IMMUTABLE_FIELD_NUMBER = 3;
  boolean immutable_;
  /**
   * <code>optional bool immutable = 3;</code>
   */
  public boolean hasImmutable() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional bool immutable = 3;</code>
   */
  public boolean getImmutable() {
    return immutable_;
  }

  public static final int WINDOWS_ATTRIBUTES_FIELD_NUMBER = 4;
  long windowsAttributes_;
  /**
   * <code>optional int64 windows_attributes = 4;</code>
   */
  public boolean hasWindowsAttributes() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional int64 windows_attributes = 4;</code>
   */
  public long getWindowsAttributes() {
    return windowsAttributes_;
  }

  /**
   * Cache state: -1 means not computed, 1 means initialised, 0 means not initialised.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the check always settles on true.
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
      throws IOException {
    // Fields are written in field-number order, and only if their presence bit is set. An unset
    // field adds no bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, truncateEpoch_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeBool(3, immutable_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(4, windowsAttributes_);
    }
    // Unknown fields are written last, so they survive a round trip through this class.
    unknownFields.writeTo(output);
  }

  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. After that the cached size is returned; this relies
    // on the message not changing.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // One tag byte plus the varint. For example, 5 takes 1 + 1 = 2 bytes, while a negative value
      // takes 1 + 10 = 11 bytes.
      size += CodedOutputStream
        .computeInt64Size(1, truncateEpoch_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(3, immutable_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, windowsAttributes_);
    }
    // Adds the bytes of unknown fields so the total matches what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    // Any other type falls back to the superclass comparison.
    if (!(obj instanceof MRCLOWLEVEL$SystemAttributes)) {
      return super.equals(obj);
    }
    MRCLOWLEVEL$SystemAttributes other = (MRCLOWLEVEL$SystemAttributes) obj;

    // A set field never equals an unset one. Values are compared only when both are set, so the
    // stored value of an unset field is ignored.
    if (hasTruncateEpoch() != other.hasTruncateEpoch()) return false;
    if (hasTruncateEpoch()) {
      if (getTruncateEpoch()
          != other.getTruncateEpoch()) return false;
    }
    if (hasImmutable() != other.hasImmutable()) return false;
    if (hasImmutable()) {
      if (getImmutable()
          != other.getImmutable()) return false;
    }
    if (hasWindowsAttributes() != other.hasWindowsAttributes()) return false;
    if (hasWindowsAttributes()) {
      if (getWindowsAttributes()
          != other.getWindowsAttributes()) return false;
    }
    // Two messages whose known fields match still differ if their unknown fields differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 marks "not yet computed". A hash that really came out as 0 would be computed again on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each set field's number and value, using the same presence
    // rules as equals so that equal messages hash alike.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasTruncateEpoch()) {
      hash = (37 * hash) + TRUNCATE_EPOCH_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTruncateEpoch());
    }
    if (hasImmutable()) {
      hash = (37 * hash) + IMMUTABLE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getImmutable());
    }
    if (hasWindowsAttributes()) {
      hash = (37 * hash) + WINDOWS_ATTRIBUTES_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWindowsAttributes());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload hands the bytes to PARSER and casts the result. Malformed input
    // throws InvalidProtocolBufferException.
    return (MRCLOWLEVEL$SystemAttributes) PARSER.parseFrom(data);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCLOWLEVEL$SystemAttributes) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MRCLOWLEVEL$SystemAttributes) PARSER.parseFrom(data);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCLOWLEVEL$SystemAttributes) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MRCLOWLEVEL$SystemAttributes) PARSER.parseFrom(data);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCLOWLEVEL$SystemAttributes) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(InputStream input)
      throws IOException {
    // Stream-based overloads go through parseWithIOException, which lets plain I/O errors through
    // as IOException.
    return (MRCLOWLEVEL$SystemAttributes) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCLOWLEVEL$SystemAttributes) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCLOWLEVEL$SystemAttributes parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then only that many bytes, so several messages can be
    // read in a row from one stream.
    return (MRCLOWLEVEL$SystemAttributes) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCLOWLEVEL$SystemAttributes parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCLOWLEVEL$SystemAttributes) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      CodedInputStream input)
      throws IOException {
    return (MRCLOWLEVEL$SystemAttributes) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCLOWLEVEL$SystemAttributes parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCLOWLEVEL$SystemAttributes) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public MRCLOWLEVEL$SystemAttributes$Builder newBuilderForType() { return newBuilder(); }
  public static MRCLOWLEVEL$SystemAttributes$Builder newBuilder() {
    // Starting from the default instance gives a builder with no fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCLOWLEVEL$SystemAttributes$Builder newBuilder(MRCLOWLEVEL$SystemAttributes prototype) {
    // Copies the prototype's set fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public MRCLOWLEVEL$SystemAttributes$Builder toBuilder() {
    // The default instance has nothing to merge, so it gets a plain new builder. Any other
    // instance is copied into the builder.
    return this == DEFAULT_INSTANCE
        ? new MRCLOWLEVEL$SystemAttributes$Builder() : new MRCLOWLEVEL$SystemAttributes$Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected MRCLOWLEVEL$SystemAttributes$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // The parent lets a builder nested in an enclosing message's builder report its changes.
    MRCLOWLEVEL$SystemAttributes$Builder builder = new MRCLOWLEVEL$SystemAttributes$Builder(parent);
    return builder;
  }

  /**
   * Shared empty message. It is built once in the static initialiser and returned by
   * getDefaultInstance and getDefaultInstanceForType.
   */
  private static final MRCLOWLEVEL$SystemAttributes DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MRCLOWLEVEL$SystemAttributes();
  }

  public static MRCLOWLEVEL$SystemAttributes getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared parser used by every static parseFrom and parseDelimitedFrom method, and by
   * getParserForType.
   */
  public static final Parser
      PARSER = new SystemAttributesParser();

  public static Parser parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser getParserForType() {
    return PARSER;
  }

  public MRCLOWLEVEL$SystemAttributes getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
