/*
 * Mutable builder for the rename request message, which holds a volume UUID string and source and
 * target path byte fields. Each field has one presence bit in bitField0_: 0x1, 0x2 and 0x4.
 * Callers set fields through the setters, or merge them from another message or a coded stream,
 * and then call build. build copies the fields and bits into a new message through buildPartial
 * and throws if any of the three required fields is unset. The volume UUID is stored as either a
 * String or a ByteString, and the getters convert it lazily and keep the converted form.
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

/**
 * Protobuf type {@code peldavik.pbrpc.renameRequest}
 */
public final class MRCHIGHLEVEL$renameRequest$Builder extends
        GeneratedMessageV3.Builder<MRCHIGHLEVEL$renameRequest$Builder> implements
        MRCHIGHLEVEL$renameRequestOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameRequest_descriptor;
    }

    /**
     * Prepares the shared accessor table on first use for both the message and this builder class,
     * which the reflective setField, clearField and mergeFrom(Message) paths work through.
     */
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MRCHIGHLEVEL$renameRequest.class, MRCHIGHLEVEL$renameRequest$Builder.class);
    }

    // Construct using com.peldavik.proto.MRCHIGHLEVEL$renameRequest.newBuilder()
    MRCHIGHLEVEL$renameRequest$Builder() {
        maybeForceBuilderInitialization();
    }

    /**
     * Used when this builder is nested under a parent builder; the parent object passes through
     * GeneratedAccess.parent before reaching the superclass constructor.
     */
    MRCHIGHLEVEL$renameRequest$Builder(
            Object parent) {
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
        }
    }

    /**
     * Resets each field and drops its presence bit, so every hasX returns false afterwards and
     * build fails until all three fields are set again.
     */
    public MRCHIGHLEVEL$renameRequest$Builder clear() {
        super.clear();
        volumeUuid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        sourcePath_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        targetPath_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
    }

    public Descriptors.Descriptor getDescriptorForType() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameRequest_descriptor;
    }

    public MRCHIGHLEVEL$renameRequest getDefaultInstanceForType() {
        return MRCHIGHLEVEL$renameRequest.getDefaultInstance();
    }

    /**
     * Throws an uninitialized-message exception when the volume UUID, source path or target path
     * is unset; buildPartial itself never checks this.
     */
    public MRCHIGHLEVEL$renameRequest build() {
        MRCHIGHLEVEL$renameRequest result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    /**
     * Field values are copied whether or not their bit is set, and only the copied bits decide
     * what the message reports and writes. For example, a builder with just the source path set
     * yields to_bitField0_ 0x2, so the message's hasSourcePath is true and the other two are
     * false. The UUID is copied in whichever form, String or ByteString, it currently has.
     */
    public MRCHIGHLEVEL$renameRequest buildPartial() {
        MRCHIGHLEVEL$renameRequest result = new MRCHIGHLEVEL$renameRequest(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
            to_bitField0_ |= 0x00000001;
        }
        result.volumeUuid_ = volumeUuid_;
        if (((from_bitField0_ & 0x00000002) != 0)) {
            to_bitField0_ |= 0x00000002;
        }
        result.sourcePath_ = sourcePath_;
        if (((from_bitField0_ & 0x00000004) != 0)) {
            to_bitField0_ |= 0x00000004;
        }
        result.targetPath_ = targetPath_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
    }

    public MRCHIGHLEVEL$renameRequest$Builder clone() {
        return super.clone();
    }

    public MRCHIGHLEVEL$renameRequest$Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return super.setField(field, value);
    }

    public MRCHIGHLEVEL$renameRequest$Builder clearField(
            Descriptors.FieldDescriptor field) {
        return super.clearField(field);
    }

    public MRCHIGHLEVEL$renameRequest$Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
    }

    public MRCHIGHLEVEL$renameRequest$Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
        return super.setRepeatedField(field, index, value);
    }

    public MRCHIGHLEVEL$renameRequest$Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return super.addRepeatedField(field, value);
    }

    /**
     * A message of this same type takes the field-by-field path below; any other message falls
     * back to the superclass's descriptor-driven merge.
     */
    public MRCHIGHLEVEL$renameRequest$Builder mergeFrom(Message other) {
        if (other instanceof MRCHIGHLEVEL$renameRequest) {
            return mergeFrom((MRCHIGHLEVEL$renameRequest) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    /**
     * Only fields present in other overwrite the values here; absent ones keep what this builder
     * already had. Merging the shared default instance returns at once, without touching unknown
     * fields.
     */
    public MRCHIGHLEVEL$renameRequest$Builder mergeFrom(MRCHIGHLEVEL$renameRequest other) {
        if (other == MRCHIGHLEVEL$renameRequest.getDefaultInstance()) return this;
        if (other.hasVolumeUuid()) {
            bitField0_ |= 0x00000001;
            // Copies the raw stored object instead of calling the getter, so a merge never
            // triggers a UTF-8 conversion.
            volumeUuid_ = other.volumeUuid_;
            onChanged();
        }
        if (other.hasSourcePath()) {
            setSourcePath(other.getSourcePath());
        }
        if (other.hasTargetPath()) {
            setTargetPath(other.getTargetPath());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    /**
     * Not memoized like the message's version, because a builder's fields can still change between
     * calls.
     */
    public final boolean isInitialized() {
        if (!hasVolumeUuid()) {
            return false;
        }
        if (!hasSourcePath()) {
            return false;
        }
        if (!hasTargetPath()) {
            return false;
        }
        return true;
    }

    public MRCHIGHLEVEL$renameRequest$Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        MRCHIGHLEVEL$renameRequest parsedMessage = null;
        try {
            // A partial parse does not enforce required fields, so a stream missing any of them
            // still merges here, and build reports the gap later.
            parsedMessage = MRCHIGHLEVEL$renameRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            // The partly read message is kept so that the finally block still merges the fields
            // read before the failure. The error is then rethrown, unwrapped to its underlying
            // IOException where there is one.
            parsedMessage = (MRCHIGHLEVEL$renameRequest) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    /**
     * Presence bits: 0x1 volume UUID, 0x2 source path, 0x4 target path.
     */
    private int bitField0_;

    /**
     * Holds either a String or a ByteString; the two getters below swap one form for the other and
     * store it.
     */
    private Object volumeUuid_ = "";

    public boolean hasVolumeUuid() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * Stored bytes are decoded as UTF-8 on each call, but the String replaces them only when they
     * are valid UTF-8. Invalid bytes stay as they came, so getVolumeUuidBytes still returns them
     * unchanged.
     */
    public String getVolumeUuid() {
        Object ref = volumeUuid_;
        if (!(ref instanceof String)) {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                volumeUuid_ = s;
            }
            return s;
        } else {
            return (String) ref;
        }
    }

    /**
     * Encodes a stored String to UTF-8 once and keeps the ByteString in its place, so later byte
     * reads skip the encoding.
     */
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

    /**
     * Null is rejected before any state changes, so the presence bit is never set without a value.
     */
    public MRCHIGHLEVEL$renameRequest$Builder setVolumeUuid(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        volumeUuid_ = value;
        onChanged();
        return this;
    }

    /**
     * Takes the value from the default instance and clears bit 0x1, so hasVolumeUuid is false
     * afterwards.
     */
    public MRCHIGHLEVEL$renameRequest$Builder clearVolumeUuid() {
        bitField0_ = (bitField0_ & ~0x00000001);
        volumeUuid_ = MRCHIGHLEVEL$renameRequest.getDefaultInstance().getVolumeUuid();
        onChanged();
        return this;
    }

    /**
     * Stores the bytes as given without checking that they are valid UTF-8; getVolumeUuid decodes
     * them when read.
     */
    public MRCHIGHLEVEL$renameRequest$Builder setVolumeUuidBytes(
            ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        volumeUuid_ = value;
        onChanged();
        return this;
    }

    private ByteString sourcePath_ = ByteString.EMPTY;

    public boolean hasSourcePath() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    public ByteString getSourcePath() {
        return sourcePath_;
    }

    public MRCHIGHLEVEL$renameRequest$Builder setSourcePath(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        sourcePath_ = value;
        onChanged();
        return this;
    }

    /**
     * Clearing drops bit 0x2, so isInitialized and build fail until a source path is set again.
     */
    public MRCHIGHLEVEL$renameRequest$Builder clearSourcePath() {
        bitField0_ = (bitField0_ & ~0x00000002);
        sourcePath_ = MRCHIGHLEVEL$renameRequest.getDefaultInstance().getSourcePath();
        onChanged();
        return this;
    }

    private ByteString targetPath_ = ByteString.EMPTY;

    public boolean hasTargetPath() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    public ByteString getTargetPath() {
        return targetPath_;
    }

    public MRCHIGHLEVEL$renameRequest$Builder setTargetPath(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        targetPath_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$renameRequest$Builder clearTargetPath() {
        bitField0_ = (bitField0_ & ~0x00000004);
        targetPath_ = MRCHIGHLEVEL$renameRequest.getDefaultInstance().getTargetPath();
        onChanged();
        return this;
    }

    public final MRCHIGHLEVEL$renameRequest$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
    }

    public final MRCHIGHLEVEL$renameRequest$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
    }
}
