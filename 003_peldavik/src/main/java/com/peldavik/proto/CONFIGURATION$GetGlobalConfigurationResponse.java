/*
 * Carries one global-configuration reply as a protocol buffers message: two optional nested
 * messages (failure domains and system configuration) and seven repeated lists of tenant domains,
 * volumes, users, quota pools, rules, export groups and virtual IP groups. Bytes come in through
 * the static parseFrom methods, which hand them to PARSER, or through the constructor that walks a
 * CodedInputStream tag by tag, fills the fields and then seals the lists. Callers read the fields
 * through has/get accessors, and writeTo and getSerializedSize emit them again in ascending
 * field-number order. bitField0_ records which singular fields are present, and equals, hashCode
 * and both serializers consult it, so an absent message never counts as set.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>peldavik.pbrpc.GetGlobalConfigurationResponse</code>
 */
public final class CONFIGURATION$GetGlobalConfigurationResponse extends
    GeneratedMessageV3 implements
    CONFIGURATION$GetGlobalConfigurationResponseOrBuilder {
  /**
   * Fixed at zero, so Java serialization does not derive a version number from the shape of the
   * class.
   */
  private static final long serialVersionUID = 0L;

  // Use GetGlobalConfigurationResponse.newBuilder() to construct.
  CONFIGURATION$GetGlobalConfigurationResponse(
      GeneratedMessageV3.Builder<?> builder) {
    // Only the base class is initialized here; this constructor assigns none of the fields
    // declared in this class.
    super(builder);
  }

  /**
   * Every repeated field starts as an empty immutable list, so counts, the loops in writeTo and
   * equals never meet null. The two singular message fields stay null and bitField0_ stays 0,
   * which the getters turn into default instances. DEFAULT_INSTANCE and the parsing constructor
   * both start from this state.
   */
  private CONFIGURATION$GetGlobalConfigurationResponse() {
    tenantDomain_ = Collections.emptyList();
    volumeConfiguration_ = Collections.emptyList();
    userConfiguration_ = Collections.emptyList();
    quotaPool_ = Collections.emptyList();
    ruleDescriptor_ = Collections.emptyList();
    exports_ = Collections.emptyList();
    virtualIps_ = Collections.emptyList();
  }

  /**
   * Hook the base class calls to obtain a fresh empty instance; the parameter only selects this
   * overload and is ignored.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new CONFIGURATION$GetGlobalConfigurationResponse();
  }

  /**
   * Returns the fields read from the wire that matched no case in the parsing constructor, so they
   * survive a parse followed by a rewrite.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  // Reads the message from the stream; repeated fields are collected in
  // mutable lists and made unmodifiable once parsing ends.
  CONFIGURATION$GetGlobalConfigurationResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Calling this() first means any repeated field that never appears in the input keeps its
    // empty list rather than null. A null registry is rejected before any byte is read.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Records which repeated lists this parse has replaced with a fresh ArrayList, one bit per
    // list; the finally block uses it to wrap only those lists.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is the field number shifted left by three, ORed with the wire type, and every
        // case below uses wire type 2 (length-delimited). For example, 74 is 9 << 3 | 2, which is
        // field 9, the export groups. readTag returns 0 at the end of input, which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Any tag without a case, such as 66 for field 8, is kept in unknownFields.
          // parseUnknownField returns false for an end-group tag, which also stops the loop. Java
          // matches cases by value, so placing default first changes nothing.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Field 1. If the field occurs again in the input, the earlier value becomes a builder
          // and the new value is merged over it, so later occurrences combine with earlier ones
          // instead of replacing them. Bit 0x01 then marks the field present.
          case 10: {
            GLOBALCONFIGURATION$FailureDomainConfiguration$Builder subBuilder = null;
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = failureDomains_.toBuilder();
            }
            // readMessage reads a length prefix and parses exactly that many bytes with the nested
            // type's own parser.
            failureDomains_ = input.readMessage(GLOBALCONFIGURATION$FailureDomainConfiguration.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(failureDomains_);
              failureDomains_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // Field 2. The first element replaces the shared empty list with a new ArrayList and
          // sets bit 0x02; later elements are appended to that same list, keeping wire order.
          case 18: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              tenantDomain_ = new ArrayList<TENANTDATAMODEL$TenantDomainConfiguration>();
              mutable_bitField0_ |= 0x00000002;
            }
            tenantDomain_.add(
                input.readMessage(TENANTDATAMODEL$TenantDomainConfiguration.PARSER, extensionRegistry));
            break;
          }
          // Field 3 follows the same pattern as field 2, with bit 0x04; fields 4, 5 and 6 below
          // use bits 0x08, 0x10 and 0x20.
          case 26: {
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              volumeConfiguration_ = new ArrayList<VOLUMECONFIGURATION$VolumeConfiguration>();
              mutable_bitField0_ |= 0x00000004;
            }
            volumeConfiguration_.add(
                input.readMessage(VOLUMECONFIGURATION$VolumeConfiguration.PARSER, extensionRegistry));
            break;
          }
          case 34: {
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              userConfiguration_ = new ArrayList<USERDATAMODEL$UserConfiguration>();
              mutable_bitField0_ |= 0x00000008;
            }
            userConfiguration_.add(
                input.readMessage(USERDATAMODEL$UserConfiguration.PARSER, extensionRegistry));
            break;
          }
          case 42: {
            if (!((mutable_bitField0_ & 0x00000010) != 0)) {
              quotaPool_ = new ArrayList<QUOTADATAMODEL$QuotaPool>();
              mutable_bitField0_ |= 0x00000010;
            }
            quotaPool_.add(
                input.readMessage(QUOTADATAMODEL$QuotaPool.PARSER, extensionRegistry));
            break;
          }
          case 50: {
            if (!((mutable_bitField0_ & 0x00000020) != 0)) {
              ruleDescriptor_ = new ArrayList<AUTOMATION$RuleDescriptor>();
              mutable_bitField0_ |= 0x00000020;
            }
            ruleDescriptor_.add(
                input.readMessage(AUTOMATION$RuleDescriptor.PARSER, extensionRegistry));
            break;
          }
          // Field 7, tag 58 (7 << 3 | 2), is merged like field 1. Its presence sits in bit 0x02 of
          // bitField0_, while bit 0x02 of mutable_bitField0_ means the tenant list; the two bit
          // sets are separate.
          case 58: {
            GLOBALCONFIGURATION$SystemConfiguration$Builder subBuilder = null;
            if (((bitField0_ & 0x00000002) != 0)) {
              subBuilder = systemConfiguration_.toBuilder();
            }
            systemConfiguration_ = input.readMessage(GLOBALCONFIGURATION$SystemConfiguration.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(systemConfiguration_);
              systemConfiguration_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000002;
            break;
          }
          // Field 9, tag 74. This switch has no case for field 8, so the tag values jump from 58
          // to 74.
          case 74: {
            if (!((mutable_bitField0_ & 0x00000080) != 0)) {
              exports_ = new ArrayList<GLOBALCONFIGURATION$ExportGroup>();
              mutable_bitField0_ |= 0x00000080;
            }
            exports_.add(
                input.readMessage(GLOBALCONFIGURATION$ExportGroup.PARSER, extensionRegistry));
            break;
          }
          // Field 10, tag 82 (10 << 3 | 2), tracked by bit 0x100.
          case 82: {
            if (!((mutable_bitField0_ & 0x00000100) != 0)) {
              virtualIps_ = new ArrayList<GLOBALCONFIGURATION$VirtualIpGroup>();
              mutable_bitField0_ |= 0x00000100;
            }
            virtualIps_.add(
                input.readMessage(GLOBALCONFIGURATION$VirtualIpGroup.PARSER, extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached as the unfinished message, so a caller can inspect
      // what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped, so callers of this constructor only ever see
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure alike, so even an unfinished message ends with
      // unmodifiable lists and a built unknown-field set. Only lists created during this parse are
      // wrapped; the others are still the immutable empty lists from this().
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        tenantDomain_ = Collections.unmodifiableList(tenantDomain_);
      }
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        volumeConfiguration_ = Collections.unmodifiableList(volumeConfiguration_);
      }
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        userConfiguration_ = Collections.unmodifiableList(userConfiguration_);
      }
      if (((mutable_bitField0_ & 0x00000010) != 0)) {
        quotaPool_ = Collections.unmodifiableList(quotaPool_);
      }
      if (((mutable_bitField0_ & 0x00000020) != 0)) {
        ruleDescriptor_ = Collections.unmodifiableList(ruleDescriptor_);
      }
      if (((mutable_bitField0_ & 0x00000080) != 0)) {
        exports_ = Collections.unmodifiableList(exports_);
      }
      if (((mutable_bitField0_ & 0x00000100) != 0)) {
        virtualIps_ = Collections.unmodifiableList(virtualIps_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Descriptor held by the CONFIGURATION class; it serves reflection, and hashCode mixes in its
   * hash first.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return CONFIGURATION.internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_descriptor;
  }

  /**
   * Binds the reflective field accessors to this class and its Builder; the table is initialized
   * on first use and reused afterwards.
   */
  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return CONFIGURATION.internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CONFIGURATION$GetGlobalConfigurationResponse.class, CONFIGURATION$GetGlobalConfigurationResponse$Builder.class);
  }

  /**
   * Presence bits for the singular message fields: 0x01 for failure domains and 0x02 for system
   * configuration. Repeated fields need no bit, because an empty list already means absent.
   */
  int bitField0_;
  public static final int FAILURE_DOMAINS_FIELD_NUMBER = 1;
  GLOBALCONFIGURATION$FailureDomainConfiguration failureDomains_;
  public boolean hasFailureDomains() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * Never returns null: an unset field yields the shared default instance, so callers must use
   * hasFailureDomains to tell an empty message from an absent one.
   */
  public GLOBALCONFIGURATION$FailureDomainConfiguration getFailureDomains() {
    return failureDomains_ == null ? GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance() : failureDomains_;
  }
  public GLOBALCONFIGURATION$FailureDomainConfigurationOrBuilder getFailureDomainsOrBuilder() {
    return failureDomains_ == null ? GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance() : failureDomains_;
  }

  public static final int TENANT_DOMAIN_FIELD_NUMBER = 2;
  List<TENANTDATAMODEL$TenantDomainConfiguration> tenantDomain_;
  /**
   * Returns the stored list itself rather than a copy. After parsing, and for the default
   * instance, that list is unmodifiable.
   */
  public List<TENANTDATAMODEL$TenantDomainConfiguration> getTenantDomainList() {
    return tenantDomain_;
  }
  public List<? extends TENANTDATAMODEL$TenantDomainConfigurationOrBuilder> 
      getTenantDomainOrBuilderList() {
    return tenantDomain_;
  }
  public int getTenantDomainCount() {
    return tenantDomain_.size();
  }
  /**
   * The index must lie in 0 to count minus 1; List.get throws IndexOutOfBoundsException otherwise.
   */
  public TENANTDATAMODEL$TenantDomainConfiguration getTenantDomain(int index) {
    return tenantDomain_.get(index);
  }
  public TENANTDATAMODEL$TenantDomainConfigurationOrBuilder getTenantDomainOrBuilder(
      int index) {
    return tenantDomain_.get(index);
  }

  public static final int VOLUME_CONFIGURATION_FIELD_NUMBER = 3;
  List<VOLUMECONFIGURATION$VolumeConfiguration> volumeConfiguration_;
  public List<VOLUMECONFIGURATION$VolumeConfiguration> getVolumeConfigurationList() {
    return volumeConfiguration_;
  }
  public List<? extends VOLUMECONFIGURATION$VolumeConfigurationOrBuilder> 
      getVolumeConfigurationOrBuilderList() {
    return volumeConfiguration_;
  }
  public int getVolumeConfigurationCount() {
    return volumeConfiguration_.size();
  }
  public VOLUMECONFIGURATION$VolumeConfiguration getVolumeConfiguration(int index) {
    return volumeConfiguration_.get(index);
  }
  public VOLUMECONFIGURATION$VolumeConfigurationOrBuilder getVolumeConfigurationOrBuilder(
      int index) {
    return volumeConfiguration_.get(index);
  }

  public static final int USER_CONFIGURATION_FIELD_NUMBER = 4;
  List<USERDATAMODEL$UserConfiguration> userConfiguration_;
  public List<USERDATAMODEL$UserConfiguration> getUserConfigurationList() {
    return userConfiguration_;
  }
  public List<? extends USERDATAMODEL$UserConfigurationOrBuilder> 
      getUserConfigurationOrBuilderList() {
    return userConfiguration_;
  }
  public int getUserConfigurationCount() {
    return userConfiguration_.size();
  }
  public USERDATAMODEL$UserConfiguration getUserConfiguration(int index) {
    return userConfiguration_.get(index);
  }
  public USERDATAMODEL$UserConfigurationOrBuilder getUserConfigurationOrBuilder(
      int index) {
    return userConfiguration_.get(index);
  }

  public static final int QUOTA_POOL_FIELD_NUMBER = 5;
  List<QUOTADATAMODEL$QuotaPool> quotaPool_;
  public List<QUOTADATAMODEL$QuotaPool> getQuotaPoolList() {
    return quotaPool_;
  }
  public List<? extends QUOTADATAMODEL$QuotaPoolOrBuilder> 
      getQuotaPoolOrBuilderList() {
    return quotaPool_;
  }
  public int getQuotaPoolCount() {
    return quotaPool_.size();
  }
  public QUOTADATAMODEL$QuotaPool getQuotaPool(int index) {
    return quotaPool_.get(index);
  }
  public QUOTADATAMODEL$QuotaPoolOrBuilder getQuotaPoolOrBuilder(
      int index) {
    return quotaPool_.get(index);
  }

  public static final int RULE_DESCRIPTOR_FIELD_NUMBER = 6;
  List<AUTOMATION$RuleDescriptor> ruleDescriptor_;
  public List<AUTOMATION$RuleDescriptor> getRuleDescriptorList() {
    return ruleDescriptor_;
  }
  public List<? extends AUTOMATION$RuleDescriptorOrBuilder> 
      getRuleDescriptorOrBuilderList() {
    return ruleDescriptor_;
  }
  public int getRuleDescriptorCount() {
    return ruleDescriptor_.size();
  }
  public AUTOMATION$RuleDescriptor getRuleDescriptor(int index) {
    return ruleDescriptor_.get(index);
  }
  public AUTOMATION$RuleDescriptorOrBuilder getRuleDescriptorOrBuilder(
      int index) {
    return ruleDescriptor_.get(index);
  }

  public static final int SYSTEM_CONFIGURATION_FIELD_NUMBER = 7;
  GLOBALCONFIGURATION$SystemConfiguration systemConfiguration_;
  public boolean hasSystemConfiguration() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * Same null-to-default rule as getFailureDomains, with presence read from bit 0x02.
   */
  public GLOBALCONFIGURATION$SystemConfiguration getSystemConfiguration() {
    return systemConfiguration_ == null ? GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance() : systemConfiguration_;
  }
  public GLOBALCONFIGURATION$SystemConfigurationOrBuilder getSystemConfigurationOrBuilder() {
    return systemConfiguration_ == null ? GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance() : systemConfiguration_;
  }

  /**
   * Field numbers jump from 7 to 9 here. Input that carries field 8 lands in the unknown fields
   * and is written back unchanged.
   */
  public static final int EXPORTS_FIELD_NUMBER = 9;
  List<GLOBALCONFIGURATION$ExportGroup> exports_;
  public List<GLOBALCONFIGURATION$ExportGroup> getExportsList() {
    return exports_;
  }
  public List<? extends GLOBALCONFIGURATION$ExportGroupOrBuilder> 
      getExportsOrBuilderList() {
    return exports_;
  }
  public int getExportsCount() {
    return exports_.size();
  }
  public GLOBALCONFIGURATION$ExportGroup getExports(int index) {
    return exports_.get(index);
  }
  public GLOBALCONFIGURATION$ExportGroupOrBuilder getExportsOrBuilder(
      int index) {
    return exports_.get(index);
  }

  public static final int VIRTUAL_IPS_FIELD_NUMBER = 10;
  List<GLOBALCONFIGURATION$VirtualIpGroup> virtualIps_;
  public List<GLOBALCONFIGURATION$VirtualIpGroup> getVirtualIpsList() {
    return virtualIps_;
  }
  public List<? extends GLOBALCONFIGURATION$VirtualIpGroupOrBuilder> 
      getVirtualIpsOrBuilderList() {
    return virtualIps_;
  }
  public int getVirtualIpsCount() {
    return virtualIps_.size();
  }
  public GLOBALCONFIGURATION$VirtualIpGroup getVirtualIps(int index) {
    return virtualIps_.get(index);
  }
  public GLOBALCONFIGURATION$VirtualIpGroupOrBuilder getVirtualIpsOrBuilder(
      int index) {
    return virtualIps_.get(index);
  }

  /**
   * Cached answer: -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked, so the first call stores 1 and every later call returns true at once.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields go out in ascending number order, each as tag, length and body: singular fields only
    // when their bit is set, repeated fields once per element in list order. getSerializedSize
    // must count exactly the same pieces.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getFailureDomains());
    }
    for (int i = 0; i < tenantDomain_.size(); i++) {
      output.writeMessage(2, tenantDomain_.get(i));
    }
    for (int i = 0; i < volumeConfiguration_.size(); i++) {
      output.writeMessage(3, volumeConfiguration_.get(i));
    }
    for (int i = 0; i < userConfiguration_.size(); i++) {
      output.writeMessage(4, userConfiguration_.get(i));
    }
    for (int i = 0; i < quotaPool_.size(); i++) {
      output.writeMessage(5, quotaPool_.get(i));
    }
    for (int i = 0; i < ruleDescriptor_.size(); i++) {
      output.writeMessage(6, ruleDescriptor_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(7, getSystemConfiguration());
    }
    for (int i = 0; i < exports_.size(); i++) {
      output.writeMessage(9, exports_.get(i));
    }
    for (int i = 0; i < virtualIps_.size(); i++) {
      output.writeMessage(10, virtualIps_.get(i));
    }
    // Unknown fields are written last, after all known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation; later calls return the cached value.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length varint and the body. For example, a 5-byte
      // failure-domains body costs 1 byte for tag 10, 1 byte for the length and 5 bytes of body, 7
      // in all.
      size += CodedOutputStream
        .computeMessageSize(1, getFailureDomains());
    }
    for (int i = 0; i < tenantDomain_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, tenantDomain_.get(i));
    }
    for (int i = 0; i < volumeConfiguration_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, volumeConfiguration_.get(i));
    }
    for (int i = 0; i < userConfiguration_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(4, userConfiguration_.get(i));
    }
    for (int i = 0; i < quotaPool_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(5, quotaPool_.get(i));
    }
    for (int i = 0; i < ruleDescriptor_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(6, ruleDescriptor_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(7, getSystemConfiguration());
    }
    for (int i = 0; i < exports_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(9, exports_.get(i));
    }
    for (int i = 0; i < virtualIps_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(10, virtualIps_.get(i));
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
    // An object of another type is handed to the base-class comparison rather than rejected
    // outright.
    if (!(obj instanceof CONFIGURATION$GetGlobalConfigurationResponse)) {
      return super.equals(obj);
    }
    CONFIGURATION$GetGlobalConfigurationResponse other = (CONFIGURATION$GetGlobalConfigurationResponse) obj;

    // Presence is compared before content, so a set but empty message differs from an absent one.
    if (hasFailureDomains() != other.hasFailureDomains()) return false;
    if (hasFailureDomains()) {
      if (!getFailureDomains()
          .equals(other.getFailureDomains())) return false;
    }
    // List equality is ordered: the same elements in a different order make the messages unequal.
    if (!getTenantDomainList()
        .equals(other.getTenantDomainList())) return false;
    if (!getVolumeConfigurationList()
        .equals(other.getVolumeConfigurationList())) return false;
    if (!getUserConfigurationList()
        .equals(other.getUserConfigurationList())) return false;
    if (!getQuotaPoolList()
        .equals(other.getQuotaPoolList())) return false;
    if (!getRuleDescriptorList()
        .equals(other.getRuleDescriptorList())) return false;
    if (hasSystemConfiguration() != other.hasSystemConfiguration()) return false;
    if (hasSystemConfiguration()) {
      if (!getSystemConfiguration()
          .equals(other.getSystemConfiguration())) return false;
    }
    if (!getExportsList()
        .equals(other.getExportsList())) return false;
    if (!getVirtualIpsList()
        .equals(other.getVirtualIpsList())) return false;
    // Unknown fields count too, so two messages with identical known fields but different unread
    // data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A cached value of 0 means not yet computed, so a hash that happens to be 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field adds its field number (times 37) before its value (times 53), so equal
    // content under different fields hashes differently. Empty lists and absent messages add
    // nothing, which matches equals, where they also compare equal.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasFailureDomains()) {
      hash = (37 * hash) + FAILURE_DOMAINS_FIELD_NUMBER;
      hash = (53 * hash) + getFailureDomains().hashCode();
    }
    if (getTenantDomainCount() > 0) {
      hash = (37 * hash) + TENANT_DOMAIN_FIELD_NUMBER;
      hash = (53 * hash) + getTenantDomainList().hashCode();
    }
    if (getVolumeConfigurationCount() > 0) {
      hash = (37 * hash) + VOLUME_CONFIGURATION_FIELD_NUMBER;
      hash = (53 * hash) + getVolumeConfigurationList().hashCode();
    }
    if (getUserConfigurationCount() > 0) {
      hash = (37 * hash) + USER_CONFIGURATION_FIELD_NUMBER;
      hash = (53 * hash) + getUserConfigurationList().hashCode();
    }
    if (getQuotaPoolCount() > 0) {
      hash = (37 * hash) + QUOTA_POOL_FIELD_NUMBER;
      hash = (53 * hash) + getQuotaPoolList().hashCode();
    }
    if (getRuleDescriptorCount() > 0) {
      hash = (37 * hash) + RULE_DESCRIPTOR_FIELD_NUMBER;
      hash = (53 * hash) + getRuleDescriptorList().hashCode();
    }
    if (hasSystemConfiguration()) {
      hash = (37 * hash) + SYSTEM_CONFIGURATION_FIELD_NUMBER;
      hash = (53 * hash) + getSystemConfiguration().hashCode();
    }
    if (getExportsCount() > 0) {
      hash = (37 * hash) + EXPORTS_FIELD_NUMBER;
      hash = (53 * hash) + getExportsList().hashCode();
    }
    if (getVirtualIpsCount() > 0) {
      hash = (37 * hash) + VIRTUAL_IPS_FIELD_NUMBER;
      hash = (53 * hash) + getVirtualIpsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The ByteBuffer, ByteString and byte-array overloads all delegate to PARSER and throw
   * InvalidProtocolBufferException on malformed input.
   */
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so I/O failures surface as IOException
   * instead of being wrapped.
   */
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then only that many bytes, so several messages can
   * follow one another on the same stream.
   */
  public static CONFIGURATION$GetGlobalConfigurationResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, whose toBuilder returns an empty builder without merging
   * anything.
   */
  public static CONFIGURATION$GetGlobalConfigurationResponse$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static CONFIGURATION$GetGlobalConfigurationResponse$Builder newBuilder(CONFIGURATION$GetGlobalConfigurationResponse prototype) {
    // Merges the prototype into an empty builder, so the new builder starts with the prototype's
    // field values.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public CONFIGURATION$GetGlobalConfigurationResponse$Builder toBuilder() {
    // The identity check skips a merge when this is the default instance, which holds nothing to
    // copy.
    return this == DEFAULT_INSTANCE
        ? new CONFIGURATION$GetGlobalConfigurationResponse$Builder() : new CONFIGURATION$GetGlobalConfigurationResponse$Builder().mergeFrom(this);
  }

  @Override
  protected CONFIGURATION$GetGlobalConfigurationResponse$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // The parent link lets a nested builder report its changes to the builder that contains it.
    CONFIGURATION$GetGlobalConfigurationResponse$Builder builder = new CONFIGURATION$GetGlobalConfigurationResponse$Builder(parent);
    return builder;
  }

  /**
   * Shared empty message returned wherever a default is needed; the private constructor gives it
   * empty lists and clear presence bits.
   */
  private static final CONFIGURATION$GetGlobalConfigurationResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new CONFIGURATION$GetGlobalConfigurationResponse();
  }

  public static CONFIGURATION$GetGlobalConfigurationResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One parser instance is shared by every parseFrom overload, parser() and getParserForType.
   */
  public static final Parser<CONFIGURATION$GetGlobalConfigurationResponse>
   PARSER = new GetGlobalConfigurationResponseParser();

  public static Parser<CONFIGURATION$GetGlobalConfigurationResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<CONFIGURATION$GetGlobalConfigurationResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public CONFIGURATION$GetGlobalConfigurationResponse getDefaultInstanceForType() {
    // Lets generic code obtain the empty instance of this type from any instance.
    return DEFAULT_INSTANCE;
  }

}
