/*
 * Holds a protobuf message with two optional text fields, a cluster UUID and a volume UUID, and
 * converts it to and from the protobuf wire format. Bytes come in through the static parseFrom and
 * parseDelimitedFrom methods, which hand off to PARSER, or through the stream constructor, which
 * reads tags until the input ends and records in bitField0_ which fields were present. Each text
 * field is stored as either a String or a ByteString, and its getters convert it on demand and
 * cache the result in place. writeTo, getSerializedSize, equals and hashCode all check the same
 * presence bits, so an unset field is skipped even though its value defaults to the empty string.
 * New or changed instances come from the Builder returned by newBuilder or toBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code xtreemstorage.mrc.db.ExternalStorageLocation.PeldavikLocation}
 */
public final class MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:xtreemstorage.mrc.db.ExternalStorageLocation.PeldavikLocation)
    MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder {
private static final long serialVersionUID = 0L;
  // Use PeldavikLocation.newBuilder() to construct.
  MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the starting point of stream parsing. Both fields begin as
   * the empty string with no presence bits set, so the has methods return false and the getters
   * return "".
   */
  private MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation() {
    clusterUuid_ = "";
    volumeUuid_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads one message from the stream. Each field seen overwrites any earlier value, so a tag that
   * appears twice keeps the last occurrence. Values are stored as raw ByteStrings without a UTF-8
   * check; decoding is left to the getters.
   */
  MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop. A tag is (field number << 3)
        // | wire type, and wire type 2 means length-delimited, so field 1 gives 10 and field 2
        // gives 18.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            clusterUuid_ = bs;
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            volumeUuid_ = bs;
            break;
          }
          default: {
            // Any other tag is kept in unknownFields so that writeTo writes it back out. A false
            // return, such as at an end-group tag, stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so callers can see what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails, so the unfinished message attached above still carries the
      // unknown fields collected so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.class, MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder.class);
  }

  /**
   * Presence bits: 0x1 marks cluster_uuid as set and 0x2 marks volume_uuid. In this class only the
   * parsing constructor sets them.
   */
  int bitField0_;
  public static final int CLUSTER_UUID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString. It is volatile so that the cached form a getter writes
   * on one thread is seen whole by other threads.
   */
  volatile Object clusterUuid_;
  /**
   * <pre>
   * The Peldavik cluster UUID
   * </pre>
   *
   * <code>optional string cluster_uuid = 1;</code>
   * @return Whether the clusterUuid field is set.
   */
  public boolean hasClusterUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * The Peldavik cluster UUID
   * </pre>
   *
   * <code>optional string cluster_uuid = 1;</code>
   * @return The clusterUuid.
   */
  public String getClusterUuid() {
    Object ref = clusterUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // Decodes the bytes on first access. The String replaces the bytes only when they are valid
      // UTF-8. Otherwise the decoded text, with replacement characters, is rebuilt on every call,
      // and the original bytes are kept for serialization.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        clusterUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The Peldavik cluster UUID
   * </pre>
   *
   * <code>optional string cluster_uuid = 1;</code>
   * @return The bytes for clusterUuid.
   */
  public ByteString
      getClusterUuidBytes() {
    Object ref = clusterUuid_;
    // The reverse of getClusterUuid. A String is encoded once and the ByteString is kept, so later
    // writes do not encode it again.
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      clusterUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int VOLUME_UUID_FIELD_NUMBER = 2;
  volatile Object volumeUuid_;
  /**
   * <pre>
   * The Peldavik volume UUID
   * </pre>
   *
   * <code>optional string volume_uuid = 2;</code>
   * @return Whether the volumeUuid field is set.
   */
  public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * The Peldavik volume UUID
   * </pre>
   *
   * <code>optional string volume_uuid = 2;</code>
   * @return The volumeUuid.
   */
  public String getVolumeUuid() {
    // Follows the same decode and caching rule as getClusterUuid.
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
   * The Peldavik volume UUID
   * </pre>
   *
   * <code>optional string volume_uuid = 2;</code>
   * @return The bytes for volumeUuid.
   */
  public ByteString
      getVolumeUuidBytes() {
    // Follows the same encode-once rule as getClusterUuidBytes.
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

  /**
   * -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // There are no required fields to check, so the result is true, and it is stored on the first
    // call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order, and only when their presence bit is set. The
    // preserved unknown fields follow them.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, clusterUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, volumeUuid_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1, so the total is computed once and then reused. For example, a set
    // cluster_uuid of "abc" adds 5 bytes: one tag byte, one length byte and three bytes of text.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, clusterUuid_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, volumeUuid_);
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
    if (!(obj instanceof MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation)) {
      return super.equals(obj);
    }
    MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation other = (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation) obj;

    // Presence must match first. An unset field compares equal whatever value it holds, and set
    // values are compared as decoded Strings.
    if (hasClusterUuid() != other.hasClusterUuid()) return false;
    if (hasClusterUuid()) {
      if (!getClusterUuid()
          .equals(other.getClusterUuid())) return false;
    }
    if (hasVolumeUuid() != other.hasVolumeUuid()) return false;
    if (hasVolumeUuid()) {
      if (!getVolumeUuid()
          .equals(other.getVolumeUuid())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks a hash that has not been computed yet, so a hash that comes out as exactly 0 is
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    // Mixing in the descriptor keeps messages of different types with equal fields apart. Each set
    // field adds its number and then its value, so the same text in cluster_uuid and in
    // volume_uuid hashes differently.
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasClusterUuid()) {
      hash = (37 * hash) + 1;
      hash = (53 * hash) + getClusterUuid().hashCode();
    }
    if (hasVolumeUuid()) {
      hash = (37 * hash) + 2;
      hash = (53 * hash) + getVolumeUuid().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads parse until the stream ends, so the stream must hold exactly one message.
   */
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * The delimited form first reads a varint length prefix and then consumes only that many bytes,
   * so several messages can be read one after another from a single stream.
   */
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder newBuilderForType() { return newBuilder(); }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder newBuilder(MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation prototype) {
    // Starts from an empty builder and merges the prototype into it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge.
    return this == DEFAULT_INSTANCE
        ? new MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder() : new MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder().mergeFrom(this);
  }

  @Override
  protected MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder newBuilderForType(BuilderParent parent) {
    MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder builder = new MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:xtreemstorage.mrc.db.ExternalStorageLocation.PeldavikLocation)
  private static final MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation DEFAULT_INSTANCE;
  static {
    // Built through the private constructor, so both fields are empty and unset.
    // getDefaultInstance and getDefaultInstanceForType both return this one shared object.
    DEFAULT_INSTANCE = new MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation();
  }

  public static MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The single parser used by every parseFrom and parseDelimitedFrom overload, and the one
   * returned by parser() and getParserForType().
   */
  public static final Parser<MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation>
      PARSER = new PeldavikLocationParser();

  public static Parser<MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation> parser() {
    return PARSER;
  }

  @Override
  public Parser<MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation> getParserForType() {
    return PARSER;
  }

  @Override
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
