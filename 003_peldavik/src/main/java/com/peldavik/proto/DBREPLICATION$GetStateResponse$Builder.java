/*
 * Collects the field values of a db.GetStateResponse message and turns them into message
 * instances. The message has two repeated message fields (checkpoints and
 * oBSOLETECheckpointFileDescriptors), three singular message fields (nextLogPosition, oBSOLETELsn
 * and oBSOLETECheckpointHeader), a boolean and an int. Each message-valued field is held either in
 * a plain field or, once its nested field builder has been created, in that builder, which then
 * owns the value while the plain field is set to null; every accessor checks which of the two is
 * live. The shared bitField0_ records presence for singular fields and list ownership for repeated
 * ones, and buildPartial translates it into the message's own presence bits. Values arrive through
 * setters, through mergeFrom from another message, or by parsing a CodedInputStream, and build or
 * buildPartial produces the result.
 */
package com.peldavik.proto;

/**
 * Protobuf type {@code db.GetStateResponse}
 */
public  final class DBREPLICATION$GetStateResponse$Builder extends
    com.google.protobuf.GeneratedMessageV3.Builder<DBREPLICATION$GetStateResponse$Builder> implements
    // @@protoc_insertion_point(builder_implements:db.GetStateResponse)
    DBREPLICATION$GetStateResponseOrBuilder {
  /**
   * Returns the shared db.GetStateResponse descriptor from DBREPLICATION's static tables, the same
   * object getDescriptorForType returns for an instance.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return DBREPLICATION.internal_static_db_GetStateResponse_descriptor;
  }

  /**
   * The table is made ready for both the message class and this builder class, so the reflective
   * setField, clearField and addRepeatedField calls below can find accessors on either side.
   */
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return DBREPLICATION.internal_static_db_GetStateResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DBREPLICATION$GetStateResponse.class, DBREPLICATION$GetStateResponse$Builder.class);
  }

  /**
   * Creates a builder with no parent. When alwaysUseFieldBuilders is set, the nested field
   * builders are created right away.
   */
  DBREPLICATION$GetStateResponse$Builder() {
    maybeForceBuilderInitialization();
  }

  /**
   * Variant for a builder that sits under a parent; the argument is handed to the base builder
   * through GeneratedAccess.parent before the field builders are optionally forced.
   */
  DBREPLICATION$GetStateResponse$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  /**
   * When alwaysUseFieldBuilders is true, all five nested field builders are created now, so every
   * later accessor takes its field-builder branch. Otherwise each one is created lazily on the
   * first call that needs it, such as getCheckpointsBuilder.
   */
  private void maybeForceBuilderInitialization() {
    if (DBREPLICATION$GetStateResponse
            .alwaysUseFieldBuilders) {
      getCheckpointsFieldBuilder();
      getNextLogPositionFieldBuilder();
      getOBSOLETECheckpointFileDescriptorsFieldBuilder();
      getOBSOLETELsnFieldBuilder();
      getOBSOLETECheckpointHeaderFieldBuilder();
    }
  }
  /**
   * Resets every field through whichever storage currently holds it and returns this builder for
   * chaining. For the two lists, bits 0x1 and 0x4 are cleared only on the plain-list path, because
   * a field builder tracks list ownership itself. For the singular message fields, the presence
   * bit is cleared on both paths.
   */
  @Override
  public DBREPLICATION$GetStateResponse$Builder clear() {
    super.clear();
    // The plain list goes back to the shared immutable empty list, and its ownership bit is
    // cleared so that the next write copies it first.
    if (checkpointsBuilder_ == null) {
      checkpoints_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
    } else {
      checkpointsBuilder_.clear();
    }
    if (nextLogPositionBuilder_ == null) {
      nextLogPosition_ = null;
    } else {
      nextLogPositionBuilder_.clear();
    }
    // Presence is cleared after either branch, so hasNextLogPosition reports false even if the
    // value lived in a field builder.
    bitField0_ = (bitField0_ & ~0x00000002);
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      oBSOLETECheckpointFileDescriptors_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.clear();
    }
    if (oBSOLETELsnBuilder_ == null) {
      oBSOLETELsn_ = null;
    } else {
      oBSOLETELsnBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      oBSOLETECheckpointHeader_ = null;
    } else {
      oBSOLETECheckpointHeaderBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    // The boolean and int fields have no builder form; they go back to false and 0, and their bits
    // 0x20 and 0x40 are cleared.
    oBSOLETEAllRequestedStateContained_ = false;
    bitField0_ = (bitField0_ & ~0x00000020);
    oBSOLETECheckpointChecksum_ = 0;
    bitField0_ = (bitField0_ & ~0x00000040);
    return this;
  }

  /**
   * Returns the same descriptor as the static getDescriptor.
   */
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return DBREPLICATION.internal_static_db_GetStateResponse_descriptor;
  }

  /**
   * Returns the message type's shared default instance, which mergeFrom recognizes by identity and
   * skips.
   */
  @Override
  public DBREPLICATION$GetStateResponse getDefaultInstanceForType() {
    return DBREPLICATION$GetStateResponse.getDefaultInstance();
  }

  /**
   * Builds through buildPartial, then asks the result whether it is initialized and throws the
   * base builder's uninitialized-message exception if it is not.
   */
  @Override
  public DBREPLICATION$GetStateResponse build() {
    DBREPLICATION$GetStateResponse result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Copies every field into a new message. Repeated fields are always copied, while singular
   * fields are copied only when their presence bit is set. Builder bits are then renumbered for
   * the message: for example, a builder with bits 0x42 (nextLogPosition and the checksum set)
   * yields a message with bits 0x11.
   */
  @Override
  public DBREPLICATION$GetStateResponse buildPartial() {
    DBREPLICATION$GetStateResponse result = new DBREPLICATION$GetStateResponse(this);
    // Presence is read from this snapshot, while the list steps below clear ownership bits in the
    // live field.
    int from_bitField0_ = bitField0_;
    // The message numbers only its optional fields, so the builder's bits are remapped
    int to_bitField0_ = 0;
    // The owned list is wrapped as unmodifiable and its bit is cleared. The built message and this
    // builder then share one list, and the next builder write copies it, leaving the built message
    // unchanged.
    if (checkpointsBuilder_ == null) {
      if (((bitField0_ & 0x00000001) != 0)) {
        checkpoints_ = java.util.Collections.unmodifiableList(checkpoints_);
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.checkpoints_ = checkpoints_;
    } else {
      // With a field builder live, it produces the list from its own elements and builders.
      result.checkpoints_ = checkpointsBuilder_.build();
    }
    // A value here is copied only when bit 0x2 is set; otherwise the message's nextLogPosition_ is
    // not assigned.
    if (((from_bitField0_ & 0x00000002) != 0)) {
      if (nextLogPositionBuilder_ == null) {
        result.nextLogPosition_ = nextLogPosition_;
      } else {
        result.nextLogPosition_ = nextLogPositionBuilder_.build();
      }
      // Builder bit 0x2 becomes message bit 0x1.
      to_bitField0_ |= 0x00000001;
    }
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      if (((bitField0_ & 0x00000004) != 0)) {
        oBSOLETECheckpointFileDescriptors_ = java.util.Collections.unmodifiableList(oBSOLETECheckpointFileDescriptors_);
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.oBSOLETECheckpointFileDescriptors_ = oBSOLETECheckpointFileDescriptors_;
    } else {
      result.oBSOLETECheckpointFileDescriptors_ = oBSOLETECheckpointFileDescriptorsBuilder_.build();
    }
    if (((from_bitField0_ & 0x00000008) != 0)) {
      if (oBSOLETELsnBuilder_ == null) {
        result.oBSOLETELsn_ = oBSOLETELsn_;
      } else {
        result.oBSOLETELsn_ = oBSOLETELsnBuilder_.build();
      }
      // Builder bit 0x8 becomes message bit 0x2.
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000010) != 0)) {
      if (oBSOLETECheckpointHeaderBuilder_ == null) {
        result.oBSOLETECheckpointHeader_ = oBSOLETECheckpointHeader_;
      } else {
        result.oBSOLETECheckpointHeader_ = oBSOLETECheckpointHeaderBuilder_.build();
      }
      // Builder bit 0x10 becomes message bit 0x4.
      to_bitField0_ |= 0x00000004;
    }
    // The scalars follow the same pattern: builder bit 0x20 becomes message bit 0x8, and builder
    // bit 0x40 becomes message bit 0x10.
    if (((from_bitField0_ & 0x00000020) != 0)) {
      result.oBSOLETEAllRequestedStateContained_ = oBSOLETEAllRequestedStateContained_;
      to_bitField0_ |= 0x00000008;
    }
    if (((from_bitField0_ & 0x00000040) != 0)) {
      result.oBSOLETECheckpointChecksum_ = oBSOLETECheckpointChecksum_;
      to_bitField0_ |= 0x00000010;
    }
    result.bitField0_ = to_bitField0_;
    // Tells the base builder that a message was produced, which resets its change tracking so that
    // later edits are reported to a parent again.
    onBuilt();
    return result;
  }

  /**
   * Casts the base builder's copy back to this builder type.
   */
  @Override
  public DBREPLICATION$GetStateResponse$Builder clone() {
    return (DBREPLICATION$GetStateResponse$Builder) super.clone();
  }
  /**
   * This and the following reflective overrides only narrow the return type to this builder. The
   * real work is done in the base class, which uses the field accessor table.
   */
  @Override
  public DBREPLICATION$GetStateResponse$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (DBREPLICATION$GetStateResponse$Builder) super.setField(field, value);
  }
  @Override
  public DBREPLICATION$GetStateResponse$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (DBREPLICATION$GetStateResponse$Builder) super.clearField(field);
  }
  @Override
  public DBREPLICATION$GetStateResponse$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (DBREPLICATION$GetStateResponse$Builder) super.clearOneof(oneof);
  }
  /**
   * The index refers to a position in the repeated field that the descriptor names.
   */
  @Override
  public DBREPLICATION$GetStateResponse$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (DBREPLICATION$GetStateResponse$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public DBREPLICATION$GetStateResponse$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (DBREPLICATION$GetStateResponse$Builder) super.addRepeatedField(field, value);
  }
  /**
   * If the other message is a GetStateResponse, the typed merge below handles it. Any other
   * message goes to the base class's reflective, field-by-field merge.
   */
  @Override
  public DBREPLICATION$GetStateResponse$Builder mergeFrom(com.google.protobuf.Message other) {
    if (other instanceof DBREPLICATION$GetStateResponse) {
      return mergeFrom((DBREPLICATION$GetStateResponse)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Folds another message into this builder. Repeated fields are appended, singular message fields
   * are merged recursively, and the boolean and int are overwritten wherever the other message has
   * them set. Unknown fields are merged last.
   */
  public DBREPLICATION$GetStateResponse$Builder mergeFrom(DBREPLICATION$GetStateResponse other) {
    // The default instance carries no fields, so merging it would change nothing. The identity
    // check returns early without firing onChanged.
    if (other == DBREPLICATION$GetStateResponse.getDefaultInstance()) return this;
    if (checkpointsBuilder_ == null) {
      // An empty incoming list contributes nothing, and the local list and its bit are left as
      // they are.
      if (!other.checkpoints_.isEmpty()) {
        // When the local list is empty, the other message's list is adopted by reference and the
        // bit is cleared. For example, adopting [a, b] and then calling addCheckpoints(c) first
        // copies the list, giving [a, b, c] without touching the other message.
        if (checkpoints_.isEmpty()) {
          checkpoints_ = other.checkpoints_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          // Otherwise the local list is made private first, so the append never writes into a list
          // shared with a built message.
          ensureCheckpointsIsMutable();
          checkpoints_.addAll(other.checkpoints_);
        }
        onChanged();
      }
    } else {
      if (!other.checkpoints_.isEmpty()) {
        // An empty field builder is disposed and replaced by the adopted plain list. It is
        // recreated at once only when alwaysUseFieldBuilders is set; otherwise it stays null until
        // requested.
        if (checkpointsBuilder_.isEmpty()) {
          checkpointsBuilder_.dispose();
          checkpointsBuilder_ = null;
          checkpoints_ = other.checkpoints_;
          bitField0_ = (bitField0_ & ~0x00000001);
          checkpointsBuilder_ = 
            DBREPLICATION$GetStateResponse.alwaysUseFieldBuilders ?
               getCheckpointsFieldBuilder() : null;
        } else {
          // A non-empty field builder appends the incoming messages as new elements.
          checkpointsBuilder_.addAllMessages(other.checkpoints_);
        }
      }
    }
    // Merging, rather than replacing, keeps local sub-fields that the incoming nextLogPosition
    // does not set.
    if (other.hasNextLogPosition()) {
      mergeNextLogPosition(other.getNextLogPosition());
    }
    // Same adopt-or-append steps as for checkpoints, this time with ownership bit 0x4.
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      if (!other.oBSOLETECheckpointFileDescriptors_.isEmpty()) {
        if (oBSOLETECheckpointFileDescriptors_.isEmpty()) {
          oBSOLETECheckpointFileDescriptors_ = other.oBSOLETECheckpointFileDescriptors_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureOBSOLETECheckpointFileDescriptorsIsMutable();
          oBSOLETECheckpointFileDescriptors_.addAll(other.oBSOLETECheckpointFileDescriptors_);
        }
        onChanged();
      }
    } else {
      if (!other.oBSOLETECheckpointFileDescriptors_.isEmpty()) {
        if (oBSOLETECheckpointFileDescriptorsBuilder_.isEmpty()) {
          oBSOLETECheckpointFileDescriptorsBuilder_.dispose();
          oBSOLETECheckpointFileDescriptorsBuilder_ = null;
          oBSOLETECheckpointFileDescriptors_ = other.oBSOLETECheckpointFileDescriptors_;
          bitField0_ = (bitField0_ & ~0x00000004);
          oBSOLETECheckpointFileDescriptorsBuilder_ = 
            DBREPLICATION$GetStateResponse.alwaysUseFieldBuilders ?
               getOBSOLETECheckpointFileDescriptorsFieldBuilder() : null;
        } else {
          oBSOLETECheckpointFileDescriptorsBuilder_.addAllMessages(other.oBSOLETECheckpointFileDescriptors_);
        }
      }
    }
    // Both singular message fields are merged recursively, like nextLogPosition.
    if (other.hasOBSOLETELsn()) {
      mergeOBSOLETELsn(other.getOBSOLETELsn());
    }
    if (other.hasOBSOLETECheckpointHeader()) {
      mergeOBSOLETECheckpointHeader(other.getOBSOLETECheckpointHeader());
    }
    // Scalars are replaced when the other message marks them present, even if the value there is
    // false or 0, because presence comes from its bit and not from the value.
    if (other.hasOBSOLETEAllRequestedStateContained()) {
      setOBSOLETEAllRequestedStateContained(other.getOBSOLETEAllRequestedStateContained());
    }
    if (other.hasOBSOLETECheckpointChecksum()) {
      setOBSOLETECheckpointChecksum(other.getOBSOLETECheckpointChecksum());
    }
    // Unknown fields from the other message are added to this builder's unknown-field set, so they
    // survive a later build.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * Always reports true, whatever the fields hold; the builder itself checks no fields here.
   */
  public final boolean isInitialized() {
    return true;
  }

  /**
   * Parses one whole message from the stream and merges it into this builder. On a parse error,
   * the part that was read is still merged in the finally block before the exception propagates.
   * If the error wraps an IOException, unwrapIOException rethrows that cause; otherwise it
   * rethrows the parse exception itself.
   */
  @Override
  public DBREPLICATION$GetStateResponse$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    DBREPLICATION$GetStateResponse parsedMessage = null;
    try {
      parsedMessage = (DBREPLICATION$GetStateResponse) DBREPLICATION$GetStateResponse.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // The partially read message is kept so the finally block can merge it before the rethrow.
      parsedMessage = (DBREPLICATION$GetStateResponse) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      // parsedMessage stays null if parsing failed with an exception other than
      // InvalidProtocolBufferException. In that case nothing is merged and the builder is left as
      // it was.
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  // One bit per field, set while the field holds a value or, for lists, owns a mutable copy
  private int bitField0_;

  /**
   * Starts as the shared immutable empty list. While bit 0x1 is clear the list may be shared and
   * must be copied before a write. It becomes null once checkpointsBuilder_ takes over.
   */
  private java.util.List<com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor> checkpoints_ =
    java.util.Collections.emptyList();
  /**
   * Copy-on-write guard: when bit 0x1 is clear, the list is copied into a new ArrayList that this
   * builder owns, and the bit is set. When the bit is already set, the list is left as it is, so
   * repeated writes copy at most once.
   */
  private void ensureCheckpointsIsMutable() {
    if (!((bitField0_ & 0x00000001) != 0)) {
      checkpoints_ = new java.util.ArrayList<com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor>(checkpoints_);
      bitField0_ |= 0x00000001;
     }
  }

  /**
   * Null until getCheckpointsFieldBuilder creates it. From then on it holds the list and every
   * checkpoints accessor delegates to it.
   */
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptorOrBuilder> checkpointsBuilder_;

  /**
   * Callers get a read-only view, so they cannot bypass the copy-on-write bit.
   */
  @Override
  public java.util.List<com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor> getCheckpointsList() {
    if (checkpointsBuilder_ == null) {
      return java.util.Collections.unmodifiableList(checkpoints_);
    } else {
      return checkpointsBuilder_.getMessageList();
    }
  }
  @Override
  public int getCheckpointsCount() {
    if (checkpointsBuilder_ == null) {
      return checkpoints_.size();
    } else {
      return checkpointsBuilder_.getCount();
    }
  }
  /**
   * An index out of range throws from the list or from the field builder; nothing here checks it.
   */
  @Override
  public com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor getCheckpoints(int index) {
    if (checkpointsBuilder_ == null) {
      return checkpoints_.get(index);
    } else {
      return checkpointsBuilder_.getMessage(index);
    }
  }
  /**
   * Null is rejected before the copy on the plain-list path, so a null argument leaves the list
   * unchanged. An out-of-range index throws from List.set after the copy.
   */
  public DBREPLICATION$GetStateResponse$Builder setCheckpoints(
      int index, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor value) {
    if (checkpointsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureCheckpointsIsMutable();
      checkpoints_.set(index, value);
      onChanged();
    } else {
      checkpointsBuilder_.setMessage(index, value);
    }
    return this;
  }
  /**
   * The given builder is built at this moment, so later edits to it do not reach this list.
   */
  public DBREPLICATION$GetStateResponse$Builder setCheckpoints(
      int index, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder builderForValue) {
    if (checkpointsBuilder_ == null) {
      ensureCheckpointsIsMutable();
      checkpoints_.set(index, builderForValue.build());
      onChanged();
    } else {
      checkpointsBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * Appends to the end, copying a shared list first.
   */
  public DBREPLICATION$GetStateResponse$Builder addCheckpoints(com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor value) {
    if (checkpointsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureCheckpointsIsMutable();
      checkpoints_.add(value);
      onChanged();
    } else {
      checkpointsBuilder_.addMessage(value);
    }
    return this;
  }
  /**
   * Inserts at the given position and shifts later elements up by one; the index may equal the
   * current size.
   */
  public DBREPLICATION$GetStateResponse$Builder addCheckpoints(
      int index, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor value) {
    if (checkpointsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureCheckpointsIsMutable();
      checkpoints_.add(index, value);
      onChanged();
    } else {
      checkpointsBuilder_.addMessage(index, value);
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder addCheckpoints(
      com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder builderForValue) {
    if (checkpointsBuilder_ == null) {
      ensureCheckpointsIsMutable();
      checkpoints_.add(builderForValue.build());
      onChanged();
    } else {
      checkpointsBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder addCheckpoints(
      int index, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder builderForValue) {
    if (checkpointsBuilder_ == null) {
      ensureCheckpointsIsMutable();
      checkpoints_.add(index, builderForValue.build());
      onChanged();
    } else {
      checkpointsBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * Makes the list private, then passes every element of the iterable to the library's addAll
   * helper, which appends them to the list.
   */
  public DBREPLICATION$GetStateResponse$Builder addAllCheckpoints(
      Iterable<? extends com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor> values) {
    if (checkpointsBuilder_ == null) {
      ensureCheckpointsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, checkpoints_);
      onChanged();
    } else {
      checkpointsBuilder_.addAllMessages(values);
    }
    return this;
  }
  /**
   * Drops back to the shared empty list rather than emptying it in place, so a list already handed
   * to a built message is never altered.
   */
  public DBREPLICATION$GetStateResponse$Builder clearCheckpoints() {
    if (checkpointsBuilder_ == null) {
      checkpoints_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
    } else {
      checkpointsBuilder_.clear();
    }
    return this;
  }
  /**
   * Removes the element at the index, copying a shared list first so built messages keep their
   * elements.
   */
  public DBREPLICATION$GetStateResponse$Builder removeCheckpoints(int index) {
    if (checkpointsBuilder_ == null) {
      ensureCheckpointsIsMutable();
      checkpoints_.remove(index);
      onChanged();
    } else {
      checkpointsBuilder_.remove(index);
    }
    return this;
  }
  /**
   * Switches checkpoints to field-builder storage for good and returns the live element builder.
   * Edits made through it appear in the next build.
   */
  public com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder getCheckpointsBuilder(
      int index) {
    return getCheckpointsFieldBuilder().getBuilder(index);
  }
  /**
   * Returns the stored message itself on the plain-list path, or a builder-or-message view from
   * the field builder.
   */
  @Override
  public com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptorOrBuilder getCheckpointsOrBuilder(
      int index) {
    if (checkpointsBuilder_ == null) {
      return checkpoints_.get(index);  } else {
      return checkpointsBuilder_.getMessageOrBuilder(index);
    }
  }
  @Override
  public java.util.List<? extends com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptorOrBuilder> 
       getCheckpointsOrBuilderList() {
    if (checkpointsBuilder_ != null) {
      return checkpointsBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(checkpoints_);
    }
  }
  /**
   * Appends a new element holding the default CheckpointDescriptor and returns its builder for
   * filling in place.
   */
  public com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder addCheckpointsBuilder() {
    return getCheckpointsFieldBuilder().addBuilder(
        com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor.getDefaultInstance());
  }
  /**
   * Inserts the default element at the index instead of at the end.
   */
  public com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder addCheckpointsBuilder(
      int index) {
    return getCheckpointsFieldBuilder().addBuilder(
        index, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder> 
       getCheckpointsBuilderList() {
    return getCheckpointsFieldBuilder().getBuilderList();
  }
  /**
   * Created on first use. The current list and its ownership bit are handed over, so the field
   * builder knows whether it must copy before writing, and isClean tells it whether this builder
   * is clean.
   */
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptorOrBuilder> 
      getCheckpointsFieldBuilder() {
    if (checkpointsBuilder_ == null) {
      checkpointsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder, com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptorOrBuilder>(
              checkpoints_,
              ((bitField0_ & 0x00000001) != 0),
              getParentForChildren(),
              isClean());
      // Nulling the plain list leaves the field builder as the only holder; every accessor now
      // takes its field-builder branch.
      checkpoints_ = null;
    }
    return checkpointsBuilder_;
  }

  /**
   * Null both when the field is unset and after nextLogPositionBuilder_ has taken the value; bit
   * 0x2, not this reference, says whether the field is present.
   */
  private com.peldavik.proto.DBREPLICATION$LogPosition nextLogPosition_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.DBREPLICATION$LogPosition, com.peldavik.proto.DBREPLICATION$LogPosition$Builder, com.peldavik.proto.DBREPLICATION$LogPositionOrBuilder> nextLogPositionBuilder_;
  /**
   * Presence is read from bit 0x2 alone, so a field set to the default instance still counts as
   * present.
   */
  @Override
  public boolean hasNextLogPosition() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * Never returns null: when unset, it returns the LogPosition default instance.
   */
  @Override
  public com.peldavik.proto.DBREPLICATION$LogPosition getNextLogPosition() {
    if (nextLogPositionBuilder_ == null) {
      return nextLogPosition_ == null ? com.peldavik.proto.DBREPLICATION$LogPosition.getDefaultInstance() : nextLogPosition_;
    } else {
      return nextLogPositionBuilder_.getMessage();
    }
  }
  /**
   * Replaces the whole value and marks it present. Null is rejected on the plain path before
   * anything changes.
   */
  public DBREPLICATION$GetStateResponse$Builder setNextLogPosition(com.peldavik.proto.DBREPLICATION$LogPosition value) {
    if (nextLogPositionBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      nextLogPosition_ = value;
      onChanged();
    } else {
      nextLogPositionBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  /**
   * Builds the given builder at once and stores the result, so later edits to that builder are not
   * seen.
   */
  public DBREPLICATION$GetStateResponse$Builder setNextLogPosition(
      com.peldavik.proto.DBREPLICATION$LogPosition$Builder builderForValue) {
    if (nextLogPositionBuilder_ == null) {
      nextLogPosition_ = builderForValue.build();
      onChanged();
    } else {
      nextLogPositionBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  /**
   * Merges only when a value is present and is not the default instance; then a fresh message
   * combining both is built. Otherwise the argument is stored as it is. For example, calling this
   * on an unset field stores the value itself and sets bit 0x2.
   */
  public DBREPLICATION$GetStateResponse$Builder mergeNextLogPosition(com.peldavik.proto.DBREPLICATION$LogPosition value) {
    if (nextLogPositionBuilder_ == null) {
      if (((bitField0_ & 0x00000002) != 0) &&
          nextLogPosition_ != null &&
          nextLogPosition_ != com.peldavik.proto.DBREPLICATION$LogPosition.getDefaultInstance()) {
        nextLogPosition_ =
          com.peldavik.proto.DBREPLICATION$LogPosition.newBuilder(nextLogPosition_).mergeFrom(value).buildPartial();
      } else {
        nextLogPosition_ = value;
      }
      onChanged();
    } else {
      nextLogPositionBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  /**
   * Clears the value through whichever storage holds it, and clears bit 0x2.
   */
  public DBREPLICATION$GetStateResponse$Builder clearNextLogPosition() {
    if (nextLogPositionBuilder_ == null) {
      nextLogPosition_ = null;
      onChanged();
    } else {
      nextLogPositionBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }
  /**
   * Marks the field present before returning, so the built message carries nextLogPosition even if
   * the caller never edits the returned builder.
   */
  public com.peldavik.proto.DBREPLICATION$LogPosition$Builder getNextLogPositionBuilder() {
    bitField0_ |= 0x00000002;
    onChanged();
    return getNextLogPositionFieldBuilder().getBuilder();
  }
  /**
   * Returns the live builder view when one exists, otherwise the stored value or the default
   * instance.
   */
  @Override
  public com.peldavik.proto.DBREPLICATION$LogPositionOrBuilder getNextLogPositionOrBuilder() {
    if (nextLogPositionBuilder_ != null) {
      return nextLogPositionBuilder_.getMessageOrBuilder();
    } else {
      return nextLogPosition_ == null ?
          com.peldavik.proto.DBREPLICATION$LogPosition.getDefaultInstance() : nextLogPosition_;
    }
  }
  /**
   * Created on first use and seeded with getNextLogPosition(), which is the default instance when
   * the field is unset. The plain field is then nulled so only the field builder holds the value.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.DBREPLICATION$LogPosition, com.peldavik.proto.DBREPLICATION$LogPosition$Builder, com.peldavik.proto.DBREPLICATION$LogPositionOrBuilder> 
      getNextLogPositionFieldBuilder() {
    if (nextLogPositionBuilder_ == null) {
      nextLogPositionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.DBREPLICATION$LogPosition, com.peldavik.proto.DBREPLICATION$LogPosition$Builder, com.peldavik.proto.DBREPLICATION$LogPositionOrBuilder>(
              getNextLogPosition(),
              getParentForChildren(),
              isClean());
      nextLogPosition_ = null;
    }
    return nextLogPositionBuilder_;
  }

  /**
   * Same shared-until-copied list scheme as checkpoints_, with ownership tracked by bit 0x4.
   */
  private java.util.List<com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor> oBSOLETECheckpointFileDescriptors_ =
    java.util.Collections.emptyList();
  /**
   * Copies the list into a builder-owned ArrayList only while bit 0x4 is clear, then sets the bit.
   */
  private void ensureOBSOLETECheckpointFileDescriptorsIsMutable() {
    if (!((bitField0_ & 0x00000004) != 0)) {
      oBSOLETECheckpointFileDescriptors_ = new java.util.ArrayList<com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor>(oBSOLETECheckpointFileDescriptors_);
      bitField0_ |= 0x00000004;
     }
  }

  /**
   * Null until getOBSOLETECheckpointFileDescriptorsFieldBuilder creates it; afterwards it holds
   * the list.
   */
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptorOrBuilder> oBSOLETECheckpointFileDescriptorsBuilder_;

  @Override
  public java.util.List<com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor> getOBSOLETECheckpointFileDescriptorsList() {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      return java.util.Collections.unmodifiableList(oBSOLETECheckpointFileDescriptors_);
    } else {
      return oBSOLETECheckpointFileDescriptorsBuilder_.getMessageList();
    }
  }
  @Override
  public int getOBSOLETECheckpointFileDescriptorsCount() {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      return oBSOLETECheckpointFileDescriptors_.size();
    } else {
      return oBSOLETECheckpointFileDescriptorsBuilder_.getCount();
    }
  }
  @Override
  public com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor getOBSOLETECheckpointFileDescriptors(int index) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      return oBSOLETECheckpointFileDescriptors_.get(index);
    } else {
      return oBSOLETECheckpointFileDescriptorsBuilder_.getMessage(index);
    }
  }
  /**
   * Null is rejected on the plain-list path before the copy; the index follows List.set rules.
   */
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETECheckpointFileDescriptors(
      int index, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor value) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.set(index, value);
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.setMessage(index, value);
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETECheckpointFileDescriptors(
      int index, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder builderForValue) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.set(index, builderForValue.build());
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * Appends to the end, copying a shared list first.
   */
  public DBREPLICATION$GetStateResponse$Builder addOBSOLETECheckpointFileDescriptors(com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor value) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.add(value);
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.addMessage(value);
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder addOBSOLETECheckpointFileDescriptors(
      int index, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor value) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.add(index, value);
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.addMessage(index, value);
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder addOBSOLETECheckpointFileDescriptors(
      com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder builderForValue) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.add(builderForValue.build());
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder addOBSOLETECheckpointFileDescriptors(
      int index, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder builderForValue) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.add(index, builderForValue.build());
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * Makes the list private, then hands every element of the iterable to the library's addAll
   * helper, which appends them.
   */
  public DBREPLICATION$GetStateResponse$Builder addAllOBSOLETECheckpointFileDescriptors(
      Iterable<? extends com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor> values) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, oBSOLETECheckpointFileDescriptors_);
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.addAllMessages(values);
    }
    return this;
  }
  /**
   * Replaces the list with the shared empty list rather than clearing in place, protecting any
   * list a built message still shares.
   */
  public DBREPLICATION$GetStateResponse$Builder clearOBSOLETECheckpointFileDescriptors() {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      oBSOLETECheckpointFileDescriptors_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.clear();
    }
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder removeOBSOLETECheckpointFileDescriptors(int index) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      ensureOBSOLETECheckpointFileDescriptorsIsMutable();
      oBSOLETECheckpointFileDescriptors_.remove(index);
      onChanged();
    } else {
      oBSOLETECheckpointFileDescriptorsBuilder_.remove(index);
    }
    return this;
  }
  /**
   * Moves this field to field-builder storage for good and returns the live element builder.
   */
  public com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder getOBSOLETECheckpointFileDescriptorsBuilder(
      int index) {
    return getOBSOLETECheckpointFileDescriptorsFieldBuilder().getBuilder(index);
  }
  @Override
  public com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptorOrBuilder getOBSOLETECheckpointFileDescriptorsOrBuilder(
      int index) {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      return oBSOLETECheckpointFileDescriptors_.get(index);  } else {
      return oBSOLETECheckpointFileDescriptorsBuilder_.getMessageOrBuilder(index);
    }
  }
  @Override
  public java.util.List<? extends com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptorOrBuilder> 
       getOBSOLETECheckpointFileDescriptorsOrBuilderList() {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ != null) {
      return oBSOLETECheckpointFileDescriptorsBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(oBSOLETECheckpointFileDescriptors_);
    }
  }
  /**
   * Appends a default CheckpointFileDescriptor and returns its builder.
   */
  public com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder addOBSOLETECheckpointFileDescriptorsBuilder() {
    return getOBSOLETECheckpointFileDescriptorsFieldBuilder().addBuilder(
        com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor.getDefaultInstance());
  }
  public com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder addOBSOLETECheckpointFileDescriptorsBuilder(
      int index) {
    return getOBSOLETECheckpointFileDescriptorsFieldBuilder().addBuilder(
        index, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder> 
       getOBSOLETECheckpointFileDescriptorsBuilderList() {
    return getOBSOLETECheckpointFileDescriptorsFieldBuilder().getBuilderList();
  }
  /**
   * Lazily hands the current list and its ownership bit 0x4 to a new RepeatedFieldBuilderV3, then
   * nulls the plain list.
   */
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptorOrBuilder> 
      getOBSOLETECheckpointFileDescriptorsFieldBuilder() {
    if (oBSOLETECheckpointFileDescriptorsBuilder_ == null) {
      oBSOLETECheckpointFileDescriptorsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor$Builder, com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptorOrBuilder>(
              oBSOLETECheckpointFileDescriptors_,
              ((bitField0_ & 0x00000004) != 0),
              getParentForChildren(),
              isClean());
      oBSOLETECheckpointFileDescriptors_ = null;
    }
    return oBSOLETECheckpointFileDescriptorsBuilder_;
  }

  /**
   * Null when unset or once oBSOLETELsnBuilder_ owns the value; presence is bit 0x8.
   */
  private com.peldavik.proto.DBDATAMODEL$LogSequenceNumber oBSOLETELsn_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.DBDATAMODEL$LogSequenceNumber, com.peldavik.proto.DBDATAMODEL$LogSequenceNumber$Builder, com.peldavik.proto.DBDATAMODEL$LogSequenceNumberOrBuilder> oBSOLETELsnBuilder_;
  @Override
  public boolean hasOBSOLETELsn() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * Returns the LogSequenceNumber default instance rather than null when unset.
   */
  @Override
  public com.peldavik.proto.DBDATAMODEL$LogSequenceNumber getOBSOLETELsn() {
    if (oBSOLETELsnBuilder_ == null) {
      return oBSOLETELsn_ == null ? com.peldavik.proto.DBDATAMODEL$LogSequenceNumber.getDefaultInstance() : oBSOLETELsn_;
    } else {
      return oBSOLETELsnBuilder_.getMessage();
    }
  }
  /**
   * Stores the value and sets bit 0x8; null is rejected on the plain path.
   */
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETELsn(com.peldavik.proto.DBDATAMODEL$LogSequenceNumber value) {
    if (oBSOLETELsnBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      oBSOLETELsn_ = value;
      onChanged();
    } else {
      oBSOLETELsnBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000008;
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETELsn(
      com.peldavik.proto.DBDATAMODEL$LogSequenceNumber$Builder builderForValue) {
    if (oBSOLETELsnBuilder_ == null) {
      oBSOLETELsn_ = builderForValue.build();
      onChanged();
    } else {
      oBSOLETELsnBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000008;
    return this;
  }
  /**
   * Merges into a present, non-default value; otherwise stores the argument directly. Bit 0x8 is
   * set either way.
   */
  public DBREPLICATION$GetStateResponse$Builder mergeOBSOLETELsn(com.peldavik.proto.DBDATAMODEL$LogSequenceNumber value) {
    if (oBSOLETELsnBuilder_ == null) {
      if (((bitField0_ & 0x00000008) != 0) &&
          oBSOLETELsn_ != null &&
          oBSOLETELsn_ != com.peldavik.proto.DBDATAMODEL$LogSequenceNumber.getDefaultInstance()) {
        oBSOLETELsn_ =
          com.peldavik.proto.DBDATAMODEL$LogSequenceNumber.newBuilder(oBSOLETELsn_).mergeFrom(value).buildPartial();
      } else {
        oBSOLETELsn_ = value;
      }
      onChanged();
    } else {
      oBSOLETELsnBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000008;
    return this;
  }
  /**
   * Clears the value through whichever storage holds it, and clears bit 0x8.
   */
  public DBREPLICATION$GetStateResponse$Builder clearOBSOLETELsn() {
    if (oBSOLETELsnBuilder_ == null) {
      oBSOLETELsn_ = null;
      onChanged();
    } else {
      oBSOLETELsnBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    return this;
  }
  /**
   * Sets bit 0x8 before returning, so the built message carries oBSOLETELsn even if the returned
   * builder is never edited.
   */
  public com.peldavik.proto.DBDATAMODEL$LogSequenceNumber$Builder getOBSOLETELsnBuilder() {
    bitField0_ |= 0x00000008;
    onChanged();
    return getOBSOLETELsnFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.DBDATAMODEL$LogSequenceNumberOrBuilder getOBSOLETELsnOrBuilder() {
    if (oBSOLETELsnBuilder_ != null) {
      return oBSOLETELsnBuilder_.getMessageOrBuilder();
    } else {
      return oBSOLETELsn_ == null ?
          com.peldavik.proto.DBDATAMODEL$LogSequenceNumber.getDefaultInstance() : oBSOLETELsn_;
    }
  }
  /**
   * Created on first use, seeded with the current value or the default instance; the plain field
   * is then nulled.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.DBDATAMODEL$LogSequenceNumber, com.peldavik.proto.DBDATAMODEL$LogSequenceNumber$Builder, com.peldavik.proto.DBDATAMODEL$LogSequenceNumberOrBuilder> 
      getOBSOLETELsnFieldBuilder() {
    if (oBSOLETELsnBuilder_ == null) {
      oBSOLETELsnBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.DBDATAMODEL$LogSequenceNumber, com.peldavik.proto.DBDATAMODEL$LogSequenceNumber$Builder, com.peldavik.proto.DBDATAMODEL$LogSequenceNumberOrBuilder>(
              getOBSOLETELsn(),
              getParentForChildren(),
              isClean());
      oBSOLETELsn_ = null;
    }
    return oBSOLETELsnBuilder_;
  }

  /**
   * Null when unset or once oBSOLETECheckpointHeaderBuilder_ owns the value; presence is bit 0x10.
   */
  private com.peldavik.proto.DBDATAMODEL$CheckpointHeader oBSOLETECheckpointHeader_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.DBDATAMODEL$CheckpointHeader, com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Builder, com.peldavik.proto.DBDATAMODEL$CheckpointHeaderOrBuilder> oBSOLETECheckpointHeaderBuilder_;
  @Override
  public boolean hasOBSOLETECheckpointHeader() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * Returns the CheckpointHeader default instance rather than null when unset.
   */
  @Override
  public com.peldavik.proto.DBDATAMODEL$CheckpointHeader getOBSOLETECheckpointHeader() {
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      return oBSOLETECheckpointHeader_ == null ? com.peldavik.proto.DBDATAMODEL$CheckpointHeader.getDefaultInstance() : oBSOLETECheckpointHeader_;
    } else {
      return oBSOLETECheckpointHeaderBuilder_.getMessage();
    }
  }
  /**
   * Stores the value and sets bit 0x10; null is rejected on the plain path.
   */
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETECheckpointHeader(com.peldavik.proto.DBDATAMODEL$CheckpointHeader value) {
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      oBSOLETECheckpointHeader_ = value;
      onChanged();
    } else {
      oBSOLETECheckpointHeaderBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETECheckpointHeader(
      com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Builder builderForValue) {
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      oBSOLETECheckpointHeader_ = builderForValue.build();
      onChanged();
    } else {
      oBSOLETECheckpointHeaderBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  /**
   * Merges into a present, non-default header; otherwise stores the argument as it is. Bit 0x10 is
   * set either way.
   */
  public DBREPLICATION$GetStateResponse$Builder mergeOBSOLETECheckpointHeader(com.peldavik.proto.DBDATAMODEL$CheckpointHeader value) {
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      if (((bitField0_ & 0x00000010) != 0) &&
          oBSOLETECheckpointHeader_ != null &&
          oBSOLETECheckpointHeader_ != com.peldavik.proto.DBDATAMODEL$CheckpointHeader.getDefaultInstance()) {
        oBSOLETECheckpointHeader_ =
          com.peldavik.proto.DBDATAMODEL$CheckpointHeader.newBuilder(oBSOLETECheckpointHeader_).mergeFrom(value).buildPartial();
      } else {
        oBSOLETECheckpointHeader_ = value;
      }
      onChanged();
    } else {
      oBSOLETECheckpointHeaderBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  /**
   * Clears the value through whichever storage holds it, and clears bit 0x10.
   */
  public DBREPLICATION$GetStateResponse$Builder clearOBSOLETECheckpointHeader() {
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      oBSOLETECheckpointHeader_ = null;
      onChanged();
    } else {
      oBSOLETECheckpointHeaderBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }
  /**
   * Marks the header present before handing out the live builder, so an untouched builder still
   * yields a default header in the message.
   */
  public com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Builder getOBSOLETECheckpointHeaderBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getOBSOLETECheckpointHeaderFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.DBDATAMODEL$CheckpointHeaderOrBuilder getOBSOLETECheckpointHeaderOrBuilder() {
    if (oBSOLETECheckpointHeaderBuilder_ != null) {
      return oBSOLETECheckpointHeaderBuilder_.getMessageOrBuilder();
    } else {
      return oBSOLETECheckpointHeader_ == null ?
          com.peldavik.proto.DBDATAMODEL$CheckpointHeader.getDefaultInstance() : oBSOLETECheckpointHeader_;
    }
  }
  /**
   * Created on first use, seeded with the current header or the default instance; the plain field
   * is then nulled.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.DBDATAMODEL$CheckpointHeader, com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Builder, com.peldavik.proto.DBDATAMODEL$CheckpointHeaderOrBuilder> 
      getOBSOLETECheckpointHeaderFieldBuilder() {
    if (oBSOLETECheckpointHeaderBuilder_ == null) {
      oBSOLETECheckpointHeaderBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.DBDATAMODEL$CheckpointHeader, com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Builder, com.peldavik.proto.DBDATAMODEL$CheckpointHeaderOrBuilder>(
              getOBSOLETECheckpointHeader(),
              getParentForChildren(),
              isClean());
      oBSOLETECheckpointHeader_ = null;
    }
    return oBSOLETECheckpointHeaderBuilder_;
  }

  /**
   * Stored directly, with no builder form. Bit 0x20 tells an explicit false apart from unset, and
   * buildPartial copies the value only when that bit is set.
   */
  private boolean oBSOLETEAllRequestedStateContained_ ;
  @Override
  public boolean hasOBSOLETEAllRequestedStateContained() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  @Override
  public boolean getOBSOLETEAllRequestedStateContained() {
    return oBSOLETEAllRequestedStateContained_;
  }
  /**
   * Sets bit 0x20 even when value is false, so the built message reports the field as present.
   */
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETEAllRequestedStateContained(boolean value) {
    bitField0_ |= 0x00000020;
    oBSOLETEAllRequestedStateContained_ = value;
    onChanged();
    return this;
  }
  /**
   * Clears bit 0x20 and resets the value to false.
   */
  public DBREPLICATION$GetStateResponse$Builder clearOBSOLETEAllRequestedStateContained() {
    bitField0_ = (bitField0_ & ~0x00000020);
    oBSOLETEAllRequestedStateContained_ = false;
    onChanged();
    return this;
  }

  /**
   * Plain int with presence in bit 0x40; an explicit 0 still counts as set.
   */
  private int oBSOLETECheckpointChecksum_ ;
  @Override
  public boolean hasOBSOLETECheckpointChecksum() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  @Override
  public int getOBSOLETECheckpointChecksum() {
    return oBSOLETECheckpointChecksum_;
  }
  /**
   * Sets bit 0x40 whatever the value, so setOBSOLETECheckpointChecksum(0) makes
   * hasOBSOLETECheckpointChecksum return true.
   */
  public DBREPLICATION$GetStateResponse$Builder setOBSOLETECheckpointChecksum(int value) {
    bitField0_ |= 0x00000040;
    oBSOLETECheckpointChecksum_ = value;
    onChanged();
    return this;
  }
  /**
   * Clears bit 0x40 and resets the value to 0.
   */
  public DBREPLICATION$GetStateResponse$Builder clearOBSOLETECheckpointChecksum() {
    bitField0_ = (bitField0_ & ~0x00000040);
    oBSOLETECheckpointChecksum_ = 0;
    onChanged();
    return this;
  }
  /**
   * Replaces the whole unknown-field set through the base builder.
   */
  @Override
  public final DBREPLICATION$GetStateResponse$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  /**
   * Combines the given unknown fields with those already held, through the base builder; typed
   * mergeFrom uses this for the other message's unknown fields.
   */
  @Override
  public final DBREPLICATION$GetStateResponse$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }


  // @@protoc_insertion_point(builder_scope:db.GetStateResponse)
}
