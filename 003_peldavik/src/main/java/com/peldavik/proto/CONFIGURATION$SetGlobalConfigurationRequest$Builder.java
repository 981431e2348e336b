/*
 * Builds a SetGlobalConfigurationRequest message from an enum-number configuration selector, a
 * string key and nine optional nested configuration messages, with one presence bit per field in
 * bitField0_. Callers set, merge or clear fields through the typed methods, or fill the builder
 * from a stream or another message with mergeFrom, then call build or buildPartial to copy the
 * state into a new message. Each nested field is held either as a plain message reference or, once
 * its nested builder is requested, inside a SingleFieldBuilderV3, and every accessor checks which
 * of the two holds the value. Changes are reported through onChanged so that a parent builder
 * owning this one sees them.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import java.io.IOException;

/**
 * Builder for {@code peldavik.pbrpc.SetGlobalConfigurationRequest}.
 */
public final  class CONFIGURATION$SetGlobalConfigurationRequest$Builder extends GeneratedMessageV3.Builder<CONFIGURATION$SetGlobalConfigurationRequest$Builder> implements
        CONFIGURATION$SetGlobalConfigurationRequestOrBuilder {
    /**
     * Returns the same shared descriptor as getDescriptorForType; protobuf reflection reads the
     * field layout of this message type from it.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return CONFIGURATION.internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_descriptor;
    }

    /**
     * Reflective calls such as setField resolve through this table;
     * ensureFieldAccessorsInitialized binds it to the message and builder classes, so both class
     * literals must name this exact pair.
     */
    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return CONFIGURATION.internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              CONFIGURATION$SetGlobalConfigurationRequest.class, CONFIGURATION$SetGlobalConfigurationRequest$Builder.class);
    }

    /**
     * Standalone builder with no parent; nested field builders are created up front only when the
     * message class forces them.
     */
    CONFIGURATION$SetGlobalConfigurationRequest$Builder() {
      maybeForceBuilderInitialization();
    }

    /**
     * Builder owned by a parent; the parent object is passed through GeneratedAccess.parent to the
     * superclass so that onChanged calls made here can reach the owner.
     */
    CONFIGURATION$SetGlobalConfigurationRequest$Builder(
        Object parent) {
      super(GeneratedAccess.parent(parent));
      maybeForceBuilderInitialization();
    }
    /**
     * When alwaysUseFieldBuilders is set on the message class, all nine nested message fields
     * switch to SingleFieldBuilderV3 storage at once, so their plain references stay null from
     * then on; otherwise each field builder is created only on first request.
     */
    private void maybeForceBuilderInitialization() {
      if (CONFIGURATION$SetGlobalConfigurationRequest.alwaysUseFieldBuilders) {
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
    /**
     * Resets every field to its default and drops all eleven presence bits, 0x1 through 0x400. For
     * a nested field that already has a field builder, that builder is cleared in place rather
     * than discarded, so nested builders already handed out stay linked to this one.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clear() {
      super.clear();
      // The number 1 is also the starting value of configuration_ and what clearConfiguration
      // restores; with bit 0x1 cleared, hasConfiguration reports false even though the stored
      // number is 1.
      configuration_ = 1;
      bitField0_ = (bitField0_ & ~0x00000001);
      key_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      // Each nested field below follows the same pattern: null the plain reference when no field
      // builder exists, otherwise clear the builder, then drop that field's bit, from 0x4 here up
      // to 0x400 for virtualIps.
      if (failureDomainsBuilder_ == null) {
        failureDomains_ = null;
      } else {
        failureDomainsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      if (tenantDomainBuilder_ == null) {
        tenantDomain_ = null;
      } else {
        tenantDomainBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      if (volumeConfigurationBuilder_ == null) {
        volumeConfiguration_ = null;
      } else {
        volumeConfigurationBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000010);
      if (userConfigurationBuilder_ == null) {
        userConfiguration_ = null;
      } else {
        userConfigurationBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000020);
      if (quotaPoolBuilder_ == null) {
        quotaPool_ = null;
      } else {
        quotaPoolBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000040);
      if (ruleDescriptorBuilder_ == null) {
        ruleDescriptor_ = null;
      } else {
        ruleDescriptorBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000080);
      if (systemConfigurationBuilder_ == null) {
        systemConfiguration_ = null;
      } else {
        systemConfigurationBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000100);
      if (exportsBuilder_ == null) {
        exports_ = null;
      } else {
        exportsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000200);
      if (virtualIpsBuilder_ == null) {
        virtualIps_ = null;
      } else {
        virtualIpsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000400);
      return this;
    }

    /**
     * Instance form of getDescriptor, reached through the Message interface.
     */
    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return CONFIGURATION.internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_descriptor;
    }

    /**
     * Returns the shared empty message; the typed mergeFrom compares against it by identity to
     * skip work.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest getDefaultInstanceForType() {
      return CONFIGURATION$SetGlobalConfigurationRequest.getDefaultInstance();
    }

    /**
     * Unlike buildPartial, refuses a result whose own isInitialized check fails by throwing the
     * exception made by newUninitializedMessageException; the partial result is built first either
     * way, so onBuilt has already run when it throws.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest build() {
      CONFIGURATION$SetGlobalConfigurationRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Copies the builder state into a new message. configuration_ and key_ are copied whatever
     * their bits say, but a nested message is copied only when its bit is set, taken from the
     * plain reference or built from the field builder. Example: with bitField0_ at 0x0005 the
     * result gets configuration_, key_ and failureDomains_, to_bitField0_ ends as 0x0005, and the
     * other eight nested fields are not assigned here.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest buildPartial() {
      CONFIGURATION$SetGlobalConfigurationRequest result = new CONFIGURATION$SetGlobalConfigurationRequest(this);
      // Bits are read from a snapshot and collected into to_bitField0_, so the presence mask of
      // the result is written in one assignment at the end.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      // Copied without regard to bit 0x1, so an unset configuration still carries the number 1
      // into the result.
      result.configuration_ = configuration_;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      // Copied in whatever form key_ currently holds, String or ByteString, with no conversion.
      result.key_ = key_;
      // Building from the field builder yields an immutable message, so later edits through
      // getFailureDomainsBuilder do not alter this result.
      if (((from_bitField0_ & 0x00000004) != 0)) {
        if (failureDomainsBuilder_ == null) {
          result.failureDomains_ = failureDomains_;
        } else {
          result.failureDomains_ = failureDomainsBuilder_.build();
        }
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        if (tenantDomainBuilder_ == null) {
          result.tenantDomain_ = tenantDomain_;
        } else {
          result.tenantDomain_ = tenantDomainBuilder_.build();
        }
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        if (volumeConfigurationBuilder_ == null) {
          result.volumeConfiguration_ = volumeConfiguration_;
        } else {
          result.volumeConfiguration_ = volumeConfigurationBuilder_.build();
        }
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        if (userConfigurationBuilder_ == null) {
          result.userConfiguration_ = userConfiguration_;
        } else {
          result.userConfiguration_ = userConfigurationBuilder_.build();
        }
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        if (quotaPoolBuilder_ == null) {
          result.quotaPool_ = quotaPool_;
        } else {
          result.quotaPool_ = quotaPoolBuilder_.build();
        }
        to_bitField0_ |= 0x00000040;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        if (ruleDescriptorBuilder_ == null) {
          result.ruleDescriptor_ = ruleDescriptor_;
        } else {
          result.ruleDescriptor_ = ruleDescriptorBuilder_.build();
        }
        to_bitField0_ |= 0x00000080;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        if (systemConfigurationBuilder_ == null) {
          result.systemConfiguration_ = systemConfiguration_;
        } else {
          result.systemConfiguration_ = systemConfigurationBuilder_.build();
        }
        to_bitField0_ |= 0x00000100;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        if (exportsBuilder_ == null) {
          result.exports_ = exports_;
        } else {
          result.exports_ = exportsBuilder_.build();
        }
        to_bitField0_ |= 0x00000200;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        if (virtualIpsBuilder_ == null) {
          result.virtualIps_ = virtualIps_;
        } else {
          result.virtualIps_ = virtualIpsBuilder_.build();
        }
        to_bitField0_ |= 0x00000400;
      }
      // Written only after every nested value is in place.
      result.bitField0_ = to_bitField0_;
      // Lets the base builder record that its current state has been built; this builder stays
      // usable afterwards and can be changed and built again.
      onBuilt();
      return result;
    }

    /**
     * Copy made by the base class; the cast only narrows the return type for chaining.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clone() {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.clone();
    }
    /**
     * Reflective setter handled by the base class through the field accessor table; this override
     * and the clearField, clearOneof, setRepeatedField and addRepeatedField overrides below only
     * narrow the return type so calls can be chained.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.setField(field, value);
    }
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.clearField(field);
    }
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.clearOneof(oneof);
    }
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.addRepeatedField(field, value);
    }
    /**
     * Dispatches on the runtime type: a message of this exact type takes the typed merge below,
     * which works with the presence bits and nested builders directly; any other message goes
     * through the base class's descriptor-driven merge.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeFrom(Message other) {
      if (other instanceof CONFIGURATION$SetGlobalConfigurationRequest) {
        return mergeFrom((CONFIGURATION$SetGlobalConfigurationRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merges another message of this type into the builder: the configuration and key, when
     * present in other, overwrite ours, present nested messages are merged field by field through
     * the mergeX methods, and unknown fields are added. Fields absent in other are left untouched,
     * so merging a request that holds only a key changes nothing else.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeFrom(CONFIGURATION$SetGlobalConfigurationRequest other) {
      // Identity check against the shared empty message; it carries nothing to merge, so returning
      // early also skips the final onChanged.
      if (other == CONFIGURATION$SetGlobalConfigurationRequest.getDefaultInstance()) return this;
      if (other.hasConfiguration()) {
        setConfiguration(other.getConfiguration());
      }
      if (other.hasKey()) {
        // The key is copied as the raw stored object rather than through getKey, so no String
        // conversion happens during the merge; the bit is set by hand because setKey is bypassed.
        bitField0_ |= 0x00000002;
        key_ = other.key_;
        onChanged();
      }
      if (other.hasFailureDomains()) {
        mergeFailureDomains(other.getFailureDomains());
      }
      if (other.hasTenantDomain()) {
        mergeTenantDomain(other.getTenantDomain());
      }
      if (other.hasVolumeConfiguration()) {
        mergeVolumeConfiguration(other.getVolumeConfiguration());
      }
      if (other.hasUserConfiguration()) {
        mergeUserConfiguration(other.getUserConfiguration());
      }
      if (other.hasQuotaPool()) {
        mergeQuotaPool(other.getQuotaPool());
      }
      if (other.hasRuleDescriptor()) {
        mergeRuleDescriptor(other.getRuleDescriptor());
      }
      if (other.hasSystemConfiguration()) {
        mergeSystemConfiguration(other.getSystemConfiguration());
      }
      if (other.hasExports()) {
        mergeExports(other.getExports());
      }
      if (other.hasVirtualIps()) {
        mergeVirtualIps(other.getVirtualIps());
      }
      // Unknown fields from other are added to this builder's own, so fields this schema does not
      // define survive the merge.
      this.mergeUnknownFields(other.getUnknownFields());
      // Runs even when other had no fields set beyond the default, so any parent is notified after
      // every non-default merge.
      onChanged();
      return this;
    }

    /**
     * Always true, so the builder itself never blocks build for missing fields; build still checks
     * the built message's own isInitialized.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses one message from the stream and merges it in. On malformed input the partly parsed
     * message is still merged in the finally block before the exception is rethrown, so the
     * builder keeps whatever fields were read before the error.
     */
    @Override
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      CONFIGURATION$SetGlobalConfigurationRequest parsedMessage = null;
      try {
        // parsePartialFrom does not enforce initialization; that check happens only in build.
        parsedMessage = (CONFIGURATION$SetGlobalConfigurationRequest) CONFIGURATION$SetGlobalConfigurationRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // getUnfinishedMessage returns the fields parsed so far, or null; when it is null the
        // finally block merges nothing.
        parsedMessage = (CONFIGURATION$SetGlobalConfigurationRequest) e.getUnfinishedMessage();
        // unwrapIOException returns the wrapped IOException when the error came from the stream,
        // otherwise e itself, and that is what gets thrown.
        throw e.unwrapIOException();
      } finally {
        // Runs after success and failure alike; for any other exception thrown by the parser,
        // parsedMessage is still null here and nothing is merged.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    // one presence bit per field, in declaration order
    private int bitField0_;

    /**
     * Stored as the enum's number rather than as the enum; 1 is the starting value and the value
     * after clearing.
     */
    private int configuration_ = 1;
    @Override
    public boolean hasConfiguration() {
      // Reads only bit 0x1, since configuration_ holds the number 1 whether or not it was set.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * Maps the stored number back to a constant; valueOf returns null for a number with no
     * constant, and FAILURE_DOMAINS is returned in that case instead.
     */
    @Override
    public CONFIGURATION$GlobalConfigurationType getConfiguration() {
      @SuppressWarnings("deprecation")
      CONFIGURATION$GlobalConfigurationType result = CONFIGURATION$GlobalConfigurationType.valueOf(configuration_);
      return result == null ? CONFIGURATION$GlobalConfigurationType.FAILURE_DOMAINS : result;
    }
    /**
     * Rejects null, stores value.getNumber() and sets bit 0x1. The typed mergeFrom also goes
     * through this method, so a merged configuration is stored by the same enum-to-number step.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setConfiguration(CONFIGURATION$GlobalConfigurationType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      configuration_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * Clears bit 0x1 and restores the number 1, the same state clear() leaves.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearConfiguration() {
      bitField0_ = (bitField0_ & ~0x00000001);
      configuration_ = 1;
      onChanged();
      return this;
    }

    /**
     * Holds either a String or a ByteString; getKey and getKeyBytes each convert on demand and
     * cache their form back into this field, so the stored type follows the last accessor used.
     */
    private Object key_ = "";
    @Override
    public boolean hasKey() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * When key_ holds bytes, decodes them as UTF-8; the decoded String replaces the bytes only if
     * they are valid UTF-8, so invalid input keeps its bytes for getKeyBytes while getKey returns
     * the lossy decoding on every call.
     */
    @Override
    public String getKey() {
      Object ref = key_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        // Validity is checked on the stored bytes, not on the decoded String, which toStringUtf8
        // always produces.
        if (bs.isValidUtf8()) {
          key_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * Encodes a String key to UTF-8 once and caches the ByteString, so later calls return the
     * cached bytes without encoding again; a ByteString already stored is returned as it is.
     */
    @Override
    public ByteString
        getKeyBytes() {
      Object ref = key_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        key_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * Null is rejected before the bit is set, so a failed call leaves the builder unchanged.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setKey(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      key_ = value;
      onChanged();
      return this;
    }
    /**
     * Restores the key from the default message rather than a literal, and clears bit 0x2.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearKey() {
      bitField0_ = (bitField0_ & ~0x00000002);
      key_ = CONFIGURATION$SetGlobalConfigurationRequest.getDefaultInstance().getKey();
      onChanged();
      return this;
    }
    /**
     * Stores the bytes without any UTF-8 check; a later getKey decodes them and keeps them as
     * bytes if they are not valid UTF-8.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setKeyBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      key_ = value;
      onChanged();
      return this;
    }

    /**
     * Plain storage for the failure domains, used until getFailureDomainsFieldBuilder creates
     * failureDomainsBuilder_; after that this stays null and the field builder holds the value.
     * Presence is bit 0x4, tracked apart from whether either storage holds a value.
     */
    private GLOBALCONFIGURATION$FailureDomainConfiguration failureDomains_ = null;
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$FailureDomainConfiguration, GLOBALCONFIGURATION$FailureDomainConfiguration$Builder, GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder> failureDomainsBuilder_;
    /**
     * Reads only the presence bit; getFailureDomains returns the default message when nothing is
     * stored, so this is how unset is told apart from set-but-empty.
     */
    @Override
    public boolean hasFailureDomains() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * Reads from whichever storage is active and falls back to the default message, so callers
     * never receive null.
     */
    @Override
    public GLOBALCONFIGURATION$FailureDomainConfiguration getFailureDomains() {
      if (failureDomainsBuilder_ == null) {
        return failureDomains_ == null ? GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance() : failureDomains_;
      } else {
        return failureDomainsBuilder_.getMessage();
      }
    }
    /**
     * Replaces the value and sets bit 0x4. The explicit null check covers the plain path; in
     * builder mode the value is handed to setMessage.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setFailureDomains(GLOBALCONFIGURATION$FailureDomainConfiguration value) {
      if (failureDomainsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        failureDomains_ = value;
        onChanged();
      } else {
        failureDomainsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      return this;
    }
    /**
     * builderForValue is built immediately, so later changes to that builder do not reach this
     * field.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setFailureDomains(
        GLOBALCONFIGURATION$FailureDomainConfiguration$Builder builderForValue) {
      if (failureDomainsBuilder_ == null) {
        failureDomains_ = builderForValue.build();
        onChanged();
      } else {
        failureDomainsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      return this;
    }
    /**
     * If a non-default value is already present, the two are combined through a fresh nested
     * builder with value's set fields taking precedence; otherwise value simply replaces what is
     * stored. Example: with bit 0x4 clear, failureDomains_ is replaced even if it is non-null. The
     * bit is set in every case.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeFailureDomains(GLOBALCONFIGURATION$FailureDomainConfiguration value) {
      if (failureDomainsBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
          failureDomains_ != null &&
          failureDomains_ != GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance()) {
          // buildPartial skips the nested initialization check, so a merge never throws over
          // missing nested fields.
          failureDomains_ =
            GLOBALCONFIGURATION$FailureDomainConfiguration.newBuilder(failureDomains_).mergeFrom(value).buildPartial();
        } else {
          failureDomains_ = value;
        }
        onChanged();
      } else {
        failureDomainsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000004;
      return this;
    }
    /**
     * In builder mode the nested builder is cleared rather than dropped, so a builder obtained
     * earlier from getFailureDomainsBuilder stays linked to this one.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearFailureDomains() {
      if (failureDomainsBuilder_ == null) {
        failureDomains_ = null;
        onChanged();
      } else {
        failureDomainsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }
    /**
     * Sets bit 0x4 before returning, so merely asking for the nested builder marks the field
     * present, and it switches storage to the field builder for good.
     */
    public GLOBALCONFIGURATION$FailureDomainConfiguration$Builder getFailureDomainsBuilder() {
      bitField0_ |= 0x00000004;
      onChanged();
      return getFailureDomainsFieldBuilder().getBuilder();
    }
    /**
     * Returns a read view without building anything: the live nested builder in builder mode,
     * otherwise the stored or default message.
     */
    @Override
    public GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder getFailureDomainsOrBuilder() {
      if (failureDomainsBuilder_ != null) {
        return failureDomainsBuilder_.getMessageOrBuilder();
      } else {
        return failureDomains_ == null ?
            GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance() : failureDomains_;
      }
    }
    /**
     * Creates the field builder on first use, seeded with the current value or the default
     * message, with this builder as parent for change notices and with the current clean state;
     * failureDomains_ is then nulled because the field builder owns the value from here on.
     */
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$FailureDomainConfiguration, GLOBALCONFIGURATION$FailureDomainConfiguration$Builder, GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder>
        getFailureDomainsFieldBuilder() {
      if (failureDomainsBuilder_ == null) {
        failureDomainsBuilder_ = new SingleFieldBuilderV3<
            GLOBALCONFIGURATION$FailureDomainConfiguration, GLOBALCONFIGURATION$FailureDomainConfiguration$Builder, GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder>(
                getFailureDomains(),
                getParentForChildren(),
                isClean());
        failureDomains_ = null;
      }
      return failureDomainsBuilder_;
    }

    /**
     * Same two-mode storage as the failure domains, with presence in bit 0x8; every read and write
     * checks tenantDomainBuilder_ first because once it exists tenantDomain_ is null.
     */
    private TENANTDATAMODEL$TenantDomainConfiguration tenantDomain_ = null;
    private SingleFieldBuilderV3<
        TENANTDATAMODEL$TenantDomainConfiguration, TENANTDATAMODEL$TenantDomainConfiguration$Builder, TENANTDATAMODEL$TenantDomainConfigurationOrBuilder> tenantDomainBuilder_;
    @Override
    public boolean hasTenantDomain() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    @Override
    public TENANTDATAMODEL$TenantDomainConfiguration getTenantDomain() {
      if (tenantDomainBuilder_ == null) {
        return tenantDomain_ == null ? TENANTDATAMODEL$TenantDomainConfiguration.getDefaultInstance() : tenantDomain_;
      } else {
        return tenantDomainBuilder_.getMessage();
      }
    }
    /**
     * In plain mode the caller's message object itself is stored; nothing is copied.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setTenantDomain(TENANTDATAMODEL$TenantDomainConfiguration value) {
      if (tenantDomainBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        tenantDomain_ = value;
        onChanged();
      } else {
        tenantDomainBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setTenantDomain(
        TENANTDATAMODEL$TenantDomainConfiguration$Builder builderForValue) {
      if (tenantDomainBuilder_ == null) {
        tenantDomain_ = builderForValue.build();
        onChanged();
      } else {
        tenantDomainBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * Example: after setTenantDomain(a) then mergeTenantDomain(b), the stored value is a merged
     * with b through a new nested builder; after clearTenantDomain then mergeTenantDomain(b), bit
     * 0x8 is clear so b is stored directly.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeTenantDomain(TENANTDATAMODEL$TenantDomainConfiguration value) {
      if (tenantDomainBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0) &&
          tenantDomain_ != null &&
          tenantDomain_ != TENANTDATAMODEL$TenantDomainConfiguration.getDefaultInstance()) {
          tenantDomain_ =
            TENANTDATAMODEL$TenantDomainConfiguration.newBuilder(tenantDomain_).mergeFrom(value).buildPartial();
        } else {
          tenantDomain_ = value;
        }
        onChanged();
      } else {
        tenantDomainBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * Drops bit 0x8 after emptying the active storage, so hasTenantDomain and getTenantDomain
     * agree afterwards.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearTenantDomain() {
      if (tenantDomainBuilder_ == null) {
        tenantDomain_ = null;
        onChanged();
      } else {
        tenantDomainBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }
    /**
     * Changes made through the returned builder reach this builder through the parent link passed
     * in getTenantDomainFieldBuilder.
     */
    public TENANTDATAMODEL$TenantDomainConfiguration$Builder getTenantDomainBuilder() {
      bitField0_ |= 0x00000008;
      onChanged();
      return getTenantDomainFieldBuilder().getBuilder();
    }
    @Override
    public TENANTDATAMODEL$TenantDomainConfigurationOrBuilder getTenantDomainOrBuilder() {
      if (tenantDomainBuilder_ != null) {
        return tenantDomainBuilder_.getMessageOrBuilder();
      } else {
        return tenantDomain_ == null ?
            TENANTDATAMODEL$TenantDomainConfiguration.getDefaultInstance() : tenantDomain_;
      }
    }
    /**
     * Once created, the field builder is never removed; clear and clearTenantDomain only empty it.
     */
    private SingleFieldBuilderV3<
        TENANTDATAMODEL$TenantDomainConfiguration, TENANTDATAMODEL$TenantDomainConfiguration$Builder, TENANTDATAMODEL$TenantDomainConfigurationOrBuilder>
        getTenantDomainFieldBuilder() {
      if (tenantDomainBuilder_ == null) {
        tenantDomainBuilder_ = new SingleFieldBuilderV3<
            TENANTDATAMODEL$TenantDomainConfiguration, TENANTDATAMODEL$TenantDomainConfiguration$Builder, TENANTDATAMODEL$TenantDomainConfigurationOrBuilder>(
                getTenantDomain(),
                getParentForChildren(),
                isClean());
        tenantDomain_ = null;
      }
      return tenantDomainBuilder_;
    }

    /**
     * Volume configuration storage, with presence in bit 0x10.
     */
    private VOLUMECONFIGURATION$VolumeConfiguration volumeConfiguration_ = null;
    private SingleFieldBuilderV3<
        VOLUMECONFIGURATION$VolumeConfiguration, VOLUMECONFIGURATION$VolumeConfiguration$Builder, VOLUMECONFIGURATION$VolumeConfigurationOrBuilder> volumeConfigurationBuilder_;
    @Override
    public boolean hasVolumeConfiguration() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    @Override
    public VOLUMECONFIGURATION$VolumeConfiguration getVolumeConfiguration() {
      if (volumeConfigurationBuilder_ == null) {
        return volumeConfiguration_ == null ? VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance() : volumeConfiguration_;
      } else {
        return volumeConfigurationBuilder_.getMessage();
      }
    }
    /**
     * Unlike the builder overload below, this one keeps the caller's message object itself when no
     * field builder exists.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setVolumeConfiguration(VOLUMECONFIGURATION$VolumeConfiguration value) {
      if (volumeConfigurationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        volumeConfiguration_ = value;
        onChanged();
      } else {
        volumeConfigurationBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000010;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setVolumeConfiguration(
        VOLUMECONFIGURATION$VolumeConfiguration$Builder builderForValue) {
      if (volumeConfigurationBuilder_ == null) {
        volumeConfiguration_ = builderForValue.build();
        onChanged();
      } else {
        volumeConfigurationBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000010;
      return this;
    }
    /**
     * The default-instance check avoids building a merge on top of the shared empty message;
     * storing value directly gives the same contents without a copy.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeVolumeConfiguration(VOLUMECONFIGURATION$VolumeConfiguration value) {
      if (volumeConfigurationBuilder_ == null) {
        if (((bitField0_ & 0x00000010) != 0) &&
          volumeConfiguration_ != null &&
          volumeConfiguration_ != VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance()) {
          volumeConfiguration_ =
            VOLUMECONFIGURATION$VolumeConfiguration.newBuilder(volumeConfiguration_).mergeFrom(value).buildPartial();
        } else {
          volumeConfiguration_ = value;
        }
        onChanged();
      } else {
        volumeConfigurationBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000010;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearVolumeConfiguration() {
      if (volumeConfigurationBuilder_ == null) {
        volumeConfiguration_ = null;
        onChanged();
      } else {
        volumeConfigurationBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000010);
      return this;
    }
    /**
     * Bit 0x10 is set even if the caller never edits the returned builder, so the next build
     * carries a volume configuration equal to the default.
     */
    public VOLUMECONFIGURATION$VolumeConfiguration$Builder getVolumeConfigurationBuilder() {
      bitField0_ |= 0x00000010;
      onChanged();
      return getVolumeConfigurationFieldBuilder().getBuilder();
    }
    @Override
    public VOLUMECONFIGURATION$VolumeConfigurationOrBuilder getVolumeConfigurationOrBuilder() {
      if (volumeConfigurationBuilder_ != null) {
        return volumeConfigurationBuilder_.getMessageOrBuilder();
      } else {
        return volumeConfiguration_ == null ?
            VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance() : volumeConfiguration_;
      }
    }
    /**
     * The getVolumeConfiguration call must come before volumeConfiguration_ is nulled, since it
     * supplies the seed value for the new field builder.
     */
    private SingleFieldBuilderV3<
        VOLUMECONFIGURATION$VolumeConfiguration, VOLUMECONFIGURATION$VolumeConfiguration$Builder, VOLUMECONFIGURATION$VolumeConfigurationOrBuilder>
        getVolumeConfigurationFieldBuilder() {
      if (volumeConfigurationBuilder_ == null) {
        volumeConfigurationBuilder_ = new SingleFieldBuilderV3<
            VOLUMECONFIGURATION$VolumeConfiguration, VOLUMECONFIGURATION$VolumeConfiguration$Builder, VOLUMECONFIGURATION$VolumeConfigurationOrBuilder>(
                getVolumeConfiguration(),
                getParentForChildren(),
                isClean());
        volumeConfiguration_ = null;
      }
      return volumeConfigurationBuilder_;
    }

    /**
     * User configuration storage, with presence in bit 0x20.
     */
    private USERDATAMODEL$UserConfiguration userConfiguration_ = null;
    private SingleFieldBuilderV3<
        USERDATAMODEL$UserConfiguration, USERDATAMODEL$UserConfiguration$Builder, USERDATAMODEL$UserConfigurationOrBuilder> userConfigurationBuilder_;
    @Override
    public boolean hasUserConfiguration() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    @Override
    public USERDATAMODEL$UserConfiguration getUserConfiguration() {
      if (userConfigurationBuilder_ == null) {
        return userConfiguration_ == null ? USERDATAMODEL$UserConfiguration.getDefaultInstance() : userConfiguration_;
      } else {
        return userConfigurationBuilder_.getMessage();
      }
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setUserConfiguration(USERDATAMODEL$UserConfiguration value) {
      if (userConfigurationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        userConfiguration_ = value;
        onChanged();
      } else {
        userConfigurationBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000020;
      return this;
    }
    /**
     * builderForValue.build runs before anything is stored, so if it throws, this field and bit
     * 0x20 stay as they were.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setUserConfiguration(
        USERDATAMODEL$UserConfiguration$Builder builderForValue) {
      if (userConfigurationBuilder_ == null) {
        userConfiguration_ = builderForValue.build();
        onChanged();
      } else {
        userConfigurationBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000020;
      return this;
    }
    /**
     * When merging in builder mode, the field builder performs the merge, so the plain-mode
     * default and presence checks do not apply there.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeUserConfiguration(USERDATAMODEL$UserConfiguration value) {
      if (userConfigurationBuilder_ == null) {
        if (((bitField0_ & 0x00000020) != 0) &&
          userConfiguration_ != null &&
          userConfiguration_ != USERDATAMODEL$UserConfiguration.getDefaultInstance()) {
          userConfiguration_ =
            USERDATAMODEL$UserConfiguration.newBuilder(userConfiguration_).mergeFrom(value).buildPartial();
        } else {
          userConfiguration_ = value;
        }
        onChanged();
      } else {
        userConfigurationBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000020;
      return this;
    }
    /**
     * Bit 0x20 is dropped last, after the active storage is emptied.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearUserConfiguration() {
      if (userConfigurationBuilder_ == null) {
        userConfiguration_ = null;
        onChanged();
      } else {
        userConfigurationBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000020);
      return this;
    }
    public USERDATAMODEL$UserConfiguration$Builder getUserConfigurationBuilder() {
      bitField0_ |= 0x00000020;
      onChanged();
      return getUserConfigurationFieldBuilder().getBuilder();
    }
    @Override
    public USERDATAMODEL$UserConfigurationOrBuilder getUserConfigurationOrBuilder() {
      if (userConfigurationBuilder_ != null) {
        return userConfigurationBuilder_.getMessageOrBuilder();
      } else {
        return userConfiguration_ == null ?
            USERDATAMODEL$UserConfiguration.getDefaultInstance() : userConfiguration_;
      }
    }
    /**
     * Seeds the field builder from getUserConfiguration, so a field that was never set starts from
     * the default message rather than null.
     */
    private SingleFieldBuilderV3<
        USERDATAMODEL$UserConfiguration, USERDATAMODEL$UserConfiguration$Builder, USERDATAMODEL$UserConfigurationOrBuilder>
        getUserConfigurationFieldBuilder() {
      if (userConfigurationBuilder_ == null) {
        userConfigurationBuilder_ = new SingleFieldBuilderV3<
            USERDATAMODEL$UserConfiguration, USERDATAMODEL$UserConfiguration$Builder, USERDATAMODEL$UserConfigurationOrBuilder>(
                getUserConfiguration(),
                getParentForChildren(),
                isClean());
        userConfiguration_ = null;
      }
      return userConfigurationBuilder_;
    }

    /**
     * Quota pool storage, with presence in bit 0x40.
     */
    private QUOTADATAMODEL$QuotaPool quotaPool_ = null;
    private SingleFieldBuilderV3<
        QUOTADATAMODEL$QuotaPool, QUOTADATAMODEL$QuotaPool$Builder, QUOTADATAMODEL$QuotaPoolOrBuilder> quotaPoolBuilder_;
    @Override
    public boolean hasQuotaPool() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    @Override
    public QUOTADATAMODEL$QuotaPool getQuotaPool() {
      if (quotaPoolBuilder_ == null) {
        return quotaPool_ == null ? QUOTADATAMODEL$QuotaPool.getDefaultInstance() : quotaPool_;
      } else {
        return quotaPoolBuilder_.getMessage();
      }
    }
    /**
     * The null check runs before any state changes, so a rejected call leaves both quotaPool_ and
     * bit 0x40 as they were.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setQuotaPool(QUOTADATAMODEL$QuotaPool value) {
      if (quotaPoolBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        quotaPool_ = value;
        onChanged();
      } else {
        quotaPoolBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000040;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setQuotaPool(
        QUOTADATAMODEL$QuotaPool$Builder builderForValue) {
      if (quotaPoolBuilder_ == null) {
        quotaPool_ = builderForValue.build();
        onChanged();
      } else {
        quotaPoolBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000040;
      return this;
    }
    /**
     * Example: with bit 0x40 set but quotaPool_ holding the default instance, value replaces it
     * rather than being merged, which has the same effect as merging into an empty pool.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeQuotaPool(QUOTADATAMODEL$QuotaPool value) {
      if (quotaPoolBuilder_ == null) {
        if (((bitField0_ & 0x00000040) != 0) &&
          quotaPool_ != null &&
          quotaPool_ != QUOTADATAMODEL$QuotaPool.getDefaultInstance()) {
          quotaPool_ =
            QUOTADATAMODEL$QuotaPool.newBuilder(quotaPool_).mergeFrom(value).buildPartial();
        } else {
          quotaPool_ = value;
        }
        onChanged();
      } else {
        quotaPoolBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000040;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearQuotaPool() {
      if (quotaPoolBuilder_ == null) {
        quotaPool_ = null;
        onChanged();
      } else {
        quotaPoolBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000040);
      return this;
    }
    /**
     * Asking for this builder is enough to make hasQuotaPool report true.
     */
    public QUOTADATAMODEL$QuotaPool$Builder getQuotaPoolBuilder() {
      bitField0_ |= 0x00000040;
      onChanged();
      return getQuotaPoolFieldBuilder().getBuilder();
    }
    @Override
    public QUOTADATAMODEL$QuotaPoolOrBuilder getQuotaPoolOrBuilder() {
      if (quotaPoolBuilder_ != null) {
        return quotaPoolBuilder_.getMessageOrBuilder();
      } else {
        return quotaPool_ == null ?
            QUOTADATAMODEL$QuotaPool.getDefaultInstance() : quotaPool_;
      }
    }
    /**
     * isClean is passed so the new field builder starts knowing whether this builder already has
     * unreported changes.
     */
    private SingleFieldBuilderV3<
        QUOTADATAMODEL$QuotaPool, QUOTADATAMODEL$QuotaPool$Builder, QUOTADATAMODEL$QuotaPoolOrBuilder>
        getQuotaPoolFieldBuilder() {
      if (quotaPoolBuilder_ == null) {
        quotaPoolBuilder_ = new SingleFieldBuilderV3<
            QUOTADATAMODEL$QuotaPool, QUOTADATAMODEL$QuotaPool$Builder, QUOTADATAMODEL$QuotaPoolOrBuilder>(
                getQuotaPool(),
                getParentForChildren(),
                isClean());
        quotaPool_ = null;
      }
      return quotaPoolBuilder_;
    }

    /**
     * Rule descriptor storage, with presence in bit 0x80.
     */
    private AUTOMATION$RuleDescriptor ruleDescriptor_ = null;
    private SingleFieldBuilderV3<
        AUTOMATION$RuleDescriptor, AUTOMATION$RuleDescriptor$Builder, AUTOMATION$RuleDescriptorOrBuilder> ruleDescriptorBuilder_;
    @Override
    public boolean hasRuleDescriptor() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    @Override
    public AUTOMATION$RuleDescriptor getRuleDescriptor() {
      if (ruleDescriptorBuilder_ == null) {
        return ruleDescriptor_ == null ? AUTOMATION$RuleDescriptor.getDefaultInstance() : ruleDescriptor_;
      } else {
        return ruleDescriptorBuilder_.getMessage();
      }
    }
    /**
     * Replacing discards the previous descriptor entirely; use mergeRuleDescriptor to combine the
     * two.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setRuleDescriptor(AUTOMATION$RuleDescriptor value) {
      if (ruleDescriptorBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ruleDescriptor_ = value;
        onChanged();
      } else {
        ruleDescriptorBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000080;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setRuleDescriptor(
        AUTOMATION$RuleDescriptor$Builder builderForValue) {
      if (ruleDescriptorBuilder_ == null) {
        ruleDescriptor_ = builderForValue.build();
        onChanged();
      } else {
        ruleDescriptorBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000080;
      return this;
    }
    /**
     * After the merge, ruleDescriptor_ refers to a new message; the value passed in and the
     * previous one are left unchanged.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeRuleDescriptor(AUTOMATION$RuleDescriptor value) {
      if (ruleDescriptorBuilder_ == null) {
        if (((bitField0_ & 0x00000080) != 0) &&
          ruleDescriptor_ != null &&
          ruleDescriptor_ != AUTOMATION$RuleDescriptor.getDefaultInstance()) {
          ruleDescriptor_ =
            AUTOMATION$RuleDescriptor.newBuilder(ruleDescriptor_).mergeFrom(value).buildPartial();
        } else {
          ruleDescriptor_ = value;
        }
        onChanged();
      } else {
        ruleDescriptorBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000080;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearRuleDescriptor() {
      if (ruleDescriptorBuilder_ == null) {
        ruleDescriptor_ = null;
        onChanged();
      } else {
        ruleDescriptorBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000080);
      return this;
    }
    public AUTOMATION$RuleDescriptor$Builder getRuleDescriptorBuilder() {
      bitField0_ |= 0x00000080;
      onChanged();
      return getRuleDescriptorFieldBuilder().getBuilder();
    }
    /**
     * In plain mode returns the stored message itself, typed as the read-only OrBuilder view.
     */
    @Override
    public AUTOMATION$RuleDescriptorOrBuilder getRuleDescriptorOrBuilder() {
      if (ruleDescriptorBuilder_ != null) {
        return ruleDescriptorBuilder_.getMessageOrBuilder();
      } else {
        return ruleDescriptor_ == null ?
            AUTOMATION$RuleDescriptor.getDefaultInstance() : ruleDescriptor_;
      }
    }
    private SingleFieldBuilderV3<
        AUTOMATION$RuleDescriptor, AUTOMATION$RuleDescriptor$Builder, AUTOMATION$RuleDescriptorOrBuilder>
        getRuleDescriptorFieldBuilder() {
      if (ruleDescriptorBuilder_ == null) {
        ruleDescriptorBuilder_ = new SingleFieldBuilderV3<
            AUTOMATION$RuleDescriptor, AUTOMATION$RuleDescriptor$Builder, AUTOMATION$RuleDescriptorOrBuilder>(
                getRuleDescriptor(),
                getParentForChildren(),
                isClean());
        ruleDescriptor_ = null;
      }
      return ruleDescriptorBuilder_;
    }

    /**
     * System configuration storage, with presence in bit 0x100.
     */
    private GLOBALCONFIGURATION$SystemConfiguration systemConfiguration_ = null;
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$SystemConfiguration, GLOBALCONFIGURATION$SystemConfiguration$Builder, GLOBALCONFIGURATION$SystemConfigurationOrBuilder> systemConfigurationBuilder_;
    @Override
    public boolean hasSystemConfiguration() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    @Override
    public GLOBALCONFIGURATION$SystemConfiguration getSystemConfiguration() {
      if (systemConfigurationBuilder_ == null) {
        return systemConfiguration_ == null ? GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance() : systemConfiguration_;
      } else {
        return systemConfigurationBuilder_.getMessage();
      }
    }
    /**
     * Sets bit 0x100 after storing, in both storage modes.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setSystemConfiguration(GLOBALCONFIGURATION$SystemConfiguration value) {
      if (systemConfigurationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        systemConfiguration_ = value;
        onChanged();
      } else {
        systemConfigurationBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000100;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setSystemConfiguration(
        GLOBALCONFIGURATION$SystemConfiguration$Builder builderForValue) {
      if (systemConfigurationBuilder_ == null) {
        systemConfiguration_ = builderForValue.build();
        onChanged();
      } else {
        systemConfigurationBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000100;
      return this;
    }
    /**
     * The three conditions together pick merge only when there is a real earlier value; a set bit
     * with a null or default reference falls through to plain replacement.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeSystemConfiguration(GLOBALCONFIGURATION$SystemConfiguration value) {
      if (systemConfigurationBuilder_ == null) {
        if (((bitField0_ & 0x00000100) != 0) &&
          systemConfiguration_ != null &&
          systemConfiguration_ != GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance()) {
          systemConfiguration_ =
            GLOBALCONFIGURATION$SystemConfiguration.newBuilder(systemConfiguration_).mergeFrom(value).buildPartial();
        } else {
          systemConfiguration_ = value;
        }
        onChanged();
      } else {
        systemConfigurationBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000100;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearSystemConfiguration() {
      if (systemConfigurationBuilder_ == null) {
        systemConfiguration_ = null;
        onChanged();
      } else {
        systemConfigurationBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000100);
      return this;
    }
    /**
     * From this call on, systemConfiguration_ stays null and all access goes through
     * systemConfigurationBuilder_.
     */
    public GLOBALCONFIGURATION$SystemConfiguration$Builder getSystemConfigurationBuilder() {
      bitField0_ |= 0x00000100;
      onChanged();
      return getSystemConfigurationFieldBuilder().getBuilder();
    }
    @Override
    public GLOBALCONFIGURATION$SystemConfigurationOrBuilder getSystemConfigurationOrBuilder() {
      if (systemConfigurationBuilder_ != null) {
        return systemConfigurationBuilder_.getMessageOrBuilder();
      } else {
        return systemConfiguration_ == null ?
            GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance() : systemConfiguration_;
      }
    }
    /**
     * Creation is lazy and happens at most once per builder; later calls return the same field
     * builder.
     */
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$SystemConfiguration, GLOBALCONFIGURATION$SystemConfiguration$Builder, GLOBALCONFIGURATION$SystemConfigurationOrBuilder>
        getSystemConfigurationFieldBuilder() {
      if (systemConfigurationBuilder_ == null) {
        systemConfigurationBuilder_ = new SingleFieldBuilderV3<
            GLOBALCONFIGURATION$SystemConfiguration, GLOBALCONFIGURATION$SystemConfiguration$Builder, GLOBALCONFIGURATION$SystemConfigurationOrBuilder>(
                getSystemConfiguration(),
                getParentForChildren(),
                isClean());
        systemConfiguration_ = null;
      }
      return systemConfigurationBuilder_;
    }

    /**
     * Export group storage, with presence in bit 0x200.
     */
    private GLOBALCONFIGURATION$ExportGroup exports_ = null;
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$ExportGroup, GLOBALCONFIGURATION$ExportGroup$Builder, GLOBALCONFIGURATION$ExportGroupOrBuilder> exportsBuilder_;
    @Override
    public boolean hasExports() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    @Override
    public GLOBALCONFIGURATION$ExportGroup getExports() {
      if (exportsBuilder_ == null) {
        return exports_ == null ? GLOBALCONFIGURATION$ExportGroup.getDefaultInstance() : exports_;
      } else {
        return exportsBuilder_.getMessage();
      }
    }
    /**
     * In builder mode setMessage replaces the nested builder's contents rather than the field
     * builder itself, so earlier handed-out builders still see the new value.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setExports(GLOBALCONFIGURATION$ExportGroup value) {
      if (exportsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        exports_ = value;
        onChanged();
      } else {
        exportsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000200;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setExports(
        GLOBALCONFIGURATION$ExportGroup$Builder builderForValue) {
      if (exportsBuilder_ == null) {
        exports_ = builderForValue.build();
        onChanged();
      } else {
        exportsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000200;
      return this;
    }
    /**
     * Example: merging into a set exports value uses a new ExportGroup builder seeded with the
     * current value, then buildPartial, so the merged group is a separate object from both inputs.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeExports(GLOBALCONFIGURATION$ExportGroup value) {
      if (exportsBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0) &&
          exports_ != null &&
          exports_ != GLOBALCONFIGURATION$ExportGroup.getDefaultInstance()) {
          exports_ =
            GLOBALCONFIGURATION$ExportGroup.newBuilder(exports_).mergeFrom(value).buildPartial();
        } else {
          exports_ = value;
        }
        onChanged();
      } else {
        exportsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000200;
      return this;
    }
    /**
     * Leaves exportsBuilder_ in place when it exists; only its contents and bit 0x200 are cleared.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearExports() {
      if (exportsBuilder_ == null) {
        exports_ = null;
        onChanged();
      } else {
        exportsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000200);
      return this;
    }
    public GLOBALCONFIGURATION$ExportGroup$Builder getExportsBuilder() {
      bitField0_ |= 0x00000200;
      onChanged();
      return getExportsFieldBuilder().getBuilder();
    }
    @Override
    public GLOBALCONFIGURATION$ExportGroupOrBuilder getExportsOrBuilder() {
      if (exportsBuilder_ != null) {
        return exportsBuilder_.getMessageOrBuilder();
      } else {
        return exports_ == null ?
            GLOBALCONFIGURATION$ExportGroup.getDefaultInstance() : exports_;
      }
    }
    /**
     * Called by getExportsBuilder and by maybeForceBuilderInitialization; both leave exports_ null
     * afterwards.
     */
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$ExportGroup, GLOBALCONFIGURATION$ExportGroup$Builder, GLOBALCONFIGURATION$ExportGroupOrBuilder>
        getExportsFieldBuilder() {
      if (exportsBuilder_ == null) {
        exportsBuilder_ = new SingleFieldBuilderV3<
            GLOBALCONFIGURATION$ExportGroup, GLOBALCONFIGURATION$ExportGroup$Builder, GLOBALCONFIGURATION$ExportGroupOrBuilder>(
                getExports(),
                getParentForChildren(),
                isClean());
        exports_ = null;
      }
      return exportsBuilder_;
    }

    /**
     * Virtual IP group storage, with presence in bit 0x400, the highest of the eleven bits in use.
     */
    private GLOBALCONFIGURATION$VirtualIpGroup virtualIps_ = null;
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$VirtualIpGroup, GLOBALCONFIGURATION$VirtualIpGroup$Builder, GLOBALCONFIGURATION$VirtualIpGroupOrBuilder> virtualIpsBuilder_;
    @Override
    public boolean hasVirtualIps() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    @Override
    public GLOBALCONFIGURATION$VirtualIpGroup getVirtualIps() {
      if (virtualIpsBuilder_ == null) {
        return virtualIps_ == null ? GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance() : virtualIps_;
      } else {
        return virtualIpsBuilder_.getMessage();
      }
    }
    /**
     * The last nested setter; like the others it sets its bit only after the value is stored.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setVirtualIps(GLOBALCONFIGURATION$VirtualIpGroup value) {
      if (virtualIpsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        virtualIps_ = value;
        onChanged();
      } else {
        virtualIpsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000400;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder setVirtualIps(
        GLOBALCONFIGURATION$VirtualIpGroup$Builder builderForValue) {
      if (virtualIpsBuilder_ == null) {
        virtualIps_ = builderForValue.build();
        onChanged();
      } else {
        virtualIpsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000400;
      return this;
    }
    /**
     * As with every mergeX method, bit 0x400 is set even when value is merged into nothing, so the
     * field reports present afterwards.
     */
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeVirtualIps(GLOBALCONFIGURATION$VirtualIpGroup value) {
      if (virtualIpsBuilder_ == null) {
        if (((bitField0_ & 0x00000400) != 0) &&
          virtualIps_ != null &&
          virtualIps_ != GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance()) {
          virtualIps_ =
            GLOBALCONFIGURATION$VirtualIpGroup.newBuilder(virtualIps_).mergeFrom(value).buildPartial();
        } else {
          virtualIps_ = value;
        }
        onChanged();
      } else {
        virtualIpsBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000400;
      return this;
    }
    public CONFIGURATION$SetGlobalConfigurationRequest$Builder clearVirtualIps() {
      if (virtualIpsBuilder_ == null) {
        virtualIps_ = null;
        onChanged();
      } else {
        virtualIpsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000400);
      return this;
    }
    /**
     * Sets bit 0x400 and calls onChanged before the field builder exists, so the parent is told of
     * the change even if the returned builder is never touched.
     */
    public GLOBALCONFIGURATION$VirtualIpGroup$Builder getVirtualIpsBuilder() {
      bitField0_ |= 0x00000400;
      onChanged();
      return getVirtualIpsFieldBuilder().getBuilder();
    }
    @Override
    public GLOBALCONFIGURATION$VirtualIpGroupOrBuilder getVirtualIpsOrBuilder() {
      if (virtualIpsBuilder_ != null) {
        return virtualIpsBuilder_.getMessageOrBuilder();
      } else {
        return virtualIps_ == null ?
            GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance() : virtualIps_;
      }
    }
    /**
     * Seeds from getVirtualIps, which returns the default group when virtualIps_ is null, so the
     * field builder never starts from null.
     */
    private SingleFieldBuilderV3<
        GLOBALCONFIGURATION$VirtualIpGroup, GLOBALCONFIGURATION$VirtualIpGroup$Builder, GLOBALCONFIGURATION$VirtualIpGroupOrBuilder>
        getVirtualIpsFieldBuilder() {
      if (virtualIpsBuilder_ == null) {
        virtualIpsBuilder_ = new SingleFieldBuilderV3<
            GLOBALCONFIGURATION$VirtualIpGroup, GLOBALCONFIGURATION$VirtualIpGroup$Builder, GLOBALCONFIGURATION$VirtualIpGroupOrBuilder>(
                getVirtualIps(),
                getParentForChildren(),
                isClean());
        virtualIps_ = null;
      }
      return virtualIpsBuilder_;
    }
    /**
     * Replaces the unknown fields as a whole, whereas mergeUnknownFields below combines them; both
     * only narrow the base method's return type.
     */
    @Override
    public final CONFIGURATION$SetGlobalConfigurationRequest$Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.setUnknownFields(unknownFields);
    }

    /**
     * The typed mergeFrom calls this with the other message's unknown fields, so unknown data from
     * both sides is kept.
     */
    @Override
    public final CONFIGURATION$SetGlobalConfigurationRequest$Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return (CONFIGURATION$SetGlobalConfigurationRequest$Builder) super.mergeUnknownFields(unknownFields);
    }
  }
