/*
 * Mutable builder for the policy-engine config message, which holds one optional boolean, enable,
 * with its presence kept apart from its value. Values arrive through setEnable or through the
 * mergeFrom overloads (same message type, any Message, or a CodedInputStream), and clear or
 * clearEnable remove them. Each change sets or clears bit 0x1 of bitField0_. buildPartial copies
 * only the fields whose bit is set into a new message, and build adds an initialization check.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

public final class MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder extends
        GeneratedMessageV3.Builder<MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder> implements
        MGMTAPI$SystemConfiguration$PolicyEngineConfigOrBuilder {
    /**
     * Presence bits: bit 0x1 is set once enable has been assigned, so hasEnable can tell an
     * explicit false from a value never set.
     */
    private int bitField0_;

    /**
     * Value of enable. It means something only while bit 0x1 is set and goes back to false
     * whenever that bit is cleared.
     */
    private boolean enable_;

    public static final Descriptors.Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_PolicyEngineConfig_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_PolicyEngineConfig_fieldAccessorTable
                .ensureFieldAccessorsInitialized(MGMTAPI$SystemConfiguration$PolicyEngineConfig.class,
                        MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder.class);
    }

    // Construct using MGMTAPI$SystemConfiguration$PolicyEngineConfig.newBuilder()
    MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder() {
        maybeForceBuilderInitialization();
    }

    /**
     * Builder attached to a parent, as the message's newBuilderForType(parent) creates it, so
     * later onChanged calls can reach that parent.
     */
    MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder(Object parent) {
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
        }
    }

    /**
     * Returns to the empty state after the base class clears its own state: enable becomes false
     * and its presence bit is turned off.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder clear() {
        super.clear();
        enable_ = false;
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
    }

    public Descriptors.Descriptor getDescriptorForType() {
        return MGMTAPI.internal_static_peldavik_json_SystemConfiguration_PolicyEngineConfig_descriptor;
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig getDefaultInstanceForType() {
        return MGMTAPI$SystemConfiguration$PolicyEngineConfig.getDefaultInstance();
    }

    /**
     * Throws if the result reports itself uninitialized. The message has no required fields and
     * its isInitialized returns true, so this path does not throw.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig build() {
        MGMTAPI$SystemConfiguration$PolicyEngineConfig result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    /**
     * Copies enable only when its presence bit is set, and rebuilds the message's bitField0_ from
     * just the copied bits. Example: after setEnable(true) the builder holds bitField0_=1, so the
     * result gets enable_=true and bitField0_=1. After clear() both are 0 and the result's
     * hasEnable() is false.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig buildPartial() {
        MGMTAPI$SystemConfiguration$PolicyEngineConfig result = new MGMTAPI$SystemConfiguration$PolicyEngineConfig(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
            result.enable_ = enable_;
            to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder clone() {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.clone();
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder setField(Descriptors.FieldDescriptor field,
            Object value) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.setField(field, value);
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder clearField(Descriptors.FieldDescriptor field) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.clearField(field);
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.clearOneof(oneof);
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder setRepeatedField(
            Descriptors.FieldDescriptor field, int index, Object value) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.setRepeatedField(field, index, value);
    }

    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder addRepeatedField(Descriptors.FieldDescriptor field,
            Object value) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.addRepeatedField(field, value);
    }

    /**
     * Direct path for the same message type. Any other Message goes through the base class's
     * descriptor-driven merge.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder mergeFrom(Message other) {
        if (other instanceof MGMTAPI$SystemConfiguration$PolicyEngineConfig) {
            return mergeFrom((MGMTAPI$SystemConfiguration$PolicyEngineConfig) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    /**
     * Overwrites enable only when the other message has it set, so merging a message that never
     * set enable leaves this builder's value alone. Unknown fields are appended. The shared
     * default instance is recognized by identity and returns at once.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder mergeFrom(
            MGMTAPI$SystemConfiguration$PolicyEngineConfig other) {
        if (other == MGMTAPI$SystemConfiguration$PolicyEngineConfig.getDefaultInstance()) return this;
        if (other.hasEnable()) {
            setEnable(other.getEnable());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    public final boolean isInitialized() {
        return true;
    }

    /**
     * Parses a whole message and merges it in. On malformed input the partly parsed message is
     * still merged in the finally block before the unwrapped IOException is rethrown, so fields
     * read before the failure remain. On other IO errors parsedMessage stays null and nothing is
     * merged.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder mergeFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
        MGMTAPI$SystemConfiguration$PolicyEngineConfig parsedMessage = null;
        try {
            parsedMessage = (MGMTAPI$SystemConfiguration$PolicyEngineConfig) MGMTAPI$SystemConfiguration$PolicyEngineConfig.PARSER
                    .parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (MGMTAPI$SystemConfiguration$PolicyEngineConfig) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    public boolean hasEnable() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    public boolean getEnable() {
        return enable_;
    }

    /**
     * Records presence as well as the value, so setEnable(false) makes hasEnable() true and the
     * flag is serialized.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder setEnable(boolean value) {
        bitField0_ |= 0x00000001;
        enable_ = value;
        onChanged();
        return this;
    }

    /**
     * Drops presence and resets the value, so getEnable() reads false and buildPartial skips the
     * field.
     */
    public MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder clearEnable() {
        bitField0_ = (bitField0_ & ~0x00000001);
        enable_ = false;
        onChanged();
        return this;
    }

    public final MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.setUnknownFields(unknownFields);
    }

    public final MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (MGMTAPI$SystemConfiguration$PolicyEngineConfig$Builder) super.mergeUnknownFields(unknownFields);
    }
}
