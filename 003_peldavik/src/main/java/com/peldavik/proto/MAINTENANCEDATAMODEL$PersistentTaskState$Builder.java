/*
 * Accumulates the fields of a persistent maintenance task record in mutable form and turns them
 * into an immutable PersistentTaskState message. Each field has its own value slot and a presence
 * bit in bitField0_. Setters, mergers and clearers keep the slot and the bit in step, and
 * buildPartial copies both into a new message. The two nested message fields are held either as a
 * plain value or, once a nested builder is asked for, by a lazily created SingleFieldBuilderV3
 * that from then on owns the value. Input can arrive through typed setters, by merging another
 * message, or by parsing a CodedInputStream, which merges whatever was read before any parse
 * error.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

public final class MAINTENANCEDATAMODEL$PersistentTaskState$Builder extends GeneratedMessageV3.Builder<MAINTENANCEDATAMODEL$PersistentTaskState$Builder> implements MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder {
    /**
     * Presence bits, one per field: 1 taskDescriptor, 2 taskProgress, 4 runningAtServiceUuid, 8
     * taskState, 16 continuationCursor, 32 version, 64 lastUpdateTimestampMs, 128
     * latestSchedulingReason, 256 preemptionCount, 512 ownerType. A has-method is true only while
     * its bit is set, whatever the stored value is.
     */
    private int bitField0_;
    /**
     * Plain slot for the nested descriptor. It is used only while taskDescriptorBuilder_ is null,
     * and it is nulled once that builder exists so the value is never held in two places.
     */
    private MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor_;
    private SingleFieldBuilderV3 taskDescriptorBuilder_;
    private MAINTENANCEDATAMODEL$TaskProgress taskProgress_;
    private SingleFieldBuilderV3 taskProgressBuilder_;
    /**
     * Holds either a String or a UTF-8 ByteString. The getters below convert between the two forms
     * and cache the result in this same slot.
     */
    private Object runningAtServiceUuid_ = "";
    /**
     * Reset value for the task state number, restored by clear and clearTaskState. getTaskState
     * maps it through the enum's valueOf.
     */
    private int taskState_ = 6;
    private ByteString continuationCursor_ = ByteString.EMPTY;
    private int version_;
    private long lastUpdateTimestampMs_;
    private int latestSchedulingReason_ = 0;
    private long preemptionCount_;
    private int ownerType_ = 0;

    public static final Descriptors.Descriptor getDescriptor() {
        return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_PersistentTaskState_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_PersistentTaskState_fieldAccessorTable.ensureFieldAccessorsInitialized(MAINTENANCEDATAMODEL$PersistentTaskState.class, MAINTENANCEDATAMODEL$PersistentTaskState$Builder.class);
    }

    MAINTENANCEDATAMODEL$PersistentTaskState$Builder() {
        maybeForceBuilderInitialization();
    }

    MAINTENANCEDATAMODEL$PersistentTaskState$Builder(Object parent) {
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    /**
     * When GeneratedAccess.alwaysUseFieldBuilders is on, both nested field builders are created at
     * construction. All later reads and writes of the nested fields then go through those builders
     * instead of the plain slots.
     */
    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
            getTaskDescriptorFieldBuilder();
            getTaskProgressFieldBuilder();
        }
    }

    /**
     * Resets every slot to the same value its field initializer gives it and clears every presence
     * bit. Each negative mask is the complement of one bit, for example -5 is ~4, so and-ing with
     * it drops only the runningAtServiceUuid bit.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clear() {
        super.clear();
        // An existing field builder is cleared rather than dropped, because child builders handed
        // out earlier may still point at it.
        if (this.taskDescriptorBuilder_ == null) {
            this.taskDescriptor_ = null;
        } else {
            this.taskDescriptorBuilder_.clear();
        }
        this.bitField0_ &= -2;
        if (this.taskProgressBuilder_ == null) {
            this.taskProgress_ = null;
        } else {
            this.taskProgressBuilder_.clear();
        }
        this.bitField0_ &= -3;
        this.runningAtServiceUuid_ = "";
        this.bitField0_ &= -5;
        this.taskState_ = 6;
        this.bitField0_ &= -9;
        this.continuationCursor_ = ByteString.EMPTY;
        this.bitField0_ &= -17;
        this.version_ = 0;
        this.bitField0_ &= -33;
        this.lastUpdateTimestampMs_ = 0L;
        this.bitField0_ &= -65;
        this.latestSchedulingReason_ = 0;
        this.bitField0_ &= -129;
        this.preemptionCount_ = 0L;
        this.bitField0_ &= -257;
        this.ownerType_ = 0;
        this.bitField0_ &= -513;
        return this;
    }

    public Descriptors.Descriptor getDescriptorForType() {
        return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_PersistentTaskState_descriptor;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState getDefaultInstanceForType() {
        return MAINTENANCEDATAMODEL$PersistentTaskState.getDefaultInstance();
    }

    /**
     * Fails with an uninitialized-message exception if the built message reports itself not
     * initialized. buildPartial skips that check.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState build() {
        MAINTENANCEDATAMODEL$PersistentTaskState result = buildPartial();
        if (result.isInitialized()) {
            return result;
        }
        throw newUninitializedMessageException(result);
    }

    /**
     * Copies presence bits one by one into to_bitField0_ and copies values into the new message. A
     * nested field taken from its field builder comes from that builder's build().
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState buildPartial() {
        MAINTENANCEDATAMODEL$PersistentTaskState result = new MAINTENANCEDATAMODEL$PersistentTaskState(this);
        int from_bitField0_ = this.bitField0_;
        int to_bitField0_ = 0;
        if ((from_bitField0_ & 1) != 0) {
            if (this.taskDescriptorBuilder_ == null) {
                result.taskDescriptor_ = this.taskDescriptor_;
            } else {
                result.taskDescriptor_ = (MAINTENANCEDATAMODEL$TaskDescriptor) this.taskDescriptorBuilder_.build();
            }
            to_bitField0_ = 0 | 1;
        }
        if ((from_bitField0_ & 2) != 0) {
            if (this.taskProgressBuilder_ == null) {
                result.taskProgress_ = this.taskProgress_;
            } else {
                result.taskProgress_ = (MAINTENANCEDATAMODEL$TaskProgress) this.taskProgressBuilder_.build();
            }
            to_bitField0_ |= 2;
        }
        if ((from_bitField0_ & 4) != 0) {
            to_bitField0_ |= 4;
        }
        // The string, enum and bytes slots are copied whether or not their bit is set. The bit
        // alone tells the message whether the field counts as present.
        result.runningAtServiceUuid_ = this.runningAtServiceUuid_;
        if ((from_bitField0_ & 8) != 0) {
            to_bitField0_ |= 8;
        }
        result.taskState_ = this.taskState_;
        if ((from_bitField0_ & 16) != 0) {
            to_bitField0_ |= 16;
        }
        result.continuationCursor_ = this.continuationCursor_;
        // The int and long slots are copied only when their bit is set. When the bit is clear, the
        // message keeps whatever its constructor gave it.
        if ((from_bitField0_ & 32) != 0) {
            result.version_ = this.version_;
            to_bitField0_ |= 32;
        }
        if ((from_bitField0_ & 64) != 0) {
            result.lastUpdateTimestampMs_ = this.lastUpdateTimestampMs_;
            to_bitField0_ |= 64;
        }
        if ((from_bitField0_ & 128) != 0) {
            to_bitField0_ |= 128;
        }
        result.latestSchedulingReason_ = this.latestSchedulingReason_;
        if ((from_bitField0_ & 256) != 0) {
            result.preemptionCount_ = this.preemptionCount_;
            to_bitField0_ |= 256;
        }
        if ((from_bitField0_ & 512) != 0) {
            to_bitField0_ |= 512;
        }
        result.ownerType_ = this.ownerType_;
        result.bitField0_ = to_bitField0_;
        // Told that a message was built, the base builder can track whether later changes need to
        // notify a parent.
        onBuilt();
        return result;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clone() {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.clone();
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.setField(field, value);
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearField(Descriptors.FieldDescriptor field) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.clearField(field);
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.clearOneof(oneof);
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.setRepeatedField(field, index, value);
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.addRepeatedField(field, value);
    }

    /**
     * Takes the typed field-by-field path when the argument is a PersistentTaskState. Any other
     * Message goes through the base class's descriptor-driven merge.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder mergeFrom(Message other) {
        if (other instanceof MAINTENANCEDATAMODEL$PersistentTaskState) {
            return mergeFrom((MAINTENANCEDATAMODEL$PersistentTaskState) other);
        }
        super.mergeFrom(other);
        return this;
    }

    /**
     * Merges only the fields that other marks as present. Nested messages are merged recursively
     * and scalars are overwritten, so a field absent in other leaves this builder's value
     * untouched.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder mergeFrom(MAINTENANCEDATAMODEL$PersistentTaskState other) {
        // Identity check against the shared default instance. Merging it would change nothing, so
        // the method returns without even firing onChanged.
        if (other == MAINTENANCEDATAMODEL$PersistentTaskState.getDefaultInstance()) {
            return this;
        }
        if (other.hasTaskDescriptor()) {
            mergeTaskDescriptor(other.getTaskDescriptor());
        }
        if (other.hasTaskProgress()) {
            mergeTaskProgress(other.getTaskProgress());
        }
        if (other.hasRunningAtServiceUuid()) {
            this.bitField0_ |= 4;
            // Copies other's raw slot, String or ByteString, without decoding it. The presence bit
            // is set directly instead of going through setRunningAtServiceUuid.
            this.runningAtServiceUuid_ = other.runningAtServiceUuid_;
            onChanged();
        }
        if (other.hasTaskState()) {
            setTaskState(other.getTaskState());
        }
        if (other.hasContinuationCursor()) {
            setContinuationCursor(other.getContinuationCursor());
        }
        if (other.hasVersion()) {
            setVersion(other.getVersion());
        }
        if (other.hasLastUpdateTimestampMs()) {
            setLastUpdateTimestampMs(other.getLastUpdateTimestampMs());
        }
        if (other.hasLatestSchedulingReason()) {
            setLatestSchedulingReason(other.getLatestSchedulingReason());
        }
        if (other.hasPreemptionCount()) {
            setPreemptionCount(other.getPreemptionCount());
        }
        if (other.hasOwnerType()) {
            setOwnerType(other.getOwnerType());
        }
        // Unknown fields carried by other are merged too, so data from fields this type does not
        // declare is kept.
        mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    public final boolean isInitialized() {
        return true;
    }

    /**
     * Parses partially. If parsing fails, the unfinished message is taken from the exception
     * before the wrapped IOException is rethrown. The finally block then merges whatever was read,
     * so fields decoded before a truncation or bad tag still land in this builder. The outer catch
     * passes the failure on unchecked through sneakyThrow.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        try {
            MAINTENANCEDATAMODEL$PersistentTaskState parsedMessage = null;
            try {
                parsedMessage = (MAINTENANCEDATAMODEL$PersistentTaskState) MAINTENANCEDATAMODEL$PersistentTaskState.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (MAINTENANCEDATAMODEL$PersistentTaskState) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public boolean hasTaskDescriptor() {
        return (this.bitField0_ & 1) != 0;
    }

    /**
     * With no field builder, a null slot reads as TaskDescriptor's default instance, so callers
     * never get null. Presence must be checked with hasTaskDescriptor.
     */
    public MAINTENANCEDATAMODEL$TaskDescriptor getTaskDescriptor() {
        if (this.taskDescriptorBuilder_ == null) {
            return this.taskDescriptor_ == null ? MAINTENANCEDATAMODEL$TaskDescriptor.getDefaultInstance() : this.taskDescriptor_;
        }
        return (MAINTENANCEDATAMODEL$TaskDescriptor) this.taskDescriptorBuilder_.getMessage();
    }

    /**
     * The null check applies only on the plain-slot path. Once a field builder exists, value goes
     * straight to its setMessage.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setTaskDescriptor(MAINTENANCEDATAMODEL$TaskDescriptor value) {
        if (this.taskDescriptorBuilder_ == null) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.taskDescriptor_ = value;
            onChanged();
        } else {
            this.taskDescriptorBuilder_.setMessage(value);
        }
        this.bitField0_ |= 1;
        return this;
    }

    /**
     * Builds the passed nested builder right away, so later changes to that builder do not reach
     * this one.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setTaskDescriptor(MAINTENANCEDATAMODEL$TaskDescriptor$Builder builderForValue) {
        if (this.taskDescriptorBuilder_ == null) {
            this.taskDescriptor_ = builderForValue.build();
            onChanged();
        } else {
            this.taskDescriptorBuilder_.setMessage(builderForValue.build());
        }
        this.bitField0_ |= 1;
        return this;
    }

    /**
     * Replaces the slot outright when the field is unset, null or the default instance. Otherwise
     * it merges value into the current descriptor through a fresh builder, so fields set in value
     * win and the others are kept.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder mergeTaskDescriptor(MAINTENANCEDATAMODEL$TaskDescriptor value) {
        if (this.taskDescriptorBuilder_ == null) {
            if ((this.bitField0_ & 1) == 0 || this.taskDescriptor_ == null || this.taskDescriptor_ == MAINTENANCEDATAMODEL$TaskDescriptor.getDefaultInstance()) {
                this.taskDescriptor_ = value;
            } else {
                // buildPartial is used here so the merge never fails on initialization checks of
                // the nested message.
                this.taskDescriptor_ = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder(this.taskDescriptor_).mergeFrom(value).buildPartial();
            }
            onChanged();
        } else {
            this.taskDescriptorBuilder_.mergeFrom(value);
        }
        this.bitField0_ |= 1;
        return this;
    }

    /**
     * The presence bit is cleared after the slot or field builder is reset, so hasTaskDescriptor
     * turns false in both paths.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearTaskDescriptor() {
        if (this.taskDescriptorBuilder_ == null) {
            this.taskDescriptor_ = null;
            onChanged();
        } else {
            this.taskDescriptorBuilder_.clear();
        }
        this.bitField0_ &= -2;
        return this;
    }

    /**
     * Setting the bit first means that merely asking for the nested builder marks the field
     * present, even if nothing is then changed on it.
     */
    public MAINTENANCEDATAMODEL$TaskDescriptor$Builder getTaskDescriptorBuilder() {
        this.bitField0_ |= 1;
        onChanged();
        return (MAINTENANCEDATAMODEL$TaskDescriptor$Builder) getTaskDescriptorFieldBuilder().getBuilder();
    }

    /**
     * Returns the live nested builder view when one exists, so reads reflect pending edits without
     * building a message.
     */
    public MAINTENANCEDATAMODEL$TaskDescriptorOrBuilder getTaskDescriptorOrBuilder() {
        if (this.taskDescriptorBuilder_ != null) {
            return (MAINTENANCEDATAMODEL$TaskDescriptorOrBuilder) this.taskDescriptorBuilder_.getMessageOrBuilder();
        }
        return this.taskDescriptor_ == null ? MAINTENANCEDATAMODEL$TaskDescriptor.getDefaultInstance() : this.taskDescriptor_;
    }

    /**
     * Created on first use and seeded with the current value, or the default instance when unset.
     * The plain slot is then nulled, since from here on the field builder is the only holder of
     * the descriptor. getParentForChildren lets edits made through the nested builder mark this
     * builder changed.
     */
    private SingleFieldBuilderV3 getTaskDescriptorFieldBuilder() {
        if (this.taskDescriptorBuilder_ == null) {
            this.taskDescriptorBuilder_ = new SingleFieldBuilderV3(getTaskDescriptor(), getParentForChildren(), isClean());
            this.taskDescriptor_ = null;
        }
        return this.taskDescriptorBuilder_;
    }

    public boolean hasTaskProgress() {
        return (this.bitField0_ & 2) != 0;
    }

    /**
     * Same rule as getTaskDescriptor: a missing value reads as TaskProgress's default instance,
     * never null.
     */
    public MAINTENANCEDATAMODEL$TaskProgress getTaskProgress() {
        if (this.taskProgressBuilder_ == null) {
            return this.taskProgress_ == null ? MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance() : this.taskProgress_;
        }
        return (MAINTENANCEDATAMODEL$TaskProgress) this.taskProgressBuilder_.getMessage();
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setTaskProgress(MAINTENANCEDATAMODEL$TaskProgress value) {
        if (this.taskProgressBuilder_ == null) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.taskProgress_ = value;
            onChanged();
        } else {
            this.taskProgressBuilder_.setMessage(value);
        }
        this.bitField0_ |= 2;
        return this;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setTaskProgress(MAINTENANCEDATAMODEL$TaskProgress$Builder builderForValue) {
        if (this.taskProgressBuilder_ == null) {
            this.taskProgress_ = builderForValue.build();
            onChanged();
        } else {
            this.taskProgressBuilder_.setMessage(builderForValue.build());
        }
        this.bitField0_ |= 2;
        return this;
    }

    /**
     * Mirrors mergeTaskDescriptor: unset, null or default is replaced, and an existing progress
     * value is merged field by field with value.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder mergeTaskProgress(MAINTENANCEDATAMODEL$TaskProgress value) {
        if (this.taskProgressBuilder_ == null) {
            if ((this.bitField0_ & 2) == 0 || this.taskProgress_ == null || this.taskProgress_ == MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance()) {
                this.taskProgress_ = value;
            } else {
                this.taskProgress_ = MAINTENANCEDATAMODEL$TaskProgress.newBuilder(this.taskProgress_).mergeFrom(value).buildPartial();
            }
            onChanged();
        } else {
            this.taskProgressBuilder_.mergeFrom(value);
        }
        this.bitField0_ |= 2;
        return this;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearTaskProgress() {
        if (this.taskProgressBuilder_ == null) {
            this.taskProgress_ = null;
            onChanged();
        } else {
            this.taskProgressBuilder_.clear();
        }
        this.bitField0_ &= -3;
        return this;
    }

    /**
     * Marks taskProgress present before the nested builder is returned, even if the caller never
     * edits it.
     */
    public MAINTENANCEDATAMODEL$TaskProgress$Builder getTaskProgressBuilder() {
        this.bitField0_ |= 2;
        onChanged();
        return (MAINTENANCEDATAMODEL$TaskProgress$Builder) getTaskProgressFieldBuilder().getBuilder();
    }

    public MAINTENANCEDATAMODEL$TaskProgressOrBuilder getTaskProgressOrBuilder() {
        if (this.taskProgressBuilder_ != null) {
            return (MAINTENANCEDATAMODEL$TaskProgressOrBuilder) this.taskProgressBuilder_.getMessageOrBuilder();
        }
        return this.taskProgress_ == null ? MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance() : this.taskProgress_;
    }

    /**
     * Lazily created on first use and seeded with the current progress. Afterwards taskProgress_
     * stays null and every access goes through this builder.
     */
    private SingleFieldBuilderV3 getTaskProgressFieldBuilder() {
        if (this.taskProgressBuilder_ == null) {
            this.taskProgressBuilder_ = new SingleFieldBuilderV3(getTaskProgress(), getParentForChildren(), isClean());
            this.taskProgress_ = null;
        }
        return this.taskProgressBuilder_;
    }

    public boolean hasRunningAtServiceUuid() {
        return (this.bitField0_ & 4) != 0;
    }

    /**
     * Decodes a ByteString slot into a String. The String is cached back only when the bytes are
     * valid UTF-8, so invalid input keeps its original bytes for later serialization while this
     * call still returns the lossy decode.
     */
    public String getRunningAtServiceUuid() {
        Object ref = this.runningAtServiceUuid_;
        if (ref instanceof String) {
            return (String) ref;
        }
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
            this.runningAtServiceUuid_ = s;
        }
        return s;
    }

    /**
     * Encodes a String slot to UTF-8 once and caches the ByteString, so repeated calls reuse it. A
     * slot that already holds bytes is returned as it is.
     */
    public ByteString getRunningAtServiceUuidBytes() {
        Object ref = this.runningAtServiceUuid_;
        if (!(ref instanceof String)) {
            return (ByteString) ref;
        }
        ByteString b = ByteString.copyFromUtf8((String) ref);
        this.runningAtServiceUuid_ = b;
        return b;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setRunningAtServiceUuid(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.runningAtServiceUuid_ = value;
        this.bitField0_ |= 4;
        onChanged();
        return this;
    }

    /**
     * Restores the value from the default instance rather than a literal, so clear and the
     * message's own default agree.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearRunningAtServiceUuid() {
        this.bitField0_ &= -5;
        this.runningAtServiceUuid_ = MAINTENANCEDATAMODEL$PersistentTaskState.getDefaultInstance().getRunningAtServiceUuid();
        onChanged();
        return this;
    }

    /**
     * Stores the bytes without any UTF-8 check. Validity is looked at only when
     * getRunningAtServiceUuid decodes them.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setRunningAtServiceUuidBytes(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.runningAtServiceUuid_ = value;
        this.bitField0_ |= 4;
        onChanged();
        return this;
    }

    public boolean hasTaskState() {
        return (this.bitField0_ & 8) != 0;
    }

    /**
     * valueOf returns null for a number the enum does not know, for example one read from newer
     * data. Such a value reads as QUEUED while the raw number stays in the slot.
     */
    public MAINTENANCEDATAMODEL$TaskState$State getTaskState() {
        MAINTENANCEDATAMODEL$TaskState$State result = MAINTENANCEDATAMODEL$TaskState$State.valueOf(this.taskState_);
        return result == null ? MAINTENANCEDATAMODEL$TaskState$State.QUEUED : result;
    }

    /**
     * Only the enum's wire number is stored, so the slot can also hold numbers that have no enum
     * constant.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setTaskState(MAINTENANCEDATAMODEL$TaskState$State value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 8;
        this.taskState_ = value.getNumber();
        onChanged();
        return this;
    }

    /**
     * Resets to the same reset number that the field initializer and clear use, and drops the
     * presence bit.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearTaskState() {
        this.bitField0_ &= -9;
        this.taskState_ = 6;
        onChanged();
        return this;
    }

    public boolean hasContinuationCursor() {
        return (this.bitField0_ & 16) != 0;
    }

    /**
     * Returned directly. An unset cursor reads as ByteString.EMPTY, so hasContinuationCursor is
     * needed to tell an unset cursor from an empty one.
     */
    public ByteString getContinuationCursor() {
        return this.continuationCursor_;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setContinuationCursor(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.continuationCursor_ = value;
        this.bitField0_ |= 16;
        onChanged();
        return this;
    }

    /**
     * The reset value is taken from the default instance, matching how clearRunningAtServiceUuid
     * resets its field.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearContinuationCursor() {
        this.bitField0_ &= -17;
        this.continuationCursor_ = MAINTENANCEDATAMODEL$PersistentTaskState.getDefaultInstance().getContinuationCursor();
        onChanged();
        return this;
    }

    public boolean hasVersion() {
        return (this.bitField0_ & 32) != 0;
    }

    public int getVersion() {
        return this.version_;
    }

    /**
     * Any int is accepted, including zero. After this call hasVersion is true even when the value
     * equals the reset value of 0.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setVersion(int value) {
        this.bitField0_ |= 32;
        this.version_ = value;
        onChanged();
        return this;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearVersion() {
        this.bitField0_ &= -33;
        this.version_ = 0;
        onChanged();
        return this;
    }

    public boolean hasLastUpdateTimestampMs() {
        return (this.bitField0_ & 64) != 0;
    }

    public long getLastUpdateTimestampMs() {
        return this.lastUpdateTimestampMs_;
    }

    /**
     * No range check is made: negative and zero values are stored as given and mark the field
     * present.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setLastUpdateTimestampMs(long value) {
        this.bitField0_ |= 64;
        this.lastUpdateTimestampMs_ = value;
        onChanged();
        return this;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearLastUpdateTimestampMs() {
        this.bitField0_ &= -65;
        this.lastUpdateTimestampMs_ = 0L;
        onChanged();
        return this;
    }

    public boolean hasLatestSchedulingReason() {
        return (this.bitField0_ & 128) != 0;
    }

    /**
     * Numbers with no matching constant read as ALL_SUBTASKS_TERMINATED.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason getLatestSchedulingReason() {
        MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason result = MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.valueOf(this.latestSchedulingReason_);
        return result == null ? MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.ALL_SUBTASKS_TERMINATED : result;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setLatestSchedulingReason(MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 128;
        this.latestSchedulingReason_ = value.getNumber();
        onChanged();
        return this;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearLatestSchedulingReason() {
        this.bitField0_ &= -129;
        this.latestSchedulingReason_ = 0;
        onChanged();
        return this;
    }

    public boolean hasPreemptionCount() {
        return (this.bitField0_ & 256) != 0;
    }

    public long getPreemptionCount() {
        return this.preemptionCount_;
    }

    /**
     * The long is stored as given, and its bit is set even when the value is zero.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setPreemptionCount(long value) {
        this.bitField0_ |= 256;
        this.preemptionCount_ = value;
        onChanged();
        return this;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearPreemptionCount() {
        this.bitField0_ &= -257;
        this.preemptionCount_ = 0L;
        onChanged();
        return this;
    }

    public boolean hasOwnerType() {
        return (this.bitField0_ & 512) != 0;
    }

    /**
     * Numbers with no matching constant read as USER. The raw number in ownerType_ is not changed
     * by this read.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType getOwnerType() {
        MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType result = MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.valueOf(this.ownerType_);
        return result == null ? MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER : result;
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 512;
        this.ownerType_ = value.getNumber();
        onChanged();
        return this;
    }

    /**
     * Reset number 0 matches the field initializer and clear.
     */
    public MAINTENANCEDATAMODEL$PersistentTaskState$Builder clearOwnerType() {
        this.bitField0_ &= -513;
        this.ownerType_ = 0;
        onChanged();
        return this;
    }

    /**
     * Replaces the whole unknown-field set, unlike mergeUnknownFields, which adds to it.
     */
    public final MAINTENANCEDATAMODEL$PersistentTaskState$Builder setUnknownFields(UnknownFieldSet unknownFields) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.setUnknownFields(unknownFields);
    }

    public final MAINTENANCEDATAMODEL$PersistentTaskState$Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return (MAINTENANCEDATAMODEL$PersistentTaskState$Builder) super.mergeUnknownFields(unknownFields);
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through without a throws clause.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
