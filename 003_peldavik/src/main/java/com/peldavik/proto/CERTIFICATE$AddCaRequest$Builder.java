/*
 * Holds the name string and the optional nested CertificateAuthority message while they are
 * changed, then copies them into an immutable CERTIFICATE$AddCaRequest when build or buildPartial
 * is called. bitField0_ records which fields were set: 0x1 for name and 0x2 for the authority.
 * Every setter, clear and merge path updates that bit together with the value. The authority is
 * held either in the plain certificateAuthority_ field or, once
 * getCertificateAuthorityFieldBuilder has run, in a SingleFieldBuilderV3, and each accessor checks
 * which holder is active.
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

public final class CERTIFICATE$AddCaRequest$Builder extends
    GeneratedMessageV3.Builder<CERTIFICATE$AddCaRequest$Builder> implements CERTIFICATE$AddCaRequestOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return CERTIFICATE.internal_static_peldavik_dir_AddCaRequest_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return CERTIFICATE.internal_static_peldavik_dir_AddCaRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
        CERTIFICATE$AddCaRequest.class, CERTIFICATE$AddCaRequest$Builder.class);
  }

  CERTIFICATE$AddCaRequest$Builder() {
    // The nested field builder is created here only when GeneratedAccess.alwaysUseFieldBuilders is
    // set; otherwise it stays null until it is first requested.
    maybeForceBuilderInitialization();
  }

  CERTIFICATE$AddCaRequest$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getCertificateAuthorityFieldBuilder();
    }
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder clear() {
    // When a field builder exists it is cleared in place rather than set to null, because
    // certificateAuthority_ is kept null for as long as the field builder holds the value.
    super.clear();
    name_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    if (certificateAuthorityBuilder_ == null) {
      certificateAuthority_ = null;
    } else {
      certificateAuthorityBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }

  public Descriptors.Descriptor
      getDescriptorForType() {
    return CERTIFICATE.internal_static_peldavik_dir_AddCaRequest_descriptor;
  }

  @Override
  public CERTIFICATE$AddCaRequest getDefaultInstanceForType() {
    return CERTIFICATE$AddCaRequest.getDefaultInstance();
  }

  @Override
  public CERTIFICATE$AddCaRequest build() {
    // isInitialized on the message only ever stores or returns true, since there are no required
    // fields, so this exception branch is not reached.
    CERTIFICATE$AddCaRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public CERTIFICATE$AddCaRequest buildPartial() {
    CERTIFICATE$AddCaRequest result = new CERTIFICATE$AddCaRequest(this);
    // Starts a fresh mask so the result is marked only for fields set here. name_ is copied even
    // when its bit is clear, in which case it holds the empty default. The authority is copied
    // only when bit 0x2 is set. Example: after only setName, bitField0_ is 0x1, so to_bitField0_
    // becomes 0x1 and result.certificateAuthority_ stays null, which the message's getter turns
    // into the default instance.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    result.name_ = name_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      if (certificateAuthorityBuilder_ == null) {
        result.certificateAuthority_ = certificateAuthority_;
      } else {
        result.certificateAuthority_ = certificateAuthorityBuilder_.build();
      }
      to_bitField0_ |= 0x00000002;
    }
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public CERTIFICATE$AddCaRequest$Builder clone() {
    return (CERTIFICATE$AddCaRequest$Builder) super.clone();
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (CERTIFICATE$AddCaRequest$Builder) super.setField(field, value);
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (CERTIFICATE$AddCaRequest$Builder) super.clearField(field);
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (CERTIFICATE$AddCaRequest$Builder) super.clearOneof(oneof);
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (CERTIFICATE$AddCaRequest$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (CERTIFICATE$AddCaRequest$Builder) super.addRepeatedField(field, value);
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder mergeFrom(Message other) {
    // A message of this exact type takes the field-by-field path below; any other message goes
    // through the base builder's reflective merge.
    if (other instanceof CERTIFICATE$AddCaRequest) {
      return mergeFrom((CERTIFICATE$AddCaRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public CERTIFICATE$AddCaRequest$Builder mergeFrom(CERTIFICATE$AddCaRequest other) {
    // The identity check against the shared default instance skips a merge that could change
    // nothing. A name set in other overwrites this builder's name. A set authority is merged field
    // by field rather than replaced, and other's unknown fields are added to this builder's.
    if (other == CERTIFICATE$AddCaRequest.getDefaultInstance()) return this;
    if (other.hasName()) {
      bitField0_ |= 0x00000001;
      name_ = other.name_;
      onChanged();
    }
    if (other.hasCertificateAuthority()) {
      mergeCertificateAuthority(other.getCertificateAuthority());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  public final boolean isInitialized() {
    return true;
  }

  @Override
  public CERTIFICATE$AddCaRequest$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    CERTIFICATE$AddCaRequest parsedMessage = null;
    try {
      parsedMessage = (CERTIFICATE$AddCaRequest) CERTIFICATE$AddCaRequest.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      // The unfinished message holds the fields read before the error, and the finally block
      // merges them. The exception is then rethrown through unwrapIOException, so an underlying
      // I/O failure surfaces as its own IOException.
      parsedMessage = (CERTIFICATE$AddCaRequest) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      // merge whatever was read, even when parsing failed part way
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Presence mask: bit 0x1 is set when name was set, and bit 0x2 when the certificate authority
   * was set.
   */
  private int bitField0_;

  /**
   * Holds either a String or a ByteString; getName and getNameBytes convert between the two and
   * store the converted form back here.
   */
  private Object name_ = "";
  @Override
  public boolean hasName() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public String getName() {
    // The decoded String is cached only when the bytes are valid UTF-8, so invalid bytes are
    // decoded again on each call and getNameBytes still returns the original bytes.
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
  @Override
  public ByteString
      getNameBytes() {
    Object ref = name_;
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
  public CERTIFICATE$AddCaRequest$Builder setName(
      String value) {
    // Null is rejected before the presence bit is touched, so a failed call leaves the builder
    // unchanged.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    name_ = value;
    onChanged();
    return this;
  }
  public CERTIFICATE$AddCaRequest$Builder clearName() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Resets to the default instance's name, the empty string, rather than null, so name_ never
    // holds null.
    name_ = CERTIFICATE$AddCaRequest.getDefaultInstance().getName();
    onChanged();
    return this;
  }
  public CERTIFICATE$AddCaRequest$Builder setNameBytes(
      ByteString value) {
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    // The bytes are stored without any UTF-8 check; their validity is only looked at when getName
    // decodes them.
    name_ = value;
    onChanged();
    return this;
  }

  /**
   * Used only while certificateAuthorityBuilder_ is null; once the field builder exists, this
   * field stays null.
   */
  private CERTIFICATE$CertificateAuthority certificateAuthority_;
  private SingleFieldBuilderV3<
      CERTIFICATE$CertificateAuthority, CERTIFICATE$CertificateAuthority$Builder, CERTIFICATE$CertificateAuthorityOrBuilder> certificateAuthorityBuilder_;
  @Override
  public boolean hasCertificateAuthority() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public CERTIFICATE$CertificateAuthority getCertificateAuthority() {
    if (certificateAuthorityBuilder_ == null) {
      return certificateAuthority_ == null ? CERTIFICATE$CertificateAuthority.getDefaultInstance() : certificateAuthority_;
    } else {
      return certificateAuthorityBuilder_.getMessage();
    }
  }
  public CERTIFICATE$AddCaRequest$Builder setCertificateAuthority(CERTIFICATE$CertificateAuthority value) {
    // The null check happens only on the plain-field path; with a field builder active, the value
    // is handed straight to setMessage.
    if (certificateAuthorityBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      certificateAuthority_ = value;
      onChanged();
    } else {
      certificateAuthorityBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  public CERTIFICATE$AddCaRequest$Builder setCertificateAuthority(
      CERTIFICATE$CertificateAuthority$Builder builderForValue) {
    if (certificateAuthorityBuilder_ == null) {
      // builderForValue is built at once, so later edits to that builder do not reach this field.
      certificateAuthority_ = builderForValue.build();
      onChanged();
    } else {
      certificateAuthorityBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  public CERTIFICATE$AddCaRequest$Builder mergeCertificateAuthority(CERTIFICATE$CertificateAuthority value) {
    if (certificateAuthorityBuilder_ == null) {
      // Merges field by field only when an authority is already present and is not the default
      // instance; otherwise the incoming value simply replaces it. Example: with bit 0x2 clear,
      // value is stored as is and the bit is then set.
      if (((bitField0_ & 0x00000002) != 0) &&
          certificateAuthority_ != null &&
          certificateAuthority_ != CERTIFICATE$CertificateAuthority.getDefaultInstance()) {
        certificateAuthority_ =
          CERTIFICATE$CertificateAuthority.newBuilder(certificateAuthority_).mergeFrom(value).buildPartial();
      } else {
        certificateAuthority_ = value;
      }
      onChanged();
    } else {
      certificateAuthorityBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000002;
    return this;
  }
  public CERTIFICATE$AddCaRequest$Builder clearCertificateAuthority() {
    if (certificateAuthorityBuilder_ == null) {
      certificateAuthority_ = null;
      onChanged();
    } else {
      certificateAuthorityBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }
  public CERTIFICATE$CertificateAuthority$Builder getCertificateAuthorityBuilder() {
    // The field is marked present before the child builder is handed out, so edits made through it
    // are kept by buildPartial even if nothing else sets the bit.
    bitField0_ |= 0x00000002;
    onChanged();
    return getCertificateAuthorityFieldBuilder().getBuilder();
  }
  @Override
  public CERTIFICATE$CertificateAuthorityOrBuilder getCertificateAuthorityOrBuilder() {
    if (certificateAuthorityBuilder_ != null) {
      return certificateAuthorityBuilder_.getMessageOrBuilder();
    } else {
      return certificateAuthority_ == null ?
          CERTIFICATE$CertificateAuthority.getDefaultInstance() : certificateAuthority_;
    }
  }
  // Lazily switches from the plain message field to a nested field builder.
  private SingleFieldBuilderV3<
      CERTIFICATE$CertificateAuthority, CERTIFICATE$CertificateAuthority$Builder, CERTIFICATE$CertificateAuthorityOrBuilder> 
      getCertificateAuthorityFieldBuilder() {
    // The current value, or the default instance when unset, seeds the field builder.
    // certificateAuthority_ is then nulled, so from this point the field builder is the only
    // holder of the value.
    if (certificateAuthorityBuilder_ == null) {
      certificateAuthorityBuilder_ = new SingleFieldBuilderV3<
          CERTIFICATE$CertificateAuthority, CERTIFICATE$CertificateAuthority$Builder, CERTIFICATE$CertificateAuthorityOrBuilder>(
              getCertificateAuthority(),
              getParentForChildren(),
              isClean());
      certificateAuthority_ = null;
    }
    return certificateAuthorityBuilder_;
  }
  @Override
  public final CERTIFICATE$AddCaRequest$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (CERTIFICATE$AddCaRequest$Builder) super.setUnknownFields(unknownFields);
  }

  @Override
  public final CERTIFICATE$AddCaRequest$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (CERTIFICATE$AddCaRequest$Builder) super.mergeUnknownFields(unknownFields);
  }
}
