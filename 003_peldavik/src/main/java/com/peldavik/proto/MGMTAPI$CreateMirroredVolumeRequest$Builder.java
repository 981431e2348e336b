/*
 * Builds an immutable CreateMirroredVolumeRequest protobuf message holding four optional string
 * fields (local volume name, local configuration name, local tenant id, remote volume UUID) and
 * one repeated string list. Setters, the mergeFrom overloads and stream parsing all write into the
 * builder's own fields and into bitField0_. The low four bits of bitField0_ record which strings
 * were explicitly set, and bit 0x10 records that the list is a private mutable copy. buildPartial
 * copies these fields into a new message, carrying over the presence bits and freezing the list;
 * build adds an initialization check on top. Each mutator calls onChanged so a parent builder, if
 * there is one, is notified.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

public final class MGMTAPI$CreateMirroredVolumeRequest$Builder extends GeneratedMessageV3.Builder<MGMTAPI$CreateMirroredVolumeRequest$Builder> implements MGMTAPI$CreateMirroredVolumeRequestOrBuilder {
  /**
   * Bits 0x1, 0x2, 0x4 and 0x8 mark the four string fields as present. Bit 0x10 is not a presence
   * flag: it means the list field is owned by this builder and may be changed in place.
   */
  private int bitField0_;
  /**
   * Each string field holds either a String or a ByteString. The accessors convert between the two
   * on demand and cache the result back into the field.
   */
  private Object localVolumeName_ = "";
  private Object localConfigurationName_ = "";
  private Object localTenantId_ = "";
  private Object remoteVolumeUuid_ = "";
  /**
   * Starts as the shared immutable empty list and is replaced with a private copy only on the
   * first in-place change.
   */
  private LazyStringList oBSOLETERemoteRegistryTarget_ =
      LazyStringArrayList.EMPTY;

  public static final Descriptors.Descriptor getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_descriptor;
  }

  /**
   * Supplies the reflection table that the inherited setField, clearField and related overrides
   * below rely on. The accessors are bound to the message and builder classes on first use.
   */
  @Override
  protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$CreateMirroredVolumeRequest.class, MGMTAPI$CreateMirroredVolumeRequest$Builder.class);
  }

  MGMTAPI$CreateMirroredVolumeRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  MGMTAPI$CreateMirroredVolumeRequest$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
    }
  }
  /**
   * Resets every field to its starting value and drops all five bits, so each has method returns
   * false afterward. The list goes back to the shared empty list instead of being emptied in
   * place, because it may be shared with a built message.
   */
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clear() {
    super.clear();
    localVolumeName_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    localConfigurationName_ = "";
    bitField0_ = (bitField0_ & ~0x00000002);
    localTenantId_ = "";
    bitField0_ = (bitField0_ & ~0x00000004);
    remoteVolumeUuid_ = "";
    bitField0_ = (bitField0_ & ~0x00000008);
    oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_descriptor;
  }

  @Override
  public MGMTAPI$CreateMirroredVolumeRequest getDefaultInstanceForType() {
    return MGMTAPI$CreateMirroredVolumeRequest.getDefaultInstance();
  }

  /**
   * Delegates to buildPartial and throws an uninitialized-message exception if the result reports
   * itself not initialized. The builder's state after buildPartial is kept either way.
   */
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest build() {
    MGMTAPI$CreateMirroredVolumeRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public MGMTAPI$CreateMirroredVolumeRequest buildPartial() {
    MGMTAPI$CreateMirroredVolumeRequest result = new MGMTAPI$CreateMirroredVolumeRequest(this);
    // Only the four presence bits are carried over, while the string fields are assigned whether
    // set or not, so an unset field passes its default value to the message. Example: a builder at
    // 0x15 (volume name, tenant id, owned list) yields to_bitField0_ = 0x05.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    result.localVolumeName_ = localVolumeName_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      to_bitField0_ |= 0x00000002;
    }
    result.localConfigurationName_ = localConfigurationName_;
    if (((from_bitField0_ & 0x00000004) != 0)) {
      to_bitField0_ |= 0x00000004;
    }
    result.localTenantId_ = localTenantId_;
    if (((from_bitField0_ & 0x00000008) != 0)) {
      to_bitField0_ |= 0x00000008;
    }
    result.remoteVolumeUuid_ = remoteVolumeUuid_;
    // An owned list is wrapped in an unmodifiable view and the ownership bit is cleared before it
    // is shared. The built message and this builder then hold one frozen list, and the next
    // builder change copies it instead of altering the message. Continuing the example, the
    // builder drops to 0x05.
    if (((bitField0_ & 0x00000010) != 0)) {
      oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000010);
    }
    result.oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clone() {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.clone();
  }
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.setField(field, value);
  }
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.clearField(field);
  }
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.clearOneof(oneof);
  }
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.addRepeatedField(field, value);
  }
  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder mergeFrom(Message other) {
    // A message of this exact type takes the typed merge below; any other message goes through the
    // base class's reflective field-by-field merge.
    if (other instanceof MGMTAPI$CreateMirroredVolumeRequest) {
      return mergeFrom((MGMTAPI$CreateMirroredVolumeRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MGMTAPI$CreateMirroredVolumeRequest$Builder mergeFrom(MGMTAPI$CreateMirroredVolumeRequest other) {
    // Merging the default instance does nothing. Each string present in other overwrites ours and
    // sets its bit; strings absent in other leave ours untouched.
    if (other == MGMTAPI$CreateMirroredVolumeRequest.getDefaultInstance()) return this;
    if (other.hasLocalVolumeName()) {
      bitField0_ |= 0x00000001;
      localVolumeName_ = other.localVolumeName_;
      onChanged();
    }
    if (other.hasLocalConfigurationName()) {
      bitField0_ |= 0x00000002;
      localConfigurationName_ = other.localConfigurationName_;
      onChanged();
    }
    if (other.hasLocalTenantId()) {
      bitField0_ |= 0x00000004;
      localTenantId_ = other.localTenantId_;
      onChanged();
    }
    if (other.hasRemoteVolumeUuid()) {
      bitField0_ |= 0x00000008;
      remoteVolumeUuid_ = other.remoteVolumeUuid_;
      onChanged();
    }
    // A non-empty incoming list is appended to ours. If ours is empty, the other message's list is
    // adopted by reference with the ownership bit cleared, so no copy is made until this builder
    // next changes it; otherwise ours is made mutable and extended. Example: ours [a] and other
    // [b, c] give [a, b, c].
    if (!other.oBSOLETERemoteRegistryTarget_.isEmpty()) {
      if (oBSOLETERemoteRegistryTarget_.isEmpty()) {
        oBSOLETERemoteRegistryTarget_ = other.oBSOLETERemoteRegistryTarget_;
        bitField0_ = (bitField0_ & ~0x00000010);
      } else {
        ensureOBSOLETERemoteRegistryTargetIsMutable();
        oBSOLETERemoteRegistryTarget_.addAll(other.oBSOLETERemoteRegistryTarget_);
      }
      onChanged();
    }
    // Unknown fields from other are combined with ours, and onChanged fires even when no known
    // field changed.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public MGMTAPI$CreateMirroredVolumeRequest$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      // Parses a whole message from the stream and merges it. If parsing fails partway, the fields
      // read before the error are still merged by the finally block, and then the error is
      // rethrown, with an IOException wrapped by the parser unwrapped first.
      MGMTAPI$CreateMirroredVolumeRequest parsedMessage = null;
      try {
        parsedMessage = (MGMTAPI$CreateMirroredVolumeRequest) MGMTAPI$CreateMirroredVolumeRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (MGMTAPI$CreateMirroredVolumeRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public boolean hasLocalVolumeName() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * Decodes a ByteString value as UTF-8 but caches the String only when the bytes are valid UTF-8.
   * Invalid bytes are therefore decoded again on each call, and their original form stays intact
   * for serialization.
   */
  @Override
  public String getLocalVolumeName() {
    Object ref = localVolumeName_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        localVolumeName_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * Encodes a String value to UTF-8 once and keeps the ByteString in its place. Example: after
   * setLocalVolumeName with a five-letter ASCII name, this call stores a five-byte ByteString, and
   * a later getLocalVolumeName decodes it back and caches the String again.
   */
  @Override
  public ByteString getLocalVolumeNameBytes() {
    Object ref = localVolumeName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      localVolumeName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  /**
   * Rejects null with NullPointerException before touching state, then marks the field present and
   * notifies any parent through onChanged.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setLocalVolumeName(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    localVolumeName_ = value;
    onChanged();
    return this;
  }
  /**
   * Clears the presence bit and restores the value the default instance reports, so
   * hasLocalVolumeName becomes false.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearLocalVolumeName() {
    bitField0_ = (bitField0_ & ~0x00000001);
    localVolumeName_ = MGMTAPI$CreateMirroredVolumeRequest.getDefaultInstance().getLocalVolumeName();
    onChanged();
    return this;
  }
  /**
   * Stores the bytes as given, with no UTF-8 check; they are only decoded when getLocalVolumeName
   * reads them.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setLocalVolumeNameBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    localVolumeName_ = value;
    onChanged();
    return this;
  }

  /**
   * The configuration name repeats the volume name pattern with bit 0x2; its getters convert and
   * cache the same way.
   */
  @Override
  public boolean hasLocalConfigurationName() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public String getLocalConfigurationName() {
    Object ref = localConfigurationName_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        localConfigurationName_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  @Override
  public ByteString getLocalConfigurationNameBytes() {
    Object ref = localConfigurationName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      localConfigurationName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setLocalConfigurationName(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000002;
    localConfigurationName_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearLocalConfigurationName() {
    bitField0_ = (bitField0_ & ~0x00000002);
    localConfigurationName_ = MGMTAPI$CreateMirroredVolumeRequest.getDefaultInstance().getLocalConfigurationName();
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setLocalConfigurationNameBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000002;
    localConfigurationName_ = value;
    onChanged();
    return this;
  }

  /**
   * The tenant id uses bit 0x4 and follows the same convert-and-cache rules as the volume name.
   */
  @Override
  public boolean hasLocalTenantId() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  @Override
  public String getLocalTenantId() {
    Object ref = localTenantId_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        localTenantId_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  @Override
  public ByteString getLocalTenantIdBytes() {
    Object ref = localTenantId_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      localTenantId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setLocalTenantId(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000004;
    localTenantId_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearLocalTenantId() {
    bitField0_ = (bitField0_ & ~0x00000004);
    localTenantId_ = MGMTAPI$CreateMirroredVolumeRequest.getDefaultInstance().getLocalTenantId();
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setLocalTenantIdBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000004;
    localTenantId_ = value;
    onChanged();
    return this;
  }

  /**
   * The remote volume UUID uses bit 0x8. Like the other setters, its setters accept any non-null
   * value without checking its format.
   */
  @Override
  public boolean hasRemoteVolumeUuid() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  @Override
  public String getRemoteVolumeUuid() {
    Object ref = remoteVolumeUuid_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        remoteVolumeUuid_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  @Override
  public ByteString getRemoteVolumeUuidBytes() {
    Object ref = remoteVolumeUuid_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      remoteVolumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setRemoteVolumeUuid(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000008;
    remoteVolumeUuid_ = value;
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearRemoteVolumeUuid() {
    bitField0_ = (bitField0_ & ~0x00000008);
    remoteVolumeUuid_ = MGMTAPI$CreateMirroredVolumeRequest.getDefaultInstance().getRemoteVolumeUuid();
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setRemoteVolumeUuidBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000008;
    remoteVolumeUuid_ = value;
    onChanged();
    return this;
  }

  // Copies the shared list before the first change so it can be modified.
  private void ensureOBSOLETERemoteRegistryTargetIsMutable() {
    // A set bit 0x10 means the list already belongs to this builder. Otherwise the list may be the
    // shared empty list, a frozen list from buildPartial, or a list adopted from another message,
    // and each of these must be copied before it is mutated.
    if (!((bitField0_ & 0x00000010) != 0)) {
      oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList(oBSOLETERemoteRegistryTarget_);
      bitField0_ |= 0x00000010;
    }
  }
  /**
   * Returns a read-only view, so callers cannot change the builder's list without going through
   * the ownership check.
   */
  @Override
  public ProtocolStringList
      getOBSOLETERemoteRegistryTargetList() {
    return oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
  }
  @Override
  public int getOBSOLETERemoteRegistryTargetCount() {
    return oBSOLETERemoteRegistryTarget_.size();
  }
  /**
   * The index must lie between zero and count minus one; otherwise the list throws
   * IndexOutOfBoundsException.
   */
  @Override
  public String getOBSOLETERemoteRegistryTarget(int index) {
    return oBSOLETERemoteRegistryTarget_.get(index);
  }
  @Override
  public ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index) {
    return oBSOLETERemoteRegistryTarget_.getByteString(index);
  }
  /**
   * A null value is rejected before any copy is made. Otherwise the list is made mutable first and
   * the element at index is replaced.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder setOBSOLETERemoteRegistryTarget(
      int index, String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    oBSOLETERemoteRegistryTarget_.set(index, value);
    onChanged();
    return this;
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder addOBSOLETERemoteRegistryTarget(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    oBSOLETERemoteRegistryTarget_.add(value);
    onChanged();
    return this;
  }
  /**
   * Makes the list mutable, then hands the values to AbstractMessageLite.Builder.addAll, which
   * appends them to the owned list.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder addAllOBSOLETERemoteRegistryTarget(
      Iterable<String> values) {
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    AbstractMessageLite.Builder.addAll(
        values, oBSOLETERemoteRegistryTarget_);
    onChanged();
    return this;
  }
  /**
   * Swaps in the shared empty list instead of clearing in place, because the current list may be
   * shared with a built message. Dropping bit 0x10 forces a copy on the next add.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder clearOBSOLETERemoteRegistryTarget() {
    oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000010);
    onChanged();
    return this;
  }
  /**
   * Stores raw bytes as a list element with no UTF-8 check; getOBSOLETERemoteRegistryTarget
   * decodes them when read.
   */
  public MGMTAPI$CreateMirroredVolumeRequest$Builder addOBSOLETERemoteRegistryTargetBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    oBSOLETERemoteRegistryTarget_.add(value);
    onChanged();
    return this;
  }
  @Override
  public final MGMTAPI$CreateMirroredVolumeRequest$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.setUnknownFields(unknownFields);
  }

  @Override
  public final MGMTAPI$CreateMirroredVolumeRequest$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (MGMTAPI$CreateMirroredVolumeRequest$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as it
    // is. The RuntimeException return type only lets callers write throw sneakyThrow(thrown).
    throw (T) thrown;
  }
}
