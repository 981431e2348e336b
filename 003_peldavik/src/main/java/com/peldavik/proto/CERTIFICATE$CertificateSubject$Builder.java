/*
 * Builds a CertificateSubject message from three repeated fields: service types kept as their wire
 * numbers, host strings, and DelegationSubject messages. Each list starts as a shared immutable
 * empty list, and a bit in bitField0_ marks when this builder owns a private mutable copy, so the
 * first write copies and later writes go in place. buildPartial hands the current lists to the new
 * message, freezing owned ones and clearing their bits so the next edit copies again. The subject
 * list can instead be moved into a RepeatedFieldBuilderV3, after which every subject method routes
 * through that builder and restrictToSubjects_ is null.
 */
package com.peldavik.proto;

/**
 * Protobuf type {@code peldavik.dir.CertificateSubject}
 */
public final  class CERTIFICATE$CertificateSubject$Builder extends
    com.google.protobuf.GeneratedMessageV3.Builder<CERTIFICATE$CertificateSubject$Builder> implements
    com.peldavik.proto.CERTIFICATE$CertificateSubjectOrBuilder {
  /**
   * Returns the same descriptor as getDescriptorForType, as a static so the schema can be read
   * without a builder instance.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return CERTIFICATE.internal_static_peldavik_dir_CertificateSubject_descriptor;
  }

  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is initialized on first use, binding the message and builder classes so
    // the reflective setField, clearField and repeated-field calls below resolve to this class's
    // typed methods.
    return CERTIFICATE.internal_static_peldavik_dir_CertificateSubject_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.CERTIFICATE$CertificateSubject.class, com.peldavik.proto.CERTIFICATE$CertificateSubject$Builder.class);
  }

  // Construct using com.peldavik.proto.CERTIFICATE$CertificateSubject$Builder
  CERTIFICATE$CertificateSubject$Builder() {
    // Runs after field initializers, so restrictToSubjects_ already holds the empty list that a
    // forced field builder would take over.
    maybeForceBuilderInitialization();
  }

  CERTIFICATE$CertificateSubject$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    // When GeneratedAccess.alwaysUseFieldBuilders is true the subject list is moved into a field
    // builder at once, so restrictToSubjects_ is null from construction on; otherwise the field
    // builder is created only when a nested builder is first requested.
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getRestrictToSubjectsFieldBuilder();
    }
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder clear() {
    super.clear();
    // Lists are swapped for the shared empty list rather than cleared in place, because the
    // current list may already be held by a built message; dropping the ownership bit makes the
    // next write allocate a fresh copy.
    serviceType_ = java.util.Collections.emptyList();
    bitField0_ = (bitField0_ & ~0x00000001);
    restrictToHosts_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    // An existing field builder is cleared and kept, so subject access keeps going through it and
    // restrictToSubjects_ stays null.
    if (restrictToSubjectsBuilder_ == null) {
      restrictToSubjects_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
    } else {
      restrictToSubjectsBuilder_.clear();
    }
    return this;
  }

  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return CERTIFICATE.internal_static_peldavik_dir_CertificateSubject_descriptor;
  }

  @Override
  public com.peldavik.proto.CERTIFICATE$CertificateSubject getDefaultInstanceForType() {
    return com.peldavik.proto.CERTIFICATE$CertificateSubject.getDefaultInstance();
  }

  @Override
  public com.peldavik.proto.CERTIFICATE$CertificateSubject build() {
    com.peldavik.proto.CERTIFICATE$CertificateSubject result = buildPartial();
    // Fails only when the built message reports itself uninitialized; otherwise the result is the
    // same object buildPartial returned.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public com.peldavik.proto.CERTIFICATE$CertificateSubject buildPartial() {
    // The message constructor receives this builder; the three list fields are then assigned
    // directly below.
    com.peldavik.proto.CERTIFICATE$CertificateSubject result = new com.peldavik.proto.CERTIFICATE$CertificateSubject(this);
    int from_bitField0_ = bitField0_;
    // An owned list is wrapped unmodifiable and its bit cleared, so message and builder share one
    // frozen list. Example: after addServiceType(METADATA_SERVICE) the list is [1] with bit 1 set;
    // buildPartial freezes [1] and clears the bit; a following addServiceType(STORAGE_SERVICE)
    // copies to a new [1, 2] while the message keeps [1].
    if (((bitField0_ & 0x00000001) != 0)) {
      serviceType_ = java.util.Collections.unmodifiableList(serviceType_);
      bitField0_ = (bitField0_ & ~0x00000001);
    }
    result.serviceType_ = serviceType_;
    if (((bitField0_ & 0x00000002) != 0)) {
      // The same freeze-and-share step for hosts, using the lazy list's own read-only view.
      restrictToHosts_ = restrictToHosts_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000002);
    }
    result.restrictToHosts_ = restrictToHosts_;
    // With no field builder the plain list is frozen like the others; with one, its build()
    // produces the message list from its stored messages and nested builders.
    if (restrictToSubjectsBuilder_ == null) {
      if (((bitField0_ & 0x00000004) != 0)) {
        restrictToSubjects_ = java.util.Collections.unmodifiableList(restrictToSubjects_);
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.restrictToSubjects_ = restrictToSubjects_;
    } else {
      result.restrictToSubjects_ = restrictToSubjectsBuilder_.build();
    }
    // Signals the base builder that a message was built from the current state, after all fields
    // of the result are set.
    onBuilt();
    return result;
  }

  @Override
  public CERTIFICATE$CertificateSubject$Builder clone() {
    return (CERTIFICATE$CertificateSubject$Builder) super.clone();
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    // This and the four overrides after it only narrow the return type to this builder, so
    // reflective calls can be chained without casts.
    return (CERTIFICATE$CertificateSubject$Builder) super.setField(field, value);
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (CERTIFICATE$CertificateSubject$Builder) super.clearField(field);
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (CERTIFICATE$CertificateSubject$Builder) super.clearOneof(oneof);
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (CERTIFICATE$CertificateSubject$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return (CERTIFICATE$CertificateSubject$Builder) super.addRepeatedField(field, value);
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder mergeFrom(com.google.protobuf.Message other) {
    // A CertificateSubject takes the typed merge below; any other message type goes to the base
    // class's reflective merge.
    if (other instanceof com.peldavik.proto.CERTIFICATE$CertificateSubject) {
      return mergeFrom((com.peldavik.proto.CERTIFICATE$CertificateSubject)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public CERTIFICATE$CertificateSubject$Builder mergeFrom(com.peldavik.proto.CERTIFICATE$CertificateSubject other) {
    // Identity test against the default singleton: merging it changes nothing and skips onChanged.
    if (other == com.peldavik.proto.CERTIFICATE$CertificateSubject.getDefaultInstance()) return this;
    // Repeated fields append and never replace. Example: this builder holds [1], other holds [2,
    // 3], the result is [1, 2, 3].
    if (!other.serviceType_.isEmpty()) {
      // If this list is empty, the other message's list is adopted by reference and the bit
      // cleared, so no copy is made until a later write calls ensureServiceTypeIsMutable;
      // otherwise one copy is made and the other list appended.
      if (serviceType_.isEmpty()) {
        serviceType_ = other.serviceType_;
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        ensureServiceTypeIsMutable();
        serviceType_.addAll(other.serviceType_);
      }
      onChanged();
    }
    if (!other.restrictToHosts_.isEmpty()) {
      if (restrictToHosts_.isEmpty()) {
        restrictToHosts_ = other.restrictToHosts_;
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        ensureRestrictToHostsIsMutable();
        restrictToHosts_.addAll(other.restrictToHosts_);
      }
      onChanged();
    }
    // Subjects follow the same adopt-or-append rule, but must respect whichever storage is active.
    if (restrictToSubjectsBuilder_ == null) {
      if (!other.restrictToSubjects_.isEmpty()) {
        if (restrictToSubjects_.isEmpty()) {
          restrictToSubjects_ = other.restrictToSubjects_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureRestrictToSubjectsIsMutable();
          restrictToSubjects_.addAll(other.restrictToSubjects_);
        }
        onChanged();
      }
    } else {
      if (!other.restrictToSubjects_.isEmpty()) {
        // An empty field builder is disposed and the other list adopted by reference as the plain
        // list, the same zero-copy path; a field builder is recreated only when
        // alwaysUseFieldBuilders forces it, so restrictToSubjectsBuilder_ may be null afterwards.
        if (restrictToSubjectsBuilder_.isEmpty()) {
          restrictToSubjectsBuilder_.dispose();
          restrictToSubjectsBuilder_ = null;
          restrictToSubjects_ = other.restrictToSubjects_;
          bitField0_ = (bitField0_ & ~0x00000004);
          restrictToSubjectsBuilder_ =
            GeneratedAccess.alwaysUseFieldBuilders ?
               getRestrictToSubjectsFieldBuilder() : null;
        } else {
          // A field builder that already holds elements appends the other messages after them.
          restrictToSubjectsBuilder_.addAllMessages(other.restrictToSubjects_);
        }
      }
    }
    // Unknown fields are merged too, and onChanged runs even when only unknown fields came from
    // the other message.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  public final boolean isInitialized() {
    // Always reports true: this builder checks no fields for presence.
    return true;
  }

  @Override
  public CERTIFICATE$CertificateSubject$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry) {
    try {
      com.peldavik.proto.CERTIFICATE$CertificateSubject parsedMessage = null;
      try {
        // The whole input is parsed into a separate message first and merged afterwards, so this
        // builder is touched only once per call.
        parsedMessage = (com.peldavik.proto.CERTIFICATE$CertificateSubject) com.peldavik.proto.CERTIFICATE$CertificateSubject.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On a parse error the partly read message carried by the exception is kept, and the
        // finally block merges it before the unwrapped IOException propagates; fields read before
        // the failure therefore stay in this builder.
        parsedMessage = (com.peldavik.proto.CERTIFICATE$CertificateSubject) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged, letting a checked IOException leave a method
      // that declares no throws clause.
      throw sneakyThrow(thrown);
    }
  }
  /**
   * Bit 0x1 covers service types, 0x2 hosts, 0x4 subjects; a set bit means the matching list is a
   * private mutable copy this builder may write into.
   */
  private int bitField0_;

  /**
   * Holds enum wire numbers rather than constants; getters convert through
   * CertificateSubject.serviceType_converter_ on every read.
   */
  private java.util.List<Integer> serviceType_ =
    java.util.Collections.emptyList();
  private void ensureServiceTypeIsMutable() {
    // Copies only when the bit is clear, so a run of adds costs one copy; the copy is an
    // ArrayList, which setServiceType and the add methods can write into.
    if (!((bitField0_ & 0x00000001) != 0)) {
      serviceType_ = new java.util.ArrayList<Integer>(serviceType_);
      bitField0_ |= 0x00000001;
     }
  }
  @Override
  public java.util.List<com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType> getServiceTypeList() {
    // Wraps the current list with the converter so each element comes back as a ServiceType when
    // accessed.
    return new com.google.protobuf.Internal.ListAdapter<
        Integer, com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType>(serviceType_, com.peldavik.proto.CERTIFICATE$CertificateSubject.serviceType_converter_);
  }
  @Override
  public int getServiceTypeCount() {
    return serviceType_.size();
  }
  @Override
  public com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType getServiceType(int index) {
    return com.peldavik.proto.CERTIFICATE$CertificateSubject.serviceType_converter_.convert(serviceType_.get(index));
  }
  public CERTIFICATE$CertificateSubject$Builder setServiceType(
      int index, com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType value) {
    // Null is rejected before ensureServiceTypeIsMutable, so a failed call leaves the list and its
    // bit unchanged.
    if (value == null) {
      throw new NullPointerException();
    }
    ensureServiceTypeIsMutable();
    // Stores value.getNumber(); an index outside the list throws from List.set after the copy has
    // been made.
    serviceType_.set(index, value.getNumber());
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addServiceType(com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureServiceTypeIsMutable();
    serviceType_.add(value.getNumber());
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addAllServiceType(
      Iterable<? extends com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType> values) {
    // A null element throws from getNumber after earlier elements were added and the bit set;
    // onChanged is then skipped.
    ensureServiceTypeIsMutable();
    for (com.peldavik.proto.CERTIFICATE$CertificateSubject$ServiceType value : values) {
      serviceType_.add(value.getNumber());
    }
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder clearServiceType() {
    // Replaced with the shared empty list instead of cleared in place, since a built message may
    // hold the current list.
    serviceType_ = java.util.Collections.emptyList();
    bitField0_ = (bitField0_ & ~0x00000001);
    onChanged();
    return this;
  }

  /**
   * Each host can be held as a String or a ByteString, and conversions between them happen on
   * access.
   */
  private com.google.protobuf.LazyStringList restrictToHosts_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  private void ensureRestrictToHostsIsMutable() {
    if (!((bitField0_ & 0x00000002) != 0)) {
      // The copy is a new LazyStringArrayList, which set and add below can write into.
      restrictToHosts_ = new com.google.protobuf.LazyStringArrayList(restrictToHosts_);
      bitField0_ |= 0x00000002;
     }
  }
  @Override
  public com.google.protobuf.ProtocolStringList
      getRestrictToHostsList() {
    // Read-only view, so callers cannot change the builder's hosts without going through the
    // setters.
    return restrictToHosts_.getUnmodifiableView();
  }
  @Override
  public int getRestrictToHostsCount() {
    return restrictToHosts_.size();
  }
  @Override
  public String getRestrictToHosts(int index) {
    return restrictToHosts_.get(index);
  }
  @Override
  public com.google.protobuf.ByteString
      getRestrictToHostsBytes(int index) {
    // Returns the element as bytes, whether it was added as a String or through
    // addRestrictToHostsBytes.
    return restrictToHosts_.getByteString(index);
  }
  public CERTIFICATE$CertificateSubject$Builder setRestrictToHosts(
      int index, String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRestrictToHostsIsMutable();
    restrictToHosts_.set(index, value);
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addRestrictToHosts(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRestrictToHostsIsMutable();
    restrictToHosts_.add(value);
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addAllRestrictToHosts(
      Iterable<String> values) {
    ensureRestrictToHostsIsMutable();
    // Delegates to the library helper, which appends every element of values to the owned list.
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
        values, restrictToHosts_);
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder clearRestrictToHosts() {
    // Same shared-empty reset as clearServiceType, for the same reason.
    restrictToHosts_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    onChanged();
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addRestrictToHostsBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRestrictToHostsIsMutable();
    // The bytes are stored as given; getRestrictToHosts converts them to a String when read.
    restrictToHosts_.add(value);
    onChanged();
    return this;
  }

  /**
   * Used only while restrictToSubjectsBuilder_ is null; getRestrictToSubjectsFieldBuilder sets it
   * to null once the field builder takes over.
   */
  private java.util.List<com.peldavik.proto.CERTIFICATE$DelegationSubject> restrictToSubjects_ =
    java.util.Collections.emptyList();
  private void ensureRestrictToSubjectsIsMutable() {
    if (!((bitField0_ & 0x00000004) != 0)) {
      restrictToSubjects_ = new java.util.ArrayList<com.peldavik.proto.CERTIFICATE$DelegationSubject>(restrictToSubjects_);
      bitField0_ |= 0x00000004;
     }
  }

  /**
   * Once created, it owns the subject elements, including nested builders; each subject method
   * branches on whether it exists.
   */
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.CERTIFICATE$DelegationSubject, com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder, com.peldavik.proto.CERTIFICATE$DelegationSubjectOrBuilder> restrictToSubjectsBuilder_;

  @Override
  public java.util.List<com.peldavik.proto.CERTIFICATE$DelegationSubject> getRestrictToSubjectsList() {
    // Both branches give read-only lists, so callers must use the setters to change subjects.
    if (restrictToSubjectsBuilder_ == null) {
      return java.util.Collections.unmodifiableList(restrictToSubjects_);
    } else {
      return restrictToSubjectsBuilder_.getMessageList();
    }
  }
  @Override
  public int getRestrictToSubjectsCount() {
    if (restrictToSubjectsBuilder_ == null) {
      return restrictToSubjects_.size();
    } else {
      return restrictToSubjectsBuilder_.getCount();
    }
  }
  @Override
  public com.peldavik.proto.CERTIFICATE$DelegationSubject getRestrictToSubjects(int index) {
    if (restrictToSubjectsBuilder_ == null) {
      return restrictToSubjects_.get(index);
    } else {
      return restrictToSubjectsBuilder_.getMessage(index);
    }
  }
  public CERTIFICATE$CertificateSubject$Builder setRestrictToSubjects(
      int index, com.peldavik.proto.CERTIFICATE$DelegationSubject value) {
    if (restrictToSubjectsBuilder_ == null) {
      // Null is checked here only in the plain-list branch; the field-builder branch passes value
      // straight to setMessage.
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRestrictToSubjectsIsMutable();
      restrictToSubjects_.set(index, value);
      onChanged();
    } else {
      restrictToSubjectsBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder setRestrictToSubjects(
      int index, com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder builderForValue) {
    if (restrictToSubjectsBuilder_ == null) {
      ensureRestrictToSubjectsIsMutable();
      // The given builder is built immediately, so later edits to builderForValue do not reach the
      // stored element.
      restrictToSubjects_.set(index, builderForValue.build());
      onChanged();
    } else {
      restrictToSubjectsBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addRestrictToSubjects(com.peldavik.proto.CERTIFICATE$DelegationSubject value) {
    if (restrictToSubjectsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRestrictToSubjectsIsMutable();
      restrictToSubjects_.add(value);
      onChanged();
    } else {
      restrictToSubjectsBuilder_.addMessage(value);
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addRestrictToSubjects(
      int index, com.peldavik.proto.CERTIFICATE$DelegationSubject value) {
    if (restrictToSubjectsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRestrictToSubjectsIsMutable();
      restrictToSubjects_.add(index, value);
      onChanged();
    } else {
      restrictToSubjectsBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addRestrictToSubjects(
      com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder builderForValue) {
    if (restrictToSubjectsBuilder_ == null) {
      ensureRestrictToSubjectsIsMutable();
      restrictToSubjects_.add(builderForValue.build());
      onChanged();
    } else {
      restrictToSubjectsBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addRestrictToSubjects(
      int index, com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder builderForValue) {
    if (restrictToSubjectsBuilder_ == null) {
      ensureRestrictToSubjectsIsMutable();
      restrictToSubjects_.add(index, builderForValue.build());
      onChanged();
    } else {
      restrictToSubjectsBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder addAllRestrictToSubjects(
      Iterable<? extends com.peldavik.proto.CERTIFICATE$DelegationSubject> values) {
    if (restrictToSubjectsBuilder_ == null) {
      ensureRestrictToSubjectsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, restrictToSubjects_);
      onChanged();
    } else {
      restrictToSubjectsBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder clearRestrictToSubjects() {
    // In the plain branch the list is swapped for the shared empty one; a field builder is cleared
    // and kept.
    if (restrictToSubjectsBuilder_ == null) {
      restrictToSubjects_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
    } else {
      restrictToSubjectsBuilder_.clear();
    }
    return this;
  }
  public CERTIFICATE$CertificateSubject$Builder removeRestrictToSubjects(int index) {
    if (restrictToSubjectsBuilder_ == null) {
      ensureRestrictToSubjectsIsMutable();
      // Copies first if needed, then removes; an index outside the list throws from List.remove.
      restrictToSubjects_.remove(index);
      onChanged();
    } else {
      restrictToSubjectsBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder getRestrictToSubjectsBuilder(
      int index) {
    // Forces the field builder into existence, so from here on subject access goes through it.
    return getRestrictToSubjectsFieldBuilder().getBuilder(index);
  }
  @Override
  public com.peldavik.proto.CERTIFICATE$DelegationSubjectOrBuilder getRestrictToSubjectsOrBuilder(
      int index) {
    if (restrictToSubjectsBuilder_ == null) {
      return restrictToSubjects_.get(index);  } else {
      return restrictToSubjectsBuilder_.getMessageOrBuilder(index);
    }
  }
  @Override
  public java.util.List<? extends com.peldavik.proto.CERTIFICATE$DelegationSubjectOrBuilder> 
       getRestrictToSubjectsOrBuilderList() {
    if (restrictToSubjectsBuilder_ != null) {
      return restrictToSubjectsBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(restrictToSubjects_);
    }
  }
  public com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder addRestrictToSubjectsBuilder() {
    // Appends a builder seeded from the default DelegationSubject and returns it; its later edits
    // are picked up when this message is built.
    return getRestrictToSubjectsFieldBuilder().addBuilder(
        com.peldavik.proto.CERTIFICATE$DelegationSubject.getDefaultInstance());
  }
  public com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder addRestrictToSubjectsBuilder(
      int index) {
    return getRestrictToSubjectsFieldBuilder().addBuilder(
        index, com.peldavik.proto.CERTIFICATE$DelegationSubject.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder> 
       getRestrictToSubjectsBuilderList() {
    return getRestrictToSubjectsFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.CERTIFICATE$DelegationSubject, com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder, com.peldavik.proto.CERTIFICATE$DelegationSubjectOrBuilder> 
      getRestrictToSubjectsFieldBuilder() {
    if (restrictToSubjectsBuilder_ == null) {
      // The field builder starts from the current list, told via bit 0x4 whether that list is
      // already a private copy. Example: after two addRestrictToSubjects calls the bit is set and
      // both entries pass over as owned; after a merge that adopted another message's list the bit
      // is clear, so that list is treated as shared.
      restrictToSubjectsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.CERTIFICATE$DelegationSubject, com.peldavik.proto.CERTIFICATE$DelegationSubject$Builder, com.peldavik.proto.CERTIFICATE$DelegationSubjectOrBuilder>(
              restrictToSubjects_,
              ((bitField0_ & 0x00000004) != 0),
              getParentForChildren(),
              isClean());
      // Nulling the plain list ensures nothing reads or writes the elements that the field builder
      // now owns.
      restrictToSubjects_ = null;
    }
    return restrictToSubjectsBuilder_;
  }

  @Override
  public final CERTIFICATE$CertificateSubject$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    // Overrides only narrow the return type to this builder.
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final CERTIFICATE$CertificateSubject$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased at run time, so no ClassCastException occurs and the
    // throwable leaves as-is; the RuntimeException return is never reached and only lets call
    // sites write throw sneakyThrow(thrown).
    throw (T) thrown;
  }
}
