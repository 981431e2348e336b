/*
 * Holds one protobuf message with five optional fields (a nested FileMetadata, a file id, a
 * deleted flag and two request ids) and converts it to and from the protobuf wire format. Reading
 * goes through PARSER and the stream constructor, which records each field it meets as a bit in
 * bitField0_. The has methods, writeTo, getSerializedSize, equals and hashCode all consult those
 * same bits, so a field counts as present only when its bit is set, whatever value is stored. New
 * instances are assembled through the Builder from newBuilder or toBuilder, and DEFAULT_INSTANCE
 * is the message with no field set. Serialized size, hash and the initialization check are each
 * computed once and then cached.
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
 * Protobuf type {@code xtreemstorage.mrc.db.DirectoryTreeIndexEntry}
 */
public final  class MRCDATAMODEL$DirectoryTreeIndexEntry extends
    GeneratedMessageV3 implements
    MRCDATAMODEL$DirectoryTreeIndexEntryOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder() to construct.
  MRCDATAMODEL$DirectoryTreeIndexEntry(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Leaves every field at its Java default with no presence bit set; used for DEFAULT_INSTANCE and
   * by newInstance.
   */
  private MRCDATAMODEL$DirectoryTreeIndexEntry() {
  }

  /**
   * Lets the protobuf runtime create an empty instance reflectively; the parameter exists only to
   * select this overload.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new MRCDATAMODEL$DirectoryTreeIndexEntry();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0, which marks the end of input, or until parseUnknownField reports an
   * end-group tag. Each recognized value is stored and its presence bit set.
   */
  MRCDATAMODEL$DirectoryTreeIndexEntry(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is consumed.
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
        // A tag is the field number shifted left three bits, ORed with the wire type: 10 is field
        // 1 as a length-delimited message, while 16, 24, 32 and 40 are fields 2 to 5 as varints.
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Any tag not matched by a case is kept in unknownFields so that writeTo can emit it
            // again. A false return means an end-group tag was read, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            MRCDATAMODEL$FileMetadata$Builder subBuilder = null;
            // If field 1 occurs more than once, the later occurrence is merged into the earlier
            // one rather than replacing it. For example, two metadata blocks setting different
            // subfields yield one metadata holding both.
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = metadata_.toBuilder();
            }
            metadata_ = (MRCDATAMODEL$FileMetadata) input.readMessage(MRCDATAMODEL$FileMetadata.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(metadata_);
              metadata_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          case 16: {
            // For scalar fields a repeated occurrence simply overwrites the value, so the last one
            // read wins.
            bitField0_ |= 0x00000002;
            fileId_ = input.readInt64();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            deleted_ = input.readBool();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            createdByRpcRequestId_ = input.readInt64();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000010;
            deletedByRpcRequestId_ = input.readInt64();
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so that callers can see what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are rewrapped so that every parse error surfaces as
      // InvalidProtocolBufferException.
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so the partial message handed to an exception also
      // carries the unknown fields collected so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use; the
    // reflection-based operations of the base class depend on this table.
    return MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCDATAMODEL$DirectoryTreeIndexEntry.class, MRCDATAMODEL$DirectoryTreeIndexEntry$Builder.class);
  }

  /**
   * Presence bits are 0x01 metadata, 0x02 fileId, 0x04 deleted, 0x08 createdByRpcRequestId and
   * 0x10 deletedByRpcRequestId. For example, a message that read only file_id and deleted holds
   * 0x06.
   */
  int bitField0_;
  public static final int METADATA_FIELD_NUMBER = 1;
  MRCDATAMODEL$FileMetadata metadata_;
  /**
   * <code>optional .xtreemstorage.mrc.db.FileMetadata metadata = 1;</code>
   */
  public boolean hasMetadata() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .xtreemstorage.mrc.db.FileMetadata metadata = 1;</code>
   */
  public MRCDATAMODEL$FileMetadata getMetadata() {
    // Never returns null: unset metadata reads as the FileMetadata default instance, so only
    // hasMetadata tells absence apart from an empty nested message.
    return metadata_ == null ? MRCDATAMODEL$FileMetadata.getDefaultInstance() : metadata_;
  }
  /**
   * <code>optional .xtreemstorage.mrc.db.FileMetadata metadata = 1;</code>
   */
  public MRCDATAMODEL$FileMetadataOrBuilder getMetadataOrBuilder() {
    return metadata_ == null ? MRCDATAMODEL$FileMetadata.getDefaultInstance() : metadata_;
  }

  public static final int FILE_ID_FIELD_NUMBER = 2;
  long fileId_;
  /**
   * <code>optional int64 file_id = 2;</code>
   */
  public boolean hasFileId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int64 file_id = 2;</code>
   */
  public long getFileId() {
    // Returns 0 when the field is unset, so only hasFileId distinguishes an absent id from a
    // stored 0.
    return fileId_;
  }

  public static final int DELETED_FIELD_NUMBER = 3;
  boolean deleted_;
  /**
   * <code>optional bool deleted = 3;</code>
   */
  public boolean hasDeleted() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional bool deleted = 3;</code>
   */
  public boolean getDeleted() {
    // Returns false when unset, which looks the same as an explicit false; use hasDeleted to tell
    // the two apart.
    return deleted_;
  }

  public static final int CREATED_BY_RPC_REQUEST_ID_FIELD_NUMBER = 4;
  long createdByRpcRequestId_;
  /**
   * <code>optional int64 created_by_rpc_request_id = 4;</code>
   */
  public boolean hasCreatedByRpcRequestId() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional int64 created_by_rpc_request_id = 4;</code>
   */
  public long getCreatedByRpcRequestId() {
    // Returns 0 when the field is unset, so only hasCreatedByRpcRequestId distinguishes an absent
    // id from a stored 0.
    return createdByRpcRequestId_;
  }

  public static final int DELETED_BY_RPC_REQUEST_ID_FIELD_NUMBER = 5;
  long deletedByRpcRequestId_;
  /**
   * <code>optional int64 deleted_by_rpc_request_id = 5;</code>
   */
  public boolean hasDeletedByRpcRequestId() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>optional int64 deleted_by_rpc_request_id = 5;</code>
   */
  public long getDeletedByRpcRequestId() {
    // Returns 0 when the field is unset, so only hasDeletedByRpcRequestId distinguishes an absent
    // id from a stored 0.
    return deletedByRpcRequestId_;
  }

  /**
   * -1 means not yet computed, 0 means the last check failed, and 1 means it passed.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only the nested metadata can hold required fields, so it is the only part checked; the
    // scalar fields here are all optional.
    if (hasMetadata()) {
      if (!getMetadata().isInitialized()) {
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
    // Fields are written in ascending field number, and only those whose presence bit is set, so
    // an unset field costs no bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getMetadata());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, fileId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(3, deleted_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt64(4, createdByRpcRequestId_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(5, deletedByRpcRequestId_);
    }
    // Unrecognized fields kept from parsing are appended last, so a parse and write round trip
    // preserves data this class does not understand.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. The cache is never cleared here, so it stays
    // correct only if the fields do not change after that call.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(1, getMetadata());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(2, fileId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(3, deleted_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, createdByRpcRequestId_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, deletedByRpcRequestId_);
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
    // Objects of another type are passed to the superclass comparison instead of returning false
    // directly.
    if (!(obj instanceof MRCDATAMODEL$DirectoryTreeIndexEntry)) {
      return super.equals(obj);
    }
    MRCDATAMODEL$DirectoryTreeIndexEntry other = (MRCDATAMODEL$DirectoryTreeIndexEntry) obj;

    // Presence is compared before values. A message with file_id explicitly set to 0 therefore
    // differs from one where it is unset, even though both getters return 0.
    if (hasMetadata() != other.hasMetadata()) return false;
    if (hasMetadata()) {
      if (!getMetadata()
          .equals(other.getMetadata())) return false;
    }
    if (hasFileId() != other.hasFileId()) return false;
    if (hasFileId()) {
      if (getFileId()
          != other.getFileId()) return false;
    }
    if (hasDeleted() != other.hasDeleted()) return false;
    if (hasDeleted()) {
      if (getDeleted()
          != other.getDeleted()) return false;
    }
    if (hasCreatedByRpcRequestId() != other.hasCreatedByRpcRequestId()) return false;
    if (hasCreatedByRpcRequestId()) {
      if (getCreatedByRpcRequestId()
          != other.getCreatedByRpcRequestId()) return false;
    }
    if (hasDeletedByRpcRequestId() != other.hasDeletedByRpcRequestId()) return false;
    if (hasDeletedByRpcRequestId()) {
      if (getDeletedByRpcRequestId()
          != other.getDeletedByRpcRequestId()) return false;
    }
    // Two messages with identical known fields still differ if they carried different unrecognized
    // fields.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks a hash not yet computed, so a hash that happens to mix to exactly 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41, mixes in the descriptor, then for each present field mixes its field number
    // with factor 37 and its value with factor 53. Unknown fields are mixed last with factor 29,
    // so the same values under different field numbers hash differently.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasMetadata()) {
      hash = (37 * hash) + METADATA_FIELD_NUMBER;
      hash = (53 * hash) + getMetadata().hashCode();
    }
    if (hasFileId()) {
      hash = (37 * hash) + FILE_ID_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getFileId());
    }
    if (hasDeleted()) {
      hash = (37 * hash) + DELETED_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getDeleted());
    }
    if (hasCreatedByRpcRequestId()) {
      hash = (37 * hash) + CREATED_BY_RPC_REQUEST_ID_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCreatedByRpcRequestId());
    }
    if (hasDeletedByRpcRequestId()) {
      hash = (37 * hash) + DELETED_BY_RPC_REQUEST_ID_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getDeletedByRpcRequestId());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The ByteBuffer, ByteString and byte-array variants all delegate to PARSER and throw
   * InvalidProtocolBufferException on malformed data.
   */
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream variants go through parseWithIOException, so I/O errors from the stream reach the
   * caller as IOException.
   */
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(InputStream input)
      throws IOException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * be read one after another from one stream.
   */
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseDelimitedFrom(InputStream input)
      throws IOException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      CodedInputStream input)
      throws IOException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCDATAMODEL$DirectoryTreeIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCDATAMODEL$DirectoryTreeIndexEntry$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, whose toBuilder returns an empty Builder without a merge
   * step.
   */
  public static MRCDATAMODEL$DirectoryTreeIndexEntry$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCDATAMODEL$DirectoryTreeIndexEntry$Builder newBuilder(MRCDATAMODEL$DirectoryTreeIndexEntry prototype) {
    // Copies the prototype's present fields into a fresh Builder, so later edits leave the
    // prototype untouched.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCDATAMODEL$DirectoryTreeIndexEntry$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MRCDATAMODEL$DirectoryTreeIndexEntry$Builder() : new MRCDATAMODEL$DirectoryTreeIndexEntry$Builder().mergeFrom(this);
  }

  @Override
  protected MRCDATAMODEL$DirectoryTreeIndexEntry$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // The parent builder is passed on so that this builder can be used for a nested field of an
    // enclosing message's builder.
    MRCDATAMODEL$DirectoryTreeIndexEntry$Builder builder = new MRCDATAMODEL$DirectoryTreeIndexEntry$Builder(parent);
    return builder;
  }

  /**
   * Built once in the static block; it has no presence bits set and backs getDefaultInstance,
   * newBuilder and getDefaultInstanceForType.
   */
  private static final MRCDATAMODEL$DirectoryTreeIndexEntry DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MRCDATAMODEL$DirectoryTreeIndexEntry();
  }

  public static MRCDATAMODEL$DirectoryTreeIndexEntry getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One shared parser instance is returned by parser and getParserForType and used by every
   * parseFrom overload.
   */
  public static final Parser
      PARSER = new DirectoryTreeIndexEntryParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MRCDATAMODEL$DirectoryTreeIndexEntry getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
