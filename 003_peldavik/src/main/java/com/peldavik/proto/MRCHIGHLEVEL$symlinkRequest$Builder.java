/*
 * Builds symlinkRequest messages from three required fields: volume_uuid as text and target_path
 * and link_path as bytes. Each setter stores its value and sets one bit in bitField0_ (0x1, 0x2,
 * 0x4); each clear method drops the bit and restores the default instance's value. buildPartial
 * copies values and presence bits into a new message, and build also throws when isInitialized
 * finds any of the three bits missing. Merging from another message or a stream copies only the
 * fields the source has set, so the later source's values overwrite the earlier ones.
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

import java.io.IOException;

/**
 * Protobuf type {@code peldavik.pbrpc.symlinkRequest}
 */
public final class MRCHIGHLEVEL$symlinkRequest$Builder extends
    GeneratedMessageV3.Builder<MRCHIGHLEVEL$symlinkRequest$Builder> implements
    MRCHIGHLEVEL$symlinkRequestOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_symlinkRequest_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_symlinkRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$symlinkRequest.class, MRCHIGHLEVEL$symlinkRequest$Builder.class);
  }

  MRCHIGHLEVEL$symlinkRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCHIGHLEVEL$symlinkRequest$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (MRCHIGHLEVEL$symlinkRequest.alwaysUseFieldBuilders) {
    }
  }
  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder clear() {
    // Resets all three fields to empty values and drops their presence bits, so a following build
    // fails until all three are set again.
    super.clear();
    volumeUuid_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    targetPath_ = com.google.protobuf.ByteString.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    linkPath_ = com.google.protobuf.ByteString.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_symlinkRequest_descriptor;
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest getDefaultInstanceForType() {
    return MRCHIGHLEVEL$symlinkRequest.getDefaultInstance();
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest build() {
    // For example with only volume_uuid and target_path set, the bits are 0x3, link_path is
    // missing and this throws instead of returning the message.
    MRCHIGHLEVEL$symlinkRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest buildPartial() {
    MRCHIGHLEVEL$symlinkRequest result = new MRCHIGHLEVEL$symlinkRequest(this);
    // Presence bits are copied only for set fields, but values are copied unconditionally, so an
    // unset field carries its empty default.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    // volumeUuid_ is passed on as it stands, either a String or a ByteString.
    result.volumeUuid_ = volumeUuid_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      to_bitField0_ |= 0x00000002;
    }
    result.targetPath_ = targetPath_;
    if (((from_bitField0_ & 0x00000004) != 0)) {
      to_bitField0_ |= 0x00000004;
    }
    result.linkPath_ = linkPath_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder clone() {
    return super.clone();
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.setField(field, value);
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return super.setRepeatedField(field, index, value);
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.addRepeatedField(field, value);
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder mergeFrom(Message other) {
    // Messages of this exact type take the typed merge below; any other message goes through the
    // base class's descriptor-driven merge.
    if (other instanceof MRCHIGHLEVEL$symlinkRequest) {
      return mergeFrom((MRCHIGHLEVEL$symlinkRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCHIGHLEVEL$symlinkRequest$Builder mergeFrom(MRCHIGHLEVEL$symlinkRequest other) {
    // Merging the default instance would change nothing, so it returns at once.
    if (other == MRCHIGHLEVEL$symlinkRequest.getDefaultInstance()) return this;
    if (other.hasVolumeUuid()) {
      // Copies the stored object directly, so a ByteString form stays undecoded and is not checked
      // for UTF-8 here.
      bitField0_ |= 0x00000001;
      volumeUuid_ = other.volumeUuid_;
      onChanged();
    }
    if (other.hasTargetPath()) {
      setTargetPath(other.getTargetPath());
    }
    if (other.hasLinkPath()) {
      setLinkPath(other.getLinkPath());
    }
    // Unknown fields from the source are merged in as well, so they are kept in the built message.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    // Returns false at the first missing required field, checking in the order volume_uuid,
    // target_path, link_path.
    if (!hasVolumeUuid()) {
      return false;
    }
    if (!hasTargetPath()) {
      return false;
    }
    if (!hasLinkPath()) {
      return false;
    }
    return true;
  }

  @Override
  public MRCHIGHLEVEL$symlinkRequest$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
          throws IOException {
    MRCHIGHLEVEL$symlinkRequest parsedMessage = null;
    try {
      // parsePartialFrom does not demand the required fields, so a stream lacking some of them
      // still merges what it has.
      parsedMessage = (MRCHIGHLEVEL$symlinkRequest) MRCHIGHLEVEL$symlinkRequest.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      // On a parse error the partly read message is kept so the finally block merges it before the
      // exception leaves; unwrapIOException rethrows the underlying IOException where one caused
      // the error.
      parsedMessage = (MRCHIGHLEVEL$symlinkRequest) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Bits 0x1, 0x2 and 0x4 mark volume_uuid, target_path and link_path as set.
   */
  private int bitField0_;

  /**
   * Holds either a String or a ByteString; the getters below convert and cache whichever form was
   * last asked for.
   */
  private Object volumeUuid_ = "";
  /**
   * <code>required string volume_uuid</code>
   * @return Whether the volumeUuid field is set.
   */
  @Override
  public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required string volume_uuid</code>
   * @return The volumeUuid.
   */
  @Override
  public String getVolumeUuid() {
    // Decodes lazily and caches the String only when the bytes are valid UTF-8; otherwise the
    // bytes stay stored and each call decodes them again.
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
   * <code>required string volume_uuid</code>
   * @return The bytes for volumeUuid.
   */
  @Override
  public ByteString
      getVolumeUuidBytes() {
    // Encodes the String once and stores the ByteString in its place, so repeated byte access does
    // not re-encode.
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
   * <code>required string volume_uuid</code>
   * @param value The volumeUuid to set.
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder setVolumeUuid(
      String value) {
    // Null is refused, while an empty string is accepted and still counts as set.
    if (value == null) { throw new NullPointerException();  }
    bitField0_ |= 0x00000001;
    volumeUuid_ = value;
    onChanged();
    return this;
  }
  /**
   * <code>required string volume_uuid</code>
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder clearVolumeUuid() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Restores the default instance's value so getVolumeUuid returns the same thing as on a fresh
    // builder.
    volumeUuid_ = MRCHIGHLEVEL$symlinkRequest.getDefaultInstance().getVolumeUuid();
    onChanged();
    return this;
  }
  /**
   * <code>required string volume_uuid</code>
   * @param value The bytes for volumeUuid to set.
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder setVolumeUuidBytes(
      ByteString value) {
    // The bytes are not checked for UTF-8 here; invalid bytes show up only when getVolumeUuid
    // decodes them.
    if (value == null) { throw new NullPointerException();  }
    bitField0_ |= 0x00000001;
    volumeUuid_ = value;
    onChanged();
    return this;
  }

  private ByteString targetPath_ = ByteString.EMPTY;
  /**
   * <code>required bytes target_path</code>
   * @return Whether the targetPath field is set.
   */
  @Override
  public boolean hasTargetPath() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required bytes target_path</code>
   * @return The targetPath.
   */
  @Override
  public ByteString getTargetPath() {
    return targetPath_;
  }
  /**
   * <code>required bytes target_path</code>
   * @param value The targetPath to set.
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder setTargetPath(ByteString value) {
    // Null is refused, but ByteString.EMPTY is accepted and marks the field as set, which
    // satisfies isInitialized.
    if (value == null) { throw new NullPointerException();  }
    bitField0_ |= 0x00000002;
    targetPath_ = value;
    onChanged();
    return this;
  }
  /**
   * <code>required bytes target_path</code>
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder clearTargetPath() {
    bitField0_ = (bitField0_ & ~0x00000002);
    targetPath_ = MRCHIGHLEVEL$symlinkRequest.getDefaultInstance().getTargetPath();
    onChanged();
    return this;
  }

  private ByteString linkPath_ = ByteString.EMPTY;
  /**
   * <code>required bytes link_path</code>
   * @return Whether the linkPath field is set.
   */
  @Override
  public boolean hasLinkPath() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required bytes link_path</code>
   * @return The linkPath.
   */
  @Override
  public ByteString getLinkPath() {
    return linkPath_;
  }
  /**
   * <code>required bytes link_path</code>
   * @param value The linkPath to set.
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder setLinkPath(ByteString value) {
    // Same rule as setTargetPath: null is refused and an empty value still counts as set.
    if (value == null) { throw new NullPointerException();  }
    bitField0_ |= 0x00000004;
    linkPath_ = value;
    onChanged();
    return this;
  }
  /**
   * <code>required bytes link_path</code>
   * @return This builder for chaining.
   */
  public MRCHIGHLEVEL$symlinkRequest$Builder clearLinkPath() {
    // Dropping the bit makes isInitialized false again until link_path is set anew.
    bitField0_ = (bitField0_ & ~0x00000004);
    linkPath_ = MRCHIGHLEVEL$symlinkRequest.getDefaultInstance().getLinkPath();
    onChanged();
    return this;
  }
  @Override
  public final MRCHIGHLEVEL$symlinkRequest$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final MRCHIGHLEVEL$symlinkRequest$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
