/*
 * Collects the fields of an fsetattrRequest (a Stat called stbuf, an int toSet and a
 * FileAccessCapability) and turns them into an immutable request through build or buildPartial.
 * bitField0_ records which fields are present: 0x1 for stbuf, 0x2 for toSet and 0x4 for
 * fileAccessCapability. Each message field lives either as a plain value or, once its nested
 * builder is requested, inside a SingleFieldBuilderV3, and every accessor checks which form is in
 * use. Merging another request and parsing from a stream both go through the per-field merge
 * methods.
 */
package com.peldavik.proto;

public  final class MRCHIGHLEVEL$fsetattrRequest$Builder extends
    com.google.protobuf.GeneratedMessageV3.Builder<MRCHIGHLEVEL$fsetattrRequest$Builder> implements
    MRCHIGHLEVEL$fsetattrRequestOrBuilder {
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrRequest_descriptor;
  }

  /**
   * Binds reflective calls such as setField and clearField to the accessors of this message class
   * and this builder class, initialising the table on first use.
   */
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest.class, com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest$Builder.class);
  }

  MRCHIGHLEVEL$fsetattrRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCHIGHLEVEL$fsetattrRequest$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  /**
   * When GeneratedAccess.alwaysUseFieldBuilders is true, both nested field builders are created up
   * front. Otherwise they stay null until getStbufBuilder or getFileAccessCapabilityBuilder is
   * first called.
   */
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getStbufFieldBuilder();
      getFileAccessCapabilityFieldBuilder();
    }
  }
  /**
   * Resets every field and its presence bit. A nested builder that already exists is cleared in
   * place rather than dropped, so builders handed out earlier stay attached to this one.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder clear() {
    super.clear();
    if (stbufBuilder_ == null) {
      stbuf_ = null;
    } else {
      stbufBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000001);
    toSet_ = 0;
    bitField0_ = (bitField0_ & ~0x00000002);
    if (fileAccessCapabilityBuilder_ == null) {
      fileAccessCapability_ = null;
    } else {
      fileAccessCapabilityBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrRequest_descriptor;
  }

  public com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest getDefaultInstanceForType() {
    return com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest.getDefaultInstance();
  }

  /**
   * Throws when the result reports itself uninitialized. Use buildPartial to get a request that
   * may lack required fields.
   */
  public com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest build() {
    com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Copies only fields whose presence bit is set and gives the result the matching bits. For
   * example, with only setToSet(5) called, bitField0_ is 0x2, so the result gets toSet_ 5 and
   * to_bitField0_ ends as 0x2.
   */
  public com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest buildPartial() {
    com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest result = new com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
      if (stbufBuilder_ == null) {
        result.stbuf_ = stbuf_;
      } else {
        // A live nested builder is turned into a message here, so edits made to it after this call
        // do not reach the returned request.
        result.stbuf_ = stbufBuilder_.build();
      }
      to_bitField0_ |= 0x00000001;
    }
    if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
      result.toSet_ = toSet_;
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
      if (fileAccessCapabilityBuilder_ == null) {
        result.fileAccessCapability_ = fileAccessCapability_;
      } else {
        result.fileAccessCapability_ = fileAccessCapabilityBuilder_.build();
      }
      to_bitField0_ |= 0x00000004;
    }
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  public MRCHIGHLEVEL$fsetattrRequest$Builder clone() {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.clone();
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.setField(field, value);
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.clearField(field);
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.clearOneof(oneof);
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.setRepeatedField(field, index, value);
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.addRepeatedField(field, value);
  }
  /**
   * Takes the typed field-by-field path when other is an fsetattrRequest. Any other message type
   * falls back to the superclass's descriptor-driven merge.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder mergeFrom(com.google.protobuf.Message other) {
    if (other instanceof com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest) {
      return mergeFrom((com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCHIGHLEVEL$fsetattrRequest$Builder mergeFrom(com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest other) {
    // Compares by identity: merging the shared default instance changes nothing, so it returns
    // early. An empty but distinct instance still runs the checks below and triggers onChanged.
    if (other == com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest.getDefaultInstance()) return this;
    if (other.hasStbuf()) {
      mergeStbuf(other.getStbuf());
    }
    if (other.hasToSet()) {
      // Scalars are overwritten, not combined: with this toSet at 3 and other's at 5, the result
      // is 5. Message fields are merged recursively instead.
      setToSet(other.getToSet());
    }
    if (other.hasFileAccessCapability()) {
      mergeFileAccessCapability(other.getFileAccessCapability());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * stbuf and toSet are required and stbuf must itself be initialized. fileAccessCapability is
   * optional and its contents are not checked.
   */
  public final boolean isInitialized() {
    if (!hasStbuf()) {
      return false;
    }
    if (!hasToSet()) {
      return false;
    }
    if (!getStbuf().isInitialized()) {
      return false;
    }
    return true;
  }

  /**
   * Parses a full request from the stream and merges it into this builder, so fields already set
   * here survive unless the stream overrides them.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest parsedMessage = null;
    try {
      parsedMessage = (com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest) com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      parsedMessage = (com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest) e.getUnfinishedMessage();
      // The partially parsed message is merged by the finally block before the exception leaves
      // this method.
      throw e.unwrapIOException();
    } finally {
      // keep whatever was parsed, even if parsing failed part way
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Presence bits for the three fields. A field's value is meaningful only while its bit is set.
   */
  private int bitField0_;

  /**
   * Null while stbuf is unset or while stbufBuilder_ owns the value. At most one of the two holds
   * it.
   */
  private com.peldavik.proto.MRCLOWLEVEL$Stat stbuf_ = null;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MRCLOWLEVEL$Stat, com.peldavik.proto.MRCLOWLEVEL$Stat$Builder, com.peldavik.proto.MRCLOWLEVEL$StatOrBuilder> stbufBuilder_;
  public boolean hasStbuf() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public com.peldavik.proto.MRCLOWLEVEL$Stat getStbuf() {
    if (stbufBuilder_ == null) {
      // Falls back to Stat's default instance, so callers never receive null even when stbuf is
      // unset.
      return stbuf_ == null ? com.peldavik.proto.MRCLOWLEVEL$Stat.getDefaultInstance() : stbuf_;
    } else {
      return stbufBuilder_.getMessage();
    }
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder setStbuf(com.peldavik.proto.MRCLOWLEVEL$Stat value) {
    if (stbufBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      stbuf_ = value;
      onChanged();
    } else {
      stbufBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000001;
    return this;
  }
  /**
   * Snapshots builderForValue with build(), so later edits to that builder do not affect this
   * request.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder setStbuf(
      com.peldavik.proto.MRCLOWLEVEL$Stat$Builder builderForValue) {
    if (stbufBuilder_ == null) {
      stbuf_ = builderForValue.build();
      onChanged();
    } else {
      stbufBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000001;
    return this;
  }
  /**
   * Merges value into stbuf rather than replacing it, and marks stbuf present either way.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder mergeStbuf(com.peldavik.proto.MRCLOWLEVEL$Stat value) {
    if (stbufBuilder_ == null) {
      // A real merge happens only when stbuf is already present and holds a non-default value.
      // Otherwise value is stored as is, since merging into an empty message would give the same
      // fields.
      if (((bitField0_ & 0x00000001) == 0x00000001) &&
          stbuf_ != null &&
          stbuf_ != com.peldavik.proto.MRCLOWLEVEL$Stat.getDefaultInstance()) {
        stbuf_ =
          com.peldavik.proto.MRCLOWLEVEL$Stat.newBuilder(stbuf_).mergeFrom(value).buildPartial();
      } else {
        stbuf_ = value;
      }
      onChanged();
    } else {
      stbufBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000001;
    return this;
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder clearStbuf() {
    if (stbufBuilder_ == null) {
      stbuf_ = null;
      onChanged();
    } else {
      stbufBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }
  /**
   * Sets the presence bit before returning, so stbuf counts as present even if the caller never
   * changes the returned builder.
   */
  public com.peldavik.proto.MRCLOWLEVEL$Stat$Builder getStbufBuilder() {
    bitField0_ |= 0x00000001;
    onChanged();
    return getStbufFieldBuilder().getBuilder();
  }
  /**
   * Gives read access without forcing creation of a nested builder.
   */
  public com.peldavik.proto.MRCLOWLEVEL$StatOrBuilder getStbufOrBuilder() {
    if (stbufBuilder_ != null) {
      return stbufBuilder_.getMessageOrBuilder();
    } else {
      return stbuf_ == null ?
          com.peldavik.proto.MRCLOWLEVEL$Stat.getDefaultInstance() : stbuf_;
    }
  }
  /**
   * Creates the nested builder lazily, seeded with the current stbuf (or the default instance) and
   * linked to this builder so its edits mark this builder changed.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MRCLOWLEVEL$Stat, com.peldavik.proto.MRCLOWLEVEL$Stat$Builder, com.peldavik.proto.MRCLOWLEVEL$StatOrBuilder>
      getStbufFieldBuilder() {
    if (stbufBuilder_ == null) {
      stbufBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MRCLOWLEVEL$Stat, com.peldavik.proto.MRCLOWLEVEL$Stat$Builder, com.peldavik.proto.MRCLOWLEVEL$StatOrBuilder>(
              getStbuf(),
              getParentForChildren(),
              isClean());
      // Hands ownership to the builder; from here on every stbuf accessor goes through
      // stbufBuilder_.
      stbuf_ = null;
    }
    return stbufBuilder_;
  }

  /**
   * Holds 0 while unset, so getToSet cannot tell an unset field from an explicit 0; use hasToSet
   * for that.
   */
  private int toSet_ ;
  public boolean hasToSet() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  public int getToSet() {
    return toSet_;
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder setToSet(int value) {
    bitField0_ |= 0x00000002;
    toSet_ = value;
    onChanged();
    return this;
  }
  /**
   * Restores 0 as well as clearing the bit, so a later getToSet matches a fresh builder.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder clearToSet() {
    bitField0_ = (bitField0_ & ~0x00000002);
    toSet_ = 0;
    onChanged();
    return this;
  }

  /**
   * Same two-form storage as stbuf: null while unset or while fileAccessCapabilityBuilder_ owns
   * the value.
   */
  private com.peldavik.proto.FILEDATAMODEL$FileAccessCapability fileAccessCapability_ = null;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.FILEDATAMODEL$FileAccessCapability, com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Builder, com.peldavik.proto.FILEDATAMODEL$FileAccessCapabilityOrBuilder> fileAccessCapabilityBuilder_;
  public boolean hasFileAccessCapability() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  public com.peldavik.proto.FILEDATAMODEL$FileAccessCapability getFileAccessCapability() {
    if (fileAccessCapabilityBuilder_ == null) {
      return fileAccessCapability_ == null ? com.peldavik.proto.FILEDATAMODEL$FileAccessCapability.getDefaultInstance() : fileAccessCapability_;
    } else {
      return fileAccessCapabilityBuilder_.getMessage();
    }
  }
  /**
   * Replaces any existing capability outright. A null value is rejected here only when no nested
   * builder exists.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder setFileAccessCapability(com.peldavik.proto.FILEDATAMODEL$FileAccessCapability value) {
    if (fileAccessCapabilityBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      fileAccessCapability_ = value;
      onChanged();
    } else {
      fileAccessCapabilityBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder setFileAccessCapability(
      com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Builder builderForValue) {
    if (fileAccessCapabilityBuilder_ == null) {
      fileAccessCapability_ = builderForValue.build();
      onChanged();
    } else {
      fileAccessCapabilityBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  /**
   * Behaves like mergeStbuf: an existing non-default capability is merged field by field,
   * otherwise value simply replaces it.
   */
  public MRCHIGHLEVEL$fsetattrRequest$Builder mergeFileAccessCapability(com.peldavik.proto.FILEDATAMODEL$FileAccessCapability value) {
    if (fileAccessCapabilityBuilder_ == null) {
      if (((bitField0_ & 0x00000004) == 0x00000004) &&
          fileAccessCapability_ != null &&
          fileAccessCapability_ != com.peldavik.proto.FILEDATAMODEL$FileAccessCapability.getDefaultInstance()) {
        fileAccessCapability_ =
          com.peldavik.proto.FILEDATAMODEL$FileAccessCapability.newBuilder(fileAccessCapability_).mergeFrom(value).buildPartial();
      } else {
        fileAccessCapability_ = value;
      }
      onChanged();
    } else {
      fileAccessCapabilityBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  public MRCHIGHLEVEL$fsetattrRequest$Builder clearFileAccessCapability() {
    if (fileAccessCapabilityBuilder_ == null) {
      fileAccessCapability_ = null;
      onChanged();
    } else {
      fileAccessCapabilityBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }
  /**
   * Marks the capability present before returning its nested builder, creating that builder on
   * first call.
   */
  public com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Builder getFileAccessCapabilityBuilder() {
    bitField0_ |= 0x00000004;
    onChanged();
    return getFileAccessCapabilityFieldBuilder().getBuilder();
  }
  public com.peldavik.proto.FILEDATAMODEL$FileAccessCapabilityOrBuilder getFileAccessCapabilityOrBuilder() {
    if (fileAccessCapabilityBuilder_ != null) {
      return fileAccessCapabilityBuilder_.getMessageOrBuilder();
    } else {
      return fileAccessCapability_ == null ?
          com.peldavik.proto.FILEDATAMODEL$FileAccessCapability.getDefaultInstance() : fileAccessCapability_;
    }
  }
  /**
   * Lazily creates the capability's nested builder from the current value and then nulls
   * fileAccessCapability_ so only the builder holds it.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.FILEDATAMODEL$FileAccessCapability, com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Builder, com.peldavik.proto.FILEDATAMODEL$FileAccessCapabilityOrBuilder>
      getFileAccessCapabilityFieldBuilder() {
    if (fileAccessCapabilityBuilder_ == null) {
      fileAccessCapabilityBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.FILEDATAMODEL$FileAccessCapability, com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Builder, com.peldavik.proto.FILEDATAMODEL$FileAccessCapabilityOrBuilder>(
              getFileAccessCapability(),
              getParentForChildren(),
              isClean());
      fileAccessCapability_ = null;
    }
    return fileAccessCapabilityBuilder_;
  }
  public final MRCHIGHLEVEL$fsetattrRequest$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.setUnknownFields(unknownFields);
  }

  /**
   * Combines the given unknown fields with those already held. The typed mergeFrom uses this to
   * keep fields this message does not declare.
   */
  public final MRCHIGHLEVEL$fsetattrRequest$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return (MRCHIGHLEVEL$fsetattrRequest$Builder) super.mergeUnknownFields(unknownFields);
  }
}
