/*
 * Mutable builder for the TaskCount message: callers set the task state, task count and error flag
 * through chained setters, then build() or buildPartial() copies them into a new TaskCount. Each
 * field has its own bit in bitField0_ that marks it as explicitly set; setters raise the bit, and
 * the clear methods drop it and restore the field's default. Merging from a TaskCount, from any
 * other Message or from a coded stream all lead into mergeFrom(TaskCount), which copies only the
 * fields the source has set. Every mutator calls onChanged() after its write so the base builder
 * can pass the change on.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

public final class MGMTAPI$SystemStatistics$TaskCount$Builder extends GeneratedMessageV3.Builder<MGMTAPI$SystemStatistics$TaskCount$Builder> implements
        MGMTAPI$SystemStatistics$TaskCountOrBuilder {
    /**
     * Presence bits: 0x1 for taskState_, 0x2 for taskCount_, 0x4 for hasErrors_. A field that
     * holds its default value is not the same as an unset one. Only the bit tells has*() and
     * buildPartial() whether the field counts.
     */
    private int bitField0_;

    /**
     * Raw enum number rather than the constant; it starts at 1, the same value that clear() and
     * clearTaskState() put back.
     */
    private int taskState_ = 1;

    private int taskCount_;

    private boolean hasErrors_;

    public static final Descriptors.Descriptor getDescriptor() {
        return MGMTAPI.internal_static_peldavik_json_SystemStatistics_TaskCount_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MGMTAPI.internal_static_peldavik_json_SystemStatistics_TaskCount_fieldAccessorTable.ensureFieldAccessorsInitialized(
                MGMTAPI$SystemStatistics$TaskCount.class, MGMTAPI$SystemStatistics$TaskCount$Builder.class);
    }


    MGMTAPI$SystemStatistics$TaskCount$Builder() {
        maybeForceBuilderInitialization();
    }

    MGMTAPI$SystemStatistics$TaskCount$Builder(
            Object parent) {
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
        }
    }

    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder clear() {
        super.clear();
        taskState_ = 1;
        bitField0_ = (bitField0_ & ~0x00000001);
        taskCount_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        hasErrors_ = false;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return MGMTAPI.internal_static_peldavik_json_SystemStatistics_TaskCount_descriptor;
    }

    @Override
    public MGMTAPI$SystemStatistics$TaskCount getDefaultInstanceForType() {
        return  MGMTAPI$SystemStatistics$TaskCount.getDefaultInstance();
    }

    /**
     * Throws only if the result reports itself uninitialized. The message's isInitialized() always
     * returns true, so this behaves like buildPartial().
     */
    @Override
    public MGMTAPI$SystemStatistics$TaskCount build() {
        MGMTAPI$SystemStatistics$TaskCount result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public MGMTAPI$SystemStatistics$TaskCount buildPartial() {
        // Copies the fields into a new message and rebuilds its presence bits from this builder's
        // bits. taskState_ is copied even when it is unset, so the message keeps the builder's
        // value of 1. The other two fields are copied only when set. Example: with bitField0_ =
        // 0x5, the state and the error flag are copied, the result's bitField0_ is 0x5, and its
        // taskCount_ stays 0.
        MGMTAPI$SystemStatistics$TaskCount result = new MGMTAPI$SystemStatistics$TaskCount(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
            to_bitField0_ |= 0x00000001;
        }
        result.taskState_ = taskState_;
        if (((from_bitField0_ & 0x00000002) != 0)) {
            result.taskCount_ = taskCount_;
            to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
            result.hasErrors_ = hasErrors_;
            to_bitField0_ |= 0x00000004;
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
    }

    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder clone() {
        return super.clone();
    }
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return super.setField(field, value);
    }
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder clearField(
            Descriptors.FieldDescriptor field) {
        return super.clearField(field);
    }
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
    }
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
        return super.setRepeatedField(field, index, value);
    }
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return super.addRepeatedField(field, value);
    }
    /**
     * A TaskCount argument takes the typed, field-by-field path below; any other message goes
     * through the base class's descriptor-driven merge.
     */
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder mergeFrom(Message other) {
        if (other instanceof MGMTAPI$SystemStatistics$TaskCount) {
            return mergeFrom((MGMTAPI$SystemStatistics$TaskCount)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    /**
     * The shared default instance is skipped by identity because it has nothing set. Only fields
     * the source marks present overwrite this builder. Example: merging {count=5} into {count=2,
     * errors=true} gives {count=5, errors=true}. Unknown fields are combined rather than replaced.
     */
    public MGMTAPI$SystemStatistics$TaskCount$Builder mergeFrom(MGMTAPI$SystemStatistics$TaskCount other) {
        if (other == MGMTAPI$SystemStatistics$TaskCount.getDefaultInstance()) return this;
        if (other.hasTaskState()) {
            setTaskState(other.getTaskState());
        }
        if (other.hasTaskCount()) {
            setTaskCount(other.getTaskCount());
        }
        if (other.hasHasErrors()) {
            setHasErrors(other.getHasErrors());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    @Override
    public final boolean isInitialized() {
        return true;
    }

    /**
     * Parses a whole message from the stream and merges it in. If parsing fails, the finally block
     * still merges the partly read message before the IOException propagates, so the fields
     * decoded before the error remain in this builder.
     */
    @Override
    public MGMTAPI$SystemStatistics$TaskCount$Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        MGMTAPI$SystemStatistics$TaskCount parsedMessage = null;
        try {
            parsedMessage = MGMTAPI$SystemStatistics$TaskCount.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (MGMTAPI$SystemStatistics$TaskCount) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    @Override
    public boolean hasTaskState() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * Maps the stored number to its constant; a number that has no constant yields SCHEDULED
     * instead of null.
     */
    @Override
    public MGMTAPI$TaskState getTaskState() {
        MGMTAPI$TaskState result = MGMTAPI$TaskState.valueOf(taskState_);
        return result == null ? MGMTAPI$TaskState.SCHEDULED : result;
    }


    /**
     * Rejects null because only the constant's number is stored. Setting the value also raises bit
     * 0x1.
     */
    public MGMTAPI$SystemStatistics$TaskCount$Builder setTaskState(MGMTAPI$TaskState value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        taskState_ = value.getNumber();
        onChanged();
        return this;
    }

    public MGMTAPI$SystemStatistics$TaskCount$Builder clearTaskState() {
        bitField0_ = (bitField0_ & ~0x00000001);
        taskState_ = 1;
        onChanged();
        return this;
    }

    @Override
    public boolean hasTaskCount() {
        return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public int getTaskCount() {
        return taskCount_;
    }

    /**
     * Every int is accepted, including 0 and negatives, and is marked present. An explicit 0
     * therefore still reports hasTaskCount() as true.
     */
    public MGMTAPI$SystemStatistics$TaskCount$Builder setTaskCount(int value) {

        bitField0_ |= 0x00000002;
        taskCount_ = value;
        onChanged();
        return this;
    }
    public MGMTAPI$SystemStatistics$TaskCount$Builder clearTaskCount() {
        bitField0_ = (bitField0_ & ~0x00000002);
        taskCount_ = 0;
        onChanged();
        return this;
    }

    @Override
    public boolean hasHasErrors() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    @Override
    public boolean getHasErrors() {
        return hasErrors_;
    }

    /**
     * Sets bit 0x4 even when the value is false, so an explicit false is kept apart from an unset
     * flag.
     */
    public MGMTAPI$SystemStatistics$TaskCount$Builder setHasErrors(boolean value) {

        bitField0_ |= 0x00000004;
        hasErrors_ = value;
        onChanged();
        return this;
    }

    public MGMTAPI$SystemStatistics$TaskCount$Builder clearHasErrors() {
        bitField0_ = (bitField0_ & ~0x00000004);
        hasErrors_ = false;
        onChanged();
        return this;
    }
    @Override
    public final MGMTAPI$SystemStatistics$TaskCount$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
    }

    @Override
    public final MGMTAPI$SystemStatistics$TaskCount$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
    }


}
