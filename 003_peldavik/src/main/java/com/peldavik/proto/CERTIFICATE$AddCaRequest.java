/*
 * Immutable AddCaRequest message with an optional name as field 1 and an optional nested
 * CertificateAuthority as field 2, where bitField0_ records which of the two were present.
 * Instances come from the stream-reading constructor, from the builder's buildPartial through the
 * builder constructor, or from the shared DEFAULT_INSTANCE. writeTo and getSerializedSize emit
 * only the fields whose bits are set, followed by any unknown fields kept from parsing. equals and
 * hashCode compare the same presence-aware state.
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

public final class CERTIFICATE$AddCaRequest extends
    GeneratedMessageV3 implements
    CERTIFICATE$AddCaRequestOrBuilder {
private static final long serialVersionUID = 0L;
  /**
   * Leaves fields at their Java defaults; the builder's buildPartial assigns name_,
   * certificateAuthority_ and bitField0_ after this returns.
   */
  CERTIFICATE$AddCaRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts with an empty name and no authority; DEFAULT_INSTANCE and newInstance are built this
   * way.
   */
  private CERTIFICATE$AddCaRequest() {
    name_ = "";
  }

  protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter parameter) {
    return new CERTIFICATE$AddCaRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  CERTIFICATE$AddCaRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Reads tag after tag until readTag returns 0 at the end of input. Tags not matched below are
    // kept in unknownFields, and a false return from parseUnknownField also ends the loop.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // field 1, length-delimited: name
          case 10: {
            // The raw bytes are kept without UTF-8 checking, and decoding waits until getName. If
            // field 1 appears twice, the later value overwrites the earlier one.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            name_ = bs;
            break;
          }
          // field 2, length-delimited: certificate authority, merged when repeated
          case 18: {
            CERTIFICATE$CertificateAuthority$Builder subBuilder = null;
            if (((bitField0_ & 0x00000002) != 0)) {
              // Example: when two field-2 records arrive, the first is turned back into a builder,
              // the second is read fresh, and the second's set fields are merged over the first.
              subBuilder = certificateAuthority_.toBuilder();
            }
            certificateAuthority_ = (CERTIFICATE$CertificateAuthority) input.readMessage(CERTIFICATE$CertificateAuthority.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(certificateAuthority_);
              certificateAuthority_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000002;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Both error paths attach this partly filled object so callers can recover the fields read
      // before the failure; plain I/O errors are wrapped as InvalidProtocolBufferException.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message gets its collected unknown
      // fields.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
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

  int bitField0_;
  public static final int NAME_FIELD_NUMBER = 1;
  /**
   * volatile so that the String or ByteString cached lazily by getName or getNameBytes is visible
   * to other threads that read the same message.
   */
  volatile Object name_;
  @Override
  public boolean hasName() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public String getName() {
    Object ref = name_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // Invalid UTF-8 decodes with replacement characters but is not cached, so the original bytes
      // stay in place for serialization.
      if (bs.isValidUtf8()) {
        name_ = s;
      }
      return s;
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
      // The encoded form is cached here; writeTo and getSerializedSize pass name_ on as is and
      // accept either form.
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CERTIFICATE_AUTHORITY_FIELD_NUMBER = 2;
  CERTIFICATE$CertificateAuthority certificateAuthority_;
  @Override
  public boolean hasCertificateAuthority() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public CERTIFICATE$CertificateAuthority getCertificateAuthority() {
    // An unset field yields the default instance, never null; hasCertificateAuthority tells unset
    // apart from an explicitly set default value.
    return certificateAuthority_ == null ? CERTIFICATE$CertificateAuthority.getDefaultInstance() : certificateAuthority_;
  }
  @Override
  public CERTIFICATE$CertificateAuthorityOrBuilder getCertificateAuthorityOrBuilder() {
    return certificateAuthority_ == null ? CERTIFICATE$CertificateAuthority.getDefaultInstance() : certificateAuthority_;
  }

  /**
   * -1 means not yet computed, 1 means true and 0 false; only 1 is ever stored here.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order and only when their bit is set, so a name that was
    // never set is omitted while an explicitly set empty name is written.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, name_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getCertificateAuthority());
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // The cached size relies on the fields not changing after construction. Example: with only the
    // name "ab" set, computeStringSize gives 1 tag byte, 1 length byte and 2 data bytes, so the
    // size is 4 plus any unknown fields.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, name_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(2, getCertificateAuthority());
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
    if (!(obj instanceof CERTIFICATE$AddCaRequest)) {
      // Objects of any other class are handed to the base class comparison.
      return super.equals(obj);
    }
    CERTIFICATE$AddCaRequest other = (CERTIFICATE$AddCaRequest) obj;

    // Presence is compared before values, so a message with an explicitly empty name is not equal
    // to one with no name.
    if (hasName() != other.hasName()) return false;
    if (hasName()) {
      if (!getName()
          .equals(other.getName())) return false;
    }
    if (hasCertificateAuthority() != other.hasCertificateAuthority()) return false;
    if (hasCertificateAuthority()) {
      if (!getCertificateAuthority()
          .equals(other.getCertificateAuthority())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as "not computed", so a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor hash brings in the message type, and each present field adds its number and
    // then its value's hash, each with its own multiplier.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasName()) {
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
    }
    if (hasCertificateAuthority()) {
      hash = (37 * hash) + CERTIFICATE_AUTHORITY_FIELD_NUMBER;
      hash = (53 * hash) + getCertificateAuthority().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static CERTIFICATE$AddCaRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (CERTIFICATE$AddCaRequest) PARSER.parseFrom(data);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (CERTIFICATE$AddCaRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (CERTIFICATE$AddCaRequest) PARSER.parseFrom(data);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (CERTIFICATE$AddCaRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (CERTIFICATE$AddCaRequest) PARSER.parseFrom(data);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (CERTIFICATE$AddCaRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream overloads can throw IOException for stream failures;
    // the ByteBuffer, ByteString and byte[] overloads throw only InvalidProtocolBufferException.
    return (CERTIFICATE$AddCaRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (CERTIFICATE$AddCaRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static CERTIFICATE$AddCaRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a length prefix first, so several messages can be read one after another from the same
    // stream.
    return (CERTIFICATE$AddCaRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static CERTIFICATE$AddCaRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (CERTIFICATE$AddCaRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return (CERTIFICATE$AddCaRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CERTIFICATE$AddCaRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (CERTIFICATE$AddCaRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public CERTIFICATE$AddCaRequest$Builder newBuilderForType() { return newBuilder(); }
  public static CERTIFICATE$AddCaRequest$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static CERTIFICATE$AddCaRequest$Builder newBuilder(CERTIFICATE$AddCaRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public CERTIFICATE$AddCaRequest$Builder toBuilder() {
    // For the default instance the merge is skipped, since mergeFrom would return early on it
    // anyway.
    return this == DEFAULT_INSTANCE
        ? new CERTIFICATE$AddCaRequest$Builder() : new CERTIFICATE$AddCaRequest$Builder().mergeFrom(this);
  }

  @Override
  protected CERTIFICATE$AddCaRequest$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    return new CERTIFICATE$AddCaRequest$Builder(parent);
  }

  private static final CERTIFICATE$AddCaRequest DEFAULT_INSTANCE;
  static {
    // A single object is returned on every getDefaultInstance call, and the builder's mergeFrom
    // relies on this identity for its early return.
    DEFAULT_INSTANCE = new CERTIFICATE$AddCaRequest();
  }

  public static CERTIFICATE$AddCaRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Declared with the raw Parser type, so each parseFrom overload casts its result to this class.
   */
  public static final Parser
      PARSER = new AddCaRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public CERTIFICATE$AddCaRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
