/*
 * Accumulates the single optional name field of a DeleteCaRequest and then produces the immutable
 * message. Presence of name is tracked in bit 0x1 of bitField0_, separately from its value. name_
 * holds either a String or a UTF-8 ByteString, converted on demand by the two getters and cached
 * where possible. buildPartial copies the value and presence bit into a new message. The mergeFrom
 * overloads fold in another message or parsed input, keeping any fields that were parsed before a
 * failure.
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

public  final class CERTIFICATE$DeleteCaRequest$Builder extends
    GeneratedMessageV3.Builder<CERTIFICATE$DeleteCaRequest$Builder> implements
    CERTIFICATE$DeleteCaRequestOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return CERTIFICATE.internal_static_peldavik_dir_DeleteCaRequest_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return CERTIFICATE.internal_static_peldavik_dir_DeleteCaRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CERTIFICATE$DeleteCaRequest.class, CERTIFICATE$DeleteCaRequest$Builder.class);
  }

  CERTIFICATE$DeleteCaRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  CERTIFICATE$DeleteCaRequest$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (CERTIFICATE$DeleteCaRequest.alwaysUseFieldBuilders) {
    }
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder clear() {
    super.clear();
    // Resets the value and clears the presence bit. hasName then reports false until setName or a
    // merge sets it again.
    name_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return CERTIFICATE.internal_static_peldavik_dir_DeleteCaRequest_descriptor;
  }

  @Override
  public CERTIFICATE$DeleteCaRequest getDefaultInstanceForType() {
    return CERTIFICATE$DeleteCaRequest.getDefaultInstance();
  }

  @Override
  public CERTIFICATE$DeleteCaRequest build() {
    CERTIFICATE$DeleteCaRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public CERTIFICATE$DeleteCaRequest buildPartial() {
    CERTIFICATE$DeleteCaRequest result = new CERTIFICATE$DeleteCaRequest(this);
    // Only the presence bit is carried over to the message. name_ is copied whether or not the bit
    // is set, so the message always holds a value for getName.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    result.name_ = name_;
    result.bitField0_ = to_bitField0_;
    // onBuilt lets the superclass record that this builder has produced a message, before the
    // result is returned.
    onBuilt();
    return result;
  }

  @Override
  public CERTIFICATE$DeleteCaRequest$Builder clone() {
    return super.clone();
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.setField(field, value);
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index,
      Object value) {
    return super.setRepeatedField(field, index, value);
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.addRepeatedField(field, value);
  }
  @Override
  public CERTIFICATE$DeleteCaRequest$Builder mergeFrom(Message other) {
    // Messages of this exact type take the field-by-field path below. Any other message goes
    // through the descriptor-based merge in the superclass.
    if (other instanceof CERTIFICATE$DeleteCaRequest) {
      return mergeFrom((CERTIFICATE$DeleteCaRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public CERTIFICATE$DeleteCaRequest$Builder mergeFrom(CERTIFICATE$DeleteCaRequest other) {
    // The default instance has no name set and no unknown fields, so merging it changes nothing
    // and returns at once.
    if (other == CERTIFICATE$DeleteCaRequest.getDefaultInstance()) return this;
    // An unset name in other leaves this builder's name untouched. A set one overwrites it, even
    // when the builder already had one.
    if (other.hasName()) {
      bitField0_ |= 0x00000001;
      // Copies the stored String or ByteString as is, with no decoding.
      name_ = other.name_;
      onChanged();
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public CERTIFICATE$DeleteCaRequest$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    CERTIFICATE$DeleteCaRequest parsedMessage = null;
    try {
      // parsePartialFrom skips the initialization check. build() can still apply that check later.
      parsedMessage = (CERTIFICATE$DeleteCaRequest) CERTIFICATE$DeleteCaRequest.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      // On a parse error the partially read message is recovered. The finally block merges it
      // before the unwrapped IOException is thrown, so fields read before the error remain in the
      // builder.
      parsedMessage = (CERTIFICATE$DeleteCaRequest) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  private int bitField0_;

  private Object name_ = "";
  public boolean hasName() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  public String getName() {
    // If name_ holds bytes, they are decoded. The String is cached only when the bytes are valid
    // UTF-8, so for invalid bytes later calls decode again and getNameBytes still returns the
    // original bytes.
    Object ref = name_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        name_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  public ByteString
      getNameBytes() {
    Object ref = name_;
    // Encodes a stored String once and caches the ByteString. A later getName then decodes from
    // bytes again.
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  public CERTIFICATE$DeleteCaRequest$Builder setName(
      String value) {
    // Null is rejected. Any non-null value, including an empty string, sets the presence bit.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    name_ = value;
    onChanged();
    return this;
  }
  public CERTIFICATE$DeleteCaRequest$Builder clearName() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Takes the default instance's name as the value, so a cleared builder builds a message that
    // reads like one without a name.
    name_ = CERTIFICATE$DeleteCaRequest.getDefaultInstance().getName();
    onChanged();
    return this;
  }
  public CERTIFICATE$DeleteCaRequest$Builder setNameBytes(
      ByteString value) {
    // The bytes are stored without a UTF-8 check. Validity only matters later, in getName's
    // caching rule.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    name_ = value;
    onChanged();
    return this;
  }
  @Override
  public final CERTIFICATE$DeleteCaRequest$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final CERTIFICATE$DeleteCaRequest$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
