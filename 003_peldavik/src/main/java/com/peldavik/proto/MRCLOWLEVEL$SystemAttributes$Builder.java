/*
 * Mutable builder for the SystemAttributes message, with three optional fields: truncateEpoch
 * (long), immutable (boolean) and windowsAttributes (long). Each setter records presence in
 * bitField0_ (bits 0x1, 0x2 and 0x4) and calls onChanged; each clear method drops the bit and
 * resets the value. buildPartial copies only the fields whose bits are set into a new message and
 * gives it the same bits, and build adds an initialization check on top of that. Merging from a
 * message copies over only the other's set fields plus its unknown fields, and merging from a
 * stream parses a whole message first and then merges it the same way.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Protobuf type {@code peldavik.pbrpc.SystemAttributes}
 */
public final class MRCLOWLEVEL$SystemAttributes$Builder extends
        GeneratedMessageV3.Builder<MRCLOWLEVEL$SystemAttributes$Builder> implements
  MRCLOWLEVEL$SystemAttributesOrBuilder {
  public static final Descriptors.Descriptor
  getDescriptor() {
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SystemAttributes_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
  internalGetFieldAccessorTable() {
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SystemAttributes_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    MRCLOWLEVEL$SystemAttributes.class, MRCLOWLEVEL$SystemAttributes$Builder.class);
  }

  // Construct using peldavik.pbrpc.SystemAttributes.newBuilder()
  MRCLOWLEVEL$SystemAttributes$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCLOWLEVEL$SystemAttributes$Builder(
          Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
    }
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder clear() {
    // super.clear drops the unknown fields; every field is then reset and its bit cleared, so each
    // has method returns false afterwards.
    super.clear();
    truncateEpoch_ = 0L;
    bitField0_ = (bitField0_ & ~0x00000001);
    immutable_ = false;
    bitField0_ = (bitField0_ & ~0x00000002);
    windowsAttributes_ = 0L;
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  @Override
  public Descriptors.Descriptor
  getDescriptorForType() {
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SystemAttributes_descriptor;
  }

  @Override
  public MRCLOWLEVEL$SystemAttributes getDefaultInstanceForType() {
    return MRCLOWLEVEL$SystemAttributes.getDefaultInstance();
  }

  @Override
  public MRCLOWLEVEL$SystemAttributes build() {
    // Differs from buildPartial only in throwing when the result reports itself uninitialized.
    MRCLOWLEVEL$SystemAttributes result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public MRCLOWLEVEL$SystemAttributes buildPartial() {
    // A new message is created on each call and only primitive values are copied, so later changes
    // to this builder do not affect messages already built.
    MRCLOWLEVEL$SystemAttributes result = new MRCLOWLEVEL$SystemAttributes(this);
    int from_bitField0_ = bitField0_;
    // Collects only the bits of fields actually copied; for example, builder bits 0b101 copy
    // truncateEpoch and windowsAttributes, leave immutable false, and give the result bits 0b101.
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      result.truncateEpoch_ = truncateEpoch_;
      to_bitField0_ |= 0x00000001;
    }
    if (((from_bitField0_ & 0x00000002) != 0)) {
      result.immutable_ = immutable_;
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000004) != 0)) {
      result.windowsAttributes_ = windowsAttributes_;
      to_bitField0_ |= 0x00000004;
    }
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder clone() {
    return super.clone();
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.setField(field, value);
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return super.setRepeatedField(field, index, value);
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.addRepeatedField(field, value);
  }
  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder mergeFrom(Message other) {
    // A message of this exact type takes the typed merge below; any other Message goes through the
    // superclass's field-by-field merge.
    if (other instanceof MRCLOWLEVEL$SystemAttributes) {
      return mergeFrom((MRCLOWLEVEL$SystemAttributes)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCLOWLEVEL$SystemAttributes$Builder mergeFrom(MRCLOWLEVEL$SystemAttributes other) {
    // Merging the shared default instance returns early, so onChanged is not called.
    if (other == MRCLOWLEVEL$SystemAttributes.getDefaultInstance()) return this;
    // Only fields set in other overwrite this builder; for example, a builder with immutable true
    // that merges a message carrying only truncateEpoch 7 keeps immutable true and now has
    // truncateEpoch 7.
    if (other.hasTruncateEpoch()) {
      setTruncateEpoch(other.getTruncateEpoch());
    }
    if (other.hasImmutable()) {
      setImmutable(other.getImmutable());
    }
    if (other.hasWindowsAttributes()) {
      setWindowsAttributes(other.getWindowsAttributes());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    // The message has no required fields, so the builder always counts as initialized.
    return true;
  }

  @Override
  public MRCLOWLEVEL$SystemAttributes$Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    MRCLOWLEVEL$SystemAttributes parsedMessage = null;
    try {
      // parsePartialFrom skips the initialization check, so the result may be partial.
      parsedMessage = (MRCLOWLEVEL$SystemAttributes) MRCLOWLEVEL$SystemAttributes.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      // On a parse error, whatever was read before the bad input is merged by the finally block
      // before the error is rethrown, so this builder can change even though the call throws.
      parsedMessage = (MRCLOWLEVEL$SystemAttributes) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  private int bitField0_;

  private long truncateEpoch_ ;
  /**
   * @return Whether the truncateEpoch field is set.
   */
  @Override
  public boolean hasTruncateEpoch() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The truncateEpoch.
   */
  @Override
  public long getTruncateEpoch() {
    return truncateEpoch_;
  }
  /**
   * @param value The truncateEpoch to set.
   * @return This builder for chaining.
   */
  public MRCLOWLEVEL$SystemAttributes$Builder setTruncateEpoch(long value) {
    // Setting 0L still sets the bit, so hasTruncateEpoch reports true, unlike after
    // clearTruncateEpoch.
    bitField0_ |= 0x00000001;
    truncateEpoch_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MRCLOWLEVEL$SystemAttributes$Builder clearTruncateEpoch() {
    bitField0_ = (bitField0_ & ~0x00000001);
    truncateEpoch_ = 0L;
    onChanged();
    return this;
  }

  private boolean immutable_ ;
  /**
   * @return Whether the immutable field is set.
   */
  @Override
  public boolean hasImmutable() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * @return The immutable.
   */
  @Override
  public boolean getImmutable() {
    return immutable_;
  }
  /**
   * @param value The immutable to set.
   * @return This builder for chaining.
   */
  public MRCLOWLEVEL$SystemAttributes$Builder setImmutable(boolean value) {
    bitField0_ |= 0x00000002;
    immutable_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MRCLOWLEVEL$SystemAttributes$Builder clearImmutable() {
    // After this, both hasImmutable and getImmutable return false; only the presence bit tells
    // this state apart from setImmutable(false).
    bitField0_ = (bitField0_ & ~0x00000002);
    immutable_ = false;
    onChanged();
    return this;
  }

  private long windowsAttributes_ ;
  /**
   * @return Whether the windowsAttributes field is set.
   */
  @Override
  public boolean hasWindowsAttributes() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * @return The windowsAttributes.
   */
  @Override
  public long getWindowsAttributes() {
    return windowsAttributes_;
  }
  /**
   * @param value The windowsAttributes to set.
   * @return This builder for chaining.
   */
  public MRCLOWLEVEL$SystemAttributes$Builder setWindowsAttributes(long value) {
    // The value is stored as given, with no range check, so negative values are accepted too.
    bitField0_ |= 0x00000004;
    windowsAttributes_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public MRCLOWLEVEL$SystemAttributes$Builder clearWindowsAttributes() {
    bitField0_ = (bitField0_ & ~0x00000004);
    windowsAttributes_ = 0L;
    onChanged();
    return this;
  }
  @Override
  public final MRCLOWLEVEL$SystemAttributes$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    // Only narrows the return type to this builder for chaining; the work is done by the
    // superclass.
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final MRCLOWLEVEL$SystemAttributes$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }

}
