/*
 * Accumulates the two optional string fields of one location message, clusterUuid and volumeUuid,
 * before producing an immutable message. Presence is tracked in bitField0_, with bit 0x1 for
 * clusterUuid and bit 0x2 for volumeUuid. Each value is held as an Object that is either a String
 * or a ByteString and is converted on demand by the getters. Setters, clearers and the merges
 * update both the bit and the value and then call onChanged. buildPartial copies the values and
 * presence bits into a new message, and build adds an initialization check on the result; stream
 * parsing goes through the message PARSER and merges whatever it read.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

/**
 * Builder for {@link MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation}.
 */
public  final class MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder extends
    GeneratedMessageV3.Builder<MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder> implements
    MRCDATAMODEL$ExternalStorageLocation$PeldavikLocationOrBuilder {
  /**
   * Returns the same descriptor that getDescriptorForType returns, so the static and instance
   * views of the type agree.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor;
  }

  /**
   * Binds reflective field access to this builder class and its message class, which is what the
   * inherited setField and clearField rely on.
   */
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.class, com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder.class);
  }

  MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess
            .alwaysUseFieldBuilders) {
    }
  }
  /**
   * After the base class resets its own state, both values return to "" and both presence bits are
   * cleared, so hasClusterUuid and hasVolumeUuid report false until a setter or merge runs again.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder clear() {
    super.clear();
    clusterUuid_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    volumeUuid_ = "";
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }

  public Descriptors.Descriptor
      getDescriptorForType() {
    return com.peldavik.proto.MRCDATAMODEL.internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor;
  }

  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation getDefaultInstanceForType() {
    return com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance();
  }

  /**
   * Delegates to buildPartial and throws only if the built message reports itself uninitialized;
   * otherwise it returns the same object buildPartial produced.
   */
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation build() {
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Values are copied whether or not their bit is set, but only the set bits carry over. For
   * example, with only volumeUuid set, bitField0_ is 0x2, so to_bitField0_ becomes 0x2 and the
   * result still receives clusterUuid_ as "" with hasClusterUuid false. Each value is passed on in
   * its current String or ByteString form.
   */
  public com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation buildPartial() {
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation result = new com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    result.clusterUuid_ = clusterUuid_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      to_bitField0_ |= 0x00000002;
    }
    result.volumeUuid_ = volumeUuid_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder clone() {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.clone();
  }
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.setField(field, value);
  }
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.clearField(field);
  }
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.clearOneof(oneof);
  }
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.setRepeatedField(field, index, value);
  }
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.addRepeatedField(field, value);
  }
  /**
   * A message of this exact type takes the typed merge below; any other Message is merged field by
   * field through the base class's reflective path.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder mergeFrom(Message other) {
    if (other instanceof com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation) {
      return mergeFrom((com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merging the default instance returns at once with no change and no onChanged call. Otherwise
   * only fields present in other overwrite this builder, so a field set here but absent in other
   * keeps its value. Unknown fields from other are then added to this builder's own.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder mergeFrom(com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation other) {
    if (other == com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance()) return this;
    if (other.hasClusterUuid()) {
      bitField0_ |= 0x00000001;
      clusterUuid_ = other.clusterUuid_;
      onChanged();
    }
    if (other.hasVolumeUuid()) {
      bitField0_ |= 0x00000002;
      volumeUuid_ = other.volumeUuid_;
      onChanged();
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  /**
   * No field is checked, so this builder reports itself initialized unconditionally.
   */
  public final boolean isInitialized() {
    return true;
  }

  /**
   * Parsing reads a whole message first and merges it in the finally block. If the input is
   * malformed, the partially read message carried by the exception is merged before the error is
   * rethrown, so fields decoded before the failure remain in the builder.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation parsedMessage = null;
    try {
      parsedMessage = (com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation) com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      parsedMessage = (com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Presence bits for the two optional fields; a value can be non-empty in storage while its bit
   * is clear, so callers use the has methods rather than comparing with "".
   */
  private int bitField0_;

  /**
   * Holds either a String or a ByteString and starts as "". The getters swap between the two forms
   * and cache the converted one.
   */
  private Object clusterUuid_ = "";
  /**
   * @return Whether the clusterUuid field is set.
   */
  public boolean hasClusterUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The clusterUuid.
   */
  public String getClusterUuid() {
    // Stored bytes are decoded as UTF-8. The decoded String replaces the stored bytes only when
    // they are valid UTF-8, so invalid input keeps its exact bytes for getClusterUuidBytes while
    // this call still returns the decoded text.
    Object ref = clusterUuid_;
    if (!(ref instanceof String)) {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        clusterUuid_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * @return The bytes for clusterUuid.
   */
  public ByteString
      getClusterUuidBytes() {
    // A stored String is encoded to UTF-8 once and the ByteString replaces it, so repeated calls
    // return the cached bytes without encoding again.
    Object ref = clusterUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      clusterUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  /**
   * @param value The clusterUuid to set.
   * @return This builder for chaining.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setClusterUuid(
      String value) {
    // A null argument throws before the bit or value changes, leaving the builder as it was.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    clusterUuid_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder clearClusterUuid() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // The value resets to the default instance's clusterUuid, and the presence bit is cleared
    // first so hasClusterUuid reports false.
    clusterUuid_ = com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance().getClusterUuid();
    onChanged();
    return this;
  }
  /**
   * @param value The bytes for clusterUuid to set.
   * @return This builder for chaining.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setClusterUuidBytes(
      ByteString value) {
    // The bytes are stored without UTF-8 validation; getClusterUuid decides later whether to cache
    // a decoded String.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    clusterUuid_ = value;
    onChanged();
    return this;
  }

  /**
   * Same String or ByteString storage and caching scheme as clusterUuid_, with presence tracked by
   * bit 0x2.
   */
  private Object volumeUuid_ = "";
  /**
   * @return Whether the volumeUuid field is set.
   */
  public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * @return The volumeUuid.
   */
  public String getVolumeUuid() {
    // Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid UTF-8, so
    // invalid bytes stay untouched for getVolumeUuidBytes.
    Object ref = volumeUuid_;
    if (!(ref instanceof String)) {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        volumeUuid_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * @return The bytes for volumeUuid.
   */
  public ByteString
      getVolumeUuidBytes() {
    // Encodes a stored String once and keeps the resulting ByteString in its place.
    Object ref = volumeUuid_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      volumeUuid_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  /**
   * @param value The volumeUuid to set.
   * @return This builder for chaining.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setVolumeUuid(
      String value) {
    // A null argument throws before bit 0x2 is set, so a failed call leaves the field's presence
    // unchanged.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
    volumeUuid_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder clearVolumeUuid() {
    bitField0_ = (bitField0_ & ~0x00000002);
    // Restores the default instance's volumeUuid after clearing bit 0x2.
    volumeUuid_ = com.peldavik.proto.MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation.getDefaultInstance().getVolumeUuid();
    onChanged();
    return this;
  }
  /**
   * @param value The bytes for volumeUuid to set.
   * @return This builder for chaining.
   */
  public MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setVolumeUuidBytes(
      ByteString value) {
    // Stores the bytes as given without checking their encoding.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
    volumeUuid_ = value;
    onChanged();
    return this;
  }
  /**
   * Narrows the base class result to this builder type so calls can be chained.
   */
  public final MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.setUnknownFields(unknownFields);
  }

  /**
   * Combines the given set with unknown fields already held, unlike setUnknownFields, which
   * replaces them.
   */
  public final MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (MRCDATAMODEL$ExternalStorageLocation$PeldavikLocation$Builder) super.mergeUnknownFields(unknownFields);
  }
}
