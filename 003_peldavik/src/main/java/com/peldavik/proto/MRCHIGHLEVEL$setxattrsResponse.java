/*
 * Holds the reply to a setxattrs call: one optional signed 64-bit value, new_ctime_s, whose
 * presence is tracked by a bit, plus any fields the reader did not recognise. A message is filled
 * either from a builder through the package-private constructor or by the stream constructor,
 * which reads tags until input ends. Serialization, size, equality and hashing all check the
 * presence bit, so a message with new_ctime_s absent differs from one with it set to 0. Size and
 * hash are cached on first use and stay correct only while the fields are not changed after
 * construction.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.pbrpc.setxattrsResponse}
 */
public final class MRCHIGHLEVEL$setxattrsResponse extends
        GeneratedMessageV3 implements
        MRCHIGHLEVEL$setxattrsResponseOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use MRCHIGHLEVEL$setxattrsResponse.newBuilder() to construct.
    MRCHIGHLEVEL$setxattrsResponse(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Leaves newCtimeS_ at 0 with its presence bit clear; used for DEFAULT_INSTANCE and by
     * newInstance.
     */
    private MRCHIGHLEVEL$setxattrsResponse() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new MRCHIGHLEVEL$setxattrsResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Parses the wire format directly into this instance, field by field, keeping unrecognised
     * tags in unknownFields.
     */
    MRCHIGHLEVEL$setxattrsResponse(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any byte is read, even for input that holds no
        // unknown fields.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at end of input, which the case 0 branch turns into loop exit.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 8 is field 1 (8 >> 3 = 1) with wire type 0 (8 & 7 = 0, varint); if field
                    // 1 repeats, the last value read wins.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        newCtimeS_ = input.readInt64();
                        break;
                    }
                    default: {
                        // Stores any other tag in unknownFields; the loop stops when
                        // parseUnknownField reports false.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching this partly filled instance lets callers recover the fields read before
            // the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even an unfinished message has its unknown
            // fields set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_setxattrsResponse_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_setxattrsResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MRCHIGHLEVEL$setxattrsResponse.class, MRCHIGHLEVEL$setxattrsResponse$Builder.class);
    }

    /**
     * Bit 0x1 records whether new_ctime_s was set; the value field alone cannot show that.
     */
    int bitField0_;
    public static final int NEW_CTIME_S_FIELD_NUMBER = 1;
    /**
     * Holds 0 when the field is absent.
     */
    long newCtimeS_;

    /**
     * <code>optional int64 new_ctime_s = 1;</code>
     *
     * @return Whether the newCtimeS field is set.
     */
    @Override
    public boolean hasNewCtimeS() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional int64 new_ctime_s = 1;</code>
     *
     * @return The newCtimeS.
     */
    @Override
    public long getNewCtimeS() {
        // Returns 0 when unset; only hasNewCtimeS tells an absent field from an explicit 0.
        return newCtimeS_;
    }

    /**
     * -1 means not yet checked, 0 means false, 1 means true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // With no required fields, the first call records 1 and every call returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Field 1 is written only when present; unknown fields follow so they survive a read and
        // write round trip.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeInt64(1, newCtimeS_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // For example a value of 5 costs 2 bytes (one tag byte, one varint byte), while any
            // negative value costs 11, since negative int64 varints take 10 bytes.
            size += CodedOutputStream
                    .computeInt64Size(1, newCtimeS_);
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
        if (!(obj instanceof MRCHIGHLEVEL$setxattrsResponse)) {
            // Objects of other types fall back to the base comparison.
            return super.equals(obj);
        }
        MRCHIGHLEVEL$setxattrsResponse other = (MRCHIGHLEVEL$setxattrsResponse) obj;

        // Presence is compared first, so absent and explicit 0 are unequal.
        if (hasNewCtimeS() != other.hasNewCtimeS()) return false;
        if (hasNewCtimeS()) {
            if (getNewCtimeS()
                    != other.getNewCtimeS()) return false;
        }
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 stands for not yet computed, so a hash that happens to come out as 0 is recomputed on
        // each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasNewCtimeS()) {
            // Mixing in the field number as well as the value keeps this field's contribution
            // distinct from a plain hash of the number.
            hash = (37 * hash) + NEW_CTIME_S_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getNewCtimeS());
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Each parseFrom overload hands its input to the shared PARSER.
        return PARSER.parseFrom(data);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(InputStream input)
            throws IOException {
        // Stream overloads go through parseWithIOException, which throws the stream's IOException
        // itself instead of a protocol-buffer wrapper.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        // Delimited parsing first reads a varint length prefix, then parses exactly that many
        // bytes.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static MRCHIGHLEVEL$setxattrsResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MRCHIGHLEVEL$setxattrsResponse$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MRCHIGHLEVEL$setxattrsResponse$Builder newBuilder() {
        // Starts from the default instance, so the builder begins with new_ctime_s absent.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MRCHIGHLEVEL$setxattrsResponse$Builder newBuilder(MRCHIGHLEVEL$setxattrsResponse prototype) {
        // The returned builder starts with the prototype's fields merged over an empty builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public MRCHIGHLEVEL$setxattrsResponse$Builder toBuilder() {
        // The default instance has nothing to copy, so it skips the merge; other messages seed the
        // builder with their own values.
        return this == DEFAULT_INSTANCE
                ? new MRCHIGHLEVEL$setxattrsResponse$Builder() : new MRCHIGHLEVEL$setxattrsResponse$Builder().mergeFrom(this);
    }

    @Override
    protected MRCHIGHLEVEL$setxattrsResponse$Builder newBuilderForType(
            GeneratedMessageV3.BuilderParent parent) {
        MRCHIGHLEVEL$setxattrsResponse$Builder builder = new MRCHIGHLEVEL$setxattrsResponse$Builder(parent);
        return builder;
    }

    /**
     * Shared empty message returned by getDefaultInstance and used as the starting point for
     * newBuilder.
     */
    private static final MRCHIGHLEVEL$setxattrsResponse DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new MRCHIGHLEVEL$setxattrsResponse();
    }

    public static MRCHIGHLEVEL$setxattrsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Single parser instance used by every parseFrom overload, parser() and getParserForType.
     */
    public static final Parser<MRCHIGHLEVEL$setxattrsResponse>
            PARSER = new HighLevelSetxattrsResponseParser();

    public static Parser<MRCHIGHLEVEL$setxattrsResponse> parser() {
        return PARSER;
    }

    @Override
    public Parser<MRCHIGHLEVEL$setxattrsResponse> getParserForType() {
        return PARSER;
    }

    @Override
    public MRCHIGHLEVEL$setxattrsResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
