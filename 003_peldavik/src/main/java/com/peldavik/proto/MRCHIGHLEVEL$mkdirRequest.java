/*
 * Holds an immutable mkdir request with three required fields (a volume UUID string, a path as raw
 * bytes and a 32-bit mode) and converts it to and from the protobuf wire format. Parsing runs
 * through the CodedInputStream constructor, which records each field it sees in bitField0_. The
 * has-methods, isInitialized, writeTo, getSerializedSize, equals and hashCode all read that same
 * bit mask, so an unset field is skipped rather than treated as its default value. Initialization,
 * size and hash results are cached once computed, which relies on the fields not changing after
 * construction. New values come from a builder obtained through newBuilder or toBuilder, and the
 * static parse methods delegate to PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * *****************************************
 * mkdir
 * *****************************************
 * </pre>
 *
 * Protobuf type {@code peldavik.pbrpc.mkdirRequest}
 */
public final class MRCHIGHLEVEL$mkdirRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.pbrpc.mkdirRequest)
    MRCHIGHLEVEL$mkdirRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use mkdirRequest.newBuilder() to construct.
  MRCHIGHLEVEL$mkdirRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the starting point of parsing: the string field starts as an
   * empty String and path as an empty ByteString, while mode and bitField0_ stay 0, so no field
   * counts as present.
   */
  private MRCHIGHLEVEL$mkdirRequest() {
    volumeUuid_ = "";
    path_ = ByteString.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MRCHIGHLEVEL$mkdirRequest();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields until the stream returns tag 0 (end of input) or the unknown-field handler
   * signals a stop, such as on an end-group tag.
   */
  MRCHIGHLEVEL$mkdirRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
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
        // A tag packs the field number and wire type as (number << 3) | type: 10 is field 1
        // length-delimited, 18 is field 2 length-delimited, and 29 is field 3 fixed32 (3 << 3 |
        // 5).
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // The string is kept as raw bytes here and decoded only lazily by getVolumeUuid, so
            // malformed UTF-8 does not make the parse fail.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            volumeUuid_ = bs;
            break;
          }
          case 18: {
            bitField0_ |= 0x00000002;
            path_ = input.readBytes();
            break;
          }
          case 29: {
            bitField0_ |= 0x00000004;
            mode_ = input.readFixed32();
            break;
          }
          default: {
            // Unrecognised tags are kept in unknownFields, so writeTo emits them again and equals
            // compares them.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so a caller can see which fields
      // were read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails, so the unknown fields gathered so far are always frozen into
      // the message.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_mkdirRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Field accessors are bound to this class and its builder on first use, and reflection-based
    // access goes through them.
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_mkdirRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$mkdirRequest.class, MRCHIGHLEVEL$mkdirRequest$Builder.class);
  }

  /**
   * One presence bit per field: 0x1 is volume_uuid, 0x2 is path and 0x4 is mode; the parsing
   * constructor sets a bit each time it reads that field.
   */
  int bitField0_;
  public static final int VOLUME_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, and the two getters swap it in place to whichever form
   * was last requested; it is volatile so that a swap made by one thread's getter is visible to
   * other threads.
   */
  volatile Object volumeUuid_;
  /**
   * <code>required string volume_uuid = 1;</code>
   */
  @Override
  public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required string volume_uuid = 1;</code>
   */
  @Override
  public String getVolumeUuid() {
    // The decoded String replaces the stored bytes only when they are valid UTF-8, so invalid
    // bytes are decoded again (with replacement characters) on every call, while
    // getVolumeUuidBytes still returns the original bytes.
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        volumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string volume_uuid = 1;</code>
   */
  @Override
  public ByteString
      getVolumeUuidBytes() {
    // Caches the UTF-8 encoding in place of the String, so a later getVolumeUuid call has to
    // decode it again.
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      volumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PATH_FIELD_NUMBER = 2;
  ByteString path_;
  /**
   * <pre>
   * The pathname to be created.
   * </pre>
   *
   * <code>required bytes path = 2;</code>
   */
  @Override
  public boolean hasPath() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * The pathname to be created.
   * </pre>
   *
   * <code>required bytes path = 2;</code>
   */
  @Override
  public ByteString getPath() {
    return path_;
  }

  public static final int MODE_FIELD_NUMBER = 3;
  int mode_;
  /**
   * <pre>
   * The POSIX mode on the new path.
   * </pre>
   *
   * <code>required fixed32 mode = 3;</code>
   */
  @Override
  public boolean hasMode() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * The POSIX mode on the new path.
   * </pre>
   *
   * <code>required fixed32 mode = 3;</code>
   */
  @Override
  public int getMode() {
    return mode_;
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // A value of -1 means not yet checked, 1 means all three required fields are present, and 0
    // means at least one is missing.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    if (!hasVolumeUuid()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasPath()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMode()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order and only when their presence bit is set, followed
    // by any unknown fields kept from parsing; writeString accepts volumeUuid_ in either of its
    // two forms.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, volumeUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeBytes(2, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeFixed32(3, mode_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means not yet computed; for example, volume_uuid "abc", a 4-byte path and a
    // set mode give (1+1+3) + (1+1+4) + (1+4) = 16 bytes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, volumeUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeBytesSize(2, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeFixed32Size(3, mode_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MRCHIGHLEVEL$mkdirRequest)) {
      // Any object that is not a mkdirRequest falls back to the superclass comparison instead of
      // returning false outright.
      return super.equals(obj);
    }
    MRCHIGHLEVEL$mkdirRequest other = (MRCHIGHLEVEL$mkdirRequest) obj;

    // Presence must match before values are compared, so a field set to its default value still
    // differs from an unset one.
    if (hasVolumeUuid() != other.hasVolumeUuid()) return false;
    if (hasVolumeUuid()) {
      if (!getVolumeUuid()
          .equals(other.getVolumeUuid())) return false;
    }
    if (hasPath() != other.hasPath()) return false;
    if (hasPath()) {
      if (!getPath()
          .equals(other.getPath())) return false;
    }
    if (hasMode() != other.hasMode()) return false;
    if (hasMode()) {
      if (getMode()
          != other.getMode()) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero doubles as the "not computed" marker, so a message whose hash comes out as 0 is
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then, for each present field, its field number and its value with
    // fixed odd multipliers, so which fields are set affects the hash as well as their values.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasVolumeUuid()) {
      hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getVolumeUuid().hashCode();
    }
    if (hasPath()) {
      hash = (37 * hash) + PATH_FIELD_NUMBER;
      hash = (53 * hash) + getPath().hashCode();
    }
    if (hasMode()) {
      hash = (37 * hash) + MODE_FIELD_NUMBER;
      // The fixed32 mode is added as its raw int value; arithmetic overflow simply wraps around.
      hash = (53 * hash) + getMode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(InputStream input)
      throws IOException {
    // The stream variants can throw a plain IOException from the stream itself, not only
    // InvalidProtocolBufferException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix, then exactly that many bytes as one message, so several
    // messages can be read one after another from the same stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$mkdirRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCHIGHLEVEL$mkdirRequest$Builder newBuilderForType() { return newBuilder(); }
  public static MRCHIGHLEVEL$mkdirRequest$Builder newBuilder() {
    // Builders start from the default instance, so this returns a builder with no fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCHIGHLEVEL$mkdirRequest$Builder newBuilder(MRCHIGHLEVEL$mkdirRequest prototype) {
    // Only the fields set in prototype are merged onto the fresh empty builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCHIGHLEVEL$mkdirRequest$Builder toBuilder() {
    // The default instance has no fields to copy, so it skips mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new MRCHIGHLEVEL$mkdirRequest$Builder() : new MRCHIGHLEVEL$mkdirRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MRCHIGHLEVEL$mkdirRequest$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent argument links the builder into an enclosing builder.
    MRCHIGHLEVEL$mkdirRequest$Builder builder = new MRCHIGHLEVEL$mkdirRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.pbrpc.mkdirRequest)
  private static final MRCHIGHLEVEL$mkdirRequest DEFAULT_INSTANCE;
  static {
    // Created with the private constructor, so every field is unset and isInitialized returns
    // false for this instance.
    DEFAULT_INSTANCE = new MRCHIGHLEVEL$mkdirRequest();
  }

  public static MRCHIGHLEVEL$mkdirRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser<MRCHIGHLEVEL$mkdirRequest>
      PARSER = new HighLevelMkdirRequestParser();

  public static Parser<MRCHIGHLEVEL$mkdirRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<MRCHIGHLEVEL$mkdirRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public MRCHIGHLEVEL$mkdirRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
