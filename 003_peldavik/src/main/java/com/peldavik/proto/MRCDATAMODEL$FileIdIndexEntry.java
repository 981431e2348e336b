/*
 * Immutable protobuf message xtreemstorage.mrc.db.FileIdIndexEntry holding a repeated int64
 * parentId list, a repeated bytes fileName list, an optional nested MRCDATAMODEL$FileMetadata and
 * three optional int64 version fields. The stream constructor decodes wire input tag by tag into
 * these fields and freezes the lists at the end. writeTo and getSerializedSize encode the fields
 * back in field-number order. Presence of the four optional fields is kept as bits in bitField0_,
 * which the accessors, equals, hashCode and serialization all read. The static parseFrom methods
 * go through PARSER, and the serialized size, hash and initialization check are each cached after
 * their first computation.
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
import java.util.List;

/**
 * Protobuf type {@code xtreemstorage.mrc.db.FileIdIndexEntry}
 */
public final class MRCDATAMODEL$FileIdIndexEntry extends
    GeneratedMessageV3 implements
    MRCDATAMODEL$FileIdIndexEntryOrBuilder {
private static final long serialVersionUID = 0L;
  // Use FileIdIndexEntry.newBuilder() to construct.
  MRCDATAMODEL$FileIdIndexEntry(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Both repeated fields start as shared empty lists, which is the state of DEFAULT_INSTANCE and
   * of any parsed message that carries no elements for them.
   */
  private MRCDATAMODEL$FileIdIndexEntry() {
    parentId_ = emptyLongList();
    fileName_ =
        java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MRCDATAMODEL$FileIdIndexEntry();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MRCDATAMODEL$FileIdIndexEntry(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first so both lists are valid, though empty, before any tag
    // is read.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Records which repeated lists this parse has replaced with its own mutable list: 0x1 for
    // parentId and 0x2 for fileName. The shared empty lists are never appended to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is the field number times 8 plus the wire type, and readTag returns 0 at end of
        // input, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 as a single varint. The first such value swaps in a fresh list before
          // appending.
          case 8: {
            if ((mutable_bitField0_ & 0x00000001) == 0) {
              parentId_ = newLongList();
              mutable_bitField0_ |= 0x00000001;
            }
            parentId_.addLong(input.readInt64());
            break;
          }
          // Tag 10 is field 1 with wire type 2, a packed run of varints. pushLimit confines
          // reading to length bytes; for example, a run of length 3 holding 5 (1 byte) and 300 (2
          // bytes) appends two values.
          case 10: {
            // packed form of the parentId values
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            // A fresh list is allocated only if the run is non-empty, so an empty packed run
            // leaves the shared empty list in place.
            if (((mutable_bitField0_ & 0x00000001) == 0) && input.getBytesUntilLimit() > 0) {
              parentId_ = newLongList();
              mutable_bitField0_ |= 0x00000001;
            }
            while (input.getBytesUntilLimit() > 0) {
              parentId_.addLong(input.readInt64());
            }
            // Restores the enclosing limit so the following tags are read from the rest of the
            // message.
            input.popLimit(limit);
            break;
          }
          // Tag 18 is field 2. Each occurrence appends one byte string, so duplicates are kept in
          // order.
          case 18: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              fileName_ =
                  new java.util.ArrayList<ByteString>();
              mutable_bitField0_ |= 0x00000002;
            }
            fileName_.add(input.readBytes());
            break;
          }
          // Tag 26 is field 3. If metadata was already seen (bit 0x8), the new message is merged
          // into the earlier one, so fields set later override earlier ones and repeated fields
          // inside it concatenate.
          case 26: {
            MRCDATAMODEL$FileMetadata$Builder subBuilder = null;
            if (((bitField0_ & 0x00000008) != 0)) {
              subBuilder = metadata_.toBuilder();
            }
            metadata_ = (MRCDATAMODEL$FileMetadata) input.readMessage(MRCDATAMODEL$FileMetadata.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(metadata_);
              metadata_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000008;
            break;
          }
          // Tags 32, 40 and 48 are fields 4, 5 and 6 as varints, marked by bits 0x1, 0x2 and 0x4.
          // A repeated occurrence overwrites the earlier value.
          case 32: {
            bitField0_ |= 0x00000001;
            oBSOLETEVersion_ = input.readInt64();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000002;
            createdAtSnapshotVersion_ = input.readInt64();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000004;
            deletedAtSnapshotVersion_ = input.readInt64();
            break;
          }
          // Unrecognized tags are kept in unknownFields and written back out by writeTo. A false
          // return from parseUnknownField stops parsing.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so callers can inspect what was
      // decoded before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even an unfinished message exposes only
      // unmodifiable lists.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        parentId_.makeImmutable();
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        fileName_ = java.util.Collections.unmodifiableList(fileName_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Lazily binds the reflection accessors to this class and its builder on first use.
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCDATAMODEL$FileIdIndexEntry.class, MRCDATAMODEL$FileIdIndexEntry$Builder.class);
  }

  /**
   * Presence bits for the optional fields: 0x1 oBSOLETEVersion, 0x2 createdAtSnapshotVersion, 0x4
   * deletedAtSnapshotVersion, 0x8 metadata.
   */
  int bitField0_;
  public static final int PARENT_ID_FIELD_NUMBER = 1;
  Internal.LongList parentId_;
  public List
      getParentIdList() {
    return parentId_;
  }
  public int getParentIdCount() {
    return parentId_.size();
  }
  public long getParentId(int index) {
    return parentId_.getLong(index);
  }

  public static final int FILE_NAME_FIELD_NUMBER = 2;
  // elements are ByteString values
  List fileName_;
  public List
      getFileNameList() {
    return fileName_;
  }
  public int getFileNameCount() {
    return fileName_.size();
  }
  public ByteString getFileName(int index) {
    return (ByteString) fileName_.get(index);
  }

  public static final int OBSOLETE_VERSION_FIELD_NUMBER = 4;
  long oBSOLETEVersion_;
  /**
   * The has methods read presence bits rather than values, because the getters return 0 for an
   * unset field and cannot tell it apart from an explicit 0.
   */
  public boolean hasOBSOLETEVersion() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  public long getOBSOLETEVersion() {
    return oBSOLETEVersion_;
  }

  public static final int CREATED_AT_SNAPSHOT_VERSION_FIELD_NUMBER = 5;
  long createdAtSnapshotVersion_;
  public boolean hasCreatedAtSnapshotVersion() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  public long getCreatedAtSnapshotVersion() {
    return createdAtSnapshotVersion_;
  }

  public static final int DELETED_AT_SNAPSHOT_VERSION_FIELD_NUMBER = 6;
  long deletedAtSnapshotVersion_;
  public boolean hasDeletedAtSnapshotVersion() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  public long getDeletedAtSnapshotVersion() {
    return deletedAtSnapshotVersion_;
  }

  /**
   * Field number 3 although declared after fields 4 to 6; the wire order in writeTo follows the
   * numbers, not this layout.
   */
  public static final int METADATA_FIELD_NUMBER = 3;
  MRCDATAMODEL$FileMetadata metadata_;
  public boolean hasMetadata() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  public MRCDATAMODEL$FileMetadata getMetadata() {
    // Never returns null: an absent nested message reads as the FileMetadata default instance.
    return metadata_ == null ? MRCDATAMODEL$FileMetadata.getDefaultInstance() : metadata_;
  }
  public MRCDATAMODEL$FileMetadataOrBuilder getMetadataOrBuilder() {
    return metadata_ == null ? MRCDATAMODEL$FileMetadata.getDefaultInstance() : metadata_;
  }

  /**
   * Caches the check result: -1 means not yet computed, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Only the nested metadata can fail the check, because this class tests none of its own fields
    // here.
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
    // parentId values are written unpacked, one tag per element, even though the parser also
    // accepts the packed form.
    for (int i = 0; i < parentId_.size(); i++) {
      output.writeInt64(1, parentId_.getLong(i));
    }
    for (int i = 0; i < fileName_.size(); i++) {
      output.writeBytes(2, (ByteString) fileName_.get(i));
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeMessage(3, getMetadata());
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(4, oBSOLETEVersion_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(5, createdAtSnapshotVersion_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(6, deletedAtSnapshotVersion_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size has not been computed yet. The message is immutable, so the first result
    // stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < parentId_.size(); i++) {
        dataSize += CodedOutputStream
          .computeInt64SizeNoTag(parentId_.getLong(i));
      }
      size += dataSize;
      // Adds one tag byte per element, since field 1 with wire type 0 encodes as the single byte
      // 8. For example, values 5 and 300 cost 1 + 2 data bytes plus 2 tag bytes, for 5 in total.
      size += 1 * getParentIdList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < fileName_.size(); i++) {
        dataSize += CodedOutputStream
          .computeBytesSizeNoTag((ByteString) fileName_.get(i));
      }
      size += dataSize;
      // Each name costs its length prefix plus its bytes plus one tag byte; a 3-byte name gives 1
      // + 3 + 1 = 5.
      size += 1 * getFileNameList().size();
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(3, getMetadata());
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, oBSOLETEVersion_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, createdAtSnapshotVersion_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(6, deletedAtSnapshotVersion_);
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
    // Objects of other types are handed to the base-class comparison.
    if (!(obj instanceof MRCDATAMODEL$FileIdIndexEntry)) {
      return super.equals(obj);
    }
    MRCDATAMODEL$FileIdIndexEntry other = (MRCDATAMODEL$FileIdIndexEntry) obj;

    if (!getParentIdList()
        .equals(other.getParentIdList())) return false;
    if (!getFileNameList()
        .equals(other.getFileNameList())) return false;
    // Presence must match before values are compared, so an explicitly set 0 is not equal to an
    // unset field.
    if (hasOBSOLETEVersion() != other.hasOBSOLETEVersion()) return false;
    if (hasOBSOLETEVersion()) {
      if (getOBSOLETEVersion()
          != other.getOBSOLETEVersion()) return false;
    }
    if (hasCreatedAtSnapshotVersion() != other.hasCreatedAtSnapshotVersion()) return false;
    if (hasCreatedAtSnapshotVersion()) {
      if (getCreatedAtSnapshotVersion()
          != other.getCreatedAtSnapshotVersion()) return false;
    }
    if (hasDeletedAtSnapshotVersion() != other.hasDeletedAtSnapshotVersion()) return false;
    if (hasDeletedAtSnapshotVersion()) {
      if (getDeletedAtSnapshotVersion()
          != other.getDeletedAtSnapshotVersion()) return false;
    }
    if (hasMetadata() != other.hasMetadata()) return false;
    if (hasMetadata()) {
      if (!getMetadata()
          .equals(other.getMetadata())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks the hash as not yet computed, so a hash that works out to exactly 0 is recomputed
    // on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Fields that are empty or absent add nothing; each present one mixes in its field number
    // (times 37) and then its value (times 53).
    if (getParentIdCount() > 0) {
      hash = (37 * hash) + PARENT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getParentIdList().hashCode();
    }
    if (getFileNameCount() > 0) {
      hash = (37 * hash) + FILE_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getFileNameList().hashCode();
    }
    if (hasOBSOLETEVersion()) {
      hash = (37 * hash) + OBSOLETE_VERSION_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getOBSOLETEVersion());
    }
    if (hasCreatedAtSnapshotVersion()) {
      hash = (37 * hash) + CREATED_AT_SNAPSHOT_VERSION_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCreatedAtSnapshotVersion());
    }
    if (hasDeletedAtSnapshotVersion()) {
      hash = (37 * hash) + DELETED_AT_SNAPSHOT_VERSION_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getDeletedAtSnapshotVersion());
    }
    if (hasMetadata()) {
      hash = (37 * hash) + METADATA_FIELD_NUMBER;
      hash = (53 * hash) + getMetadata().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload delegates to PARSER. The InputStream and CodedInputStream forms report
   * failures as IOException.
   */
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$FileIdIndexEntry) PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$FileIdIndexEntry) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$FileIdIndexEntry) PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$FileIdIndexEntry) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$FileIdIndexEntry) PARSER.parseFrom(data);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (MRCDATAMODEL$FileIdIndexEntry) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(InputStream input)
      throws IOException {
    return (MRCDATAMODEL$FileIdIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCDATAMODEL$FileIdIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited forms first read a varint length prefix and then parse exactly that many bytes,
   * so several messages can share one stream.
   */
  public static MRCDATAMODEL$FileIdIndexEntry parseDelimitedFrom(InputStream input)
      throws IOException {
    return (MRCDATAMODEL$FileIdIndexEntry) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCDATAMODEL$FileIdIndexEntry) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      CodedInputStream input)
      throws IOException {
    return (MRCDATAMODEL$FileIdIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCDATAMODEL$FileIdIndexEntry parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (MRCDATAMODEL$FileIdIndexEntry) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCDATAMODEL$FileIdIndexEntry$Builder newBuilderForType() { return newBuilder(); }
  public static MRCDATAMODEL$FileIdIndexEntry$Builder newBuilder() {
    // Every new builder starts from the default instance, so all fields begin unset and the lists
    // empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCDATAMODEL$FileIdIndexEntry$Builder newBuilder(MRCDATAMODEL$FileIdIndexEntry prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCDATAMODEL$FileIdIndexEntry$Builder toBuilder() {
    // The default instance gets a plain empty builder; any other message is copied into the
    // builder by mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new MRCDATAMODEL$FileIdIndexEntry$Builder() : new MRCDATAMODEL$FileIdIndexEntry$Builder().mergeFrom(this);
  }

  @Override
  protected MRCDATAMODEL$FileIdIndexEntry$Builder newBuilderForType(
      BuilderParent parent) {
    MRCDATAMODEL$FileIdIndexEntry$Builder builder = new MRCDATAMODEL$FileIdIndexEntry$Builder(parent);
    return builder;
  }

  /**
   * Shared empty message returned by getDefaultInstance and by getMetadata-style fallbacks; it is
   * created once in the static initializer.
   */
  private static final MRCDATAMODEL$FileIdIndexEntry DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MRCDATAMODEL$FileIdIndexEntry();
  }

  public static MRCDATAMODEL$FileIdIndexEntry getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Single shared parser used by every static parse method and by getParserForType.
   */
  public static final Parser<MRCDATAMODEL$FileIdIndexEntry>
      PARSER = new FileIdIndexEntryParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MRCDATAMODEL$FileIdIndexEntry getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
