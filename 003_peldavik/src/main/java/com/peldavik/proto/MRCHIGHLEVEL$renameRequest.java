/*
 * Immutable rename request message with a required volume UUID string and required source and
 * target path byte fields, whose presence is kept in bitField0_. Instances come from a builder
 * through buildPartial, from the parsing constructor that reads tagged fields off a
 * CodedInputStream, or as the shared default instance. The static parseFrom overloads hand all
 * their work to PARSER. Serialization, size, equality and hashing all test the same presence bits.
 * The initialization check, the size and the hash are each stored after their first computation.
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

/**
 * Protobuf type {@code peldavik.pbrpc.renameRequest}
 */
public final class MRCHIGHLEVEL$renameRequest extends
        GeneratedMessageV3 implements
        MRCHIGHLEVEL$renameRequestOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use MRCHIGHLEVEL$renameRequest.newBuilder() to construct.
    MRCHIGHLEVEL$renameRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Starting state for the default instance and for the parsing constructor; no presence bit is
     * set, so every hasX returns false.
     */
    private MRCHIGHLEVEL$renameRequest() {
        volumeUuid_ = "";
        sourcePath_ = ByteString.EMPTY;
        targetPath_ = ByteString.EMPTY;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new MRCHIGHLEVEL$renameRequest();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until tag 0, which marks the end of input, or until parseUnknownField returns
     * false. Each tag packs field number times 8 plus wire type 2 for length-delimited data,
     * giving 10 for field 1, 18 for field 2 and 26 for field 3. A repeated tag overwrites the
     * earlier value. Unrecognized tags go into unknownFields and are written back out by writeTo.
     */
    MRCHIGHLEVEL$renameRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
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
                    case 10: {
                        // The UUID is kept as raw bytes without UTF-8 validation; getVolumeUuid
                        // decodes it on first use.
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        volumeUuid_ = bs;
                        break;
                    }
                    case 18: {
                        bitField0_ |= 0x00000002;
                        sourcePath_ = input.readBytes();
                        break;
                    }
                    case 26: {
                        bitField0_ |= 0x00000004;
                        targetPath_ = input.readBytes();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching this partly filled instance lets callers recover the fields read before
            // the failure. Plain IOExceptions are wrapped, so the constructor throws only
            // InvalidProtocolBufferException.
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

    public static final Descriptors.Descriptor getDescriptor() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameRequest_descriptor;
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MRCHIGHLEVEL$renameRequest.class, MRCHIGHLEVEL$renameRequest$Builder.class);
    }

    /**
     * Presence bits set by the parser or the builder: 0x1 volume UUID, 0x2 source path, 0x4 target
     * path.
     */
    int bitField0_;
    public static final int VOLUME_UUID_FIELD_NUMBER = 1;
    /**
     * Volatile because the getters replace the stored form after construction. A cached String and
     * the bytes it came from hold the same text, so a reader gets an equal result whichever form
     * it sees.
     */
    volatile Object volumeUuid_;

    public boolean hasVolumeUuid() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * The decoded String replaces the stored bytes only when they are valid UTF-8; otherwise
     * decoding repeats on every call.
     */
    public String getVolumeUuid() {
        Object ref = volumeUuid_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                volumeUuid_ = s;
            }
            return s;
        }
    }

    public ByteString getVolumeUuidBytes() {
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

    public static final int SOURCE_PATH_FIELD_NUMBER = 2;
    ByteString sourcePath_;

    public boolean hasSourcePath() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    public ByteString getSourcePath() {
        return sourcePath_;
    }

    public static final int TARGET_PATH_FIELD_NUMBER = 3;
    ByteString targetPath_;

    public boolean hasTargetPath() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    public ByteString getTargetPath() {
        return targetPath_;
    }

    /**
     * Holds the outcome of the first isInitialized call: -1 not yet checked, 0 a required field
     * missing, 1 all three present.
     */
    private byte memoizedIsInitialized = -1;

    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        if (!hasVolumeUuid()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasSourcePath()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasTargetPath()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes only the fields whose presence bit is set, in field-number order, followed by any
     * preserved unknown fields; writeString accepts the UUID in either stored form.
     */
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            GeneratedMessageV3.writeString(output, 1, volumeUuid_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeBytes(2, sourcePath_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeBytes(3, targetPath_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * Selects fields exactly as writeTo does, so the size matches the bytes written. memoizedSize
     * is -1 until the first call, and the stored value is returned from then on.
     */
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += GeneratedMessageV3.computeStringSize(1, volumeUuid_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                    .computeBytesSize(2, sourcePath_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream
                    .computeBytesSize(3, targetPath_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Two requests are equal when the same fields are present with equal values and their unknown
     * fields match; the stored value of an unset field is ignored. UUIDs are compared as decoded
     * Strings, so String and ByteString forms of the same text compare equal. Objects of any other
     * type go to super.equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MRCHIGHLEVEL$renameRequest)) {
            return super.equals(obj);
        }
        MRCHIGHLEVEL$renameRequest other = (MRCHIGHLEVEL$renameRequest) obj;

        if (hasVolumeUuid() != other.hasVolumeUuid()) return false;
        if (hasVolumeUuid()) {
            if (!getVolumeUuid()
                    .equals(other.getVolumeUuid())) return false;
        }
        if (hasSourcePath() != other.hasSourcePath()) return false;
        if (hasSourcePath()) {
            if (!getSourcePath()
                    .equals(other.getSourcePath())) return false;
        }
        if (hasTargetPath() != other.hasTargetPath()) return false;
        if (hasTargetPath()) {
            if (!getTargetPath()
                    .equals(other.getTargetPath())) return false;
        }
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    /**
     * Mixes in the descriptor hash, then the number and value hash of each present field, then the
     * unknown fields. With only the source path set, the steps are 19, then 41*19 = 779 plus the
     * descriptor hash, then times 37 plus 2, then times 53 plus the bytes hash, then times 29 plus
     * the unknown-fields hash. A result of 0 looks the same as not yet computed, so it is
     * recomputed on every call.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasVolumeUuid()) {
            hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
            hash = (53 * hash) + getVolumeUuid().hashCode();
        }
        if (hasSourcePath()) {
            hash = (37 * hash) + SOURCE_PATH_FIELD_NUMBER;
            hash = (53 * hash) + getSourcePath().hashCode();
        }
        if (hasTargetPath()) {
            hash = (37 * hash) + TARGET_PATH_FIELD_NUMBER;
            hash = (53 * hash) + getTargetPath().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The InputStream and CodedInputStream variants go through parseWithIOException, which
     * declares IOException rather than only InvalidProtocolBufferException.
     */
    public static MRCHIGHLEVEL$renameRequest parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Delimited variants expect a varint length prefix before the message bytes, so several
     * messages can be read one after another from one stream.
     */
    public static MRCHIGHLEVEL$renameRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MRCHIGHLEVEL$renameRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MRCHIGHLEVEL$renameRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public MRCHIGHLEVEL$renameRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    public static MRCHIGHLEVEL$renameRequest$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Starts from an empty builder and merges prototype into it, so the result holds only the
     * fields present in prototype.
     */
    public static MRCHIGHLEVEL$renameRequest$Builder newBuilder(MRCHIGHLEVEL$renameRequest prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * The default instance has nothing to copy and gets a plain new builder; any other instance is
     * merged into a fresh one, presence bits included.
     */
    public MRCHIGHLEVEL$renameRequest$Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new MRCHIGHLEVEL$renameRequest$Builder() : new MRCHIGHLEVEL$renameRequest$Builder().mergeFrom(this);
    }

    /**
     * Links the new builder to parent so that changes made in it are reported upward when this
     * message sits inside another builder.
     */
    @Override
    protected MRCHIGHLEVEL$renameRequest$Builder newBuilderForType(
            BuilderParent parent) {
        MRCHIGHLEVEL$renameRequest$Builder builder = new MRCHIGHLEVEL$renameRequest$Builder(parent);
        return builder;
    }

    /**
     * Created once in the static initializer; newBuilder, toBuilder and the builder's clear
     * methods for single fields all read from it.
     */
    private static final MRCHIGHLEVEL$renameRequest DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new MRCHIGHLEVEL$renameRequest();
    }

    public static MRCHIGHLEVEL$renameRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Single parser instance shared by every parseFrom overload here and by the builder's stream
     * merge.
     */
    public static final Parser<MRCHIGHLEVEL$renameRequest>
            PARSER = new HighLevelRenameRequestParser();

    public static Parser<MRCHIGHLEVEL$renameRequest> parser() {
        return PARSER;
    }

    public Parser<MRCHIGHLEVEL$renameRequest> getParserForType() {
        return PARSER;
    }

    public MRCHIGHLEVEL$renameRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
