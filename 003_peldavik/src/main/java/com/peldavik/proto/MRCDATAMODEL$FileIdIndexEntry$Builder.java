/*
 * Collects the fields of a FileIdIndexEntry message and copies them into an immutable message in
 * buildPartial. The fields are a repeated long parentId list, a repeated ByteString fileName list,
 * three optional long versions and an optional nested FileMetadata. One int, bitField0_, does two
 * jobs. For the two lists, bits 0x01 and 0x02 mean the builder owns a private mutable copy. For
 * the versions and metadata, bits 0x04 to 0x20 record presence. Metadata lives either in metadata_
 * or, once getMetadataFieldBuilder has run, in metadataBuilder_, and every metadata accessor
 * checks which of the two is active.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Protobuf type {@code xtreemstorage.mrc.db.FileIdIndexEntry}
 */
public  final class MRCDATAMODEL$FileIdIndexEntry$Builder extends
    GeneratedMessageV3.Builder<MRCDATAMODEL$FileIdIndexEntry$Builder> implements
    // @@protoc_insertion_point(builder_implements:xtreemstorage.mrc.db.FileIdIndexEntry)
    MRCDATAMODEL$FileIdIndexEntryOrBuilder {
  /**
   * Returns the same static descriptor held by MRCDATAMODEL that getDescriptorForType returns, so
   * class-level and instance-level lookups agree.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the shared accessor table to the message and builder classes on first use; the
    // reflective overrides such as setField and clearField depend on this table to reach the
    // fields.
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry.class, com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder.class);
  }

  MRCDATAMODEL$FileIdIndexEntry$Builder() {
    // When the force flag is set, the metadata field builder is created eagerly, so metadata_ is
    // nulled and metadataBuilder_ becomes the only holder from the start.
    maybeForceBuilderInitialization();
  }

  /**
   * Nested-builder form of the constructor; the parent goes through GeneratedAccess.parent before
   * reaching the superclass.
   */
  MRCDATAMODEL$FileIdIndexEntry$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getMetadataFieldBuilder();
    }
  }
  @Override
  public MRCDATAMODEL$FileIdIndexEntry$Builder clear() {
    // Each field goes back to its default and its bit is cleared, so has* methods report false and
    // the lists lose ownership.
    super.clear();
    parentId_ = GeneratedAccess.emptyLongList();
    bitField0_ = (bitField0_ & ~0x00000001);
    fileName_ = java.util.Collections.emptyList();
    bitField0_ = (bitField0_ & ~0x00000002);
    oBSOLETEVersion_ = 0L;
    bitField0_ = (bitField0_ & ~0x00000004);
    createdAtSnapshotVersion_ = 0L;
    bitField0_ = (bitField0_ & ~0x00000008);
    deletedAtSnapshotVersion_ = 0L;
    bitField0_ = (bitField0_ & ~0x00000010);
    // An existing nested metadata builder is cleared in place rather than dropped, so a builder
    // already returned by getMetadataBuilder stays attached to this one.
    if (metadataBuilder_ == null) {
      metadata_ = null;
    } else {
      metadataBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }

  @Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor;
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry getDefaultInstanceForType() {
    return com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance();
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry build() {
    com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry result = buildPartial();
    // The only check isInitialized makes is on a present metadata message, so build throws only
    // when metadata is set and not itself initialized.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry buildPartial() {
    com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry result = new com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry(this);
    // The version and metadata checks below read this snapshot, taken before the list ownership
    // bits are cleared.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    // An owned list is frozen and ownership is dropped, so the built message and the builder share
    // one frozen list; the next builder mutation copies it first through ensureParentIdIsMutable
    // instead of changing the message already built.
    if (((bitField0_ & 0x00000001) != 0)) {
      parentId_.makeImmutable();
      bitField0_ = (bitField0_ & ~0x00000001);
    }
    result.parentId_ = parentId_;
    // Same freeze-and-share step for fileName, wrapping the list in an unmodifiable view.
    if (((bitField0_ & 0x00000002) != 0)) {
      fileName_ = java.util.Collections.unmodifiableList(fileName_);
      bitField0_ = (bitField0_ & ~0x00000002);
    }
    result.fileName_ = fileName_;
    // Builder bits 0x04..0x20 map to message bits 0x01..0x08 (repeated fields have no presence bit).
    if (((from_bitField0_ & 0x00000004) != 0)) {
      result.oBSOLETEVersion_ = oBSOLETEVersion_;
      to_bitField0_ |= 0x00000001;
    }
    if (((from_bitField0_ & 0x00000008) != 0)) {
      result.createdAtSnapshotVersion_ = createdAtSnapshotVersion_;
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000010) != 0)) {
      result.deletedAtSnapshotVersion_ = deletedAtSnapshotVersion_;
      to_bitField0_ |= 0x00000004;
    }
    if (((from_bitField0_ & 0x00000020) != 0)) {
      // If the nested builder is active, the message is taken from it; otherwise the stored
      // metadata_ reference is copied directly.
      if (metadataBuilder_ == null) {
        result.metadata_ = metadata_;
      } else {
        result.metadata_ = metadataBuilder_.build();
      }
      to_bitField0_ |= 0x00000008;
    }
    // Worked example: builder bits 0x2C (0x04|0x08|0x20, meaning oBSOLETEVersion, createdAt and
    // metadata are set) become message bits 0x01|0x02|0x08 = 0x0B.
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clone() {
    return super.clone();
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return super.setField(field, value);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, Object value) {
    return super.setRepeatedField(field, index, value);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return super.addRepeatedField(field, value);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder mergeFrom(com.google.protobuf.Message other) {
    // A message of this exact type takes the typed merge below; any other message falls back to
    // the reflective merge in the superclass.
    if (other instanceof com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry) {
      return mergeFrom((com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder mergeFrom(com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry other) {
    // This is an identity check against the default instance; a distinct but empty message still
    // runs the full path and only triggers onChanged.
    if (other == com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance()) return this;
    // Lists are concatenated, never replaced: a builder holding [1, 2] merged with other [3] ends
    // with [1, 2, 3].
    if (!other.parentId_.isEmpty()) {
      // When this list is empty, the other message's list is adopted by reference and ownership is
      // cleared, so a later add copies it rather than writing into the other message.
      if (parentId_.isEmpty()) {
        parentId_ = other.parentId_;
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        ensureParentIdIsMutable();
        parentId_.addAll(other.parentId_);
      }
      onChanged();
    }
    if (!other.fileName_.isEmpty()) {
      if (fileName_.isEmpty()) {
        fileName_ = other.fileName_;
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        ensureFileNameIsMutable();
        fileName_.addAll(other.fileName_);
      }
      onChanged();
    }
    // Versions are overwritten only when the other message marks them present; an unset field in
    // other never erases a value set here.
    if (other.hasOBSOLETEVersion()) {
      setOBSOLETEVersion(other.getOBSOLETEVersion());
    }
    if (other.hasCreatedAtSnapshotVersion()) {
      setCreatedAtSnapshotVersion(other.getCreatedAtSnapshotVersion());
    }
    if (other.hasDeletedAtSnapshotVersion()) {
      setDeletedAtSnapshotVersion(other.getDeletedAtSnapshotVersion());
    }
    // Metadata is merged field by field through mergeMetadata rather than replaced.
    if (other.hasMetadata()) {
      mergeMetadata(other.getMetadata());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    // Only a present metadata message can make this builder uninitialized; the lists and versions
    // never do.
    if (hasMetadata()) {
      if (!getMetadata().isInitialized()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry parsedMessage = null;
    try {
      // The message is parsed on its own first and then merged, so fields read from the stream
      // follow the same rules as mergeFrom(other).
      parsedMessage = com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // On a parse error, the partly read message is still merged in the finally block before the
      // exception propagates. The builder therefore keeps every field read up to the failure.
      parsedMessage = (com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Bits 0x01 and 0x02 track list ownership for parentId and fileName; bits 0x04, 0x08, 0x10 and
   * 0x20 track presence of the three versions and metadata.
   */
  private int bitField0_;

  /**
   * Starts as a shared empty list and is not owned until bit 0x01 is set, so an unused builder
   * never allocates.
   */
  private com.google.protobuf.Internal.LongList parentId_ = GeneratedAccess.emptyLongList();
  private void ensureParentIdIsMutable() {
    // Copies at most once per ownership period; after the copy, the bit lets later mutations write
    // in place.
    if (!((bitField0_ & 0x00000001) != 0)) {
      parentId_ = GeneratedAccess.mutableCopy(parentId_);
      bitField0_ |= 0x00000001;
     }
  }
  /**
   * @return A list containing the parentId.
   */
  @Override
  public java.util.List<java.lang.Long>
      getParentIdList() {
    // An owned list is handed out as an unmodifiable view so callers cannot mutate it without
    // onChanged; a list that is not owned is returned as it stands.
    return (((bitField0_ & 0x00000001) != 0)) ?
             java.util.Collections.unmodifiableList(parentId_) : parentId_;
  }
  /**
   * @return The count of parentId.
   */
  @Override
  public int getParentIdCount() {
    return parentId_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The parentId at the given index.
   */
  @Override
  public long getParentId(int index) {
    return parentId_.getLong(index);
  }
  /**
   * @param index The index to set the value at.
   * @param value The parentId to set.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setParentId(
      int index, long value) {

    // The index must already exist in the list; the list is copied before the write so any list
    // shared with a built message is untouched.
    ensureParentIdIsMutable();
    parentId_.setLong(index, value);
    onChanged();
    return this;
  }
  /**
   * @param value The parentId to add.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder addParentId(long value) {

    // Appends one value after the existing entries, copying the shared list first if needed.
    ensureParentIdIsMutable();
    parentId_.addLong(value);
    onChanged();
    return this;
  }
  /**
   * @param values The parentId to add.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder addAllParentId(
      java.lang.Iterable<? extends java.lang.Long> values) {
    ensureParentIdIsMutable();
    // Appends every element of values in iteration order to the now-owned list.
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
        values, parentId_);
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearParentId() {
    // Installs a fresh empty list rather than clearing in place, because the current list may be
    // shared with a message already built.
    parentId_ = GeneratedAccess.emptyLongList();
    bitField0_ = (bitField0_ & ~0x00000001);
    onChanged();
    return this;
  }

  /**
   * Same copy-on-write scheme as parentId_, tied to ownership bit 0x02; ensureFileNameIsMutable
   * copies into an ArrayList.
   */
  private java.util.List<com.google.protobuf.ByteString> fileName_ =
    java.util.Collections.emptyList();
  private void ensureFileNameIsMutable() {
    if (!((bitField0_ & 0x00000002) != 0)) {
      fileName_ = new java.util.ArrayList<com.google.protobuf.ByteString>(fileName_);
      bitField0_ |= 0x00000002;
     }
  }
  /**
   * @return A list containing the fileName.
   */
  @Override
  public java.util.List<com.google.protobuf.ByteString>
      getFileNameList() {
    return (((bitField0_ & 0x00000002) != 0)) ?
             java.util.Collections.unmodifiableList(fileName_) : fileName_;
  }
  /**
   * @return The count of fileName.
   */
  @Override
  public int getFileNameCount() {
    return fileName_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The fileName at the given index.
   */
  @Override
  public com.google.protobuf.ByteString getFileName(int index) {
    return fileName_.get(index);
  }
  /**
   * @param index The index to set the value at.
   * @param value The fileName to set.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setFileName(
      int index, com.google.protobuf.ByteString value) {
    // Null is rejected before the copy and the write, so a failed call leaves the list and its
    // ownership unchanged.
    if (value == null) {
    throw new NullPointerException();
  }
  ensureFileNameIsMutable();
    fileName_.set(index, value);
    onChanged();
    return this;
  }
  /**
   * @param value The fileName to add.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder addFileName(com.google.protobuf.ByteString value) {
    // Appends after the existing names, with the same null check run before any copy.
    if (value == null) {
    throw new NullPointerException();
  }
  ensureFileNameIsMutable();
    fileName_.add(value);
    onChanged();
    return this;
  }
  /**
   * @param values The fileName to add.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder addAllFileName(
      java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
    ensureFileNameIsMutable();
    // Appends every ByteString from values, in order, to the now-owned list.
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
        values, fileName_);
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearFileName() {
    // Replaces the list instead of emptying it, because a built message may share the current one.
    fileName_ = java.util.Collections.emptyList();
    bitField0_ = (bitField0_ & ~0x00000002);
    onChanged();
    return this;
  }

  /**
   * Presence is bit 0x04, kept apart from the value, so setting 0 still makes hasOBSOLETEVersion
   * return true.
   */
  private long oBSOLETEVersion_ ;
  /**
   * @return Whether the oBSOLETEVersion field is set.
   */
  @Override
  public boolean hasOBSOLETEVersion() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * @return The oBSOLETEVersion.
   */
  @Override
  public long getOBSOLETEVersion() {
    return oBSOLETEVersion_;
  }
  /**
   * @param value The oBSOLETEVersion to set.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setOBSOLETEVersion(long value) {
    bitField0_ |= 0x00000004;
    oBSOLETEVersion_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearOBSOLETEVersion() {
    // Clears the presence bit and zeroes the value together, so get returns 0 and has returns
    // false.
    bitField0_ = (bitField0_ & ~0x00000004);
    oBSOLETEVersion_ = 0L;
    onChanged();
    return this;
  }

  /**
   * Presence for this field is bit 0x08; an explicit 0 counts as set.
   */
  private long createdAtSnapshotVersion_ ;
  /**
   * @return Whether the createdAtSnapshotVersion field is set.
   */
  @Override
  public boolean hasCreatedAtSnapshotVersion() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * @return The createdAtSnapshotVersion.
   */
  @Override
  public long getCreatedAtSnapshotVersion() {
    return createdAtSnapshotVersion_;
  }
  /**
   * @param value The createdAtSnapshotVersion to set.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setCreatedAtSnapshotVersion(long value) {
    bitField0_ |= 0x00000008;
    createdAtSnapshotVersion_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearCreatedAtSnapshotVersion() {
    bitField0_ = (bitField0_ & ~0x00000008);
    createdAtSnapshotVersion_ = 0L;
    onChanged();
    return this;
  }

  /**
   * Presence for this field is bit 0x10; an explicit 0 counts as set.
   */
  private long deletedAtSnapshotVersion_ ;
  /**
   * @return Whether the deletedAtSnapshotVersion field is set.
   */
  @Override
  public boolean hasDeletedAtSnapshotVersion() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * @return The deletedAtSnapshotVersion.
   */
  @Override
  public long getDeletedAtSnapshotVersion() {
    return deletedAtSnapshotVersion_;
  }
  /**
   * @param value The deletedAtSnapshotVersion to set.
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setDeletedAtSnapshotVersion(long value) {
    bitField0_ |= 0x00000010;
    deletedAtSnapshotVersion_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearDeletedAtSnapshotVersion() {
    bitField0_ = (bitField0_ & ~0x00000010);
    deletedAtSnapshotVersion_ = 0L;
    onChanged();
    return this;
  }

  /**
   * Only one of metadata_ and metadataBuilder_ holds the value at a time; once the nested builder
   * exists, metadata_ stays null.
   */
  private com.peldavik.proto.MRCDATAMODEL$FileMetadata metadata_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MRCDATAMODEL$FileMetadata, com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder, com.peldavik.proto.MRCDATAMODEL$FileMetadataOrBuilder> metadataBuilder_;
  /**
   * @return Whether the metadata field is set.
   */
  @Override
  public boolean hasMetadata() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * @return The metadata.
   */
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileMetadata getMetadata() {
    // Never returns null: when metadata is unset, the FileMetadata default instance comes back
    // instead.
    if (metadataBuilder_ == null) {
      return metadata_ == null ? com.peldavik.proto.MRCDATAMODEL$FileMetadata.getDefaultInstance() : metadata_;
    } else {
      return metadataBuilder_.getMessage();
    }
  }
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setMetadata(com.peldavik.proto.MRCDATAMODEL$FileMetadata value) {
    if (metadataBuilder_ == null) {
      // The null check runs only on the plain path; when a nested builder is active, the value
      // goes straight to setMessage.
      if (value == null) {
        throw new NullPointerException();
      }
      metadata_ = value;
      onChanged();
    } else {
      metadataBuilder_.setMessage(value);
    }
    // Presence is set on both paths, so hasMetadata reports true even when the value equals the
    // default instance.
    bitField0_ |= 0x00000020;
    return this;
  }
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setMetadata(
      com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder builderForValue) {
    if (metadataBuilder_ == null) {
      // The given builder is built at once, so later changes to builderForValue do not reach this
      // entry.
      metadata_ = builderForValue.build();
      onChanged();
    } else {
      metadataBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder mergeMetadata(com.peldavik.proto.MRCDATAMODEL$FileMetadata value) {
    if (metadataBuilder_ == null) {
      // Values are merged only when a non-default metadata is already present; otherwise value is
      // stored as is. For example, on an unset builder, mergeMetadata(x) behaves like
      // setMetadata(x).
      if (((bitField0_ & 0x00000020) != 0) &&
          metadata_ != null &&
          metadata_ != com.peldavik.proto.MRCDATAMODEL$FileMetadata.getDefaultInstance()) {
        metadata_ =
          com.peldavik.proto.MRCDATAMODEL$FileMetadata.newBuilder(metadata_).mergeFrom(value).buildPartial();
      } else {
        metadata_ = value;
      }
      onChanged();
    } else {
      metadataBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  /**
   * Clearing keeps an existing nested builder and only empties it, so outstanding references to it
   * remain valid.
   */
  public com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder clearMetadata() {
    if (metadataBuilder_ == null) {
      metadata_ = null;
      onChanged();
    } else {
      metadataBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }
  public com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder getMetadataBuilder() {
    // Presence is marked before the builder is returned, so buildPartial emits metadata even if
    // the caller never edits it.
    bitField0_ |= 0x00000020;
    onChanged();
    return getMetadataFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$FileMetadataOrBuilder getMetadataOrBuilder() {
    // Gives read-only access without forcing creation of the nested builder, unlike
    // getMetadataBuilder.
    if (metadataBuilder_ != null) {
      return metadataBuilder_.getMessageOrBuilder();
    } else {
      return metadata_ == null ?
          com.peldavik.proto.MRCDATAMODEL$FileMetadata.getDefaultInstance() : metadata_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MRCDATAMODEL$FileMetadata, com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder, com.peldavik.proto.MRCDATAMODEL$FileMetadataOrBuilder>
      getMetadataFieldBuilder() {
    // The nested builder is created once, seeded with the current metadata or the default
    // instance. Clearing metadata_ afterwards makes every later read go through the nested
    // builder, and this switch is never undone.
    if (metadataBuilder_ == null) {
      metadataBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MRCDATAMODEL$FileMetadata, com.peldavik.proto.MRCDATAMODEL$FileMetadata$Builder, com.peldavik.proto.MRCDATAMODEL$FileMetadataOrBuilder>(
              getMetadata(),
              getParentForChildren(),
              isClean());
      metadata_ = null;
    }
    return metadataBuilder_;
  }
  @Override
  public final com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }


  // @@protoc_insertion_point(builder_scope:xtreemstorage.mrc.db.FileIdIndexEntry)
}
