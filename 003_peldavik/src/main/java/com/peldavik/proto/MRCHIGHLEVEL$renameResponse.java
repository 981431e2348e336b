/*
 * Holds the reply to a rename request as an immutable protocol buffer message with three optional
 * fields: a file storage descriptor (field 3), a rename timestamp (field 4) and a stat record
 * (field 5). Each field's presence is one bit in bitField0_, and the has-methods, writeTo,
 * getSerializedSize, equals and hashCode all consult it, so a field explicitly set to its default
 * value stays distinct from an absent one. Instances are read from bytes through PARSER and the
 * static parseFrom overloads, read from a stream by the package-private constructor, or made
 * through the builder. Once built, size, hash and initialization state are cached on first use.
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

public  final class MRCHIGHLEVEL$renameResponse extends
    GeneratedMessageV3 implements
    MRCHIGHLEVEL$renameResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use renameResponse.newBuilder() to construct.
  MRCHIGHLEVEL$renameResponse(GeneratedMessageV3.Builder builder) {
    super(builder);
  }
  /**
   * Leaves every field unset, with bitField0_ zero and message references null; used for
   * DEFAULT_INSTANCE and as the start of the stream constructor.
   */
  private MRCHIGHLEVEL$renameResponse() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new MRCHIGHLEVEL$renameResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads tags until tag 0 (end of input), or until parseUnknownField returns false, and keeps
   * unrecognized fields so writeTo emits them again. Each tag is (field number << 3) | wire type:
   * 26 = 3<<3|2 for the length-delimited descriptor, 32 = 4<<3|0 for the varint timestamp, and 42
   * = 5<<3|2 for the stat message.
   */
  MRCHIGHLEVEL$renameResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Fails on a null registry before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // If field 3 occurs twice, the earlier value becomes a builder and the new one is merged
          // on top, so sub-fields set in either occurrence survive and later scalar values win.
          case 26: {
            FILEDATAMODEL$FileStorageDescriptor$Builder subBuilder = null;
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = fileStorageDescriptor_.toBuilder();
            }
            fileStorageDescriptor_ = (FILEDATAMODEL$FileStorageDescriptor) input.readMessage(FILEDATAMODEL$FileStorageDescriptor.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(fileStorageDescriptor_);
              fileStorageDescriptor_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // A repeated field 4 simply overwrites the earlier value, so the last one read wins.
          case 32: {
            bitField0_ |= 0x00000002;
            timestampRenameS_ = input.readInt64();
            break;
          }
          case 42: {
            MRCLOWLEVEL$Stat$Builder subBuilder = null;
            if (((bitField0_ & 0x00000004) != 0)) {
              subBuilder = stat_.toBuilder();
            }
            stat_ = (MRCLOWLEVEL$Stat) input.readMessage(MRCLOWLEVEL$Stat.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(stat_);
              stat_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000004;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly parsed message so callers can inspect what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped, so this constructor only throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so the unknown fields collected so far are attached to
      // this instance in either case.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameResponse_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$renameResponse.class, MRCHIGHLEVEL$renameResponse$Builder.class);
  }

  /**
   * Bit 0x1 marks field 3 present, 0x2 field 4 and 0x4 field 5; set during parsing or from the
   * builder.
   */
  int bitField0_;
  public static final int FILE_STORAGE_DESCRIPTOR_FIELD_NUMBER = 3;
  FILEDATAMODEL$FileStorageDescriptor fileStorageDescriptor_;
  @Override
  public boolean hasFileStorageDescriptor() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
    // Never returns null: an unset descriptor yields the shared default instance, so callers need
    // hasFileStorageDescriptor to tell absent from empty.
    return fileStorageDescriptor_ == null ? FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance() : fileStorageDescriptor_;
  }
  @Override
  public FILEDATAMODEL$FileStorageDescriptorOrBuilder getFileStorageDescriptorOrBuilder() {
    return fileStorageDescriptor_ == null ? FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance() : fileStorageDescriptor_;
  }

  public static final int TIMESTAMP_RENAME_S_FIELD_NUMBER = 4;
  long timestampRenameS_;
  @Override
  public boolean hasTimestampRenameS() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public long getTimestampRenameS() {
    // Returns 0 when unset; only hasTimestampRenameS distinguishes that from an explicit 0.
    return timestampRenameS_;
  }

  public static final int STAT_FIELD_NUMBER = 5;
  MRCLOWLEVEL$Stat stat_;
  @Override
  public boolean hasStat() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  @Override
  public MRCLOWLEVEL$Stat getStat() {
    // Like the descriptor getter, an unset stat yields the default instance rather than null.
    return stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stat_;
  }
  @Override
  public MRCLOWLEVEL$StatOrBuilder getStatOrBuilder() {
    return stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stat_;
  }

  /**
   * -1 means not yet computed, 0 false, 1 true; the message is immutable, so the answer can be
   * cached.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only the stat sub-message is checked, and only when present; an absent stat and the
    // descriptor never make this false.
    if (hasStat()) {
      if (!getStat().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields go out in ascending number order, 3, 4, 5, then unknown fields, the same set that
    // getSerializedSize counts.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(3, getFileStorageDescriptor());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(4, timestampRenameS_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(5, getStat());
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed. Example: with only the timestamp set to 1, the size
    // is one tag byte (32) plus one varint byte, so 2; a negative timestamp takes ten varint
    // bytes, giving 11.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(3, getFileStorageDescriptor());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, timestampRenameS_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(5, getStat());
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
    // An object of another type is handed to the base class comparison.
    if (!(obj instanceof MRCHIGHLEVEL$renameResponse)) {
      return super.equals(obj);
    }
    MRCHIGHLEVEL$renameResponse other = (MRCHIGHLEVEL$renameResponse) obj;

    // Presence must match before values are compared, so an unset timestamp and an explicit 0 are
    // unequal.
    if (hasFileStorageDescriptor() != other.hasFileStorageDescriptor()) return false;
    if (hasFileStorageDescriptor()) {
      if (!getFileStorageDescriptor()
          .equals(other.getFileStorageDescriptor())) return false;
    }
    if (hasTimestampRenameS() != other.hasTimestampRenameS()) return false;
    if (hasTimestampRenameS()) {
      if (getTimestampRenameS()
          != other.getTimestampRenameS()) return false;
    }
    if (hasStat() != other.hasStat()) return false;
    if (hasStat()) {
      if (!getStat()
          .equals(other.getStat())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero is treated as not yet computed.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each present field's number and value, then unknown fields;
    // absent fields add nothing, in line with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasFileStorageDescriptor()) {
      hash = (37 * hash) + FILE_STORAGE_DESCRIPTOR_FIELD_NUMBER;
      hash = (53 * hash) + getFileStorageDescriptor().hashCode();
    }
    if (hasTimestampRenameS()) {
      hash = (37 * hash) + TIMESTAMP_RENAME_S_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTimestampRenameS());
    }
    if (hasStat()) {
      hash = (37 * hash) + STAT_FIELD_NUMBER;
      hash = (53 * hash) + getStat().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCHIGHLEVEL$renameResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-based overloads all delegate to the shared PARSER and throw only
    // InvalidProtocolBufferException.
    return (MRCHIGHLEVEL$renameResponse) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$renameResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$renameResponse) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$renameResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$renameResponse) PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCHIGHLEVEL$renameResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(InputStream input)
      throws IOException {
    // Stream overloads declare IOException, so read failures from the stream are reported as I/O
    // errors.
    return (MRCHIGHLEVEL$renameResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCHIGHLEVEL$renameResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$renameResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first, then only that many bytes, which lets several messages
    // follow one another on one stream.
    return (MRCHIGHLEVEL$renameResponse) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$renameResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCHIGHLEVEL$renameResponse) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return (MRCHIGHLEVEL$renameResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$renameResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCHIGHLEVEL$renameResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder newBuilderForType() { return newBuilder(); }
  public static MRCHIGHLEVEL$renameResponse$Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCHIGHLEVEL$renameResponse$Builder newBuilder(MRCHIGHLEVEL$renameResponse prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCHIGHLEVEL$renameResponse$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MRCHIGHLEVEL$renameResponse$Builder() : new MRCHIGHLEVEL$renameResponse$Builder().mergeFrom(this);
  }

  @Override
  protected MRCHIGHLEVEL$renameResponse$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // The builder is tied to a parent builder, which lets a nested builder report its changes
    // upward.
    MRCHIGHLEVEL$renameResponse$Builder builder = new MRCHIGHLEVEL$renameResponse$Builder(parent);
    return builder;
  }

  /**
   * One shared empty message created at class load; sharing works because instances are immutable.
   */
  private static final MRCHIGHLEVEL$renameResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MRCHIGHLEVEL$renameResponse();
  }

  public static MRCHIGHLEVEL$renameResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One parser instance shared by every parseFrom overload and by parser and getParserForType.
   */
  public static final Parser<MRCHIGHLEVEL$renameResponse>
      PARSER = new HighLevelRenameResponseParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MRCHIGHLEVEL$renameResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
