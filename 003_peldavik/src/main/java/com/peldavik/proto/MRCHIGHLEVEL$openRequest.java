/*
 * Holds one request for opening a path on a volume and converts it to and from the protocol buffer
 * wire format. It has five required fields (volume UUID, path, flags, mode, attributes) and three
 * optional ones (estimated file size, no-atime-update, no-encryption-keys). A set field is marked
 * by one bit in bitField0_. The parsing constructor sets these bits as it reads tags, and writeTo,
 * getSerializedSize, equals and hashCode test the same bits, so they skip unset fields. Serialized
 * size, hash and the required-field check are each cached after their first computation. New
 * values come from a MRCHIGHLEVEL$openRequest$Builder got through newBuilder or toBuilder, and the
 * static parseFrom methods pass their input to PARSER.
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

public  final class MRCHIGHLEVEL$openRequest extends
    GeneratedMessageV3 implements
    MRCHIGHLEVEL$openRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MRCHIGHLEVEL$openRequest.newBuilder() to construct.
  MRCHIGHLEVEL$openRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private MRCHIGHLEVEL$openRequest() {
    // These defaults are what the getters return for an unset field, because the has-bits stay
    // clear; the default instance and every parse start from them.
    volumeUuid_ = "";
    path_ = com.google.protobuf.ByteString.EMPTY;
  }

  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns an empty message with every has-bit clear, the same state as DEFAULT_INSTANCE.
    return new MRCHIGHLEVEL$openRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MRCHIGHLEVEL$openRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first, so any field absent from the input keeps its empty
    // default.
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
        // A tag is (field number << 3) | wire type, and 0 means the input has ended. For example,
        // field 1 sent length-delimited (type 2) gives (1 << 3) | 2 = 10.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // Stores the raw bytes without checking UTF-8; decoding waits until getVolumeUuid is
            // called.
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
          // 29 = (3 << 3) | 5, where wire type 5 is a four-byte fixed value; tags 37 and 45 are
          // fields 4 and 5 in the same encoding.
          case 29: {
            bitField0_ |= 0x00000004;
            flags_ = input.readFixed32();
            break;
          }
          case 37: {
            bitField0_ |= 0x00000008;
            mode_ = input.readFixed32();
            break;
          }
          case 45: {
            bitField0_ |= 0x00000010;
            attributes_ = input.readFixed32();
            break;
          }
          // 48 = (6 << 3) | 0, a varint, so a small estimated size takes fewer bytes than a
          // fixed64 would.
          case 48: {
            bitField0_ |= 0x00000020;
            estimatedFileSize_ = input.readInt64();
            break;
          }
          // 80 = (10 << 3) | 0 and 88 = (11 << 3) | 0, varint booleans for fields 10 and 11.
          case 80: {
            bitField0_ |= 0x00000040;
            noAtimeUpdate_ = input.readBool();
            break;
          }
          case 88: {
            bitField0_ |= 0x00000080;
            noEncryptionKeys_ = input.readBool();
            break;
          }
          default: {
            // Tags not listed above are kept in unknownFields, so writing the message back out
            // preserves them. A false return, as for an end-group tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so a caller can still inspect the
      // fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so unknownFields is never left unbuilt.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_openRequest_descriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_openRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$openRequest.class, MRCHIGHLEVEL$openRequest$Builder.class);
  }

  /**
   * Bit 0x01 marks volume_uuid and each later field takes the next bit, up to 0x80 for
   * no_encryption_keys, in the order the fields are declared.
   */
  int bitField0_;
  public static final int VOLUME_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString. The two getters below replace it with whichever form
   * they produce, and volatile makes that swap visible to other threads.
   */
  volatile Object volumeUuid_;
  /**
   * <pre>
   * The ID of the volume, e.g. a UUID.
   * </pre>
   *
   * <code>required string volume_uuid = 1;</code>
   */
  @Override
  public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * The ID of the volume, e.g. a UUID.
   * </pre>
   *
   * <code>required string volume_uuid = 1;</code>
   */
  @Override
  public String getVolumeUuid() {
    // A String is returned as is. Bytes are decoded and cached as a String only when they are
    // valid UTF-8, so invalid bytes stay stored and are decoded again on each call.
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        volumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The ID of the volume, e.g. a UUID.
   * </pre>
   *
   * <code>required string volume_uuid = 1;</code>
   */
  @Override
  public ByteString
      getVolumeUuidBytes() {
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      // Encodes the String once and caches the bytes, so later calls and serialization reuse them
      // without re-encoding.
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      volumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PATH_FIELD_NUMBER = 2;
  ByteString path_;
  /**
   * <code>required bytes path = 2;</code>
   */
  @Override
  public boolean hasPath() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required bytes path = 2;</code>
   */
  @Override
  public ByteString getPath() {
    return path_;
  }

  public static final int FLAGS_FIELD_NUMBER = 3;
  int flags_;
  /**
   * <code>required fixed32 flags = 3;</code>
   */
  @Override
  public boolean hasFlags() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required fixed32 flags = 3;</code>
   */
  @Override
  public int getFlags() {
    return flags_;
  }

  public static final int MODE_FIELD_NUMBER = 4;
  int mode_;
  /**
   * <code>required fixed32 mode = 4;</code>
   */
  @Override
  public boolean hasMode() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required fixed32 mode = 4;</code>
   */
  @Override
  public int getMode() {
    return mode_;
  }

  public static final int ATTRIBUTES_FIELD_NUMBER = 5;
  int attributes_;
  /**
   * <code>required fixed32 attributes = 5;</code>
   */
  @Override
  public boolean hasAttributes() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required fixed32 attributes = 5;</code>
   */
  @Override
  public int getAttributes() {
    return attributes_;
  }

  public static final int ESTIMATED_FILE_SIZE_FIELD_NUMBER = 6;
  long estimatedFileSize_;
  /**
   * <code>optional int64 estimated_file_size = 6;</code>
   */
  @Override
  public boolean hasEstimatedFileSize() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional int64 estimated_file_size = 6;</code>
   */
  @Override
  public long getEstimatedFileSize() {
    return estimatedFileSize_;
  }

  public static final int NO_ATIME_UPDATE_FIELD_NUMBER = 10;
  boolean noAtimeUpdate_;
  /**
   * <code>optional bool no_atime_update = 10;</code>
   */
  @Override
  public boolean hasNoAtimeUpdate() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional bool no_atime_update = 10;</code>
   */
  @Override
  public boolean getNoAtimeUpdate() {
    return noAtimeUpdate_;
  }

  public static final int NO_ENCRYPTION_KEYS_FIELD_NUMBER = 11;
  boolean noEncryptionKeys_;
  /**
   * <pre>
   * If the file is encrypted, don't return the decryption keys.
   * </pre>
   *
   * <code>optional bool no_encryption_keys = 11;</code>
   */
  @Override
  public boolean hasNoEncryptionKeys() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <pre>
   * If the file is encrypted, don't return the decryption keys.
   * </pre>
   *
   * <code>optional bool no_encryption_keys = 11;</code>
   */
  @Override
  public boolean getNoEncryptionKeys() {
    return noEncryptionKeys_;
  }

  /**
   * -1 means not yet checked, 0 means a required field is missing, 1 means all required fields are
   * present.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only fields 1 to 5 are required here; the optional fields 6, 10 and 11 never make the
    // message uninitialized.
    if (!hasVolumeUuid()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasPath()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasFlags()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMode()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasAttributes()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Writes set fields in ascending field-number order, so equal messages serialize to the same
    // bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, volumeUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeBytes(2, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeFixed32(3, flags_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeFixed32(4, mode_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeFixed32(5, attributes_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt64(6, estimatedFileSize_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeBool(10, noAtimeUpdate_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeBool(11, noEncryptionKeys_);
    }
    // Unknown fields kept from parsing go last, after every known field.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; after that the stored total is returned.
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
      // A fixed32 field always takes five bytes: one tag byte for field numbers up to 15, plus
      // four value bytes, whatever the value.
      size += CodedOutputStream
        .computeFixed32Size(3, flags_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeFixed32Size(4, mode_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeFixed32Size(5, attributes_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(6, estimatedFileSize_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      // A bool takes two bytes, one for the tag and one for the value.
      size += CodedOutputStream
        .computeBoolSize(10, noAtimeUpdate_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(11, noEncryptionKeys_);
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
    if (!(obj instanceof MRCHIGHLEVEL$openRequest)) {
      // Objects of other types go to the superclass comparison instead of being rejected here.
      return super.equals(obj);
    }
    MRCHIGHLEVEL$openRequest other = (MRCHIGHLEVEL$openRequest) obj;

    // Presence is compared before value, so a field explicitly set to its default value does not
    // equal the same field left unset.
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
    if (hasFlags() != other.hasFlags()) return false;
    if (hasFlags()) {
      if (getFlags()
          != other.getFlags()) return false;
    }
    if (hasMode() != other.hasMode()) return false;
    if (hasMode()) {
      if (getMode()
          != other.getMode()) return false;
    }
    if (hasAttributes() != other.hasAttributes()) return false;
    if (hasAttributes()) {
      if (getAttributes()
          != other.getAttributes()) return false;
    }
    if (hasEstimatedFileSize() != other.hasEstimatedFileSize()) return false;
    if (hasEstimatedFileSize()) {
      if (getEstimatedFileSize()
          != other.getEstimatedFileSize()) return false;
    }
    if (hasNoAtimeUpdate() != other.hasNoAtimeUpdate()) return false;
    if (hasNoAtimeUpdate()) {
      if (getNoAtimeUpdate()
          != other.getNoAtimeUpdate()) return false;
    }
    if (hasNoEncryptionKeys() != other.hasNoEncryptionKeys()) return false;
    if (hasNoEncryptionKeys()) {
      if (getNoEncryptionKeys()
          != other.getNoEncryptionKeys()) return false;
    }
    // Unknown fields must match too, so two messages with equal known fields but different
    // unparsed data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A cached value of 0 counts as not yet computed, so a hash that comes out as 0 is recomputed
    // on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasVolumeUuid()) {
      // Each set field mixes in its field number (times 37) and then its value (times 53), so
      // equal values in different fields change the hash differently.
      hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getVolumeUuid().hashCode();
    }
    if (hasPath()) {
      hash = (37 * hash) + PATH_FIELD_NUMBER;
      hash = (53 * hash) + getPath().hashCode();
    }
    if (hasFlags()) {
      hash = (37 * hash) + FLAGS_FIELD_NUMBER;
      hash = (53 * hash) + getFlags();
    }
    if (hasMode()) {
      hash = (37 * hash) + MODE_FIELD_NUMBER;
      hash = (53 * hash) + getMode();
    }
    if (hasAttributes()) {
      hash = (37 * hash) + ATTRIBUTES_FIELD_NUMBER;
      hash = (53 * hash) + getAttributes();
    }
    if (hasEstimatedFileSize()) {
      hash = (37 * hash) + ESTIMATED_FILE_SIZE_FIELD_NUMBER;
      // Folds the 64-bit size into an int by combining its high and low halves.
      hash = (53 * hash) + Internal.hashLong(
          getEstimatedFileSize());
    }
    if (hasNoAtimeUpdate()) {
      hash = (37 * hash) + NO_ATIME_UPDATE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getNoAtimeUpdate());
    }
    if (hasNoEncryptionKeys()) {
      hash = (37 * hash) + NO_ENCRYPTION_KEYS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getNoEncryptionKeys());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCHIGHLEVEL$openRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload casts the result of the shared PARSER, and the ones taking a
    // registry pass it along for extension lookup.
    return (MRCHIGHLEVEL$openRequest) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$openRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$openRequest) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$openRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$openRequest) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$openRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream variants report read failures as IOException, not only
    // InvalidProtocolBufferException.
    return (MRCHIGHLEVEL$openRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$openRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$openRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Expects a varint length prefix and reads exactly that many bytes, so several messages can be
    // read one after another from the same stream.
    return (MRCHIGHLEVEL$openRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$openRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$openRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$openRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$openRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$openRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCHIGHLEVEL$openRequest$Builder newBuilderForType() { return newBuilder(); }
  public static MRCHIGHLEVEL$openRequest$Builder newBuilder() {
    // The default instance has no fields set, so this gives an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCHIGHLEVEL$openRequest$Builder newBuilder(MRCHIGHLEVEL$openRequest prototype) {
    // Copies every field set in prototype into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCHIGHLEVEL$openRequest$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MRCHIGHLEVEL$openRequest$Builder() : new MRCHIGHLEVEL$openRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MRCHIGHLEVEL$openRequest$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent builder is kept so changes made through this nested builder can be reported back
    // to the enclosing one.
    MRCHIGHLEVEL$openRequest$Builder builder = new MRCHIGHLEVEL$openRequest$Builder(parent);
    return builder;
  }

  private static final MRCHIGHLEVEL$openRequest DEFAULT_INSTANCE;
  static {
    // Built once at class load with all has-bits clear; it is shared and returned by
    // getDefaultInstance and getDefaultInstanceForType.
    DEFAULT_INSTANCE = new MRCHIGHLEVEL$openRequest();
  }

  public static MRCHIGHLEVEL$openRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single shared parser instance; parser() and getParserForType return this same object.
   */
  public static final Parser
      PARSER = new HighLevelOpenRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MRCHIGHLEVEL$openRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
