/*
 * Builds open requests field by field and checks them before they become immutable messages. Every
 * setter, clearer and merge updates a value field and its matching bit in bitField0_, so a field's
 * presence is tracked apart from its value. buildPartial copies values and presence bits into a
 * new message, and build also rejects any result missing one of the five fields that isInitialized
 * requires. Merges come from another message or from a stream: fields present in the source
 * overwrite the builder's, and unknown fields are merged in.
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

public final class MRCHIGHLEVEL$openRequest$Builder extends GeneratedMessageV3.Builder<MRCHIGHLEVEL$openRequest$Builder> implements MRCHIGHLEVEL$openRequestOrBuilder {

    /**
     * Presence mask, one bit per field: 0x01 volumeUuid, 0x02 path, 0x04 flags, 0x08 mode, 0x10
     * attributes, 0x20 estimatedFileSize, 0x40 noAtimeUpdate, 0x80 noEncryptionKeys. For example,
     * setPath then setFlags leaves 0x06, and clearPath then leaves 0x06 & ~0x02 = 0x04.
     */
    private int bitField0_;

    public static final Descriptors.Descriptor getDescriptor() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_openRequest_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the reflective accessors to this message and builder class pair, so the inherited
        // setField and getField calls can reach the fields below.
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_openRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MRCHIGHLEVEL$openRequest.class,
                MRCHIGHLEVEL$openRequest$Builder.class);
    }

    MRCHIGHLEVEL$openRequest$Builder() {
        maybeForceBuilderInitialization();
    }

    MRCHIGHLEVEL$openRequest$Builder(Object parent) {
        // The parent handed in is passed through GeneratedAccess.parent before the base builder
        // receives it.
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
        }
    }

    /**
     * Resets each field to its default and drops its presence bit, so hasX reports false
     * afterwards. The base class is cleared first, so its state is reset too.
     */
    public MRCHIGHLEVEL$openRequest$Builder clear() {
        super.clear();
        volumeUuid_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        path_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        flags_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        mode_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        attributes_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        estimatedFileSize_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000020);
        noAtimeUpdate_ = false;
        bitField0_ = (bitField0_ & ~0x00000040);
        noEncryptionKeys_ = false;
        bitField0_ = (bitField0_ & ~0x00000080);
        return this;
    }

    public Descriptors.Descriptor getDescriptorForType() {
        return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_openRequest_descriptor;
    }

    public MRCHIGHLEVEL$openRequest getDefaultInstanceForType() {
        return MRCHIGHLEVEL$openRequest.getDefaultInstance();
    }

    public MRCHIGHLEVEL$openRequest build() {
        // buildPartial never checks required fields; this method does, and throws with the built
        // message if any required field is absent.
        MRCHIGHLEVEL$openRequest result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    public MRCHIGHLEVEL$openRequest buildPartial() {
        // volumeUuid and path are copied whether or not their bits are set, while the other six
        // fields are copied only when present. An absent field therefore keeps whatever value the
        // message constructor gave it, and its bit stays clear in the result.
        MRCHIGHLEVEL$openRequest result = new MRCHIGHLEVEL$openRequest(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
            to_bitField0_ = (to_bitField0_ | 0x00000001);
        }
        result.volumeUuid_ = volumeUuid_;
        if (((from_bitField0_ & 0x00000002) != 0)) {
            to_bitField0_ = (to_bitField0_ | 0x00000002);
        }
        result.path_ = path_;
        if (((from_bitField0_ & 0x00000004) != 0)) {
            result.flags_ = flags_;
            to_bitField0_ = (to_bitField0_ | 0x00000004);
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
            result.mode_ = mode_;
            to_bitField0_ = (to_bitField0_ | 0x00000008);
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
            result.attributes_ = attributes_;
            to_bitField0_ = (to_bitField0_ | 0x00000010);
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
            result.estimatedFileSize_ = estimatedFileSize_;
            to_bitField0_ = (to_bitField0_ | 0x00000020);
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
            result.noAtimeUpdate_ = noAtimeUpdate_;
            to_bitField0_ = (to_bitField0_ | 0x00000040);
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
            result.noEncryptionKeys_ = noEncryptionKeys_;
            to_bitField0_ = (to_bitField0_ | 0x00000080);
        }
        result.bitField0_ = to_bitField0_;
        // Notifies the base builder that a message was built from it.
        onBuilt();
        return result;
    }

    public MRCHIGHLEVEL$openRequest$Builder clone() {
        return (MRCHIGHLEVEL$openRequest$Builder) super.clone();
    }

    /**
     * The overrides from here through addRepeatedField only narrow the return type to this
     * builder, so reflective calls can still be chained.
     */
    public MRCHIGHLEVEL$openRequest$Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.setField(field, value);
    }

    public MRCHIGHLEVEL$openRequest$Builder clearField(Descriptors.FieldDescriptor field) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.clearField(field);
    }

    public MRCHIGHLEVEL$openRequest$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.clearOneof(oneof);
    }

    public MRCHIGHLEVEL$openRequest$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.setRepeatedField(field, index, value);
    }

    public MRCHIGHLEVEL$openRequest$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.addRepeatedField(field, value);
    }

    public MRCHIGHLEVEL$openRequest$Builder mergeFrom(Message other) {
        // Messages of this exact type take the typed merge below, which copies field by field; any
        // other message falls back to the base class's reflective merge.
        if (other instanceof MRCHIGHLEVEL$openRequest) {
            return mergeFrom((MRCHIGHLEVEL$openRequest) other);
        }
        else {
            super.mergeFrom(other);
            return this;
        }
    }

    public MRCHIGHLEVEL$openRequest$Builder mergeFrom(MRCHIGHLEVEL$openRequest other) {
        // Merging the default instance would change nothing, so it returns at once without
        // signalling a change.
        if (other == MRCHIGHLEVEL$openRequest.getDefaultInstance()) {
            return this;
        }
        if (other.hasVolumeUuid()) {
            // The source's stored object, a String or a ByteString, is copied directly rather than
            // through getVolumeUuid, so no UTF-8 conversion happens here.
            bitField0_ |= 0x00000001;
            volumeUuid_ = other.volumeUuid_;
            onChanged();
        }
        if (other.hasPath()) {
            setPath(other.getPath());
        }
        if (other.hasFlags()) {
            setFlags(other.getFlags());
        }
        if (other.hasMode()) {
            setMode(other.getMode());
        }
        if (other.hasAttributes()) {
            setAttributes(other.getAttributes());
        }
        if (other.hasEstimatedFileSize()) {
            setEstimatedFileSize(other.getEstimatedFileSize());
        }
        if (other.hasNoAtimeUpdate()) {
            setNoAtimeUpdate(other.getNoAtimeUpdate());
        }
        if (other.hasNoEncryptionKeys()) {
            setNoEncryptionKeys(other.getNoEncryptionKeys());
        }
        // Fields present in other overwrite this builder's values, absent ones leave them
        // untouched, and unknown fields from other are merged with this builder's.
        mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    public final boolean isInitialized() {
        // The five fields checked here must all be present for build to succeed.
        // estimatedFileSize, noAtimeUpdate and noEncryptionKeys are optional and never checked.
        if (!hasVolumeUuid()) {
            return false;
        }
        if (!hasPath()) {
            return false;
        }
        if (!hasFlags()) {
            return false;
        }
        if (!hasMode()) {
            return false;
        }
        if (!hasAttributes()) {
            return false;
        }
        return true;
    }

    public MRCHIGHLEVEL$openRequest$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        try {
            MRCHIGHLEVEL$openRequest parsedMessage = null;
            try {
                // Partial parsing, so a message missing required fields is still accepted here;
                // only build checks them.
                parsedMessage = (MRCHIGHLEVEL$openRequest) MRCHIGHLEVEL$openRequest.PARSER.parsePartialFrom(input, extensionRegistry);
            }
            catch (InvalidProtocolBufferException e) {
                // When parsing fails partway, the fields read so far are kept. The finally block
                // merges them into this builder before the unwrapped IOException propagates.
                parsedMessage = (MRCHIGHLEVEL$openRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            }
            finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        catch (Throwable th) {
            // Rethrows the throwable unchanged, which lets a checked IOException leave a method
            // that declares none.
            throw sneakyRethrow(th);
        }
    }

    /**
     * Holds either a String or a ByteString; the two getters below convert between the forms on
     * demand and cache the result.
     */
    private Object volumeUuid_ = "";

    public boolean hasVolumeUuid() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    public String getVolumeUuid() {
        Object ref = volumeUuid_;
        if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            // The decoded String replaces the bytes only when they are valid UTF-8. Invalid bytes
            // stay as they are, so getVolumeUuidBytes still returns the original bytes instead of
            // a lossy re-encoding.
            if (bs.isValidUtf8()) {
                volumeUuid_ = s;
            }
            return s;
        }
        else {
            return (String) ref;
        }
    }

    public ByteString getVolumeUuidBytes() {
        Object ref = volumeUuid_;
        if (ref instanceof String) {
            // Encodes once and caches the bytes, so repeated calls return the same ByteString
            // until the field is set again.
            ByteString b = ByteString.copyFromUtf8((String) ref);
            volumeUuid_ = b;
            return b;
        }
        else {
            return (ByteString) ref;
        }
    }

    public MRCHIGHLEVEL$openRequest$Builder setVolumeUuid(String value) {
        // Null is rejected before the bit is set, so a failed call leaves the field and its
        // presence unchanged.
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        volumeUuid_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearVolumeUuid() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Clearing takes its value from the default message instance, not a literal, and drops the
        // presence bit so hasVolumeUuid becomes false.
        volumeUuid_ = MRCHIGHLEVEL$openRequest.getDefaultInstance()
                .getVolumeUuid();
        onChanged();
        return this;
    }

    /**
     * The bytes are stored without any UTF-8 check; validity is only looked at when getVolumeUuid
     * decodes them.
     */
    public MRCHIGHLEVEL$openRequest$Builder setVolumeUuidBytes(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        volumeUuid_ = value;
        onChanged();
        return this;
    }

    private ByteString path_ = ByteString.EMPTY;

    public boolean hasPath() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * Returns the default empty ByteString when path was never set; use hasPath to tell an unset
     * path from an empty one.
     */
    public ByteString getPath() {
        return path_;
    }

    public MRCHIGHLEVEL$openRequest$Builder setPath(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        path_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearPath() {
        bitField0_ = (bitField0_ & ~0x00000002);
        path_ = MRCHIGHLEVEL$openRequest.getDefaultInstance().getPath();
        onChanged();
        return this;
    }

    private int flags_;

    public boolean hasFlags() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    public int getFlags() {
        return flags_;
    }

    /**
     * Any int is accepted, including 0, and it still counts as present. The same holds for mode
     * and attributes.
     */
    public MRCHIGHLEVEL$openRequest$Builder setFlags(int value) {
        bitField0_ |= 0x00000004;
        flags_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearFlags() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // The value returns to 0 as well as losing its bit, so getFlags after clearFlags reads 0.
        flags_ = 0;
        onChanged();
        return this;
    }

    private int mode_;

    public boolean hasMode() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    public int getMode() {
        return mode_;
    }

    public MRCHIGHLEVEL$openRequest$Builder setMode(int value) {
        bitField0_ |= 0x00000008;
        mode_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearMode() {
        bitField0_ = (bitField0_ & ~0x00000008);
        mode_ = 0;
        onChanged();
        return this;
    }

    private int attributes_;

    public boolean hasAttributes() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    public int getAttributes() {
        return attributes_;
    }

    public MRCHIGHLEVEL$openRequest$Builder setAttributes(int value) {
        bitField0_ |= 0x00000010;
        attributes_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearAttributes() {
        bitField0_ = (bitField0_ & ~0x00000010);
        attributes_ = 0;
        onChanged();
        return this;
    }

    private long estimatedFileSize_;

    public boolean hasEstimatedFileSize() {
        return ((bitField0_ & 0x00000020) != 0);
    }

    public long getEstimatedFileSize() {
        return estimatedFileSize_;
    }

    /**
     * Accepts any long, including negative values; nothing here checks the range.
     */
    public MRCHIGHLEVEL$openRequest$Builder setEstimatedFileSize(long value) {
        bitField0_ |= 0x00000020;
        estimatedFileSize_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearEstimatedFileSize() {
        bitField0_ = (bitField0_ & ~0x00000020);
        estimatedFileSize_ = 0L;
        onChanged();
        return this;
    }

    /**
     * The two boolean fields are optional, so false with the bit clear (never set) differs from
     * false with the bit set (set explicitly).
     */
    private boolean noAtimeUpdate_;

    public boolean hasNoAtimeUpdate() {
        return ((bitField0_ & 0x00000040) != 0);
    }

    public boolean getNoAtimeUpdate() {
        return noAtimeUpdate_;
    }

    public MRCHIGHLEVEL$openRequest$Builder setNoAtimeUpdate(boolean value) {
        bitField0_ |= 0x00000040;
        noAtimeUpdate_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearNoAtimeUpdate() {
        bitField0_ = (bitField0_ & ~0x00000040);
        noAtimeUpdate_ = false;
        onChanged();
        return this;
    }

    private boolean noEncryptionKeys_;

    public boolean hasNoEncryptionKeys() {
        return ((bitField0_ & 0x00000080) != 0);
    }

    public boolean getNoEncryptionKeys() {
        return noEncryptionKeys_;
    }

    public MRCHIGHLEVEL$openRequest$Builder setNoEncryptionKeys(boolean value) {
        bitField0_ |= 0x00000080;
        noEncryptionKeys_ = value;
        onChanged();
        return this;
    }

    public MRCHIGHLEVEL$openRequest$Builder clearNoEncryptionKeys() {
        bitField0_ = (bitField0_ & ~0x00000080);
        noEncryptionKeys_ = false;
        onChanged();
        return this;
    }

    /**
     * Both unknown-field overrides only narrow the return type to this builder.
     */
    public final MRCHIGHLEVEL$openRequest$Builder setUnknownFields(final UnknownFieldSet unknownFields) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.setUnknownFields(unknownFields);
    }

    public final MRCHIGHLEVEL$openRequest$Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return (MRCHIGHLEVEL$openRequest$Builder) super.mergeUnknownFields(unknownFields);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

}
