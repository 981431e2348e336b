/*
 * A mutable protocol buffer builder that collects a repeated string list,
 * oBSOLETERemoteRegistryTarget_, and one optional string, remoteVolumeUuid_, then produces an
 * immutable DIRVOLUMES$AsyncReplicationSource through build or buildPartial. bitField0_ holds the
 * shared state: bit 0x1 means the list is a private mutable copy owned by this builder, and bit
 * 0x2 means remoteVolumeUuid_ has been set. Every list write first calls
 * ensureOBSOLETERemoteRegistryTargetIsMutable, so a list shared with a built or merged message is
 * copied rather than changed in place. buildPartial freezes the list and clears bit 0x1, so the
 * next write copies again.
 */
package com.peldavik.proto;

public final class DIRVOLUMES$AsyncReplicationSource$Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<DIRVOLUMES$AsyncReplicationSource$Builder> implements
        DIRVOLUMES$AsyncReplicationSourceOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
        return DIRVOLUMES.internal_static_peldavik_dir_AsyncReplicationSource_descriptor;
    }

    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table links the message and builder classes so the reflective setField,
        // clearField and repeated-field calls below can find each field; it is prepared on first
        // use.
        return DIRVOLUMES.internal_static_peldavik_dir_AsyncReplicationSource_fieldAccessorTable.ensureFieldAccessorsInitialized(DIRVOLUMES$AsyncReplicationSource.class,
                DIRVOLUMES$AsyncReplicationSource$Builder.class);
    }

    DIRVOLUMES$AsyncReplicationSource$Builder() {
        maybeForceBuilderInitialization();
    }

    DIRVOLUMES$AsyncReplicationSource$Builder(Object parent) {
        // The parent goes through GeneratedAccess.parent before the superclass stores it, which
        // lets this builder sit inside a parent builder.
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
        }
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder clear() {
        super.clear();
        // The list goes back to the shared empty instance, and bit 0x1 is cleared so a later add
        // makes a copy instead of writing into that shared instance.
        oBSOLETERemoteRegistryTarget_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000001);
        remoteVolumeUuid_ = "";
        // Clearing bit 0x2 makes hasRemoteVolumeUuid false again, even though the value is also
        // reset to the empty string.
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
    }

    public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
        return DIRVOLUMES.internal_static_peldavik_dir_AsyncReplicationSource_descriptor;
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource getDefaultInstanceForType() {
        return DIRVOLUMES$AsyncReplicationSource.getDefaultInstance();
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource build() {
        // buildPartial does the copying; build adds only the check that the result reports itself
        // initialized, and throws otherwise.
        DIRVOLUMES$AsyncReplicationSource result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource buildPartial() {
        DIRVOLUMES$AsyncReplicationSource result = new DIRVOLUMES$AsyncReplicationSource(
                this);
        // from_bitField0_ is captured before bit 0x1 is cleared below. The builder's presence bit
        // 0x2 becomes the message's bit 0x1: builder bits 0x3 give message bits 0x1, and the
        // builder is left with 0x2.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // The message receives an unmodifiable view of the builder's list. Clearing bit 0x1
            // forces later builder edits to copy first, so they cannot reach the message's list.
            oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
            bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000001;
        }
        // The value is copied whether or not it is present, and it may be either a String or a
        // ByteString.
        result.remoteVolumeUuid_ = remoteVolumeUuid_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder clone() {
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.clone();
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder setField(
            com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.setField(field, value);
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder clearField(
            com.google.protobuf.Descriptors.FieldDescriptor field) {
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.clearField(field);
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder clearOneof(
            com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.clearOneof(oneof);
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder setRepeatedField(
            com.google.protobuf.Descriptors.FieldDescriptor field, int index,
            Object value) {
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.setRepeatedField(
                field, index, value);
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder addRepeatedField(
            com.google.protobuf.Descriptors.FieldDescriptor field, Object value) {
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.addRepeatedField(
                field, value);
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder mergeFrom(
            com.google.protobuf.Message other) {
        // A message of the same type takes the field-by-field merge below; any other message is
        // merged reflectively by the superclass.
        if (other instanceof DIRVOLUMES$AsyncReplicationSource) {
            return mergeFrom((DIRVOLUMES$AsyncReplicationSource) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public DIRVOLUMES$AsyncReplicationSource$Builder mergeFrom(
            DIRVOLUMES$AsyncReplicationSource other) {
        // Merging the default instance is a no-op, and onChanged is not called. This is an
        // identity check, so an equal but separate empty message still goes through the full
        // merge.
        if (other == DIRVOLUMES$AsyncReplicationSource.getDefaultInstance())
            return this;
        if (!other.oBSOLETERemoteRegistryTarget_.isEmpty()) {
            // When this list is empty, the other message's list is adopted without copying, and
            // bit 0x1 is cleared so a later write copies it. Otherwise the other list's items are
            // appended: ["a"] merged with ["b","c"] gives ["a","b","c"].
            if (oBSOLETERemoteRegistryTarget_.isEmpty()) {
                oBSOLETERemoteRegistryTarget_ = other.oBSOLETERemoteRegistryTarget_;
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                ensureOBSOLETERemoteRegistryTargetIsMutable();
                oBSOLETERemoteRegistryTarget_.addAll(other.oBSOLETERemoteRegistryTarget_);
            }
            onChanged();
        }
        // A set value in the other message replaces this one, even if it is an empty string; an
        // unset value leaves this one untouched.
        if (other.hasRemoteVolumeUuid()) {
            bitField0_ |= 0x00000002;
            remoteVolumeUuid_ = other.remoteVolumeUuid_;
            onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    /**
     * Always reports the builder as initialized.
     */
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public DIRVOLUMES$AsyncReplicationSource$Builder mergeFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        DIRVOLUMES$AsyncReplicationSource parsedMessage = null;
        try {
            parsedMessage = DIRVOLUMES$AsyncReplicationSource.PARSER.parsePartialFrom(
                    input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // If parsing fails, the partly read message is kept, so the finally block merges
            // whatever fields were read before the error. The exception is then rethrown, as its
            // underlying IOException when it wraps one.
            parsedMessage = (DIRVOLUMES$AsyncReplicationSource) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    /**
     * Bit 0x1 marks the list as privately mutable, and bit 0x2 marks remoteVolumeUuid_ as present.
     */
    private int bitField0_;

    /**
     * Starts as the shared immutable empty list with bit 0x1 clear, so the first write triggers a
     * copy.
     */
    private com.google.protobuf.LazyStringList oBSOLETERemoteRegistryTarget_ = com.google.protobuf.LazyStringArrayList.EMPTY;

    private void ensureOBSOLETERemoteRegistryTargetIsMutable() {
        // Copies the current items into a new list only once; after bit 0x1 is set, later writes
        // go straight to that copy.
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
            oBSOLETERemoteRegistryTarget_ = new com.google.protobuf.LazyStringArrayList(oBSOLETERemoteRegistryTarget_);
            bitField0_ |= 0x00000001;
        }
    }

    /**
     * @return A list containing the oBSOLETERemoteRegistryTarget.
     */
    @Override
    public com.google.protobuf.ProtocolStringList getOBSOLETERemoteRegistryTargetList() {
        // Callers get a read-only view, so they cannot change the builder's list through it.
        return oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
    }

    /**
     * @return The count of oBSOLETERemoteRegistryTarget.
     */
    @Override
    public int getOBSOLETERemoteRegistryTargetCount() {
        return oBSOLETERemoteRegistryTarget_.size();
    }

    /**
     * @param index The index of the element to return.
     * @return The oBSOLETERemoteRegistryTarget at the given index.
     */
    @Override
    public String getOBSOLETERemoteRegistryTarget(int index) {
        // An index outside 0 to count-1 throws from the underlying list.
        return oBSOLETERemoteRegistryTarget_.get(index);
    }

    /**
     * @param index The index of the value to return.
     * @return The bytes of the oBSOLETERemoteRegistryTarget at the given index.
     */
    @Override
    public com.google.protobuf.ByteString getOBSOLETERemoteRegistryTargetBytes(int index) {
        // Returns the item at that index in its byte form.
        return oBSOLETERemoteRegistryTarget_.getByteString(index);
    }

    /**
     * @param index The index to set the value at.
     * @param value The oBSOLETERemoteRegistryTarget to set.
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder setOBSOLETERemoteRegistryTarget(
            int index, String value) {
        // A null value is rejected before the list is copied or changed.
        if (value == null) {
            throw new NullPointerException();
        }
        ensureOBSOLETERemoteRegistryTargetIsMutable();
        // set replaces an existing item and cannot grow the list, so the index must already exist.
        oBSOLETERemoteRegistryTarget_.set(index, value);
        onChanged();
        return this;
    }

    /**
     * @param value The oBSOLETERemoteRegistryTarget to add.
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder addOBSOLETERemoteRegistryTarget(
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureOBSOLETERemoteRegistryTargetIsMutable();
        oBSOLETERemoteRegistryTarget_.add(value);
        onChanged();
        return this;
    }

    /**
     * @param values The oBSOLETERemoteRegistryTarget to add.
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder addAllOBSOLETERemoteRegistryTarget(
            Iterable<String> values) {
        // The list is copied, and onChanged fires, even when values is empty.
        ensureOBSOLETERemoteRegistryTargetIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
                values, oBSOLETERemoteRegistryTarget_);
        onChanged();
        return this;
    }

    /**
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder clearOBSOLETERemoteRegistryTarget() {
        // Going back to the shared empty list drops any private copy; bit 0x1 is cleared so the
        // next add copies again.
        oBSOLETERemoteRegistryTarget_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
    }

    /**
     * @param value The bytes of the oBSOLETERemoteRegistryTarget to add.
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder addOBSOLETERemoteRegistryTargetBytes(
            com.google.protobuf.ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureOBSOLETERemoteRegistryTargetIsMutable();
        // The item is stored as bytes and turned into text when it is read through the String
        // getters.
        oBSOLETERemoteRegistryTarget_.add(value);
        onChanged();
        return this;
    }

    /**
     * Holds either a String or a ByteString; each getter converts on demand and caches the form it
     * produced.
     */
    private Object remoteVolumeUuid_ = "";

    /**
     * @return Whether the remoteVolumeUuid field is set.
     */
    @Override
    public boolean hasRemoteVolumeUuid() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    /**
     * @return The remoteVolumeUuid.
     */
    @Override
    public String getRemoteVolumeUuid() {
        // Bytes are decoded as UTF-8. The String is cached only when the bytes are valid UTF-8, so
        // invalid bytes are kept as they are and decoded again on every call.
        Object ref = remoteVolumeUuid_;
        if (!(ref instanceof String)) {
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                remoteVolumeUuid_ = s;
            }
            return s;
        } else {
            return (String) ref;
        }
    }

    /**
     * @return The bytes for remoteVolumeUuid.
     */
    @Override
    public com.google.protobuf.ByteString getRemoteVolumeUuidBytes() {
        Object ref = remoteVolumeUuid_;
        if (ref instanceof String) {
            // The String is encoded once, and the ByteString replaces it, so repeated byte reads
            // reuse the same object.
            com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
                    (String) ref);
            remoteVolumeUuid_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    /**
     * @param value The remoteVolumeUuid to set.
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder setRemoteVolumeUuid(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        // Setting the bit marks the field as present even when the value is an empty string.
        bitField0_ |= 0x00000002;
        remoteVolumeUuid_ = value;
        onChanged();
        return this;
    }

    /**
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder clearRemoteVolumeUuid() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // The value resets to the default instance's value, and bit 0x2 is cleared, so
        // hasRemoteVolumeUuid is false.
        remoteVolumeUuid_ = DIRVOLUMES$AsyncReplicationSource.getDefaultInstance().getRemoteVolumeUuid();
        onChanged();
        return this;
    }

    /**
     * @param value The bytes for remoteVolumeUuid to set.
     * @return This builder for chaining.
     */
    public DIRVOLUMES$AsyncReplicationSource$Builder setRemoteVolumeUuidBytes(
            com.google.protobuf.ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        // The bytes are stored without a UTF-8 check; getRemoteVolumeUuid decodes them later.
        remoteVolumeUuid_ = value;
        onChanged();
        return this;
    }

    @Override
    public final DIRVOLUMES$AsyncReplicationSource$Builder setUnknownFields(
            final com.google.protobuf.UnknownFieldSet unknownFields) {
        // The cast lets callers keep chaining calls on this builder type.
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.setUnknownFields(
                unknownFields);
    }

    @Override
    public final DIRVOLUMES$AsyncReplicationSource$Builder mergeUnknownFields(
            final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Unknown fields are combined by the superclass; this override only narrows the return
        // type for chaining.
        return (DIRVOLUMES$AsyncReplicationSource$Builder) super.mergeUnknownFields(
                unknownFields);
    }
}
