/*
 * Immutable protobuf message holding a repeated string field (number 1) and an optional string
 * field (number 2). It can be parsed from wire bytes, written back out, sized, compared, hashed
 * and turned into a builder. The stream constructor reads tags until end of input, keeping
 * unrecognised fields so that writeTo emits them again. Whether field 2 is present is tracked in
 * bit 0 of bitField0_, and its value is held as either a String or a ByteString that the getters
 * convert lazily. Serialized size and hash are cached after the first call, and builders start
 * from a shared empty default instance.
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

public  final class DIRVOLUMES$AsyncReplicationSource extends
    GeneratedMessageV3 implements
    DIRVOLUMES$AsyncReplicationSourceOrBuilder {
private static final long serialVersionUID = 0L;
  DIRVOLUMES$AsyncReplicationSource(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the defaults: the shared empty list and an empty string with no presence bit. It is used
   * by the default instance, by newInstance and by the parsing constructor.
   */
  private DIRVOLUMES$AsyncReplicationSource() {
    oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    remoteVolumeUuid_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new DIRVOLUMES$AsyncReplicationSource();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  DIRVOLUMES$AsyncReplicationSource(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the defaults, so any field that is absent from the input keeps its default
    // value.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag, separate from bitField0_, that records whether a mutable list has replaced the
    // shared EMPTY list, so the shared list is never appended to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is (field number << 3) | wire type, and 0 marks the end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // parseUnknownField stores unrecognised fields in unknownFields; a false result (such
            // as at an end-group tag) stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1<<3|2). Each occurrence appends, so repeated
          // entries keep their wire order.
          case 10: {
            ByteString bs = input.readBytes();
            if (((mutable_bitField0_ & 0x00000001) == 0)) {
              oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            oBSOLETERemoteRegistryTarget_.add(bs);
            break;
          }
          // Tag 18 is field 2 with wire type 2 (2<<3|2). A later occurrence overwrites an earlier
          // one, and the raw bytes are stored and decoded to a String only on demand.
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            remoteVolumeUuid_ = bs;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly parsed message to the exception before it is rethrown.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message gets an unmodifiable list
      // and built unknown fields.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return DIRVOLUMES.internal_static_peldavik_dir_AsyncReplicationSource_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return DIRVOLUMES.internal_static_peldavik_dir_AsyncReplicationSource_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DIRVOLUMES$AsyncReplicationSource.class, DIRVOLUMES$AsyncReplicationSource$Builder.class);
  }

  /**
   * Bit 0 (0x1) records that field 2 was set, kept apart from its value, so an explicitly set
   * empty string still counts as present.
   */
  int bitField0_;
  public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 1;
  /**
   * Elements may be held as String or as ByteString. Before any parsing this is the shared EMPTY
   * list.
   */
  LazyStringList oBSOLETERemoteRegistryTarget_;
  public ProtocolStringList
      getOBSOLETERemoteRegistryTargetList() {
    return oBSOLETERemoteRegistryTarget_;
  }
  public int getOBSOLETERemoteRegistryTargetCount() {
    return oBSOLETERemoteRegistryTarget_.size();
  }
  public String getOBSOLETERemoteRegistryTarget(int index) {
    return oBSOLETERemoteRegistryTarget_.get(index);
  }
  public ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index) {
    return oBSOLETERemoteRegistryTarget_.getByteString(index);
  }

  public static final int REMOTE_VOLUME_UUID_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString, and the getters swap in the converted form; volatile
   * makes that swap visible to other threads.
   */
  volatile Object remoteVolumeUuid_;
  public boolean hasRemoteVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  public String getRemoteVolumeUuid() {
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded string is cached only for valid UTF-8. Invalid bytes stay in place, so
      // reserialization keeps them exact, and each call decodes them again.
      if (bs.isValidUtf8()) {
        remoteVolumeUuid_ = s;
      }
      return s;
    }
  }
  public ByteString
      getRemoteVolumeUuidBytes() {
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      // Caches the encoded bytes so that serialization and repeated calls skip re-encoding.
      remoteVolumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 1 true and 0 false. With no required fields the check always ends
   * with true.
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
                      throws IOException {
    // Field 1 entries go first, in list order, each tagged 10. getRaw passes the stored form
    // without converting it.
    for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, oBSOLETERemoteRegistryTarget_.getRaw(i));
    }
    // Field 2 is written whenever its presence bit is set, even if the value is empty.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 2, remoteVolumeUuid_);
    }
    // Unknown fields are written last, so data this schema does not recognise is carried through.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed; otherwise the cached size is returned.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
      }
      size += dataSize;
      // Each entry adds one tag byte, because tag 10 fits in a single varint byte. For example,
      // entries "ab" and "c" give dataSize (1+2)+(1+1)=5, plus 2 tag bytes, for 7.
      size += 1 * getOBSOLETERemoteRegistryTargetList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // Counts the tag byte, the length varint and the UTF-8 bytes.
      size += GeneratedMessageV3.computeStringSize(2, remoteVolumeUuid_);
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
    // Objects of any other type are passed to the superclass comparison.
    if (!(obj instanceof DIRVOLUMES$AsyncReplicationSource)) {
      return super.equals(obj);
    }
    DIRVOLUMES$AsyncReplicationSource other = (DIRVOLUMES$AsyncReplicationSource) obj;

    if (!getOBSOLETERemoteRegistryTargetList()
        .equals(other.getOBSOLETERemoteRegistryTargetList())) return false;
    // Presence is compared before value, so an unset field and one set to "" are not equal.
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
    // 0 means not yet computed; a hash that really is 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    // A field mixes into the hash only when non-empty or present, so unset fields leave it
    // unchanged.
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
   * Each parseFrom overload delegates to PARSER. The stream overloads use parseWithIOException,
   * which declares IOException.
   */
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$AsyncReplicationSource) PARSER.parseFrom(data);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$AsyncReplicationSource) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$AsyncReplicationSource) PARSER.parseFrom(data);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$AsyncReplicationSource) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$AsyncReplicationSource) PARSER.parseFrom(data);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$AsyncReplicationSource) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(InputStream input)
      throws IOException {
    return (DIRVOLUMES$AsyncReplicationSource) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRVOLUMES$AsyncReplicationSource) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, then parses exactly that many bytes as the message.
   */
  public static DIRVOLUMES$AsyncReplicationSource parseDelimitedFrom(InputStream input)
      throws IOException {
    return (DIRVOLUMES$AsyncReplicationSource) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRVOLUMES$AsyncReplicationSource) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      CodedInputStream input)
      throws IOException {
    return (DIRVOLUMES$AsyncReplicationSource) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRVOLUMES$AsyncReplicationSource parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRVOLUMES$AsyncReplicationSource) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public DIRVOLUMES$AsyncReplicationSource$Builder newBuilderForType() { return newBuilder(); }
  public static DIRVOLUMES$AsyncReplicationSource$Builder newBuilder() {
    // Starts from the default instance, whose toBuilder yields a blank builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static DIRVOLUMES$AsyncReplicationSource$Builder newBuilder(DIRVOLUMES$AsyncReplicationSource prototype) {
    // Copies every field of prototype into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public DIRVOLUMES$AsyncReplicationSource$Builder toBuilder() {
    // The default instance skips mergeFrom because it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new DIRVOLUMES$AsyncReplicationSource$Builder()
        : new DIRVOLUMES$AsyncReplicationSource$Builder().mergeFrom(this);
  }

  @Override
  protected DIRVOLUMES$AsyncReplicationSource$Builder newBuilderForType(
      BuilderParent parent) {
    // Builder attached to the given parent, for editing this message inside an enclosing builder.
    DIRVOLUMES$AsyncReplicationSource$Builder builder = new DIRVOLUMES$AsyncReplicationSource$Builder(parent);
    return builder;
  }

  /**
   * Built once in the static initializer through the private constructor, with an empty list, an
   * empty string and no presence bit.
   */
  private static final DIRVOLUMES$AsyncReplicationSource DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new DIRVOLUMES$AsyncReplicationSource();
  }

  public static DIRVOLUMES$AsyncReplicationSource getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared by every parseFrom method and returned by parser() and getParserForType().
   */
  public static final Parser<DIRVOLUMES$AsyncReplicationSource>
      PARSER = new AsyncReplicationSourceParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public DIRVOLUMES$AsyncReplicationSource getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
