/*
 * Holds one license-verification reply with two optional fields, a boolean (field 1) and an enum
 * result (field 2), and moves it to and from the protobuf wire format. The stream constructor
 * reads tags into the fields and sets a presence bit in bitField0_ for each field it reads.
 * writeTo, getSerializedSize, equals and hashCode all consult those same bits, so a field counts
 * only if its bit is set. Enum numbers this reader does not recognize are kept in unknownFields
 * and written back out unchanged. Instances come from parsing through PARSER or from a builder
 * seeded by DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

public final class CONFIGURATION$VerifyLicenseResponse extends
        com.google.protobuf.GeneratedMessageV3 implements
        com.peldavik.proto.CONFIGURATION$VerifyLicenseResponseOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use VerifyLicenseResponse.newBuilder() to construct.
    CONFIGURATION$VerifyLicenseResponse(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Starts the raw enum at 1 with no presence bit set. On an empty message,
     * getVerificationResult maps 1 through valueOf, while hasVerificationResult stays false and
     * writeTo emits nothing for field 2.
     */
    private CONFIGURATION$VerifyLicenseResponse() {
        verificationResult_ = 1;
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(UnusedPrivateParameter unused) {
        return new CONFIGURATION$VerifyLicenseResponse();
    }

    @java.lang.Override
    public final com.google.protobuf.UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Parses fields straight from a coded stream. The registry must be non-null even though no
     * extension fields are read here, and a null one throws before any bytes are consumed.
     */
    CONFIGURATION$VerifyLicenseResponse(com.google.protobuf.CodedInputStream input,
                                        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        // Runs the no-arg constructor first so field 2 starts at raw value 1 before any tag
        // overwrites it.
        this();
        if (extensionRegistry == null) {
            throw new java.lang.NullPointerException();
        }
        int mutable_bitField0_ = 0;
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
                com.google.protobuf.UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is the field number shifted left three bits, OR'd with the wire type.
                // readTag returns 0 at end of input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Any tag not listed goes to parseUnknownField, which keeps it in
                    // unknownFields; a false return stops the loop. Placing default before the
                    // other cases does not change which case matches.
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 8 = (1 << 3) | 0: field 1 as a varint.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        oBSOLETEValid_ = input.readBool();
                        break;
                    }
                    // Tag 16 = (2 << 3) | 0: field 2 as a varint enum.
                    case 16: {
                        int rawValue = input.readEnum();
                        CONFIGURATION$LicenseVerificationResult value = CONFIGURATION$LicenseVerificationResult.valueOf(rawValue);
                        // A number with no matching enum constant is recorded as an unknown varint
                        // under field 2 and leaves the presence bit clear. getVerificationResult
                        // then still reports the earlier value, while writeTo re-emits the raw
                        // number from unknownFields.
                        if (value == null) {
                            unknownFields.mergeVarintField(2, rawValue);
                        } else {
                            bitField0_ |= 0x00000002;
                            verificationResult_ = rawValue;
                        }
                        break;
                    }
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception so callers can inspect what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O failures are wrapped as InvalidProtocolBufferException, so the constructor
            // only declares that one exception type.
            throw new com.google.protobuf.InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so an unfinished message attached to an exception
            // also carries the unknown fields gathered so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
        return CONFIGURATION.internal_static_peldavik_pbrpc_VerifyLicenseResponse_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table is bound to this class and its builder on first use, before
        // reflection-based field access relies on it.
        return CONFIGURATION.internal_static_peldavik_pbrpc_VerifyLicenseResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        CONFIGURATION$VerifyLicenseResponse.class, CONFIGURATION$VerifyLicenseResponse$Builder.class);
    }

    /**
     * Presence bits: 0x1 marks field 1 as read or set, 0x2 marks field 2. Each has-method,
     * writeTo, getSerializedSize, equals and hashCode test these bits.
     */
    int bitField0_;
    public static final int OBSOLETE_VALID_FIELD_NUMBER = 1;
    boolean oBSOLETEValid_;

    @java.lang.Override
    public boolean hasOBSOLETEValid() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public boolean getOBSOLETEValid() {
        return oBSOLETEValid_;
    }

    public static final int VERIFICATION_RESULT_FIELD_NUMBER = 2;
    /**
     * Raw enum number as read. equals and hashCode compare and mix this int rather than the enum
     * constant.
     */
    int verificationResult_;
    @java.lang.Override public boolean hasVerificationResult() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override public CONFIGURATION$LicenseVerificationResult getVerificationResult() {
        // valueOf returns null for a number without a constant; the getter then falls back to OK
        // instead of returning null.
        CONFIGURATION$LicenseVerificationResult result = CONFIGURATION$LicenseVerificationResult.valueOf(verificationResult_);
        return result == null ? CONFIGURATION$LicenseVerificationResult.OK : result;
    }

    /**
     * Cache of the answer: -1 means not yet computed, 1 means true and 0 means false. With no
     * required fields to check, the first call stores 1 and returns true.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // Fields are written in ascending field-number order, and only when their presence bit is
        // set. Unknown fields, including unrecognized enum numbers, follow them.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeBool(1, oBSOLETEValid_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeEnum(2, verificationResult_);
        }
        unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // A memoizedSize of -1 means not yet computed; once computed, the cached value is reused.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // Example: with field 1 set, this adds one tag byte plus one byte for the boolean, so
            // 2 bytes.
            size += com.google.protobuf.CodedOutputStream
                    .computeBoolSize(1, oBSOLETEValid_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            // Counts the tag plus the varint of the raw number. A raw value under 128 fits in one
            // byte, giving 2 bytes.
            size += com.google.protobuf.CodedOutputStream
                    .computeEnumSize(2, verificationResult_);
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
        // An object of another type falls back to the superclass comparison instead of returning
        // false outright.
        if (!(obj instanceof CONFIGURATION$VerifyLicenseResponse)) {
            return super.equals(obj);
        }
        CONFIGURATION$VerifyLicenseResponse other = (CONFIGURATION$VerifyLicenseResponse) obj;

        // Presence is compared before values, so a message with field 1 explicitly set to false
        // differs from one where field 1 was never set.
        if (hasOBSOLETEValid() != other.hasOBSOLETEValid()) return false;
        if (hasOBSOLETEValid()) {
            if (getOBSOLETEValid()
                    != other.getOBSOLETEValid()) return false;
        }
        if (hasVerificationResult() != other.hasVerificationResult()) return false;
        if (hasVerificationResult()) {
            if (verificationResult_ != other.verificationResult_) return false;
        }
        // Unknown fields take part in equality, so two messages carrying different unrecognized
        // enum numbers are unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @java.lang.Override
    public int hashCode() {
        // 0 doubles as the "not computed" marker, so a hash that truly comes out as 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // The descriptor's hash seeds the value. Each present field mixes in its field number
        // before its value, so the same value in field 1 or field 2 hashes differently.
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasOBSOLETEValid()) {
            hash = (37 * hash) + OBSOLETE_VALID_FIELD_NUMBER;
            hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
                    getOBSOLETEValid());
        }
        if (hasVerificationResult()) {
            hash = (37 * hash) + VERIFICATION_RESULT_FIELD_NUMBER;
            hash = (53 * hash) + verificationResult_;
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Stream variants declare IOException because reading the stream itself can fail, unlike
        // the in-memory overloads above.
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        // Delimited parsing first reads a varint length and then exactly that many bytes, so
        // several messages can be read in turn from one stream.
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static CONFIGURATION$VerifyLicenseResponse parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public CONFIGURATION$VerifyLicenseResponse$Builder newBuilderForType() { return newBuilder(); }

    public static CONFIGURATION$VerifyLicenseResponse$Builder newBuilder() {
        // Seeding from DEFAULT_INSTANCE makes toBuilder take its short branch and return an empty
        // builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static CONFIGURATION$VerifyLicenseResponse$Builder newBuilder(com.peldavik.proto.CONFIGURATION$VerifyLicenseResponse prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public CONFIGURATION$VerifyLicenseResponse$Builder toBuilder() {
        // The default instance has nothing to copy, so it skips mergeFrom. Any other instance is
        // merged into a new builder.
        return this == DEFAULT_INSTANCE
                ? new CONFIGURATION$VerifyLicenseResponse$Builder() : new CONFIGURATION$VerifyLicenseResponse$Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected CONFIGURATION$VerifyLicenseResponse$Builder newBuilderForType(
            BuilderParent parent) {
        CONFIGURATION$VerifyLicenseResponse$Builder builder = new CONFIGURATION$VerifyLicenseResponse$Builder(parent);
        return builder;
    }

    /**
     * Created in the static block before PARSER's initializer runs, since static initializers
     * execute in textual order. getDefaultInstance and getDefaultInstanceForType both return this
     * one shared object.
     */
    private static final CONFIGURATION$VerifyLicenseResponse DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new CONFIGURATION$VerifyLicenseResponse();
    }

    public static CONFIGURATION$VerifyLicenseResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The single parser behind every parseFrom and parseDelimitedFrom overload, parser() and
     * getParserForType.
     */
    public static final com.google.protobuf.Parser<CONFIGURATION$VerifyLicenseResponse> PARSER
            = new VerifyLicenseResponseParser();

    public static com.google.protobuf.Parser<CONFIGURATION$VerifyLicenseResponse> parser() {
        return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<CONFIGURATION$VerifyLicenseResponse> getParserForType() {
        return PARSER;
    }

    @java.lang.Override
    public com.peldavik.proto.CONFIGURATION$VerifyLicenseResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
