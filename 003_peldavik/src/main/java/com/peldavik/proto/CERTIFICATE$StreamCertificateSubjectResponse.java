/*
 * Protobuf message holding a list of certificate records under field 1, plus the standard
 * generated plumbing around it. Wire bytes reach it through the static parseFrom overloads, which
 * all defer to PARSER, or through the stream constructor, which loops over tags and collects each
 * record. Serialization walks the same list in writeTo and getSerializedSize and then appends any
 * retained unknown fields. Builders start from DEFAULT_INSTANCE.toBuilder(). Size, hash and
 * initialization results are cached in memo fields after their first computation.
 */
package com.peldavik.proto;

/**
 * Protobuf type {@code peldavik.dir.StreamCertificateSubjectResponse}
 */
public final class CERTIFICATE$StreamCertificateSubjectResponse extends
        com.google.protobuf.GeneratedMessageV3 implements
        CERTIFICATE$StreamCertificateSubjectResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use CERTIFICATE$StreamCertificateSubjectResponse.newBuilder() to construct.
  CERTIFICATE$StreamCertificateSubjectResponse(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private CERTIFICATE$StreamCertificateSubjectResponse() {
    // Starts with the shared empty list so readers never see null; the parsing constructor swaps
    // in its own list only when a record arrives.
    certificateRecord_ = java.util.Collections.emptyList();
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh message with an empty record list; the UnusedPrivateParameter argument only
    // selects this runtime hook.
    return new CERTIFICATE$StreamCertificateSubjectResponse();
  }

  @java.lang.Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    // Fields seen on the wire but unknown to this type, kept so writeTo can write them back.
    return this.unknownFields;
  }
  CERTIFICATE$StreamCertificateSubjectResponse(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so certificateRecord_ is the empty list even when the
    // input holds no field 1.
    this();
    // A null registry is rejected up front rather than failing later inside readMessage.
    if (extensionRegistry == null) {
      throw new java.lang.NullPointerException();
    }
    // Bit 0x1 records that certificateRecord_ has been replaced by a private ArrayList; before
    // that it is the shared empty list, which cannot be added to.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input, which case 0 turns into the end of the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognised tags are copied into unknownFields; a false return, as for an end-group
            // tag, stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2: (1 << 3) | 2 = 10, a length-delimited embedded
          // CertificateRecord.
          case 10: {
            // Only the first record allocates the list; later records see the bit already set.
            if ((mutable_bitField0_ & 0x00000001) == 0) {
              certificateRecord_ = new java.util.ArrayList<CERTIFICATE$CertificateRecord>();
              mutable_bitField0_ |= 0x00000001;
            }
            // Each occurrence of field 1 appends one record, so entries keep their wire order and
            // duplicates are kept.
            certificateRecord_.add(
                (CERTIFICATE$CertificateRecord) input.readMessage(CERTIFICATE$CertificateRecord.PARSER, extensionRegistry));
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so callers can see what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O errors are wrapped so the constructor only throws
      // InvalidProtocolBufferException.
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even an unfinished message ends with a read-only
      // list and built unknown fields; the wrap is needed only when a list was allocated, since
      // the empty list is already read-only.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        certificateRecord_ = java.util.Collections.unmodifiableList(certificateRecord_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return CERTIFICATE.internal_static_peldavik_dir_StreamCertificateSubjectResponse_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective accessor table to this class and its builder on first use; later calls
    // reuse the binding.
    return CERTIFICATE.internal_static_peldavik_dir_StreamCertificateSubjectResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CERTIFICATE$StreamCertificateSubjectResponse.class, CERTIFICATE$StreamCertificateSubjectResponse$Builder.class);
  }

  public static final int CERTIFICATE_RECORD_FIELD_NUMBER = 1;
  /**
   * After either constructor this is never null: either the shared empty list or an unmodifiable
   * wrapper around the parsed records.
   */
  java.util.List<CERTIFICATE$CertificateRecord> certificateRecord_;
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  @java.lang.Override
  public java.util.List<CERTIFICATE$CertificateRecord> getCertificateRecordList() {
    // Returns the stored list itself rather than a copy.
    return certificateRecord_;
  }
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  @java.lang.Override
  public java.util.List<? extends CERTIFICATE$CertificateRecordOrBuilder> 
      getCertificateRecordOrBuilderList() {
    return certificateRecord_;
  }
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  @java.lang.Override
  public int getCertificateRecordCount() {
    return certificateRecord_.size();
  }
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  @java.lang.Override
  public CERTIFICATE$CertificateRecord getCertificateRecord(int index) {
    // An index outside 0 to count minus 1 throws IndexOutOfBoundsException from the list.
    return certificateRecord_.get(index);
  }
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  @java.lang.Override
  public CERTIFICATE$CertificateRecordOrBuilder getCertificateRecordOrBuilder(
      int index) {
    return certificateRecord_.get(index);
  }

  /**
   * -1 means not yet checked, 1 means initialized, 0 means not.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked for required content, so the first call stores 1 and every call returns
    // true.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Each record is written as field 1, length-delimited, in list order; an empty list writes
    // nothing for this field.
    for (int i = 0; i < certificateRecord_.size(); i++) {
      output.writeMessage(1, certificateRecord_.get(i));
    }
    // Unknown fields go last so bytes this type does not understand survive a parse-and-write
    // round trip.
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 means not yet computed; the first result is cached for later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each record costs its tag, a length varint and its own serialized size, as
    // computeMessageSize totals them.
    for (int i = 0; i < certificateRecord_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, certificateRecord_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof CERTIFICATE$StreamCertificateSubjectResponse)) {
      return super.equals(obj);
    }
    CERTIFICATE$StreamCertificateSubjectResponse other = (CERTIFICATE$StreamCertificateSubjectResponse) obj;

    // Records are compared pairwise in order, then unknown fields, so the same records in another
    // order make the messages unequal.
    if (!getCertificateRecordList()
        .equals(other.getCertificateRecordList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not yet computed; the value is cached after the first call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    // The field number and list hash are mixed in only when records exist, so an empty list adds
    // nothing beyond the descriptor and unknown fields.
    if (getCertificateRecordCount() > 0) {
      hash = (37 * hash) + CERTIFICATE_RECORD_FIELD_NUMBER;
      hash = (53 * hash) + getCertificateRecordList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Every parseFrom overload defers to PARSER and casts, because PARSER is declared with the raw
    // Parser type.
    return (CERTIFICATE$StreamCertificateSubjectResponse) PARSER.parseFrom(data);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) PARSER.parseFrom(data);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) PARSER.parseFrom(data);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads go through parseWithIOException, so a read failure surfaces as an
    // IOException rather than only as InvalidProtocolBufferException.
    return (CERTIFICATE$StreamCertificateSubjectResponse) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then parses exactly that many bytes, which lets several
   * messages share one stream.
   */
  public static CERTIFICATE$StreamCertificateSubjectResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (CERTIFICATE$StreamCertificateSubjectResponse) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public CERTIFICATE$StreamCertificateSubjectResponse$Builder newBuilderForType() { return newBuilder(); }
  public static CERTIFICATE$StreamCertificateSubjectResponse$Builder newBuilder() {
    // Starts from the default instance, so a new builder holds an empty record list.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static CERTIFICATE$StreamCertificateSubjectResponse$Builder newBuilder(CERTIFICATE$StreamCertificateSubjectResponse prototype) {
    // Copies the prototype's records and unknown fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public CERTIFICATE$StreamCertificateSubjectResponse$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new CERTIFICATE$StreamCertificateSubjectResponse$Builder() : new CERTIFICATE$StreamCertificateSubjectResponse$Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected CERTIFICATE$StreamCertificateSubjectResponse$Builder newBuilderForType(
      BuilderParent parent) {
    CERTIFICATE$StreamCertificateSubjectResponse$Builder builder = new CERTIFICATE$StreamCertificateSubjectResponse$Builder(parent);
    return builder;
  }

  private static final CERTIFICATE$StreamCertificateSubjectResponse DEFAULT_INSTANCE;
  static {
    // Created once at class load by the no-arg constructor, so it holds an empty list; newBuilder
    // and getDefaultInstance share it.
    DEFAULT_INSTANCE = new CERTIFICATE$StreamCertificateSubjectResponse();
  }

  public static CERTIFICATE$StreamCertificateSubjectResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final com.google.protobuf.Parser
      PARSER = new StreamCertificateSubjectResponseParser();

  public static com.google.protobuf.Parser parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public CERTIFICATE$StreamCertificateSubjectResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
