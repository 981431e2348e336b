/*
 * Holds a request with three fields (a volume UUID string, a path kept as raw bytes, and a
 * names-only flag) and converts it to and from the protobuf wire format. The parsing constructor
 * reads tags into the fields and sets one presence bit per field in bitField0_. The has-methods,
 * writeTo, getSerializedSize, equals and hashCode all check those bits, so unset fields are
 * skipped. Size, hash and the initialization check are memoized because field values do not change
 * once the message is built. Every static parseFrom and parseDelimitedFrom overload goes through
 * PARSER, and DEFAULT_INSTANCE is the shared empty message.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

public  final class MRCHIGHLEVEL$listxattrRequest extends
    GeneratedMessageV3 implements
    MRCHIGHLEVEL$listxattrRequestOrBuilder {
  private static final long serialVersionUID = 0L;
  MRCHIGHLEVEL$listxattrRequest(GeneratedMessageV3.Builder builder) {
    super(builder);
  }
  /**
   * Empty defaults make getters on an unset field return "" or an empty ByteString rather than
   * null, and namesOnly_ stays false. All presence bits remain clear.
   */
  private MRCHIGHLEVEL$listxattrRequest() {
    volumeUuid_ = "";
    path_ = com.google.protobuf.ByteString.EMPTY;
  }

  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MRCHIGHLEVEL$listxattrRequest();
  }

  @Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0 marks the end of input, or until parseUnknownField returns false. A tag
   * is the field number shifted left three bits, ORed with the wire type. So 1<<3|2 = 10 and
   * 2<<3|2 = 18 are length-delimited, and 3<<3|0 = 24 is a varint. A field that appears twice
   * keeps its last value.
   */
  MRCHIGHLEVEL$listxattrRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry fails here, before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Any tag not matched below goes into unknownFields, so it is written back out
          // unchanged. This includes a known field number arriving with an unexpected wire type,
          // since the cases match the full tag.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            // Stored as raw bytes without a UTF-8 check; getVolumeUuid decodes it only when asked.
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            volumeUuid_ = bs;
            break;
          }
          case 18: {
            bitField0_ |= 0x00000002;
            path_ = input.readBytes();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            namesOnly_ = input.readBool();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_listxattrRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_listxattrRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$listxattrRequest.class,
            MRCHIGHLEVEL$listxattrRequest$Builder.class);
  }

  /**
   * Presence bits: 0x1 volume UUID, 0x2 path, 0x4 names-only. A set bit means the field was read
   * from input, even if its value equals the default.
   */
  int bitField0_;
  public static final int VOLUME_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, and each getter swaps it to the form it returns.
   * Volatile makes the swapped reference visible to other threads.
   */
  volatile Object volumeUuid_;
  @Override
  public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * On first call, decodes the bytes and caches the String only if the bytes are valid UTF-8.
   * Otherwise every call decodes again, and the field keeps the original bytes so writeTo emits
   * them unchanged.
   */
  @Override
  public String getVolumeUuid() {
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        volumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * The reverse of getVolumeUuid: a cached String is encoded to UTF-8 once, and the bytes replace
   * it.
   */
  @Override
  public com.google.protobuf.ByteString
      getVolumeUuidBytes() {
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      volumeUuid_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int PATH_FIELD_NUMBER = 2;
  /**
   * Kept as bytes with no text decoding, so any byte sequence passes through parsing and writing.
   */
  com.google.protobuf.ByteString path_;
  @Override
  public boolean hasPath() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public com.google.protobuf.ByteString getPath() {
    return path_;
  }

  public static final int NAMES_ONLY_FIELD_NUMBER = 3;
  boolean namesOnly_;
  @Override
  public boolean hasNamesOnly() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  @Override
  public boolean getNamesOnly() {
    return namesOnly_;
  }

  /**
   * -1 means not yet checked, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * All three fields are required: any single missing field makes the message uninitialized. The
   * first answer is cached for later calls.
   */
  @Override
  public final boolean isInitialized() {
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
    if (!hasNamesOnly()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes only present fields, in field-number order, then the unknown fields verbatim.
   * writeString accepts volumeUuid_ in either its String or ByteString form.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, volumeUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeBytes(2, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(3, namesOnly_);
    }
    unknownFields.writeTo(output);
  }

  /**
   * memoizedSize of -1 means not computed. The bit checks match writeTo's, so the size equals what
   * is written. Example: UUID "ab", a 3-byte path and the flag set give (1+1+2)+(1+1+3)+(1+1) = 11
   * bytes, plus unknown fields.
   */
  @Override
  public int getSerializedSize() {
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
        .computeBoolSize(3, namesOnly_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Equal only when each field has the same presence and, where present, the same value, and the
   * unknown fields match. A message of another type is handed to the superclass.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MRCHIGHLEVEL$listxattrRequest)) {
      return super.equals(obj);
    }
    MRCHIGHLEVEL$listxattrRequest other = (MRCHIGHLEVEL$listxattrRequest) obj;

    if (hasVolumeUuid() != other.hasVolumeUuid()) return false;
    if (hasVolumeUuid()) {
      // Both sides compare decoded text, so a String form and a ByteString form of the same UUID
      // still match.
      if (!getVolumeUuid()
          .equals(other.getVolumeUuid())) return false;
    }
    if (hasPath() != other.hasPath()) return false;
    if (hasPath()) {
      if (!getPath()
          .equals(other.getPath())) return false;
    }
    if (hasNamesOnly() != other.hasNamesOnly()) return false;
    if (hasNamesOnly()) {
      if (getNamesOnly()
          != other.getNamesOnly()) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * A stored 0 means "not computed", so a hash that really is 0 is recomputed on every call. Like
   * equals, only present fields contribute, and each field's number is mixed in before its value.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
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
    if (hasNamesOnly()) {
      hash = (37 * hash) + NAMES_ONLY_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getNamesOnly());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$listxattrRequest) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$listxattrRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$listxattrRequest) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      com.google.protobuf.ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$listxattrRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$listxattrRequest) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$listxattrRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$listxattrRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$listxattrRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$listxattrRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$listxattrRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$listxattrRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$listxattrRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MRCHIGHLEVEL$listxattrRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCHIGHLEVEL$listxattrRequest$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the empty default; the prototype overload also merges in that message's fields.
   */
  public static MRCHIGHLEVEL$listxattrRequest$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCHIGHLEVEL$listxattrRequest$Builder newBuilder(MRCHIGHLEVEL$listxattrRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance has nothing to copy, so it returns a fresh builder without calling
   * mergeFrom.
   */
  @Override
  public MRCHIGHLEVEL$listxattrRequest$Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new MRCHIGHLEVEL$listxattrRequest$Builder() : new MRCHIGHLEVEL$listxattrRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MRCHIGHLEVEL$listxattrRequest$Builder newBuilderForType(
      BuilderParent parent) {
    MRCHIGHLEVEL$listxattrRequest$Builder builder = new MRCHIGHLEVEL$listxattrRequest$Builder(parent);
    return builder;
  }
  /**
   * Shared empty message with no presence bits set; getDefaultInstance and newBuilder both start
   * from it.
   */
  private static final MRCHIGHLEVEL$listxattrRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MRCHIGHLEVEL$listxattrRequest();
  }

  public static  MRCHIGHLEVEL$listxattrRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Declared with the raw Parser type, so each parseFrom overload casts the result.
   */
  public static final Parser
      PARSER = new ListxattrRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MRCHIGHLEVEL$listxattrRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
