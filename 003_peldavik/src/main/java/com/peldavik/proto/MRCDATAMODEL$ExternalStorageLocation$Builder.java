/*
 * Assembles an ExternalStorageLocation message from two optional fields: a protocol stored as its
 * enum number, and a nested PeldavikLocation message. bitField0_ records which of the two fields
 * the caller has set, and buildPartial copies both the values and those bits into a new message.
 * The nested value is held either in peldavikLocation_ or, once getPeldavikLocationFieldBuilder
 * has run, in peldavikLocationBuilder_, so each accessor first checks which of the two holders
 * exists. Input from a stream or from another message of the same type ends up in the typed
 * mergeFrom, which copies or merges field by field.
 */
package com.peldavik.proto;

public  final class MRCDATAMODEL$ExternalStorageLocation$Builder extends
    com.google.protobuf.GeneratedMessageV3.Builder<MRCDATAMODEL$ExternalStorageLocation$Builder> implements
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocationOrBuilder {
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor;
  }

  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation.class, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Builder.class);
  }

  MRCDATAMODEL$ExternalStorageLocation$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCDATAMODEL$ExternalStorageLocation$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    // When field builders are forced, the nested builder is created up front, and from then on
    // peldavikLocation_ stays null.
    if (com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation.alwaysUseFieldBuilders) {
      getPeldavikLocationFieldBuilder();
    }
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder clear() {
    super.clear();
    // Resetting protocol to 1 matches the field initializer, so a cleared builder reads back
    // PELDAVIK while hasProtocol() is false.
    protocol_ = 1;
    bitField0_ = (bitField0_ & ~0x00000001);
    // The nested value is cleared in whichever holder currently owns it; an existing field builder
    // is kept, so later reads and writes still go through it.
    if (peldavikLocationBuilder_ == null) {
      peldavikLocation_ = null;
    } else {
      peldavikLocationBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }

  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor;
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation getDefaultInstanceForType() {
    return com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation.getDefaultInstance();
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation build() {
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation result = buildPartial();
    // The only difference from buildPartial is this check, which throws instead of returning a
    // message that reports itself uninitialized.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation buildPartial() {
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation result = new com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    // protocol_ is copied at the next step whether or not its bit is set, but the bit is copied
    // only when set; a fresh builder yields a message with protocol number 1 and bitField0_ 0.
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    result.protocol_ = protocol_;
    // When bit 0x2 is clear, the result's location field is not assigned here, so an unset or
    // cleared location never reaches the message.
    if (((from_bitField0_ & 0x00000002) != 0)) {
      if (peldavikLocationBuilder_ == null) {
        result.peldavikLocation_ = peldavikLocation_;
      } else {
        // With a field builder present, its build() produces the nested message, which picks up
        // any edits made through getPeldavikLocationBuilder().
        result.peldavikLocation_ = peldavikLocationBuilder_.build();
      }
      to_bitField0_ |= 0x00000002;
    }
    // For example, with the protocol and the location both set, 0x1 | 0x2 gives 0x3 on the result.
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder clone() {
    return (MRCDATAMODEL$ExternalStorageLocation$Builder) super.clone();
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (MRCDATAMODEL$ExternalStorageLocation$Builder) super.setField(field, value);
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (MRCDATAMODEL$ExternalStorageLocation$Builder) super.clearField(field);
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (MRCDATAMODEL$ExternalStorageLocation$Builder) super.clearOneof(oneof);
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (MRCDATAMODEL$ExternalStorageLocation$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (MRCDATAMODEL$ExternalStorageLocation$Builder) super.addRepeatedField(field, value);
  }
  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder mergeFrom(com.google.protobuf.Message other) {
    // A message of this exact type takes the typed field-by-field merge; any other message falls
    // back to the superclass's descriptor-based merge.
    if (other instanceof com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation) {
      return mergeFrom((com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCDATAMODEL$ExternalStorageLocation$Builder mergeFrom(com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation other) {
    // Merging the default instance returns at once by identity, without touching unknown fields or
    // calling onChanged.
    if (other == com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation.getDefaultInstance()) return this;
    if (other.hasProtocol()) {
      // The scalar protocol from the other message overwrites this one, while the location on the
      // next step is merged into the existing one rather than replacing it.
      setProtocol(other.getProtocol());
    }
    if (other.hasPeldavikLocation()) {
      mergePeldavikLocation(other.getPeldavikLocation());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * Returns true unconditionally; this builder checks no field before reporting itself complete.
   */
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public MRCDATAMODEL$ExternalStorageLocation$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation parsedMessage = null;
    try {
      // If parsing fails, the finally block still merges whatever the exception carries as the
      // unfinished message, so fields read before the error remain in this builder, and the error
      // is then rethrown.
      parsedMessage = com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      parsedMessage = (com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  // bit 0x1: protocol is set, bit 0x2: peldavik location is set
  private int bitField0_;

  /**
   * The value 1 is the number of PELDAVIK, the only Protocol constant.
   */
  private int protocol_ = 1;
  @Override
  public boolean hasProtocol() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol getProtocol() {
    // valueOf returns null for any number other than 1, so an unknown stored number such as 7
    // reads back as PELDAVIK instead of null.
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol result = com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol.valueOf(protocol_);
    return result == null ? com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol.PELDAVIK : result;
  }
  public MRCDATAMODEL$ExternalStorageLocation$Builder setProtocol(com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$Protocol value) {
    // Rejecting null before any state changes leaves both the bit and the value untouched when the
    // call fails.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    protocol_ = value.getNumber();
    onChanged();
    return this;
  }
  public MRCDATAMODEL$ExternalStorageLocation$Builder clearProtocol() {
    bitField0_ = (bitField0_ & ~0x00000001);
    protocol_ = 1;
    onChanged();
    return this;
  }

  private com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation peldavikLocation_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder> peldavikLocationBuilder_;
  @Override
  public boolean hasPeldavikLocation() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation getPeldavikLocation() {
    // Never returns null: an unset location reads back as the default instance.
    if (peldavikLocationBuilder_ == null) {
      return peldavikLocation_ == null ? com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance() : peldavikLocation_;
    } else {
      return peldavikLocationBuilder_.getMessage();
    }
  }
  public MRCDATAMODEL$ExternalStorageLocation$Builder setPeldavikLocation(com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation value) {
    // The null check runs only on the direct path; once a field builder exists, the value goes
    // straight to its setMessage.
    if (peldavikLocationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      peldavikLocation_ = value;
      onChanged();
    } else {
      peldavikLocationBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  public MRCDATAMODEL$ExternalStorageLocation$Builder setPeldavikLocation(
      com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder builderForValue) {
    if (peldavikLocationBuilder_ == null) {
      // The given builder is built right away, so changes made to builderForValue afterwards do
      // not reach this field.
      peldavikLocation_ = builderForValue.build();
      onChanged();
    } else {
      peldavikLocationBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  public MRCDATAMODEL$ExternalStorageLocation$Builder mergePeldavikLocation(com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation value) {
    if (peldavikLocationBuilder_ == null) {
      // A real merge happens only when a non-default location is already set; otherwise the
      // incoming value is stored as is, e.g. merging into an empty builder just keeps value.
      if (((bitField0_ & 0x00000002) != 0) &&
          peldavikLocation_ != null &&
          peldavikLocation_ != com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance()) {
        peldavikLocation_ =
          com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.newBuilder(peldavikLocation_).mergeFrom(value).buildPartial();
      } else {
        peldavikLocation_ = value;
      }
      onChanged();
    } else {
      // With a field builder present, the incoming fields are merged into the nested builder's
      // current state.
      peldavikLocationBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  public MRCDATAMODEL$ExternalStorageLocation$Builder clearPeldavikLocation() {
    // Both holders are emptied in the same way as in clear(), and the has-bit is dropped
    // afterwards on either path.
    if (peldavikLocationBuilder_ == null) {
      peldavikLocation_ = null;
      onChanged();
    } else {
      peldavikLocationBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder getPeldavikLocationBuilder() {
    // Asking for the nested builder marks the field as set even if the caller never changes it, so
    // hasPeldavikLocation() becomes true.
    bitField0_ |= 0x00000002;
    onChanged();
    return getPeldavikLocationFieldBuilder().getBuilder();
  }
  @Override
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder getPeldavikLocationOrBuilder() {
    // When the field builder exists, its live view is returned, which avoids building a message
    // just to read it.
    if (peldavikLocationBuilder_ != null) {
      return peldavikLocationBuilder_.getMessageOrBuilder();
    } else {
      return peldavikLocation_ == null ?
          com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance() : peldavikLocation_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder> 
      getPeldavikLocationFieldBuilder() {
    // Created lazily on first use and then kept; isClean() and the parent are handed over so
    // changes in the nested builder can be reported upward.
    if (peldavikLocationBuilder_ == null) {
      peldavikLocationBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder>(
              getPeldavikLocation(),
              getParentForChildren(),
              isClean());
      // Once the field builder exists it owns the value, and every read and write must go through
      // it. getPeldavikLocation() is evaluated as a constructor argument before this line, so the
      // current value is handed over before the field is nulled.
      peldavikLocation_ = null;
    }
    return peldavikLocationBuilder_;
  }
  @Override
  public final MRCDATAMODEL$ExternalStorageLocation$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    // Overridden only to return this builder's own type for call chaining.
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final MRCDATAMODEL$ExternalStorageLocation$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
