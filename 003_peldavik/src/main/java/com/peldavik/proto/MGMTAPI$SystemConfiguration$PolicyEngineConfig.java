/*
 * Immutable message with one optional boolean, enable, stored as field number 1 and with its
 * presence held in bit 0x1 of bitField0_. It is read either by the stream constructor or through
 * PARSER and the static parseFrom overloads. The stream constructor loops over tags and keeps any
 * it does not recognize as unknown fields. It is written by writeTo, and getSerializedSize
 * computes and caches the byte count. Equality and hashing look at presence, value and unknown
 * fields. New instances come from the builder, starting from the empty shared DEFAULT_INSTANCE
 * through newBuilder or toBuilder.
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

public final class MGMTAPI$SystemConfiguration$PolicyEngineConfig extends GeneratedMessageV3 implements
        MGMTAPI$SystemConfiguration$PolicyEngineConfigOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Presence bits, filled by the stream constructor or by the builder's buildPartial. Bit 0x1
     * means enable was set.
     */
    int bitField0_;

    public static final int ENABLE_FIELD_NUMBER = 1;

    /**
     * Package-visible so buildPartial can fill it. It stays false when the field is absent.
     */
    boolean enable_;

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    // Use PolicyEngineConfig.newBuilder() to construct.
    MGMTAPI$SystemConfiguration$PolicyEngineConfig(GeneratedMessageV3.Builder builder) {
        super(builder);
    }

    private MGMTAPI$SystemConfiguration$PolicyEngineConfig() {
    }

    @SuppressWarnings({ "unused" })
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new MGMTAPI$SystemConfiguration$PolicyEngineConfig();
    }

    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until readTag returns 0 at end of input. Tag 8 is field 1 with the varint wire
     * type, (1 << 3) | 0, and it sets enable and its bit. Every other tag goes to
     * parseUnknownField and is kept in unknownFields, and the loop ends if that call returns
     * false. On failure this partly read instance is attached to the thrown exception, and the
     * finally block still freezes the unknown fields.
     */
    MGMTAPI$SystemConfiguration$PolicyEngineConfig(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 8: {
                        bitField0_ |= 0x00000001;
                        enable_ = input.readBool();
                        break;
                    }
                    default: {
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_PolicyEngineConfig_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_PolicyEngineConfig_fieldAccessorTable
                .ensureFieldAccessorsInitialized(MGMTAPI$SystemConfiguration$PolicyEngineConfig.class,
                        MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder.class);
    }

    public boolean hasEnable() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    public boolean getEnable() {
        return enable_;
    }

    /**
     * With no required fields the check settles on true the first time, and later calls return the
     * cached byte.
     */
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes nothing for enable when it is unset. Unknown fields follow unchanged.
     */
    public void writeTo(CodedOutputStream output) throws java.io.IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeBool(1, enable_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * Cached after the first call, with -1 meaning not computed. Example: with enable set and no
     * unknown fields, computeBoolSize(1, ...) counts one tag byte and one value byte, giving 2.
     * With enable unset the size is 0.
     */
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;
        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeBoolSize(1, enable_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Compares presence before value, so a message with enable explicitly false is not equal to
     * one that never set it. Unknown fields must match too. Objects of another type go to the base
     * class comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MGMTAPI$SystemConfiguration$PolicyEngineConfig)) {
            return super.equals(obj);
        }
        MGMTAPI$SystemConfiguration$PolicyEngineConfig other = (MGMTAPI$SystemConfiguration$PolicyEngineConfig) obj;

        if (hasEnable() != other.hasEnable())
            return false;
        if (hasEnable()) {
            if (getEnable() != other.getEnable())
                return false;
        }
        if (!unknownFields.equals(other.unknownFields))
            return false;
        return true;
    }

    /**
     * Cached in memoizedHashCode, where 0 means not yet computed. Mixes in the descriptor, then
     * the field number and value only when enable is present, then the unknown fields, which
     * matches what equals compares.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 19;
        hash = (41 * hash) + getDescriptor().hashCode();
        if (hasEnable()) {
            hash = (37 * hash) + ENABLE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(getEnable());
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The ByteBuffer, ByteString and byte-array overloads report malformed data as
     * InvalidProtocolBufferException. The stream overloads below use parseWithIOException, so
     * plain IO errors surface as IOException.
     */
    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) PARSER.parseFrom(data);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) PARSER.parseFrom(data);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(ByteString data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) PARSER.parseFrom(data);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(byte[] data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) PARSER.parseFrom(data, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) GeneratedMessageV3.parseWithIOException(PARSER, input,
                extensionRegistry);
    }

    /**
     * Reads a varint length prefix first, so several messages can be read one after another from a
     * single stream.
     */
    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) GeneratedMessageV3.parseDelimitedWithIOException(PARSER,
                input);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseDelimitedFrom(java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) GeneratedMessageV3.parseDelimitedWithIOException(PARSER,
                input, extensionRegistry);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(CodedInputStream input)
            throws java.io.IOException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig parseFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig) GeneratedMessageV3.parseWithIOException(PARSER, input,
                extensionRegistry);
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starts from the default instance, which toBuilder turns into a fresh empty builder.
     */
    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder newBuilder(
            MGMTAPI$SystemConfiguration$PolicyEngineConfig prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * The default instance has nothing to copy, so the merge is skipped for it. Any other instance
     * is merged into a fresh builder with its set fields and unknown fields.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder toBuilder() {
        return this == DEFAULT_INSTANCE ? new MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder()
                : new MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder().mergeFrom(this);
    }

    /**
     * Builder tied to a parent, used when this message is edited inside an enclosing builder.
     */
    @Override
    protected MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder builder = new MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder(parent);
        return builder;
    }

    /**
     * Shared empty instance with enable unset. The builder's mergeFrom recognizes it by identity
     * and skips it.
     */
    private static final MGMTAPI$SystemConfiguration$PolicyEngineConfig DEFAULT_INSTANCE = new MGMTAPI$SystemConfiguration$PolicyEngineConfig();

    public static MGMTAPI$SystemConfiguration$PolicyEngineConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Parser behind every static parseFrom overload and the builder's stream mergeFrom.
     */
    public static final Parser PARSER = new PolicyEngineConfigParser();

    public static Parser parser() {
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
