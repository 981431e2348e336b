/*
 * Collects the contents of a GetGlobalConfigurationResponse message and turns them into an
 * immutable message through build or buildPartial. The message has two singular nested messages
 * with presence (failure domains and system configuration) and seven repeated message lists. Each
 * field runs in one of two modes. In plain mode it holds a value or list directly. In
 * field-builder mode a protobuf field builder, created lazily by its get...FieldBuilder method,
 * holds the data, the plain field is nulled, and the accessors route through the field builder.
 * The shared int bitField0_ records presence for the singular fields and, for the lists, whether
 * this builder owns a private mutable copy, so lists can be shared with built or merged messages
 * and copied only on the next write.
 */
package com.peldavik.proto;

/**
 * Bits of bitField0_ used here: 0x1 (failureDomains) and 0x40 (systemConfiguration) mark presence
 * of the two singular messages. The list bits mark that the plain list is a private ArrayList this
 * builder may change in place: 0x2 tenantDomain, 0x4 volumeConfiguration, 0x8 userConfiguration,
 * 0x10 quotaPool, 0x20 ruleDescriptor, 0x80 exports and 0x100 virtualIps. A clear list bit means
 * the list may be shared with a built message, another message or Collections.emptyList, and must
 * be copied before any write.
 */
public final class CONFIGURATION$GetGlobalConfigurationResponse$Builder extends
    com.google.protobuf.GeneratedMessageV3.Builder<
        CONFIGURATION$GetGlobalConfigurationResponse$Builder> implements
    CONFIGURATION$GetGlobalConfigurationResponseOrBuilder {
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The static lookup and getDescriptorForType return the same descriptor object held by
    // CONFIGURATION, so reflection over the class and over an instance sees one schema.
    return com.peldavik.proto.CONFIGURATION.internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_descriptor;
  }

  @java.lang.Override
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table drives the reflective setField, clearField and addRepeatedField calls
    // below. ensureFieldAccessorsInitialized binds the table to the message and builder classes on
    // first use.
    return com.peldavik.proto.CONFIGURATION.internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse.class, com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse$Builder.class);
  }

  /**
   * Starts with both singular fields null, the seven lists set to the shared empty list and
   * bitField0_ at zero, then applies the eager field-builder switch.
   */
  CONFIGURATION$GetGlobalConfigurationResponse$Builder() {
    maybeForceBuilderInitialization();
  }

  CONFIGURATION$GetGlobalConfigurationResponse$Builder(
      Object parent) {
    // The parent is passed through GeneratedAccess.parent before the superclass stores it. Change
    // notifications raised by onChanged in this builder go to that stored parent.
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    // When the alwaysUseFieldBuilders switch is on, the nine get...FieldBuilder calls move each
    // field into field-builder mode at construction, so the plain-value paths are skipped from the
    // start. When it is off, field builders appear lazily on first request.
    if (GeneratedAccess
            .alwaysUseFieldBuilders) {
      getFailureDomainsFieldBuilder();
      getTenantDomainFieldBuilder();
      getVolumeConfigurationFieldBuilder();
      getUserConfigurationFieldBuilder();
      getQuotaPoolFieldBuilder();
      getRuleDescriptorFieldBuilder();
      getSystemConfigurationFieldBuilder();
      getExportsFieldBuilder();
      getVirtualIpsFieldBuilder();
    }
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clear() {
    // Resets the state kept by the base class, including unknown fields, before the fields
    // declared here are reset.
    super.clear();
    // A singular field is reset in whichever mode it is in. Presence bit 0x1 is cleared afterwards
    // in both modes, so hasFailureDomains reports false even while a field builder exists.
    if (failureDomainsBuilder_ == null) {
      failureDomains_ = null;
    } else {
      failureDomainsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000001);
    if (tenantDomainBuilder_ == null) {
      // Reassigning the shared empty list and dropping bit 0x2 together keep the rule that a clear
      // bit means an unowned list. The next add then copies into a fresh ArrayList instead of
      // writing to the immutable empty list.
      tenantDomain_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000002);
    } else {
      // In field-builder mode the field builder empties itself and bit 0x2 is left alone. The
      // plain list and its ownership bit are not consulted while the field builder exists.
      tenantDomainBuilder_.clear();
    }
    if (volumeConfigurationBuilder_ == null) {
      // Volume configurations follow the same reset as tenant domains, with ownership bit 0x4.
      volumeConfiguration_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
    } else {
      volumeConfigurationBuilder_.clear();
    }
    if (userConfigurationBuilder_ == null) {
      // User configurations reset the same way, dropping ownership bit 0x8 in plain mode.
      userConfiguration_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
    } else {
      userConfigurationBuilder_.clear();
    }
    if (quotaPoolBuilder_ == null) {
      // Quota pools, ownership bit 0x10.
      quotaPool_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000010);
    } else {
      quotaPoolBuilder_.clear();
    }
    if (ruleDescriptorBuilder_ == null) {
      // Rule descriptors, ownership bit 0x20.
      ruleDescriptor_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000020);
    } else {
      ruleDescriptorBuilder_.clear();
    }
    if (systemConfigurationBuilder_ == null) {
      systemConfiguration_ = null;
    } else {
      systemConfigurationBuilder_.clear();
    }
    // Bit 0x40 is cleared after the system configuration is reset in either mode, matching the
    // failure-domain handling above.
    bitField0_ = (bitField0_ & ~0x00000040);
    if (exportsBuilder_ == null) {
      // Exports (bit 0x80) and, below, virtual IP groups (bit 0x100) complete the list resets.
      exports_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000080);
    } else {
      exportsBuilder_.clear();
    }
    if (virtualIpsBuilder_ == null) {
      virtualIps_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000100);
    } else {
      virtualIpsBuilder_.clear();
    }
    return this;
  }

  @java.lang.Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.CONFIGURATION.internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_descriptor;
  }

  @java.lang.Override
  public com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse getDefaultInstanceForType() {
    // Returns the shared empty message of this type. mergeFrom recognises this instance by
    // identity and skips it.
    return com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse.getDefaultInstance();
  }

  @java.lang.Override
  public com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse build() {
    // build delegates to buildPartial and then asks the finished message whether it is
    // initialized. A false answer raises the exception made by newUninitializedMessageException,
    // after the list-freezing side effects of buildPartial have already happened.
    com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @java.lang.Override
  public com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse buildPartial() {
    // The new message receives this builder through its constructor. The fields declared here are
    // then copied into it one by one.
    com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse result = new com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse(this);
    // The snapshot is read for the two singular presence bits, while the list branches below clear
    // their own ownership bits in bitField0_ as they go.
    int from_bitField0_ = bitField0_;
    // Message presence bits are packed differently from the builder's: failureDomains becomes 0x1
    // and systemConfiguration 0x2. For example, builder bits 0x41 give 0x3, 0x40 alone gives 0x2,
    // and 0x1 alone gives 0x1.
    int to_bitField0_ = 0;
    // Without bit 0x1 the result's failureDomains_ is not assigned here, so an unset field stays
    // unset even if a field builder still holds a message.
    if (((from_bitField0_ & 0x00000001) != 0)) {
      if (failureDomainsBuilder_ == null) {
        result.failureDomains_ = failureDomains_;
      } else {
        // In field-builder mode the nested builder is built on the spot. Later edits to that
        // nested builder do not reach this result.
        result.failureDomains_ = failureDomainsBuilder_.build();
      }
      to_bitField0_ |= 0x00000001;
    }
    // Freezing step: an owned list is wrapped read-only and its bit cleared, so the message and
    // this builder share one list. The next write here copies it through
    // ensureTenantDomainIsMutable. Without clearing the bit, that next add would hit the read-only
    // wrapper and throw UnsupportedOperationException. An unowned list is already shared and is
    // passed on unchanged.
    if (tenantDomainBuilder_ == null) {
      if (((bitField0_ & 0x00000002) != 0)) {
        tenantDomain_ = java.util.Collections.unmodifiableList(tenantDomain_);
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      result.tenantDomain_ = tenantDomain_;
    } else {
      // The repeated field builder builds its elements into a list for the message. The plain list
      // stays null in this mode.
      result.tenantDomain_ = tenantDomainBuilder_.build();
    }
    // Volume configurations follow the same freeze-and-share rule, with bit 0x4 marking the owned
    // list.
    if (volumeConfigurationBuilder_ == null) {
      if (((bitField0_ & 0x00000004) != 0)) {
        volumeConfiguration_ = java.util.Collections.unmodifiableList(volumeConfiguration_);
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.volumeConfiguration_ = volumeConfiguration_;
    } else {
      result.volumeConfiguration_ = volumeConfigurationBuilder_.build();
    }
    // User configurations use bit 0x8. After this branch, a later addUserConfiguration copies the
    // now-shared list before appending.
    if (userConfigurationBuilder_ == null) {
      if (((bitField0_ & 0x00000008) != 0)) {
        userConfiguration_ = java.util.Collections.unmodifiableList(userConfiguration_);
        bitField0_ = (bitField0_ & ~0x00000008);
      }
      result.userConfiguration_ = userConfiguration_;
    } else {
      result.userConfiguration_ = userConfigurationBuilder_.build();
    }
    // Quota pools use bit 0x10 the same way. Two buildPartial calls with no edits in between hand
    // out the same read-only list instance, because the second call finds the bit already clear.
    if (quotaPoolBuilder_ == null) {
      if (((bitField0_ & 0x00000010) != 0)) {
        quotaPool_ = java.util.Collections.unmodifiableList(quotaPool_);
        bitField0_ = (bitField0_ & ~0x00000010);
      }
      result.quotaPool_ = quotaPool_;
    } else {
      result.quotaPool_ = quotaPoolBuilder_.build();
    }
    // Rule descriptors use bit 0x20 and are frozen the same way.
    if (ruleDescriptorBuilder_ == null) {
      if (((bitField0_ & 0x00000020) != 0)) {
        ruleDescriptor_ = java.util.Collections.unmodifiableList(ruleDescriptor_);
        bitField0_ = (bitField0_ & ~0x00000020);
      }
      result.ruleDescriptor_ = ruleDescriptor_;
    } else {
      result.ruleDescriptor_ = ruleDescriptorBuilder_.build();
    }
    // Presence of the system configuration is read from the entry snapshot's bit 0x40 and written
    // to the message as 0x2.
    if (((from_bitField0_ & 0x00000040) != 0)) {
      if (systemConfigurationBuilder_ == null) {
        result.systemConfiguration_ = systemConfiguration_;
      } else {
        result.systemConfiguration_ = systemConfigurationBuilder_.build();
      }
      to_bitField0_ |= 0x00000002;
    }
    // Exports use bit 0x80 and virtual IP groups below use 0x100. Both follow the tenant-domain
    // freezing rule.
    if (exportsBuilder_ == null) {
      if (((bitField0_ & 0x00000080) != 0)) {
        exports_ = java.util.Collections.unmodifiableList(exports_);
        bitField0_ = (bitField0_ & ~0x00000080);
      }
      result.exports_ = exports_;
    } else {
      result.exports_ = exportsBuilder_.build();
    }
    if (virtualIpsBuilder_ == null) {
      if (((bitField0_ & 0x00000100) != 0)) {
        virtualIps_ = java.util.Collections.unmodifiableList(virtualIps_);
        bitField0_ = (bitField0_ & ~0x00000100);
      }
      result.virtualIps_ = virtualIps_;
    } else {
      result.virtualIps_ = virtualIpsBuilder_.build();
    }
    // The message's presence word is written in one assignment, after the fields have been copied.
    result.bitField0_ = to_bitField0_;
    // onBuilt tells the base class that a message was produced, which resets its change tracking
    // for parent notification.
    onBuilt();
    return result;
  }

  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clone() {
    // Copying goes through the base-class clone. The cast only narrows the return type for chained
    // calls.
    return (CONFIGURATION$GetGlobalConfigurationResponse$Builder) super.clone();
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      java.lang.Object value) {
    // This reflective setter and the ones below defer to the base class, which works through the
    // accessor table. Each override only narrows the returned type.
    return (CONFIGURATION$GetGlobalConfigurationResponse$Builder) super.setField(field, value);
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (CONFIGURATION$GetGlobalConfigurationResponse$Builder) super.clearField(field);
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (CONFIGURATION$GetGlobalConfigurationResponse$Builder) super.clearOneof(oneof);
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, java.lang.Object value) {
    return (CONFIGURATION$GetGlobalConfigurationResponse$Builder) super.setRepeatedField(field, index, value);
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      java.lang.Object value) {
    return (CONFIGURATION$GetGlobalConfigurationResponse$Builder) super.addRepeatedField(field, value);
  }
  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder mergeFrom(com.google.protobuf.Message other) {
    // A message of this exact type takes the typed merge below. Anything else falls back to the
    // base-class merge, which is driven by field descriptors.
    if (other instanceof com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse) {
      return mergeFrom((com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merge rules: a singular field present in other is merged into the current value, list elements
   * from other are appended after the existing ones, and unknown fields are combined. For example,
   * tenant domains [a, b] merged with [c] become [a, b, c]. An empty list in other leaves the
   * field untouched.
   */
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder mergeFrom(com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse other) {
    // Only the exact shared default instance returns early. Any other empty message still walks
    // every field and ends with onChanged.
    if (other == com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse.getDefaultInstance()) return this;
    // Presence decides here, not content: a failure-domain message set to its default value is
    // still merged.
    if (other.hasFailureDomains()) {
      mergeFailureDomains(other.getFailureDomains());
    }
    // Plain mode: if this builder's list is empty, the other message's list is adopted by
    // reference and bit 0x2 is cleared, so nothing is copied until this builder next writes to it.
    // Otherwise the list is made private and extended.
    if (tenantDomainBuilder_ == null) {
      if (!other.tenantDomain_.isEmpty()) {
        if (tenantDomain_.isEmpty()) {
          tenantDomain_ = other.tenantDomain_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensureTenantDomainIsMutable();
          tenantDomain_.addAll(other.tenantDomain_);
        }
        // The change notification fires only when elements were actually taken over.
        onChanged();
      }
    } else {
      // Field-builder mode: an empty field builder is discarded and the field drops back to plain
      // mode, holding the other message's list unowned. The field builder is recreated at once
      // only when alwaysUseFieldBuilders is on, and it then starts from that shared list with its
      // mutability flag false.
      if (!other.tenantDomain_.isEmpty()) {
        if (tenantDomainBuilder_.isEmpty()) {
          tenantDomainBuilder_.dispose();
          tenantDomainBuilder_ = null;
          tenantDomain_ = other.tenantDomain_;
          bitField0_ = (bitField0_ & ~0x00000002);
          tenantDomainBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getTenantDomainFieldBuilder() : null;
        } else {
          // A non-empty field builder appends the other message's elements after its own.
          tenantDomainBuilder_.addAllMessages(other.tenantDomain_);
        }
      }
    }
    // Volume configurations use the same adopt-or-append rule. Adopting clears bit 0x4, so the
    // borrowed list is copied before any write here.
    if (volumeConfigurationBuilder_ == null) {
      if (!other.volumeConfiguration_.isEmpty()) {
        if (volumeConfiguration_.isEmpty()) {
          volumeConfiguration_ = other.volumeConfiguration_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureVolumeConfigurationIsMutable();
          volumeConfiguration_.addAll(other.volumeConfiguration_);
        }
        onChanged();
      }
    } else {
      if (!other.volumeConfiguration_.isEmpty()) {
        if (volumeConfigurationBuilder_.isEmpty()) {
          volumeConfigurationBuilder_.dispose();
          volumeConfigurationBuilder_ = null;
          volumeConfiguration_ = other.volumeConfiguration_;
          bitField0_ = (bitField0_ & ~0x00000004);
          volumeConfigurationBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getVolumeConfigurationFieldBuilder() : null;
        } else {
          volumeConfigurationBuilder_.addAllMessages(other.volumeConfiguration_);
        }
      }
    }
    // User configurations: an adopted list clears bit 0x8, and a later setUserConfiguration or
    // removeUserConfiguration copies it before changing anything.
    if (userConfigurationBuilder_ == null) {
      if (!other.userConfiguration_.isEmpty()) {
        if (userConfiguration_.isEmpty()) {
          userConfiguration_ = other.userConfiguration_;
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          ensureUserConfigurationIsMutable();
          userConfiguration_.addAll(other.userConfiguration_);
        }
        onChanged();
      }
    } else {
      if (!other.userConfiguration_.isEmpty()) {
        if (userConfigurationBuilder_.isEmpty()) {
          userConfigurationBuilder_.dispose();
          userConfigurationBuilder_ = null;
          userConfiguration_ = other.userConfiguration_;
          bitField0_ = (bitField0_ & ~0x00000008);
          userConfigurationBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getUserConfigurationFieldBuilder() : null;
        } else {
          userConfigurationBuilder_.addAllMessages(other.userConfiguration_);
        }
      }
    }
    // Quota pools use the same rule with bit 0x10.
    if (quotaPoolBuilder_ == null) {
      if (!other.quotaPool_.isEmpty()) {
        if (quotaPool_.isEmpty()) {
          quotaPool_ = other.quotaPool_;
          bitField0_ = (bitField0_ & ~0x00000010);
        } else {
          ensureQuotaPoolIsMutable();
          quotaPool_.addAll(other.quotaPool_);
        }
        onChanged();
      }
    } else {
      if (!other.quotaPool_.isEmpty()) {
        if (quotaPoolBuilder_.isEmpty()) {
          // Disposing the empty quota-pool field builder is what allows the other list to be taken
          // by reference rather than appended message by message.
          quotaPoolBuilder_.dispose();
          quotaPoolBuilder_ = null;
          quotaPool_ = other.quotaPool_;
          bitField0_ = (bitField0_ & ~0x00000010);
          quotaPoolBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getQuotaPoolFieldBuilder() : null;
        } else {
          quotaPoolBuilder_.addAllMessages(other.quotaPool_);
        }
      }
    }
    // Rule descriptors use the same rule with bit 0x20.
    if (ruleDescriptorBuilder_ == null) {
      if (!other.ruleDescriptor_.isEmpty()) {
        if (ruleDescriptor_.isEmpty()) {
          ruleDescriptor_ = other.ruleDescriptor_;
          bitField0_ = (bitField0_ & ~0x00000020);
        } else {
          ensureRuleDescriptorIsMutable();
          ruleDescriptor_.addAll(other.ruleDescriptor_);
        }
        onChanged();
      }
    } else {
      if (!other.ruleDescriptor_.isEmpty()) {
        if (ruleDescriptorBuilder_.isEmpty()) {
          ruleDescriptorBuilder_.dispose();
          ruleDescriptorBuilder_ = null;
          ruleDescriptor_ = other.ruleDescriptor_;
          bitField0_ = (bitField0_ & ~0x00000020);
          ruleDescriptorBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getRuleDescriptorFieldBuilder() : null;
        } else {
          ruleDescriptorBuilder_.addAllMessages(other.ruleDescriptor_);
        }
      }
    }
    // The system configuration is merged only when other marks it present.
    // mergeSystemConfiguration also sets bit 0x40 here.
    if (other.hasSystemConfiguration()) {
      mergeSystemConfiguration(other.getSystemConfiguration());
    }
    // Exports (bit 0x80) and, below, virtual IP groups (bit 0x100) follow the same adopt-or-append
    // rule.
    if (exportsBuilder_ == null) {
      if (!other.exports_.isEmpty()) {
        if (exports_.isEmpty()) {
          exports_ = other.exports_;
          bitField0_ = (bitField0_ & ~0x00000080);
        } else {
          ensureExportsIsMutable();
          exports_.addAll(other.exports_);
        }
        onChanged();
      }
    } else {
      if (!other.exports_.isEmpty()) {
        if (exportsBuilder_.isEmpty()) {
          exportsBuilder_.dispose();
          exportsBuilder_ = null;
          exports_ = other.exports_;
          bitField0_ = (bitField0_ & ~0x00000080);
          exportsBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getExportsFieldBuilder() : null;
        } else {
          exportsBuilder_.addAllMessages(other.exports_);
        }
      }
    }
    if (virtualIpsBuilder_ == null) {
      if (!other.virtualIps_.isEmpty()) {
        if (virtualIps_.isEmpty()) {
          virtualIps_ = other.virtualIps_;
          bitField0_ = (bitField0_ & ~0x00000100);
        } else {
          ensureVirtualIpsIsMutable();
          virtualIps_.addAll(other.virtualIps_);
        }
        onChanged();
      }
    } else {
      if (!other.virtualIps_.isEmpty()) {
        if (virtualIpsBuilder_.isEmpty()) {
          virtualIpsBuilder_.dispose();
          virtualIpsBuilder_ = null;
          virtualIps_ = other.virtualIps_;
          bitField0_ = (bitField0_ & ~0x00000100);
          virtualIpsBuilder_ = 
            GeneratedAccess.alwaysUseFieldBuilders ?
               getVirtualIpsFieldBuilder() : null;
        } else {
          virtualIpsBuilder_.addAllMessages(other.virtualIps_);
        }
      }
    }
    // Unknown fields from other are merged last. The closing onChanged fires even when no declared
    // field changed.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @java.lang.Override
  public final boolean isInitialized() {
    // Reports readiness unconditionally, without walking nested messages or lists.
    return true;
  }

  @java.lang.Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    // Stream merge: the input is parsed into a separate message first and then merged, so the
    // field-by-field rules of the typed mergeFrom apply. This builder is not touched until parsing
    // ends or fails.
    com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse parsedMessage = null;
    try {
      // parsePartialFrom does not reject a message for missing required fields. The extension
      // registry is handed through to the parser.
      parsedMessage = (com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse) com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // keep whatever was parsed before the failure
      parsedMessage = (com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse) e.getUnfinishedMessage();
      // unwrapIOException returns the underlying IOException when the parse failure wrapped one,
      // otherwise the protocol exception itself, and the caller receives that.
      throw e.unwrapIOException();
    } finally {
      // The merge sits in finally, so partial content from a failed parse still lands in this
      // builder before the exception propagates. parsedMessage stays null when the unfinished
      // message is null or when another exception escaped the parser, and then nothing is merged.
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Shared by the field accessors below; the class comment lists each bit. The singular bits
   * answer "is it set", while the list bits answer "may this list be written in place", so one
   * word answers different questions per field.
   */
  private int bitField0_;

  /**
   * Plain value for failure domains. It is null when unset or once a field builder has taken over,
   * which is why readers fall back to the default instance.
   */
  private com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration failureDomains_;
  /**
   * Created on first request by getFailureDomainsFieldBuilder. Once non-null it holds the value
   * and failureDomains_ is no longer read.
   */
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration$Builder, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder> failureDomainsBuilder_;
  @java.lang.Override
  public boolean hasFailureDomains() {
    // Presence comes from bit 0x1 alone, so a field set to the default message, or opened through
    // getFailureDomainsBuilder, reports true.
    return ((bitField0_ & 0x00000001) != 0);
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration getFailureDomains() {
    if (failureDomainsBuilder_ == null) {
      // A null plain value maps to the default instance rather than to null.
      return failureDomains_ == null ? com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance() : failureDomains_;
    } else {
      return failureDomainsBuilder_.getMessage();
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setFailureDomains(com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration value) {
    // In plain mode a null value is rejected with NullPointerException before anything changes. In
    // field-builder mode the value goes to setMessage. Bit 0x1 is set afterwards in both modes.
    if (failureDomainsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      failureDomains_ = value;
      onChanged();
    } else {
      failureDomainsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000001;
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setFailureDomains(
      com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration$Builder builderForValue) {
    if (failureDomainsBuilder_ == null) {
      // The passed builder is built immediately, so later changes to builderForValue do not reach
      // this field.
      failureDomains_ = builderForValue.build();
      onChanged();
    } else {
      failureDomainsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000001;
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder mergeFailureDomains(com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration value) {
    if (failureDomainsBuilder_ == null) {
      // The new value is merged into the held one only when bit 0x1 is set and the held value is a
      // real, non-default message; otherwise value replaces it. Example: held A with field x set,
      // merged with B setting y, yields a message with both x and y. With the bit clear, B is
      // stored as is.
      if (((bitField0_ & 0x00000001) != 0) &&
          failureDomains_ != null &&
          failureDomains_ != com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance()) {
        // buildPartial keeps the merged result even if it is not fully initialized.
        failureDomains_ = com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration.newBuilder(failureDomains_).mergeFrom(value).buildPartial();
      } else {
        failureDomains_ = value;
      }
      onChanged();
    } else {
      // In field-builder mode the merge happens inside the field builder, and the presence bit is
      // set below as in plain mode.
      failureDomainsBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000001;
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearFailureDomains() {
    // Clearing drops both value and presence. In field-builder mode the field builder is reset
    // rather than discarded, so it stays in use.
    if (failureDomainsBuilder_ == null) {
      failureDomains_ = null;
      onChanged();
    } else {
      failureDomainsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration$Builder getFailureDomainsBuilder() {
    // Setting bit 0x1 before handing out the nested builder marks the field present even if the
    // caller never edits it. The call also switches failure domains into field-builder mode, and
    // no shown code leaves that mode again.
    bitField0_ |= 0x00000001;
    onChanged();
    return getFailureDomainsFieldBuilder().getBuilder();
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder getFailureDomainsOrBuilder() {
    // Reads without building: in field-builder mode it returns the field builder's live view,
    // otherwise the held message or the default instance.
    if (failureDomainsBuilder_ != null) {
      return failureDomainsBuilder_.getMessageOrBuilder();
    } else {
      return failureDomains_ == null ?
          com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance() : failureDomains_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration$Builder, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder> 
      getFailureDomainsFieldBuilder() {
    // Moves the field into field-builder mode. The current value, or the default instance, seeds
    // the field builder. getParentForChildren routes its change notifications to this builder, and
    // isClean passes this builder's clean state. The plain value is nulled afterwards so only the
    // field builder holds the data.
    if (failureDomainsBuilder_ == null) {
      failureDomainsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration$Builder, com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder>(
              getFailureDomains(),
              getParentForChildren(),
              isClean());
      failureDomains_ = null;
    }
    return failureDomainsBuilder_;
  }

  /**
   * Tenant domains in plain mode. The list starts as the shared empty list, which rejects writes,
   * hence the copy in ensureTenantDomainIsMutable.
   */
  private java.util.List<com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration> tenantDomain_ =
    java.util.Collections.emptyList();
  private void ensureTenantDomainIsMutable() {
    // Copy-on-write guard: with bit 0x2 clear, the current list is copied into a new ArrayList and
    // the bit is set. Example: after adopting a three-element list in mergeFrom, the first
    // addTenantDomain copies those three and appends a fourth, leaving the other message's list
    // unchanged.
    if (!((bitField0_ & 0x00000002) != 0)) {
      tenantDomain_ = new java.util.ArrayList<com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration>(tenantDomain_);
      bitField0_ |= 0x00000002;
     }
  }

  /**
   * Repeated field builder for tenant domains. Once it is created, the plain list is nulled and
   * every tenant-domain accessor goes through it.
   */
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfigurationOrBuilder> tenantDomainBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration> getTenantDomainList() {
    if (tenantDomainBuilder_ == null) {
      // The read-only view wraps the list held right now. After a later copy-on-write, it no
      // longer reflects this builder's edits.
      return java.util.Collections.unmodifiableList(tenantDomain_);
    } else {
      return tenantDomainBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getTenantDomainCount() {
    if (tenantDomainBuilder_ == null) {
      // Counts come from whichever mode is active, without building any message.
      return tenantDomain_.size();
    } else {
      return tenantDomainBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration getTenantDomain(int index) {
    if (tenantDomainBuilder_ == null) {
      // In plain mode the stored message is returned as is; an index outside 0..count-1 makes the
      // list throw IndexOutOfBoundsException.
      return tenantDomain_.get(index);
    } else {
      return tenantDomainBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setTenantDomain(
      int index, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration value) {
    // Replacing an element first secures a private list, so in plain mode a list shared with a
    // built message is not changed through this builder.
    if (tenantDomainBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTenantDomainIsMutable();
      tenantDomain_.set(index, value);
      onChanged();
    } else {
      tenantDomainBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setTenantDomain(
      int index, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder builderForValue) {
    // The element is built from builderForValue at call time, so later edits to that builder are
    // not seen.
    if (tenantDomainBuilder_ == null) {
      ensureTenantDomainIsMutable();
      tenantDomain_.set(index, builderForValue.build());
      onChanged();
    } else {
      tenantDomainBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addTenantDomain(com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration value) {
    // Null is refused on the plain-list path here. In field-builder mode the value is passed
    // straight to addMessage.
    if (tenantDomainBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTenantDomainIsMutable();
      tenantDomain_.add(value);
      onChanged();
    } else {
      tenantDomainBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addTenantDomain(
      int index, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration value) {
    // index may range from 0 to the current count inclusive; inserting at the count appends.
    if (tenantDomainBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTenantDomainIsMutable();
      tenantDomain_.add(index, value);
      onChanged();
    } else {
      tenantDomainBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addTenantDomain(
      com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder builderForValue) {
    if (tenantDomainBuilder_ == null) {
      ensureTenantDomainIsMutable();
      tenantDomain_.add(builderForValue.build());
      onChanged();
    } else {
      tenantDomainBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addTenantDomain(
      int index, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder builderForValue) {
    if (tenantDomainBuilder_ == null) {
      ensureTenantDomainIsMutable();
      tenantDomain_.add(index, builderForValue.build());
      onChanged();
    } else {
      tenantDomainBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllTenantDomain(
      java.lang.Iterable<? extends com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration> values) {
    // The owned list is secured once, then the protobuf helper copies the iterable's elements into
    // it in iteration order.
    if (tenantDomainBuilder_ == null) {
      ensureTenantDomainIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, tenantDomain_);
      onChanged();
    } else {
      tenantDomainBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearTenantDomain() {
    // Resetting to the shared empty list and clearing bit 0x2 restores the initial plain-mode
    // state. Field-builder mode is kept and only emptied.
    if (tenantDomainBuilder_ == null) {
      tenantDomain_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
    } else {
      tenantDomainBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeTenantDomain(int index) {
    // Removal also copies a shared list first, so removing from a list adopted in mergeFrom leaves
    // the source message intact.
    if (tenantDomainBuilder_ == null) {
      ensureTenantDomainIsMutable();
      tenantDomain_.remove(index);
      onChanged();
    } else {
      tenantDomainBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder getTenantDomainBuilder(
      int index) {
    // Requesting an element builder switches tenant domains into field-builder mode. Edits to the
    // returned builder appear in later builds.
    return getTenantDomainFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfigurationOrBuilder getTenantDomainOrBuilder(
      int index) {
    if (tenantDomainBuilder_ == null) {
      return tenantDomain_.get(index);
    } else {
      return tenantDomainBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfigurationOrBuilder>
       getTenantDomainOrBuilderList() {
    // In plain mode the message list itself serves as the or-builder list, wrapped read-only.
    if (tenantDomainBuilder_ != null) {
      return tenantDomainBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(tenantDomain_);
    }
  }
  public com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder addTenantDomainBuilder() {
    // Appends a default element and returns its builder, so the new element exists even if the
    // builder is left unedited.
    return getTenantDomainFieldBuilder().addBuilder(
        com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration.getDefaultInstance());
  }
  public com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder addTenantDomainBuilder(
      int index) {
    return getTenantDomainFieldBuilder().addBuilder(
        index, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder>
       getTenantDomainBuilderList() {
    // Returns the element builders held by the field builder, which forces field-builder mode for
    // tenant domains.
    return getTenantDomainFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfigurationOrBuilder> 
      getTenantDomainFieldBuilder() {
    // Hands the plain list to a new repeated field builder together with bit 0x2. The bit tells
    // the field builder whether the list is privately owned and may be changed in place, or is
    // shared and must be copied first. The plain list is then nulled so the field builder is its
    // only holder.
    if (tenantDomainBuilder_ == null) {
      tenantDomainBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder, com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfigurationOrBuilder>(
              tenantDomain_,
              ((bitField0_ & 0x00000002) != 0),
              getParentForChildren(),
              isClean());
      tenantDomain_ = null;
    }
    return tenantDomainBuilder_;
  }

  /**
   * Volume configurations in plain mode, owned when bit 0x4 is set.
   */
  private java.util.List<com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration> volumeConfiguration_ =
    java.util.Collections.emptyList();
  private void ensureVolumeConfigurationIsMutable() {
    // Copies on the first write after construction, clear, buildPartial or adoption in mergeFrom,
    // since each of those leaves bit 0x4 clear.
    if (!((bitField0_ & 0x00000004) != 0)) {
      volumeConfiguration_ = new java.util.ArrayList<com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration>(volumeConfiguration_);
      bitField0_ |= 0x00000004;
     }
  }

  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfigurationOrBuilder> volumeConfigurationBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration> getVolumeConfigurationList() {
    if (volumeConfigurationBuilder_ == null) {
      // The unmodifiable view stops callers from writing around the ownership bit.
      return java.util.Collections.unmodifiableList(volumeConfiguration_);
    } else {
      return volumeConfigurationBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getVolumeConfigurationCount() {
    if (volumeConfigurationBuilder_ == null) {
      // Size of whichever store is active; no messages are built to count them.
      return volumeConfiguration_.size();
    } else {
      return volumeConfigurationBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration getVolumeConfiguration(int index) {
    if (volumeConfigurationBuilder_ == null) {
      return volumeConfiguration_.get(index);
    } else {
      return volumeConfigurationBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setVolumeConfiguration(
      int index, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration value) {
    // Replacement at an existing index only: unlike add, an index equal to the count is out of
    // range.
    if (volumeConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.set(index, value);
      onChanged();
    } else {
      volumeConfigurationBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setVolumeConfiguration(
      int index, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder builderForValue) {
    if (volumeConfigurationBuilder_ == null) {
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.set(index, builderForValue.build());
      onChanged();
    } else {
      volumeConfigurationBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVolumeConfiguration(com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration value) {
    // Appends after the last element. In plain mode a null value throws before the list is copied.
    if (volumeConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.add(value);
      onChanged();
    } else {
      volumeConfigurationBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVolumeConfiguration(
      int index, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration value) {
    if (volumeConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.add(index, value);
      onChanged();
    } else {
      volumeConfigurationBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVolumeConfiguration(
      com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder builderForValue) {
    // The built element is a snapshot of builderForValue at call time.
    if (volumeConfigurationBuilder_ == null) {
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.add(builderForValue.build());
      onChanged();
    } else {
      volumeConfigurationBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVolumeConfiguration(
      int index, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder builderForValue) {
    if (volumeConfigurationBuilder_ == null) {
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.add(index, builderForValue.build());
      onChanged();
    } else {
      volumeConfigurationBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllVolumeConfiguration(
      java.lang.Iterable<? extends com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration> values) {
    // Elements are appended in iteration order after the existing ones.
    if (volumeConfigurationBuilder_ == null) {
      ensureVolumeConfigurationIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, volumeConfiguration_);
      onChanged();
    } else {
      volumeConfigurationBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearVolumeConfiguration() {
    // Clearing in field-builder mode keeps the field builder, and bit 0x4 is left untouched.
    if (volumeConfigurationBuilder_ == null) {
      volumeConfiguration_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
    } else {
      volumeConfigurationBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeVolumeConfiguration(int index) {
    // Later elements shift down by one, as with List.remove.
    if (volumeConfigurationBuilder_ == null) {
      ensureVolumeConfigurationIsMutable();
      volumeConfiguration_.remove(index);
      onChanged();
    } else {
      volumeConfigurationBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder getVolumeConfigurationBuilder(
      int index) {
    // Switches volume configurations to field-builder mode; the returned builder stays linked to
    // this field.
    return getVolumeConfigurationFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfigurationOrBuilder getVolumeConfigurationOrBuilder(
      int index) {
    if (volumeConfigurationBuilder_ == null) {
      return volumeConfiguration_.get(index);  } else {
      return volumeConfigurationBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfigurationOrBuilder>
       getVolumeConfigurationOrBuilderList() {
    if (volumeConfigurationBuilder_ != null) {
      return volumeConfigurationBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(volumeConfiguration_);
    }
  }
  public com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder addVolumeConfigurationBuilder() {
    // Adds a default element at the end, to be edited through the returned builder.
    return getVolumeConfigurationFieldBuilder().addBuilder(
        com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance());
  }
  public com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder addVolumeConfigurationBuilder(
      int index) {
    // Inserts the default element at index, shifting later ones up.
    return getVolumeConfigurationFieldBuilder().addBuilder(
        index, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder>
       getVolumeConfigurationBuilderList() {
    return getVolumeConfigurationFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfigurationOrBuilder> 
      getVolumeConfigurationFieldBuilder() {
    // Field-builder switch for volume configurations. Bit 0x4 tells the field builder whether the
    // handed-over list may be changed in place.
    if (volumeConfigurationBuilder_ == null) {
      volumeConfigurationBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration$Builder, com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfigurationOrBuilder>(
              volumeConfiguration_,
              ((bitField0_ & 0x00000004) != 0),
              getParentForChildren(),
              isClean());
      volumeConfiguration_ = null;
    }
    return volumeConfigurationBuilder_;
  }

  /**
   * User configurations in plain mode, owned when bit 0x8 is set.
   */
  private java.util.List<com.peldavik.proto.USERDATAMODEL$UserConfiguration> userConfiguration_ =
    java.util.Collections.emptyList();
  private void ensureUserConfigurationIsMutable() {
    // Called before each plain-mode write to user configurations, so a shared list is copied
    // exactly once until the bit is cleared again.
    if (!((bitField0_ & 0x00000008) != 0)) {
      userConfiguration_ = new java.util.ArrayList<com.peldavik.proto.USERDATAMODEL$UserConfiguration>(userConfiguration_);
      bitField0_ |= 0x00000008;
     }
  }

  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.USERDATAMODEL$UserConfiguration, com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder, com.peldavik.proto.USERDATAMODEL$UserConfigurationOrBuilder> userConfigurationBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.USERDATAMODEL$UserConfiguration> getUserConfigurationList() {
    // Plain mode gives an unmodifiable view; field-builder mode gives the field builder's message
    // list.
    if (userConfigurationBuilder_ == null) {
      return java.util.Collections.unmodifiableList(userConfiguration_);
    } else {
      return userConfigurationBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getUserConfigurationCount() {
    if (userConfigurationBuilder_ == null) {
      return userConfiguration_.size();
    } else {
      return userConfigurationBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.USERDATAMODEL$UserConfiguration getUserConfiguration(int index) {
    if (userConfigurationBuilder_ == null) {
      // Plain-mode reads return the stored message itself, not a copy.
      return userConfiguration_.get(index);
    } else {
      return userConfigurationBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setUserConfiguration(
      int index, com.peldavik.proto.USERDATAMODEL$UserConfiguration value) {
    // set is rejected for null before the copy-on-write step, so a failed call leaves ownership
    // unchanged.
    if (userConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureUserConfigurationIsMutable();
      userConfiguration_.set(index, value);
      onChanged();
    } else {
      userConfigurationBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setUserConfiguration(
      int index, com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder builderForValue) {
    if (userConfigurationBuilder_ == null) {
      ensureUserConfigurationIsMutable();
      userConfiguration_.set(index, builderForValue.build());
      onChanged();
    } else {
      userConfigurationBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addUserConfiguration(com.peldavik.proto.USERDATAMODEL$UserConfiguration value) {
    // Appends one element; a shared list is copied first.
    if (userConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureUserConfigurationIsMutable();
      userConfiguration_.add(value);
      onChanged();
    } else {
      userConfigurationBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addUserConfiguration(
      int index, com.peldavik.proto.USERDATAMODEL$UserConfiguration value) {
    if (userConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureUserConfigurationIsMutable();
      userConfiguration_.add(index, value);
      onChanged();
    } else {
      userConfigurationBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addUserConfiguration(
      com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder builderForValue) {
    if (userConfigurationBuilder_ == null) {
      ensureUserConfigurationIsMutable();
      userConfiguration_.add(builderForValue.build());
      onChanged();
    } else {
      userConfigurationBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addUserConfiguration(
      int index, com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder builderForValue) {
    if (userConfigurationBuilder_ == null) {
      ensureUserConfigurationIsMutable();
      userConfiguration_.add(index, builderForValue.build());
      onChanged();
    } else {
      userConfigurationBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllUserConfiguration(
      java.lang.Iterable<? extends com.peldavik.proto.USERDATAMODEL$UserConfiguration> values) {
    // Bulk variant: a shared list is copied once, then the values are appended.
    if (userConfigurationBuilder_ == null) {
      ensureUserConfigurationIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, userConfiguration_);
      onChanged();
    } else {
      userConfigurationBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearUserConfiguration() {
    // Clearing in plain mode returns to the shared empty list and clears bit 0x8.
    if (userConfigurationBuilder_ == null) {
      userConfiguration_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
    } else {
      userConfigurationBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeUserConfiguration(int index) {
    if (userConfigurationBuilder_ == null) {
      ensureUserConfigurationIsMutable();
      userConfiguration_.remove(index);
      onChanged();
    } else {
      userConfigurationBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder getUserConfigurationBuilder(
      int index) {
    // User configurations stay in field-builder mode after this, unless mergeFrom later discards
    // an empty field builder.
    return getUserConfigurationFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.USERDATAMODEL$UserConfigurationOrBuilder getUserConfigurationOrBuilder(
      int index) {
    if (userConfigurationBuilder_ == null) {
      return userConfiguration_.get(index);  } else {
      return userConfigurationBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.USERDATAMODEL$UserConfigurationOrBuilder>
       getUserConfigurationOrBuilderList() {
    if (userConfigurationBuilder_ != null) {
      return userConfigurationBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(userConfiguration_);
    }
  }
  public com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder addUserConfigurationBuilder() {
    // Adds a default user configuration at the end and returns its live builder.
    return getUserConfigurationFieldBuilder().addBuilder(
        com.peldavik.proto.USERDATAMODEL$UserConfiguration.getDefaultInstance());
  }
  public com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder addUserConfigurationBuilder(
      int index) {
    return getUserConfigurationFieldBuilder().addBuilder(
        index, com.peldavik.proto.USERDATAMODEL$UserConfiguration.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder>
       getUserConfigurationBuilderList() {
    return getUserConfigurationFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.USERDATAMODEL$UserConfiguration, com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder, com.peldavik.proto.USERDATAMODEL$UserConfigurationOrBuilder> 
      getUserConfigurationFieldBuilder() {
    // Bit 0x8 passes into the field builder as its mutability flag before userConfiguration_ is
    // nulled.
    if (userConfigurationBuilder_ == null) {
      userConfigurationBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.USERDATAMODEL$UserConfiguration, com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder, com.peldavik.proto.USERDATAMODEL$UserConfigurationOrBuilder>(
              userConfiguration_,
              ((bitField0_ & 0x00000008) != 0),
              getParentForChildren(),
              isClean());
      userConfiguration_ = null;
    }
    return userConfigurationBuilder_;
  }

  /**
   * Quota pools in plain mode, owned under bit 0x10.
   */
  private java.util.List<com.peldavik.proto.QUOTADATAMODEL$QuotaPool> quotaPool_ =
    java.util.Collections.emptyList();
  private void ensureQuotaPoolIsMutable() {
    // Example: with bit 0x10 clear and the list shared with a built message holding two pools,
    // setQuotaPool(0, p) copies both into a new ArrayList, sets bit 0x10 and replaces the copy's
    // first element. The built message's pools stay as they were.
    if (!((bitField0_ & 0x00000010) != 0)) {
      quotaPool_ = new java.util.ArrayList<com.peldavik.proto.QUOTADATAMODEL$QuotaPool>(quotaPool_);
      bitField0_ |= 0x00000010;
     }
  }

  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.QUOTADATAMODEL$QuotaPool, com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder, com.peldavik.proto.QUOTADATAMODEL$QuotaPoolOrBuilder> quotaPoolBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.QUOTADATAMODEL$QuotaPool> getQuotaPoolList() {
    if (quotaPoolBuilder_ == null) {
      return java.util.Collections.unmodifiableList(quotaPool_);
    } else {
      return quotaPoolBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getQuotaPoolCount() {
    // Count from the active store.
    if (quotaPoolBuilder_ == null) {
      return quotaPool_.size();
    } else {
      return quotaPoolBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.QUOTADATAMODEL$QuotaPool getQuotaPool(int index) {
    if (quotaPoolBuilder_ == null) {
      return quotaPool_.get(index);
    } else {
      return quotaPoolBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setQuotaPool(
      int index, com.peldavik.proto.QUOTADATAMODEL$QuotaPool value) {
    // A null pool is refused in plain mode before any copy.
    if (quotaPoolBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureQuotaPoolIsMutable();
      quotaPool_.set(index, value);
      onChanged();
    } else {
      quotaPoolBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setQuotaPool(
      int index, com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder builderForValue) {
    if (quotaPoolBuilder_ == null) {
      ensureQuotaPoolIsMutable();
      quotaPool_.set(index, builderForValue.build());
      onChanged();
    } else {
      quotaPoolBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addQuotaPool(com.peldavik.proto.QUOTADATAMODEL$QuotaPool value) {
    // Appends a pool after securing a private list.
    if (quotaPoolBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureQuotaPoolIsMutable();
      quotaPool_.add(value);
      onChanged();
    } else {
      quotaPoolBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addQuotaPool(
      int index, com.peldavik.proto.QUOTADATAMODEL$QuotaPool value) {
    if (quotaPoolBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureQuotaPoolIsMutable();
      quotaPool_.add(index, value);
      onChanged();
    } else {
      quotaPoolBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addQuotaPool(
      com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder builderForValue) {
    if (quotaPoolBuilder_ == null) {
      ensureQuotaPoolIsMutable();
      quotaPool_.add(builderForValue.build());
      onChanged();
    } else {
      quotaPoolBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addQuotaPool(
      int index, com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder builderForValue) {
    if (quotaPoolBuilder_ == null) {
      ensureQuotaPoolIsMutable();
      quotaPool_.add(index, builderForValue.build());
      onChanged();
    } else {
      quotaPoolBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllQuotaPool(
      java.lang.Iterable<? extends com.peldavik.proto.QUOTADATAMODEL$QuotaPool> values) {
    // Bulk append of pools; a shared list is copied once before the helper adds the values.
    if (quotaPoolBuilder_ == null) {
      ensureQuotaPoolIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, quotaPool_);
      onChanged();
    } else {
      quotaPoolBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearQuotaPool() {
    // Back to the shared empty list with bit 0x10 cleared; in field-builder mode the field builder
    // is only emptied.
    if (quotaPoolBuilder_ == null) {
      quotaPool_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
    } else {
      quotaPoolBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeQuotaPool(int index) {
    // Removal copies a shared list first, then shifts later pools down.
    if (quotaPoolBuilder_ == null) {
      ensureQuotaPoolIsMutable();
      quotaPool_.remove(index);
      onChanged();
    } else {
      quotaPoolBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder getQuotaPoolBuilder(
      int index) {
    // Forces field-builder mode for quota pools and returns the builder for the pool at index.
    return getQuotaPoolFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.QUOTADATAMODEL$QuotaPoolOrBuilder getQuotaPoolOrBuilder(
      int index) {
    if (quotaPoolBuilder_ == null) {
      return quotaPool_.get(index);  } else {
      return quotaPoolBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.QUOTADATAMODEL$QuotaPoolOrBuilder>
       getQuotaPoolOrBuilderList() {
    if (quotaPoolBuilder_ != null) {
      return quotaPoolBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(quotaPool_);
    }
  }
  public com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder addQuotaPoolBuilder() {
    // Appends a default pool and returns its builder.
    return getQuotaPoolFieldBuilder().addBuilder(
        com.peldavik.proto.QUOTADATAMODEL$QuotaPool.getDefaultInstance());
  }
  public com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder addQuotaPoolBuilder(
      int index) {
    return getQuotaPoolFieldBuilder().addBuilder(
        index, com.peldavik.proto.QUOTADATAMODEL$QuotaPool.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder>
       getQuotaPoolBuilderList() {
    return getQuotaPoolFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.QUOTADATAMODEL$QuotaPool, com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder, com.peldavik.proto.QUOTADATAMODEL$QuotaPoolOrBuilder> 
      getQuotaPoolFieldBuilder() {
    // Bit 0x10 becomes the field builder's mutability flag; quotaPool_ is nulled afterwards.
    if (quotaPoolBuilder_ == null) {
      quotaPoolBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.QUOTADATAMODEL$QuotaPool, com.peldavik.proto.QUOTADATAMODEL$QuotaPool$Builder, com.peldavik.proto.QUOTADATAMODEL$QuotaPoolOrBuilder>(
              quotaPool_,
              ((bitField0_ & 0x00000010) != 0),
              getParentForChildren(),
              isClean());
      quotaPool_ = null;
    }
    return quotaPoolBuilder_;
  }

  /**
   * Rule descriptors in plain mode, owned under bit 0x20.
   */
  private java.util.List<com.peldavik.proto.AUTOMATION$RuleDescriptor> ruleDescriptor_ =
    java.util.Collections.emptyList();
  private void ensureRuleDescriptorIsMutable() {
    // First plain-mode write after the bit was cleared copies the list; later writes reuse the
    // copy.
    if (!((bitField0_ & 0x00000020) != 0)) {
      ruleDescriptor_ = new java.util.ArrayList<com.peldavik.proto.AUTOMATION$RuleDescriptor>(ruleDescriptor_);
      bitField0_ |= 0x00000020;
     }
  }

  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.AUTOMATION$RuleDescriptor, com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder, com.peldavik.proto.AUTOMATION$RuleDescriptorOrBuilder> ruleDescriptorBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.AUTOMATION$RuleDescriptor> getRuleDescriptorList() {
    if (ruleDescriptorBuilder_ == null) {
      return java.util.Collections.unmodifiableList(ruleDescriptor_);
    } else {
      return ruleDescriptorBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getRuleDescriptorCount() {
    if (ruleDescriptorBuilder_ == null) {
      return ruleDescriptor_.size();
    } else {
      return ruleDescriptorBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.AUTOMATION$RuleDescriptor getRuleDescriptor(int index) {
    // The stored descriptor is returned directly in plain mode.
    if (ruleDescriptorBuilder_ == null) {
      return ruleDescriptor_.get(index);
    } else {
      return ruleDescriptorBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setRuleDescriptor(
      int index, com.peldavik.proto.AUTOMATION$RuleDescriptor value) {
    if (ruleDescriptorBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.set(index, value);
      onChanged();
    } else {
      ruleDescriptorBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setRuleDescriptor(
      int index, com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder builderForValue) {
    if (ruleDescriptorBuilder_ == null) {
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.set(index, builderForValue.build());
      onChanged();
    } else {
      ruleDescriptorBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addRuleDescriptor(com.peldavik.proto.AUTOMATION$RuleDescriptor value) {
    // Appends a descriptor; null is refused only on the plain path.
    if (ruleDescriptorBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.add(value);
      onChanged();
    } else {
      ruleDescriptorBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addRuleDescriptor(
      int index, com.peldavik.proto.AUTOMATION$RuleDescriptor value) {
    if (ruleDescriptorBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.add(index, value);
      onChanged();
    } else {
      ruleDescriptorBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addRuleDescriptor(
      com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder builderForValue) {
    if (ruleDescriptorBuilder_ == null) {
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.add(builderForValue.build());
      onChanged();
    } else {
      ruleDescriptorBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addRuleDescriptor(
      int index, com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder builderForValue) {
    if (ruleDescriptorBuilder_ == null) {
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.add(index, builderForValue.build());
      onChanged();
    } else {
      ruleDescriptorBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllRuleDescriptor(
      java.lang.Iterable<? extends com.peldavik.proto.AUTOMATION$RuleDescriptor> values) {
    // Bulk append of descriptors in iteration order.
    if (ruleDescriptorBuilder_ == null) {
      ensureRuleDescriptorIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, ruleDescriptor_);
      onChanged();
    } else {
      ruleDescriptorBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearRuleDescriptor() {
    // Clearing resets to the shared empty list and drops bit 0x20 in plain mode.
    if (ruleDescriptorBuilder_ == null) {
      ruleDescriptor_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
    } else {
      ruleDescriptorBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeRuleDescriptor(int index) {
    // Removal copies a shared list before removing.
    if (ruleDescriptorBuilder_ == null) {
      ensureRuleDescriptorIsMutable();
      ruleDescriptor_.remove(index);
      onChanged();
    } else {
      ruleDescriptorBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder getRuleDescriptorBuilder(
      int index) {
    // Forces field-builder mode for rule descriptors.
    return getRuleDescriptorFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.AUTOMATION$RuleDescriptorOrBuilder getRuleDescriptorOrBuilder(
      int index) {
    if (ruleDescriptorBuilder_ == null) {
      return ruleDescriptor_.get(index);  } else {
      return ruleDescriptorBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.AUTOMATION$RuleDescriptorOrBuilder>
       getRuleDescriptorOrBuilderList() {
    if (ruleDescriptorBuilder_ != null) {
      return ruleDescriptorBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(ruleDescriptor_);
    }
  }
  public com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder addRuleDescriptorBuilder() {
    // Appends a default descriptor and returns its builder.
    return getRuleDescriptorFieldBuilder().addBuilder(
        com.peldavik.proto.AUTOMATION$RuleDescriptor.getDefaultInstance());
  }
  public com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder addRuleDescriptorBuilder(
      int index) {
    return getRuleDescriptorFieldBuilder().addBuilder(
        index, com.peldavik.proto.AUTOMATION$RuleDescriptor.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder>
       getRuleDescriptorBuilderList() {
    return getRuleDescriptorFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.AUTOMATION$RuleDescriptor, com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder, com.peldavik.proto.AUTOMATION$RuleDescriptorOrBuilder> 
      getRuleDescriptorFieldBuilder() {
    // Bit 0x20 tells the new field builder whether the handed-over list may be written in place.
    if (ruleDescriptorBuilder_ == null) {
      ruleDescriptorBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.AUTOMATION$RuleDescriptor, com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder, com.peldavik.proto.AUTOMATION$RuleDescriptorOrBuilder>(
              ruleDescriptor_,
              ((bitField0_ & 0x00000020) != 0),
              getParentForChildren(),
              isClean());
      ruleDescriptor_ = null;
    }
    return ruleDescriptorBuilder_;
  }

  /**
   * Plain value for the system configuration: null when unset or when the field builder holds it.
   */
  private com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration systemConfiguration_;
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration, com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder, com.peldavik.proto.GLOBALCONFIGURATION$SystemConfigurationOrBuilder> systemConfigurationBuilder_;
  @java.lang.Override
  public boolean hasSystemConfiguration() {
    // Bit 0x40 alone decides presence.
    return ((bitField0_ & 0x00000040) != 0);
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration getSystemConfiguration() {
    if (systemConfigurationBuilder_ == null) {
      return systemConfiguration_ == null ? com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance() : systemConfiguration_;
    } else {
      return systemConfigurationBuilder_.getMessage();
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setSystemConfiguration(com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration value) {
    // Stores the value, refusing null in plain mode, and then sets presence bit 0x40.
    if (systemConfigurationBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      systemConfiguration_ = value;
      onChanged();
    } else {
      systemConfigurationBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000040;
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setSystemConfiguration(
      com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder builderForValue) {
    if (systemConfigurationBuilder_ == null) {
      // builderForValue is built at once; its later edits are not seen.
      systemConfiguration_ = builderForValue.build();
      onChanged();
    } else {
      systemConfigurationBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000040;
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder mergeSystemConfiguration(com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration value) {
    if (systemConfigurationBuilder_ == null) {
      // Merging combines with the held value only when bit 0x40 is set and that value is non-null
      // and not the default instance. Otherwise value replaces it. Example: held S with field a
      // set, merged with T setting b, yields a message with a and b.
      if (((bitField0_ & 0x00000040) != 0) &&
          systemConfiguration_ != null &&
          systemConfiguration_ != com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance()) {
        systemConfiguration_ = com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration.newBuilder(systemConfiguration_).mergeFrom(value).buildPartial();
      } else {
        systemConfiguration_ = value;
      }
      onChanged();
    } else {
      systemConfigurationBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000040;
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearSystemConfiguration() {
    // Drops both value and presence; a field builder is reset and kept.
    if (systemConfigurationBuilder_ == null) {
      systemConfiguration_ = null;
      onChanged();
    } else {
      systemConfigurationBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000040);
    return this;
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder getSystemConfigurationBuilder() {
    // Marks the system configuration present before handing out its builder, and switches it to
    // field-builder mode.
    bitField0_ |= 0x00000040;
    onChanged();
    return getSystemConfigurationFieldBuilder().getBuilder();
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$SystemConfigurationOrBuilder getSystemConfigurationOrBuilder() {
    // Reads without building, from the field builder if present, else the held value or the
    // default instance.
    if (systemConfigurationBuilder_ != null) {
      return systemConfigurationBuilder_.getMessageOrBuilder();
    } else {
      return systemConfiguration_ == null ?
          com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance() : systemConfiguration_;
    }
  }
  private com.google.protobuf.SingleFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration, com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder, com.peldavik.proto.GLOBALCONFIGURATION$SystemConfigurationOrBuilder> 
      getSystemConfigurationFieldBuilder() {
    // Seeds the field builder from getSystemConfiguration, which returns the default instance when
    // nothing is held, then nulls the plain value.
    if (systemConfigurationBuilder_ == null) {
      systemConfigurationBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
          com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration, com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder, com.peldavik.proto.GLOBALCONFIGURATION$SystemConfigurationOrBuilder>(
              getSystemConfiguration(),
              getParentForChildren(),
              isClean());
      systemConfiguration_ = null;
    }
    return systemConfigurationBuilder_;
  }

  /**
   * Export groups in plain mode, owned under bit 0x80.
   */
  private java.util.List<com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup> exports_ =
    java.util.Collections.emptyList();
  private void ensureExportsIsMutable() {
    // Copies a shared export list into a fresh ArrayList and sets bit 0x80.
    if (!((bitField0_ & 0x00000080) != 0)) {
      exports_ = new java.util.ArrayList<com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup>(exports_);
      bitField0_ |= 0x00000080;
     }
  }

  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroupOrBuilder> exportsBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup> getExportsList() {
    if (exportsBuilder_ == null) {
      // The read-only view follows the list held at call time.
      return java.util.Collections.unmodifiableList(exports_);
    } else {
      return exportsBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getExportsCount() {
    if (exportsBuilder_ == null) {
      return exports_.size();
    } else {
      return exportsBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup getExports(int index) {
    if (exportsBuilder_ == null) {
      return exports_.get(index);
    } else {
      return exportsBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setExports(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup value) {
    // Replacement copies a shared list first and refuses null in plain mode.
    if (exportsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureExportsIsMutable();
      exports_.set(index, value);
      onChanged();
    } else {
      exportsBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setExports(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder builderForValue) {
    if (exportsBuilder_ == null) {
      ensureExportsIsMutable();
      exports_.set(index, builderForValue.build());
      onChanged();
    } else {
      exportsBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addExports(com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup value) {
    // Appends an export group after securing a private list.
    if (exportsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureExportsIsMutable();
      exports_.add(value);
      onChanged();
    } else {
      exportsBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addExports(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup value) {
    if (exportsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureExportsIsMutable();
      exports_.add(index, value);
      onChanged();
    } else {
      exportsBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addExports(
      com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder builderForValue) {
    if (exportsBuilder_ == null) {
      ensureExportsIsMutable();
      exports_.add(builderForValue.build());
      onChanged();
    } else {
      exportsBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addExports(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder builderForValue) {
    if (exportsBuilder_ == null) {
      ensureExportsIsMutable();
      exports_.add(index, builderForValue.build());
      onChanged();
    } else {
      exportsBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllExports(
      java.lang.Iterable<? extends com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup> values) {
    // Bulk append of export groups in iteration order.
    if (exportsBuilder_ == null) {
      ensureExportsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, exports_);
      onChanged();
    } else {
      exportsBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearExports() {
    // Back to the shared empty list with bit 0x80 cleared; field-builder mode is kept and emptied.
    if (exportsBuilder_ == null) {
      exports_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000080);
      onChanged();
    } else {
      exportsBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeExports(int index) {
    // Removal copies a shared list before removing.
    if (exportsBuilder_ == null) {
      ensureExportsIsMutable();
      exports_.remove(index);
      onChanged();
    } else {
      exportsBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder getExportsBuilder(
      int index) {
    // Forces field-builder mode for exports.
    return getExportsFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroupOrBuilder getExportsOrBuilder(
      int index) {
    if (exportsBuilder_ == null) {
      return exports_.get(index);  } else {
      return exportsBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.GLOBALCONFIGURATION$ExportGroupOrBuilder>
       getExportsOrBuilderList() {
    if (exportsBuilder_ != null) {
      return exportsBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(exports_);
    }
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addExportsBuilder() {
    // Appends a default export group and returns its builder.
    return getExportsFieldBuilder().addBuilder(
        com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup.getDefaultInstance());
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addExportsBuilder(
      int index) {
    return getExportsFieldBuilder().addBuilder(
        index, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder>
       getExportsBuilderList() {
    return getExportsFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroupOrBuilder> 
      getExportsFieldBuilder() {
    // Bit 0x80 passes into the field builder as its mutability flag before exports_ is nulled.
    if (exportsBuilder_ == null) {
      exportsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroupOrBuilder>(
              exports_,
              ((bitField0_ & 0x00000080) != 0),
              getParentForChildren(),
              isClean());
      exports_ = null;
    }
    return exportsBuilder_;
  }

  /**
   * Virtual IP groups in plain mode, owned under bit 0x100.
   */
  private java.util.List<com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup> virtualIps_ =
    java.util.Collections.emptyList();
  private void ensureVirtualIpsIsMutable() {
    // Copy-on-write for virtual IP groups. A list adopted in mergeFrom or frozen by buildPartial
    // is copied here before the first change.
    if (!((bitField0_ & 0x00000100) != 0)) {
      virtualIps_ = new java.util.ArrayList<com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup>(virtualIps_);
      bitField0_ |= 0x00000100;
     }
  }

  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroupOrBuilder> virtualIpsBuilder_;

  @java.lang.Override
  public java.util.List<com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup> getVirtualIpsList() {
    if (virtualIpsBuilder_ == null) {
      // Read-only view in plain mode, so writes must go through the methods below.
      return java.util.Collections.unmodifiableList(virtualIps_);
    } else {
      return virtualIpsBuilder_.getMessageList();
    }
  }
  @java.lang.Override
  public int getVirtualIpsCount() {
    if (virtualIpsBuilder_ == null) {
      return virtualIps_.size();
    } else {
      return virtualIpsBuilder_.getCount();
    }
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup getVirtualIps(int index) {
    if (virtualIpsBuilder_ == null) {
      return virtualIps_.get(index);
    } else {
      return virtualIpsBuilder_.getMessage(index);
    }
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setVirtualIps(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup value) {
    // Replacement at an existing index; null is refused in plain mode before copying.
    if (virtualIpsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureVirtualIpsIsMutable();
      virtualIps_.set(index, value);
      onChanged();
    } else {
      virtualIpsBuilder_.setMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder setVirtualIps(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder builderForValue) {
    if (virtualIpsBuilder_ == null) {
      ensureVirtualIpsIsMutable();
      virtualIps_.set(index, builderForValue.build());
      onChanged();
    } else {
      virtualIpsBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVirtualIps(com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup value) {
    // Appends a virtual IP group after securing a private list.
    if (virtualIpsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureVirtualIpsIsMutable();
      virtualIps_.add(value);
      onChanged();
    } else {
      virtualIpsBuilder_.addMessage(value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVirtualIps(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup value) {
    if (virtualIpsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureVirtualIpsIsMutable();
      virtualIps_.add(index, value);
      onChanged();
    } else {
      virtualIpsBuilder_.addMessage(index, value);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVirtualIps(
      com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder builderForValue) {
    if (virtualIpsBuilder_ == null) {
      ensureVirtualIpsIsMutable();
      virtualIps_.add(builderForValue.build());
      onChanged();
    } else {
      virtualIpsBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addVirtualIps(
      int index, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder builderForValue) {
    if (virtualIpsBuilder_ == null) {
      ensureVirtualIpsIsMutable();
      virtualIps_.add(index, builderForValue.build());
      onChanged();
    } else {
      virtualIpsBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder addAllVirtualIps(
      java.lang.Iterable<? extends com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup> values) {
    // Bulk append in iteration order.
    if (virtualIpsBuilder_ == null) {
      ensureVirtualIpsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, virtualIps_);
      onChanged();
    } else {
      virtualIpsBuilder_.addAllMessages(values);
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder clearVirtualIps() {
    // Clearing resets to the shared empty list and drops bit 0x100; a field builder is only
    // emptied.
    if (virtualIpsBuilder_ == null) {
      virtualIps_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000100);
      onChanged();
    } else {
      virtualIpsBuilder_.clear();
    }
    return this;
  }
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder removeVirtualIps(int index) {
    // Removal copies a shared list first.
    if (virtualIpsBuilder_ == null) {
      ensureVirtualIpsIsMutable();
      virtualIps_.remove(index);
      onChanged();
    } else {
      virtualIpsBuilder_.remove(index);
    }
    return this;
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder getVirtualIpsBuilder(
      int index) {
    // Forces field-builder mode for virtual IP groups.
    return getVirtualIpsFieldBuilder().getBuilder(index);
  }
  @java.lang.Override
  public com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroupOrBuilder getVirtualIpsOrBuilder(
      int index) {
    if (virtualIpsBuilder_ == null) {
      return virtualIps_.get(index);  } else {
      return virtualIpsBuilder_.getMessageOrBuilder(index);
    }
  }
  @java.lang.Override
  public java.util.List<? extends com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroupOrBuilder>
       getVirtualIpsOrBuilderList() {
    if (virtualIpsBuilder_ != null) {
      return virtualIpsBuilder_.getMessageOrBuilderList();
    } else {
      return java.util.Collections.unmodifiableList(virtualIps_);
    }
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder addVirtualIpsBuilder() {
    // Appends a default virtual IP group and returns its builder.
    return getVirtualIpsFieldBuilder().addBuilder(
        com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance());
  }
  public com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder addVirtualIpsBuilder(
      int index) {
    return getVirtualIpsFieldBuilder().addBuilder(
        index, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance());
  }
  public java.util.List<com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder>
       getVirtualIpsBuilderList() {
    return getVirtualIpsFieldBuilder().getBuilderList();
  }
  private com.google.protobuf.RepeatedFieldBuilderV3<
      com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroupOrBuilder> 
      getVirtualIpsFieldBuilder() {
    // Last field-builder switch: bit 0x100 becomes the mutability flag and virtualIps_ is nulled.
    if (virtualIpsBuilder_ == null) {
      virtualIpsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
          com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup$Builder, com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroupOrBuilder>(
              virtualIps_,
              ((bitField0_ & 0x00000100) != 0),
              getParentForChildren(),
              isClean());
      virtualIps_ = null;
    }
    return virtualIpsBuilder_;
  }
  @java.lang.Override
  public final CONFIGURATION$GetGlobalConfigurationResponse$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    // Replaces the unknown field set through the base class; the override only narrows the return
    // type.
    return super.setUnknownFields(unknownFields);
  }

  @java.lang.Override
  public final CONFIGURATION$GetGlobalConfigurationResponse$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    // Combines unknown fields through the base class, as the typed mergeFrom does last.
    return super.mergeUnknownFields(unknownFields);
  }
}
