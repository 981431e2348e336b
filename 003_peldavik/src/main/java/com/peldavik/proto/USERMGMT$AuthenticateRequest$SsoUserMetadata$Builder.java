/*
 * Collects the values of one user-metadata message field by field and then produces an immutable
 * message from them. It holds a username, a numeric role, a primary group, an email and three
 * repeated string lists. One int bit mask is shared by every method: some bits record which
 * singular fields were set, and the others record which lists the builder owns privately. Callers
 * fill the builder through setters, mergeFrom with another message, or mergeFrom with a stream,
 * then call build or buildPartial. Those two copy the values into a new message, rewrite the
 * presence bits, and hand each list over as a read-only view.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

public final
class USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder extends GeneratedMessageV3.Builder<USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder>
    implements USERMGMT$AuthenticateRequest$SsoUserMetadataOrBuilder {
  /**
   * Bits 0x01, 0x02, 0x04 and 0x40 mean that username, role, primary group and email were set.
   * Bits 0x08, 0x10 and 0x20 mean that memberOfGroup_, adminOfTenantId_ and memberOfTenantId_ are
   * private mutable copies that are safe to write in place. When one of those three bits is clear,
   * the list may be the shared EMPTY constant or a list shared with a message.
   */
  private int bitField0_;

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.USERMGMT.internal_static_peldavik_dir_AuthenticateRequest_SsoUserMetadata_descriptor;
  }

  /**
   * Reflective calls such as setField, clearField and the Message overload of mergeFrom go through
   * this table. It is bound to the message and builder classes on first use.
   */
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return com.peldavik.proto.USERMGMT.internal_static_peldavik_dir_AuthenticateRequest_SsoUserMetadata_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
          com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.class, com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder.class);
  }

  USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder() {
    maybeForceBuilderInitialization();
  }

  USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder(Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
    }
  }
  /**
   * Clearing also drops the three list-ownership bits, because the lists revert to the shared
   * EMPTY instance. The next add on a list therefore copies it before writing. Role goes back to
   * 1, the same value the field initializer and clearRole use.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clear() {
    super.clear();
    username_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    role_ = 1;
    bitField0_ = (bitField0_ & ~0x00000002);
    primaryGroup_ = "";
    bitField0_ = (bitField0_ & ~0x00000004);
    memberOfGroup_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000008);
    adminOfTenantId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000010);
    memberOfTenantId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000020);
    email_ = "";
    bitField0_ = (bitField0_ & ~0x00000040);
    return this;
  }

  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.USERMGMT.internal_static_peldavik_dir_AuthenticateRequest_SsoUserMetadata_descriptor;
  }

  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata getDefaultInstanceForType() {
    return com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.getDefaultInstance();
  }

  /**
   * buildPartial runs first, so the message already exists and the builder's lists are already
   * frozen when the exception is thrown. A failed build still changes the builder's ownership
   * bits.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata build() {
    com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata buildPartial() {
    com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata result = new com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata(this);
    // The builder's own bits are snapshotted here because the list steps below clear ownership
    // bits in bitField0_ as they go.
    int from_bitField0_ = bitField0_;
    // the message tracks presence only for the singular fields, so email's bit moves down
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    result.username_ = username_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      to_bitField0_ |= 0x00000002;
    }
    result.role_ = role_;
    if (((from_bitField0_ & 0x00000004) != 0)) {
      to_bitField0_ |= 0x00000004;
    }
    result.primaryGroup_ = primaryGroup_;
    // Lists are passed on without copying. An owned list is wrapped as unmodifiable and the
    // ownership bit is cleared, so the message and the builder share a read-only list. A later add
    // on the builder goes through ensureMemberOfGroupIsMutable, which copies first and leaves the
    // built message unchanged. This step reads the live bitField0_ rather than the snapshot
    // because it writes that field.
    if (((bitField0_ & 0x00000008) != 0)) {
      memberOfGroup_ = memberOfGroup_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000008);
    }
    result.memberOfGroup_ = memberOfGroup_;
    if (((bitField0_ & 0x00000010) != 0)) {
      adminOfTenantId_ = adminOfTenantId_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000010);
    }
    result.adminOfTenantId_ = adminOfTenantId_;
    if (((bitField0_ & 0x00000020) != 0)) {
      memberOfTenantId_ = memberOfTenantId_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000020);
    }
    result.memberOfTenantId_ = memberOfTenantId_;
    // Example: with username and email set, the builder holds 0x41 and the message receives 0x01 |
    // 0x08 = 0x09.
    if (((from_bitField0_ & 0x00000040) != 0)) {
      to_bitField0_ |= 0x00000008;
    }
    result.email_ = email_;
    // Only presence bits reach the message. List-ownership bits never leave the builder.
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clone() {
    return super.clone();
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return super.setField(field, value);
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearField(
      com.google.protobuf.Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearOneof(
      com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      int index, Object value) {
    return super.setRepeatedField(field, index, value);
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addRepeatedField(
      com.google.protobuf.Descriptors.FieldDescriptor field,
      Object value) {
    return super.addRepeatedField(field, value);
  }
  /**
   * A message of this exact type takes the typed overload below. Any other Message is merged field
   * by field through the superclass.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder mergeFrom(com.google.protobuf.Message other) {
    if (other instanceof com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata) {
      return mergeFrom((com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder mergeFrom(com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata other) {
    // Passing the shared default instance returns at once without calling onChanged.
    if (other == com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.getDefaultInstance()) return this;
    // Singular fields overwrite only when set in other. The raw object is copied, so whichever
    // form other holds, String or ByteString, is kept as is, and no UTF-8 conversion happens.
    if (other.hasUsername()) {
      bitField0_ |= 0x00000001;
      username_ = other.username_;
      onChanged();
    }
    if (other.hasRole()) {
      // Role goes through setRole, so it is stored from the enum that other.getRole() returns
      // rather than from other's raw number.
      setRole(other.getRole());
    }
    if (other.hasPrimaryGroup()) {
      bitField0_ |= 0x00000004;
      primaryGroup_ = other.primaryGroup_;
      onChanged();
    }
    // Lists append. Example: ours [a] and other's [b, c] give [a, b, c] in a private copy. If ours
    // is empty, other's list object is adopted as is and our ownership bit is cleared, so the
    // first later write copies it instead of altering other's list.
    if (!other.memberOfGroup_.isEmpty()) {
      if (memberOfGroup_.isEmpty()) {
        memberOfGroup_ = other.memberOfGroup_;
        bitField0_ = (bitField0_ & ~0x00000008);
      } else {
        ensureMemberOfGroupIsMutable();
        memberOfGroup_.addAll(other.memberOfGroup_);
      }
      onChanged();
    }
    if (!other.adminOfTenantId_.isEmpty()) {
      if (adminOfTenantId_.isEmpty()) {
        adminOfTenantId_ = other.adminOfTenantId_;
        bitField0_ = (bitField0_ & ~0x00000010);
      } else {
        ensureAdminOfTenantIdIsMutable();
        adminOfTenantId_.addAll(other.adminOfTenantId_);
      }
      onChanged();
    }
    if (!other.memberOfTenantId_.isEmpty()) {
      if (memberOfTenantId_.isEmpty()) {
        memberOfTenantId_ = other.memberOfTenantId_;
        bitField0_ = (bitField0_ & ~0x00000020);
      } else {
        ensureMemberOfTenantIdIsMutable();
        memberOfTenantId_.addAll(other.memberOfTenantId_);
      }
      onChanged();
    }
    if (other.hasEmail()) {
      bitField0_ |= 0x00000040;
      email_ = other.email_;
      onChanged();
    }
    // onChanged runs here even when other contributed no fields.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  public final boolean isInitialized() {
    return true;
  }

  /**
   * The stream is parsed into a separate message first and then merged. If parsing fails with
   * InvalidProtocolBufferException, the finally block still merges the part read before the error,
   * and the unwrapped IOException is then rethrown. A failed parse can therefore leave the builder
   * partly updated.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata parsedMessage = null;
    try {
      parsedMessage = com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      parsedMessage = (com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }

  /**
   * Holds either a String or a ByteString. The two getters below convert between these forms on
   * demand and cache the result.
   */
  private Object username_ = "";

  public boolean hasUsername() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * A ByteString is decoded and replaced by the String only when its bytes are valid UTF-8.
   * Invalid bytes are decoded again on each call, with replacement characters, and the original
   * bytes stay in place for getUsernameBytes.
   */
  public String getUsername() {
    Object ref = username_;
    if (!(ref instanceof String)) {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        username_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * Encodes a stored String once and caches the ByteString in its place. Repeated calls return the
   * same ByteString object.
   */
  public com.google.protobuf.ByteString
      getUsernameBytes() {
    Object ref = username_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      username_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }
  /**
   * The null check comes before any write, so a rejected call leaves the bit and the value
   * untouched.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setUsername(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    username_ = value;
    onChanged();
    return this;
  }
  /**
   * Afterwards hasUsername is false and the value equals the default instance's username.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearUsername() {
    bitField0_ = (bitField0_ & ~0x00000001);
    username_ = com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.getDefaultInstance().getUsername();
    onChanged();
    return this;
  }
  /**
   * The bytes are stored as given. Whether they are valid UTF-8 is only checked when getUsername
   * decodes them.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setUsernameBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    username_ = value;
    onChanged();
    return this;
  }

  /**
   * Stores the enum's number, not the enum. Both clear and clearRole restore 1.
   */
  private int role_ = 1;

  public boolean hasRole() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  public com.peldavik.proto.USERDATAMODEL$UserRole getRole() {
    @SuppressWarnings("deprecation")
    com.peldavik.proto.USERDATAMODEL$UserRole result = com.peldavik.proto.USERDATAMODEL$UserRole.valueOf(role_);
    return result == null ? com.peldavik.proto.USERDATAMODEL$UserRole.SUPER_USER : result;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setRole(com.peldavik.proto.USERDATAMODEL$UserRole value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000002;
    role_ = value.getNumber();
    onChanged();
    return this;
  }
  /**
   * hasRole becomes false, but getRole still answers from the stored number 1.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearRole() {
    bitField0_ = (bitField0_ & ~0x00000002);
    role_ = 1;
    onChanged();
    return this;
  }

  /**
   * Same dual String/ByteString storage and caching rules as username_, with bit 0x04.
   */
  private Object primaryGroup_ = "";

  public boolean hasPrimaryGroup() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * Caches the decoded String only for valid UTF-8, as getUsername does.
   */
  public String getPrimaryGroup() {
    Object ref = primaryGroup_;
    if (!(ref instanceof String)) {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        primaryGroup_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * Replaces a stored String with its UTF-8 ByteString and returns the cached value afterwards.
   */
  public com.google.protobuf.ByteString
      getPrimaryGroupBytes() {
    Object ref = primaryGroup_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      primaryGroup_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }
  /**
   * Sets bit 0x04 only after the null check has passed.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setPrimaryGroup(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000004;
    primaryGroup_ = value;
    onChanged();
    return this;
  }
  /**
   * Resets the value to the default instance's primary group and clears bit 0x04.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearPrimaryGroup() {
    bitField0_ = (bitField0_ & ~0x00000004);
    primaryGroup_ = com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.getDefaultInstance().getPrimaryGroup();
    onChanged();
    return this;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setPrimaryGroupBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000004;
    primaryGroup_ = value;
    onChanged();
    return this;
  }

  /**
   * Starts as the shared EMPTY list with bit 0x08 clear, so nothing is copied until the first
   * write.
   */
  private com.google.protobuf.LazyStringList memberOfGroup_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  /**
   * Copy-on-write guard that every mutator of this list calls first. Without it, a write could
   * reach the shared EMPTY constant, a list adopted from another message in mergeFrom, or a list
   * already handed to a built message.
   */
  private void ensureMemberOfGroupIsMutable() {
    if (!((bitField0_ & 0x00000008) != 0)) {
      memberOfGroup_ = new com.google.protobuf.LazyStringArrayList(memberOfGroup_);
      bitField0_ |= 0x00000008;
     }
  }
  public com.google.protobuf.ProtocolStringList
      getMemberOfGroupList() {
    // Callers get a read-only view, so they cannot change the builder's list through it.
    return memberOfGroup_.getUnmodifiableView();
  }
  public int getMemberOfGroupCount() {
    return memberOfGroup_.size();
  }
  /**
   * An index outside 0 to count-1 throws from the list itself.
   */
  public String getMemberOfGroup(int index) {
    return memberOfGroup_.get(index);
  }
  public com.google.protobuf.ByteString
      getMemberOfGroupBytes(int index) {
    return memberOfGroup_.getByteString(index);
  }
  /**
   * The null check comes before ensureMemberOfGroupIsMutable, so a rejected value causes no copy.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setMemberOfGroup(
      int index, String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureMemberOfGroupIsMutable();
    memberOfGroup_.set(index, value);
    onChanged();
    return this;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addMemberOfGroup(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureMemberOfGroupIsMutable();
    memberOfGroup_.add(value);
    onChanged();
    return this;
  }
  /**
   * Ownership is taken before the bulk add, so the values are appended to the private copy.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addAllMemberOfGroup(
      Iterable<String> values) {
    ensureMemberOfGroupIsMutable();
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
        values, memberOfGroup_);
    onChanged();
    return this;
  }
  /**
   * Swaps in EMPTY instead of clearing in place, so a list shared with a built message is left
   * intact.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearMemberOfGroup() {
    memberOfGroup_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000008);
    onChanged();
    return this;
  }
  /**
   * Stores the ByteString in the lazy list. It is decoded to a String only when read through
   * getMemberOfGroup.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addMemberOfGroupBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureMemberOfGroupIsMutable();
    memberOfGroup_.add(value);
    onChanged();
    return this;
  }

  /**
   * Same copy-on-write scheme as memberOfGroup_, using ownership bit 0x10.
   */
  private com.google.protobuf.LazyStringList adminOfTenantId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  /**
   * Copies the list into a private LazyStringArrayList the first time a write needs it, then sets
   * bit 0x10.
   */
  private void ensureAdminOfTenantIdIsMutable() {
    if (!((bitField0_ & 0x00000010) != 0)) {
      adminOfTenantId_ = new com.google.protobuf.LazyStringArrayList(adminOfTenantId_);
      bitField0_ |= 0x00000010;
     }
  }
  public com.google.protobuf.ProtocolStringList
      getAdminOfTenantIdList() {
    // The read-only view keeps callers from mutating the list without the ownership check.
    return adminOfTenantId_.getUnmodifiableView();
  }
  public int getAdminOfTenantIdCount() {
    return adminOfTenantId_.size();
  }
  public String getAdminOfTenantId(int index) {
    return adminOfTenantId_.get(index);
  }
  public com.google.protobuf.ByteString
      getAdminOfTenantIdBytes(int index) {
    return adminOfTenantId_.getByteString(index);
  }
  /**
   * Index rules come from the list's set. The private copy is made before the write.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setAdminOfTenantId(
      int index, String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureAdminOfTenantIdIsMutable();
    adminOfTenantId_.set(index, value);
    onChanged();
    return this;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addAdminOfTenantId(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureAdminOfTenantIdIsMutable();
    adminOfTenantId_.add(value);
    onChanged();
    return this;
  }
  /**
   * The ownership check runs before values are appended.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addAllAdminOfTenantId(
      Iterable<String> values) {
    ensureAdminOfTenantIdIsMutable();
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
        values, adminOfTenantId_);
    onChanged();
    return this;
  }
  /**
   * Drops ownership and points back at EMPTY, leaving any shared list untouched.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearAdminOfTenantId() {
    adminOfTenantId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000010);
    onChanged();
    return this;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addAdminOfTenantIdBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureAdminOfTenantIdIsMutable();
    adminOfTenantId_.add(value);
    onChanged();
    return this;
  }

  /**
   * Same copy-on-write scheme as memberOfGroup_, using ownership bit 0x20.
   */
  private com.google.protobuf.LazyStringList memberOfTenantId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  /**
   * Makes the private copy on the first write and marks it owned with bit 0x20.
   */
  private void ensureMemberOfTenantIdIsMutable() {
    if (!((bitField0_ & 0x00000020) != 0)) {
      memberOfTenantId_ = new com.google.protobuf.LazyStringArrayList(memberOfTenantId_);
      bitField0_ |= 0x00000020;
     }
  }
  public com.google.protobuf.ProtocolStringList
      getMemberOfTenantIdList() {
    return memberOfTenantId_.getUnmodifiableView();
  }
  public int getMemberOfTenantIdCount() {
    return memberOfTenantId_.size();
  }
  public String getMemberOfTenantId(int index) {
    return memberOfTenantId_.get(index);
  }
  public com.google.protobuf.ByteString
      getMemberOfTenantIdBytes(int index) {
    return memberOfTenantId_.getByteString(index);
  }
  /**
   * Rejects null first, then copies the list if needed, then writes at index.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setMemberOfTenantId(
      int index, String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureMemberOfTenantIdIsMutable();
    memberOfTenantId_.set(index, value);
    onChanged();
    return this;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addMemberOfTenantId(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureMemberOfTenantIdIsMutable();
    memberOfTenantId_.add(value);
    onChanged();
    return this;
  }
  /**
   * The ownership check runs before values are appended.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addAllMemberOfTenantId(
      Iterable<String> values) {
    ensureMemberOfTenantIdIsMutable();
    com.google.protobuf.AbstractMessageLite.Builder.addAll(
        values, memberOfTenantId_);
    onChanged();
    return this;
  }
  /**
   * Drops ownership and points back at EMPTY, so a list shared with a built message is not
   * changed.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearMemberOfTenantId() {
    memberOfTenantId_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000020);
    onChanged();
    return this;
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder addMemberOfTenantIdBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureMemberOfTenantIdIsMutable();
    memberOfTenantId_.add(value);
    onChanged();
    return this;
  }

  /**
   * Set state is tracked with bit 0x40 in the builder. buildPartial writes it as 0x08 in the
   * message.
   */
  private Object email_ = "";

  public boolean hasEmail() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * Caches the decoded String only when the bytes are valid UTF-8, matching getUsername.
   */
  public String getEmail() {
    Object ref = email_;
    if (!(ref instanceof String)) {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        email_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * Caches the UTF-8 encoding in place of the String.
   */
  public com.google.protobuf.ByteString
      getEmailBytes() {
    Object ref = email_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      email_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setEmail(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000040;
    email_ = value;
    onChanged();
    return this;
  }
  /**
   * Clears bit 0x40 and restores the default instance's email.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder clearEmail() {
    bitField0_ = (bitField0_ & ~0x00000040);
    email_ = com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata.getDefaultInstance().getEmail();
    onChanged();
    return this;
  }
  /**
   * Stores the bytes without a UTF-8 check. Decoding waits until getEmail.
   */
  public com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setEmailBytes(
      com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000040;
    email_ = value;
    onChanged();
    return this;
  }
  public final com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder setUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  public final com.peldavik.proto.USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder mergeUnknownFields(
      final com.google.protobuf.UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
