/*
 * Holds an immutable protobuf message with a repeated string field 1 and an optional string field
 * 2, and converts it to and from the wire format. The stream constructor reads tags until the
 * input ends, adding each field 1 value to a list and storing field 2 as raw bytes with a presence
 * bit, then freezes the list. Both string fields may hold either a String or a ByteString, and the
 * accessors convert between them on demand and cache the result. writeTo and getSerializedSize
 * walk the fields in the same order, with the size and hash code cached after the first call.
 * Every static parseFrom overload hands off to PARSER, and builders start from the shared
 * DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.json.AsyncReplicationSource}
 */
public final class MGMTAPI$AsyncReplicationSource extends
    GeneratedMessageV3 implements
    MGMTAPI$AsyncReplicationSourceOrBuilder {
private static final long serialVersionUID = 0L;
  // Use AsyncReplicationSource.newBuilder() to construct.
  MGMTAPI$AsyncReplicationSource(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the defaults: the shared empty list and an empty string with no presence bit. The stream
   * constructor runs this first through this(), so fields missing from the input keep these
   * values.
   */
  private MGMTAPI$AsyncReplicationSource() {
    oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    remoteVolumeUuid_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MGMTAPI$AsyncReplicationSource();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Precondition: extensionRegistry must not be null. Reading stops at tag 0, the end of input, or
   * when parseUnknownField returns false, for example on an end-group tag.
   */
  MGMTAPI$AsyncReplicationSource(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag, separate from bitField0_, recording whether the shared empty list has been
    // swapped for a mutable one during this parse.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is (field number << 3) | wire type, so 10 is field 1 and 18 is field 2, both
        // length-delimited (wire type 2).
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            ByteString bs = input.readBytes();
            // The first field 1 value swaps the shared EMPTY list for a fresh mutable list, so the
            // shared constant is never appended to.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            // Each occurrence appends, keeping duplicates and their wire order.
            oBSOLETERemoteRegistryTarget_.add(bs);
            break;
          }
          case 18: {
            // Bytes are kept without a UTF-8 check, and decoding waits until getRemoteVolumeUuid.
            // If field 2 appears more than once, the last value wins.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            remoteVolumeUuid_ = bs;
            break;
          }
          // Unrecognised tags go into unknownFields, so writeTo emits them again unchanged.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches whatever was read so far to the exception.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, freezing the list only if it was replaced; otherwise
      // it is still the shared empty constant.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$AsyncReplicationSource.class, MGMTAPI$AsyncReplicationSource$Builder.class);
  }

  /**
   * Bit 0x1 marks remote_volume_uuid as present, even when the value is an empty string.
   */
  int bitField0_;
  public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 1;
  LazyStringList oBSOLETERemoteRegistryTarget_;
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  @Override
  public ProtocolStringList
      getOBSOLETERemoteRegistryTargetList() {
    return oBSOLETERemoteRegistryTarget_;
  }
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  @Override
  public int getOBSOLETERemoteRegistryTargetCount() {
    return oBSOLETERemoteRegistryTarget_.size();
  }
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  @Override
  public String getOBSOLETERemoteRegistryTarget(int index) {
    return oBSOLETERemoteRegistryTarget_.get(index);
  }
  /**
   * <pre>
  * The remote registry target. OBSOLETE - do not use.
   * </pre>
   *
   * <code>repeated string OBSOLETE_remote_registry_target = 1;</code>
   */
  @Override
  public ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index) {
    return oBSOLETERemoteRegistryTarget_.getByteString(index);
  }

  public static final int REMOTE_VOLUME_UUID_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString. It is volatile so that a cached conversion written by
   * one thread is seen whole by other threads.
   */
  volatile Object remoteVolumeUuid_;
  /**
   * <pre>
  * The volume on the remote cluster.
   * </pre>
   *
   * <code>optional string remote_volume_uuid = 2;</code>
   */
  @Override
  public boolean hasRemoteVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
  * The volume on the remote cluster.
   * </pre>
   *
   * <code>optional string remote_volume_uuid = 2;</code>
   */
  @Override
  public String getRemoteVolumeUuid() {
    // A decoded String is cached only when the bytes are valid UTF-8. Invalid bytes are decoded
    // again on each call (toStringUtf8 substitutes replacement characters), and the original bytes
    // stay in place for serialization.
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        remoteVolumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
  * The volume on the remote cluster.
   * </pre>
   *
   * <code>optional string remote_volume_uuid = 2;</code>
   */
  @Override
  public ByteString
      getRemoteVolumeUuidBytes() {
    // The reverse of getRemoteVolumeUuid: a String is encoded once and the ByteString replaces it
    // for later calls and for writeTo.
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      remoteVolumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet computed, 0 false, 1 true. No field is checked, so the first call always
   * stores 1.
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

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // getRaw returns the stored String or ByteString as it is, so writing does not force a
    // conversion. Field 1 entries are written in list order, then field 2 only when present, then
    // the unknown fields.
    for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, oBSOLETERemoteRegistryTarget_.getRaw(i));
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 2, remoteVolumeUuid_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed. The message is immutable, so the first result is cached. Example:
    // field 1 holding "ab" and "c" gives dataSize (1+2)+(1+1)=5, plus one tag byte each, 7 in
    // total.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
      }
      size += dataSize;
      // Tag 10 fits in a single varint byte, so each entry adds exactly one byte for its tag.
      size += 1 * getOBSOLETERemoteRegistryTargetList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeStringSize includes the tag, length prefix and payload, unlike the NoTag form used
      // for field 1.
      size += GeneratedMessageV3.computeStringSize(2, remoteVolumeUuid_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Lists are compared element by element, and the UUID only when both sides have it present.
    // The unknown fields must also match. Objects of another type fall back to super.equals.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MGMTAPI$AsyncReplicationSource)) {
      return super.equals(obj);
    }
    MGMTAPI$AsyncReplicationSource other = (MGMTAPI$AsyncReplicationSource) obj;

    if (!getOBSOLETERemoteRegistryTargetList()
        .equals(other.getOBSOLETERemoteRegistryTargetList())) return false;
    if (hasRemoteVolumeUuid() != other.hasRemoteVolumeUuid()) return false;
    if (hasRemoteVolumeUuid()) {
      if (!getRemoteVolumeUuid()
          .equals(other.getRemoteVolumeUuid())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that happens to be 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // A field is mixed in only when it is non-empty or present. This matches equals, which treats
    // an empty or absent field the same on both sides.
    if (getOBSOLETERemoteRegistryTargetCount() > 0) {
      hash = (37 * hash) + OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER;
      hash = (53 * hash) + getOBSOLETERemoteRegistryTargetList().hashCode();
    }
    if (hasRemoteVolumeUuid()) {
      hash = (37 * hash) + REMOTE_VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getRemoteVolumeUuid().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The ByteBuffer, ByteString and byte[] overloads throw InvalidProtocolBufferException. The
   * stream overloads go through parseWithIOException, and parseDelimitedFrom first reads a varint
   * length prefix.
   */
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$AsyncReplicationSource parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$AsyncReplicationSource parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$AsyncReplicationSource parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$AsyncReplicationSource$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$AsyncReplicationSource$Builder newBuilder() {
    // Starts from the default instance, so the builder begins with every field unset.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$AsyncReplicationSource$Builder newBuilder(MGMTAPI$AsyncReplicationSource prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$AsyncReplicationSource$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$AsyncReplicationSource$Builder() : new MGMTAPI$AsyncReplicationSource$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$AsyncReplicationSource$Builder newBuilderForType(
      BuilderParent parent) {
    MGMTAPI$AsyncReplicationSource$Builder builder = new MGMTAPI$AsyncReplicationSource$Builder(parent);
    return builder;
  }

  /**
   * Single shared instance holding the defaults, created once during class initialisation.
   */
  private static final MGMTAPI$AsyncReplicationSource DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MGMTAPI$AsyncReplicationSource();
  }

  public static MGMTAPI$AsyncReplicationSource getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parseFrom and parseDelimitedFrom overload in this class goes through this parser.
   */
  public static final Parser<MGMTAPI$AsyncReplicationSource>
      PARSER = new JsonAsyncReplicationSourceParser();

  public static Parser<MGMTAPI$AsyncReplicationSource> parser() {
    return PARSER;
  }

  @Override
  public Parser<MGMTAPI$AsyncReplicationSource> getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$AsyncReplicationSource getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
