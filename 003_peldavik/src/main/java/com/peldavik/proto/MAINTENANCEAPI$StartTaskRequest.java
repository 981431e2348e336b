/*
 * Holds one request message and converts it to and from the protobuf wire format. The message has
 * an enum task type, repeated string volume names, repeated 64-bit device ids, an optional
 * comment, an enum priority and up to six optional nested settings messages. The static parseFrom
 * overloads and PARSER all reach the stream constructor, which reads tag by tag, records seen
 * singular fields in bitField0_ and freezes the lists before the object is handed out. writeTo and
 * getSerializedSize walk the same presence bits in field-number order. equals and hashCode look
 * only at fields that are present or lists that are non-empty. Within this class, fields are
 * written only during construction, apart from lazy caches for the comment, size, hash and
 * initialization flag; changes go through a builder from toBuilder or newBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code peldavik.maintenance.StartTaskRequest}
 */
public final class MAINTENANCEAPI$StartTaskRequest extends GeneratedMessageV3 implements MAINTENANCEAPI$StartTaskRequestOrBuilder {

    /**
     * Fixed version number for Java serialization of this class.
     */
    private static final long serialVersionUID = 0L;

    // Use MAINTENANCEAPI$StartTaskRequest.newBuilder() to construct.
    MAINTENANCEAPI$StartTaskRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Sets the values seen when nothing is parsed: raw enum number 0 for task type and 3 for
     * priority, the shared empty lists and an empty comment. Presence bits stay clear, so every
     * has-method returns false. Used by DEFAULT_INSTANCE, by newInstance and as the first step of
     * the parsing constructor.
     */
    private MAINTENANCEAPI$StartTaskRequest() {
        taskType_ = 0;
        targetVolume_ = LazyStringArrayList.EMPTY;
        targetDevice_ = emptyLongList();
        auditComment_ = "";
        taskPriority_ = 3;
    }

    /**
     * Called by the protobuf runtime to obtain a fresh empty instance; the parameter is never
     * read.
     */
    @Override
    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new MAINTENANCEAPI$StartTaskRequest();
    }

    /**
     * Returns the fields read from the wire that this type does not map, including enum numbers
     * outside TaskType or TaskPriority; writeTo re-emits them after the known fields.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Parses one message until readTag gives 0 or an end-group tag is met. Each tag is the field
     * number shifted left three bits plus the wire type, so 8 is field 1 as a varint and 26 is
     * field 3 as a length-delimited packed block. Presence bits for singular fields go straight
     * into bitField0_. The local mutable_bitField0_ records which repeated lists were swapped for
     * fresh mutable ones, so the finally block freezes only those.
     */
    MAINTENANCEAPI$StartTaskRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // Rejects a null registry before any reading; the parseFrom overloads without a registry
        // pass the parser's empty registry instead of null.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bits: 0x2 is set once targetVolume_ is a new mutable list, 0x4 once targetDevice_
        // is.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input or at a pushed limit, which ends the loop.
                int tag = input.readTag();
                switch(tag) {
                    case 0:
                        done = true;
                        continue;
                    case 8:
                        {
                            // An enum number that TaskType.valueOf does not map is kept as an
                            // unknown varint under field 1 rather than dropped. The presence bit
                            // stays clear, so getTaskType reports CLEANUP while re-serialization
                            // still carries the original number.
                            int rawValue = input.readEnum();
                            com.peldavik.proto.MAINTENANCEAPI$TaskType value = com.peldavik.proto.MAINTENANCEAPI$TaskType.valueOf(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(1, rawValue);
                            } else {
                                bitField0_ |= 0x00000001;
                                taskType_ = rawValue;
                            }
                            continue;
                        }
                    case 18:
                        {
                            // Each tag 18 appends one element, stored as raw bytes and decoded to
                            // UTF-8 only when read. The first element replaces the shared empty
                            // list with a new mutable one, so the shared default is never
                            // modified.
                            ByteString bs = input.readBytes();
                            if ((mutable_bitField0_ & 0x00000002) == 0) {
                                targetVolume_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            targetVolume_.add(bs);
                            continue;
                        }
                    case 24:
                        {
                            // Unpacked form, with one varint per tag 24. Both this and the packed
                            // form append to the same list, so a stream mixing them yields all
                            // values in arrival order.
                            if (((mutable_bitField0_ & 0x00000004) == 0)) {
                                targetDevice_ = newLongList();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            targetDevice_.addLong(input.readInt64());
                            continue;
                        }
                    case 26:
                        {
                            // Packed form is a length prefix followed by back-to-back varints, and
                            // pushLimit confines reads to that span. For example, a length of 4
                            // holding values 1, 2 and 300 (one, one and two bytes) adds three
                            // elements, and popLimit then restores the outer limit. A block of
                            // length 0 allocates no new list.
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            if (((mutable_bitField0_ & 0x00000004) == 0) && input.getBytesUntilLimit() > 0) {
                                targetDevice_ = newLongList();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            while (input.getBytesUntilLimit() > 0) {
                                targetDevice_.addLong(input.readInt64());
                            }
                            input.popLimit(limit);
                            continue;
                        }
                    case 34:
                        {
                            // Stored as a ByteString without UTF-8 checking, and getAuditComment
                            // converts it on first use. A later tag 34 overwrites an earlier one.
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000002;
                            auditComment_ = bs;
                            continue;
                        }
                    case 42:
                        {
                            // If field 5 was already seen, the new occurrence is merged into the
                            // earlier value instead of replacing it. For example, a first copy
                            // that sets one subfield and a second that sets another give a value
                            // with both set. readMessage bounds the nested parse by the nested
                            // message's length prefix.
                            com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings$Builder subBuilder = null;
                            if (((bitField0_ & 0x00000004) != 0)) {
                                subBuilder = rebalanceSettings_.toBuilder();
                            }
                            rebalanceSettings_ = (com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings) input.readMessage(com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(rebalanceSettings_);
                                rebalanceSettings_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000004;
                            continue;
                        }
                    case 50:
                        {
                            // Same merge-on-repeat handling as field 5, using presence bit 0x8.
                            com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings$Builder subBuilder = null;
                            if (((bitField0_ & 0x00000008) != 0)) {
                                subBuilder = catchUpSettings_.toBuilder();
                            }
                            catchUpSettings_ = (com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings) input.readMessage(com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(catchUpSettings_);
                                catchUpSettings_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000008;
                            continue;
                        }
                    case 58:
                        {
                            // Same merge-on-repeat handling as field 5, using presence bit 0x10.
                            com.peldavik.proto.MAINTENANCEAPI$ScrubSettings$Builder subBuilder = null;
                            if (((bitField0_ & 0x00000010) != 0)) {
                                subBuilder = scrubSettings_.toBuilder();
                            }
                            scrubSettings_ = (com.peldavik.proto.MAINTENANCEAPI$ScrubSettings) input.readMessage(com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(scrubSettings_);
                                scrubSettings_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000010;
                            continue;
                        }
                    case 66:
                        {
                            // Same merge-on-repeat handling as field 5, using presence bit 0x20.
                            com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$Builder subBuilder = null;
                            if (((bitField0_ & 0x00000020) != 0)) {
                                subBuilder = makeDeviceSettings_.toBuilder();
                            }
                            makeDeviceSettings_ = (com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings) input.readMessage(com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(makeDeviceSettings_);
                                makeDeviceSettings_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000020;
                            continue;
                        }
                    case 74:
                        {
                            // Same merge-on-repeat handling as field 5, using presence bit 0x40.
                            com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder subBuilder = null;
                            if (((bitField0_ & 0x00000040) != 0)) {
                                subBuilder = copyFilesSettings_.toBuilder();
                            }
                            copyFilesSettings_ = (com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings) input.readMessage(com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(copyFilesSettings_);
                                copyFilesSettings_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000040;
                            continue;
                        }
                    case 80:
                        {
                            // Same handling as field 1: unmapped numbers go to the unknown set
                            // under field 10, and getTaskPriority then falls back to NORMAL.
                            int rawValue = input.readEnum();
                            com.peldavik.proto.MAINTENANCEAPI$TaskPriority value = com.peldavik.proto.MAINTENANCEAPI$TaskPriority.valueOf(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(10, rawValue);
                            } else {
                                bitField0_ |= 0x00000080;
                                taskPriority_ = rawValue;
                            }
                            continue;
                        }
                    case 90:
                        {
                            // Same merge-on-repeat handling as field 5, using presence bit 0x100.
                            com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder subBuilder = null;
                            if (((bitField0_ & 0x00000100) != 0)) {
                                subBuilder = deleteFilesSettings_.toBuilder();
                            }
                            deleteFilesSettings_ = (com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings) input.readMessage(com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(deleteFilesSettings_);
                                deleteFilesSettings_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000100;
                            continue;
                        }
                    default:
                        {
                            // Any other tag lands here and is kept in the unknown set, including a
                            // known field number arriving with an unexpected wire type, such as
                            // field 1 as length-delimited. parseUnknownField returns false on an
                            // end-group tag, which ends this message.
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            // was an endgroup tag
                            continue;
                        }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception, so a caller can see what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O errors are wrapped, so they also surface as InvalidProtocolBufferException
            // carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a partial message attached to an
            // exception holds read-only lists and a built unknown-field set. Lists that were never
            // replaced still point at the shared empty defaults and are left alone.
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                targetVolume_ = targetVolume_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                targetDevice_.makeImmutable();
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Descriptor for this message type, held in the outer MAINTENANCEAPI holder; reflection uses
     * it and hashCode mixes its hash in.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_descriptor;
    }

    /**
     * Maps fields to accessor methods for reflection-based access; the table is bound to this
     * class and its builder on first use.
     */
    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return com.peldavik.proto.MAINTENANCEAPI.internal_static_peldavik_maintenance_StartTaskRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest.class, com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest$Builder.class);
    }

    /**
     * Presence bits for singular fields: 0x1 task type, 0x2 audit comment, 0x4 rebalance, 0x8
     * catch-up, 0x10 scrub, 0x20 make-device, 0x40 copy-files, 0x80 priority and 0x100
     * delete-files settings. The bit order does not follow field numbers. Repeated fields have no
     * bit, and their presence is simply a non-empty list.
     */
    int bitField0_;

    public static final int TASK_TYPE_FIELD_NUMBER = 1;

    /**
     * Raw enum number; the parser stores only numbers that TaskType maps, and the getter converts
     * on each call.
     */
    int taskType_;

    public boolean hasTaskType() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * Maps the raw number to the enum and returns CLEANUP instead of null when there is no
     * constant for it. Use hasTaskType to tell a parsed value from this default.
     */
    public com.peldavik.proto.MAINTENANCEAPI$TaskType getTaskType() {
        com.peldavik.proto.MAINTENANCEAPI$TaskType result = com.peldavik.proto.MAINTENANCEAPI$TaskType.valueOf(taskType_);
        return result == null ? com.peldavik.proto.MAINTENANCEAPI$TaskType.CLEANUP : result;
    }

    public static final int TARGET_VOLUME_FIELD_NUMBER = 2;

    /**
     * Each element is held as a String or as raw bytes. After parsing this is an unmodifiable
     * view, or the shared empty list if field 2 never appeared.
     */
    LazyStringList targetVolume_;

    /**
     * Returns the internal list itself, which after parsing is the read-only view.
     */
    public ProtocolStringList getTargetVolumeList() {
        return targetVolume_;
    }

    public int getTargetVolumeCount() {
        return targetVolume_.size();
    }

    /**
     * Decodes the element as UTF-8 on access; an index outside 0 to count minus 1 throws
     * IndexOutOfBoundsException.
     */
    public String getTargetVolume(int index) {
        return targetVolume_.get(index);
    }

    /**
     * Returns the element's bytes, which keep content that is not valid UTF-8 and that the String
     * form would replace.
     */
    public com.google.protobuf.ByteString getTargetVolumeBytes(int index) {
        return targetVolume_.getByteString(index);
    }

    public static final int TARGET_DEVICE_FIELD_NUMBER = 3;

    /**
     * Primitive long list that avoids boxing. It is frozen by makeImmutable after parsing, or is
     * the shared empty list if field 3 never appeared.
     */
    Internal.LongList targetDevice_;

    /**
     * Exposes the primitive list as List<Long>, which boxes on each get; getTargetDevice(int)
     * reads without boxing.
     */
    public List<Long> getTargetDeviceList() {
        return targetDevice_;
    }

    public int getTargetDeviceCount() {
        return targetDevice_.size();
    }

    public long getTargetDevice(int index) {
        return targetDevice_.getLong(index);
    }

    public static final int AUDIT_COMMENT_FIELD_NUMBER = 4;

    /**
     * Holds either a String or a ByteString, and the two getters swap it between these forms.
     * Being volatile, a thread that reads the field sees a fully published cached form.
     */
    volatile Object auditComment_;

    public boolean hasAuditComment() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * Returns the cached String, or else decodes the stored bytes. The decoded String replaces the
     * bytes only when they are valid UTF-8. Otherwise the bytes are kept, so getAuditCommentBytes
     * and writeTo still give the original input, and each call decodes again.
     */
    public String getAuditComment() {
        Object ref = auditComment_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                auditComment_ = s;
            }
            return s;
        }
    }

    /**
     * Does the opposite conversion: a String is encoded once and the ByteString cached, so
     * repeated calls and serialization reuse the same bytes.
     */
    public ByteString getAuditCommentBytes() {
        Object ref = auditComment_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            auditComment_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int REBALANCE_SETTINGS_FIELD_NUMBER = 5;

    com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings rebalanceSettings_;

    public boolean hasRebalanceSettings() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * Never returns null: an absent field yields the nested type's default instance. Use
     * hasRebalanceSettings to tell an absent value from a present but empty one.
     */
    public com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings getRebalanceSettings() {
        return rebalanceSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.getDefaultInstance() : rebalanceSettings_;
    }

    /**
     * The message serves as its own read-only view, so this returns the same object as
     * getRebalanceSettings.
     */
    public com.peldavik.proto.MAINTENANCEAPI$RebalanceSettingsOrBuilder getRebalanceSettingsOrBuilder() {
        return rebalanceSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings.getDefaultInstance() : rebalanceSettings_;
    }

    public static final int CATCH_UP_SETTINGS_FIELD_NUMBER = 6;

    com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings catchUpSettings_;

    public boolean hasCatchUpSettings() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * Same null-to-default rule as getRebalanceSettings; presence is bit 0x8.
     */
    public com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings getCatchUpSettings() {
        return catchUpSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.getDefaultInstance() : catchUpSettings_;
    }

    public com.peldavik.proto.MAINTENANCEAPI$CatchUpSettingsOrBuilder getCatchUpSettingsOrBuilder() {
        return catchUpSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings.getDefaultInstance() : catchUpSettings_;
    }

    public static final int SCRUB_SETTINGS_FIELD_NUMBER = 7;

    com.peldavik.proto.MAINTENANCEAPI$ScrubSettings scrubSettings_;

    public boolean hasScrubSettings() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * Same null-to-default rule as getRebalanceSettings; presence is bit 0x10.
     */
    public com.peldavik.proto.MAINTENANCEAPI$ScrubSettings getScrubSettings() {
        return scrubSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.getDefaultInstance() : scrubSettings_;
    }

    public com.peldavik.proto.MAINTENANCEAPI$ScrubSettingsOrBuilder getScrubSettingsOrBuilder() {
        return scrubSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$ScrubSettings.getDefaultInstance() : scrubSettings_;
    }

    public static final int MAKE_DEVICE_SETTINGS_FIELD_NUMBER = 8;

    com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings makeDeviceSettings_;

    public boolean hasMakeDeviceSettings() {
        return ((bitField0_ & 0x00000020) != 0);
    }

    /**
     * Same null-to-default rule as getRebalanceSettings; presence is bit 0x20.
     */
    public com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings getMakeDeviceSettings() {
        return makeDeviceSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.getDefaultInstance() : makeDeviceSettings_;
    }

    public com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettingsOrBuilder getMakeDeviceSettingsOrBuilder() {
        return makeDeviceSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings.getDefaultInstance() : makeDeviceSettings_;
    }

    public static final int COPY_FILES_SETTINGS_FIELD_NUMBER = 9;

    com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings copyFilesSettings_;

    public boolean hasCopyFilesSettings() {
        return ((bitField0_ & 0x00000040) != 0);
    }

    /**
     * Same null-to-default rule as getRebalanceSettings; presence is bit 0x40.
     */
    public com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings getCopyFilesSettings() {
        return copyFilesSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance() : copyFilesSettings_;
    }

    public com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettingsOrBuilder getCopyFilesSettingsOrBuilder() {
        return copyFilesSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance() : copyFilesSettings_;
    }

    public static final int TASK_PRIORITY_FIELD_NUMBER = 10;

    int taskPriority_;

    public boolean hasTaskPriority() {
        return ((bitField0_ & 0x00000080) != 0);
    }

    /**
     * Returns NORMAL whenever the stored number has no TaskPriority constant. The no-argument
     * constructor sets the raw value 3 with the presence bit clear, so check hasTaskPriority for a
     * parsed value.
     */
    public com.peldavik.proto.MAINTENANCEAPI$TaskPriority getTaskPriority() {
        com.peldavik.proto.MAINTENANCEAPI$TaskPriority result = com.peldavik.proto.MAINTENANCEAPI$TaskPriority.valueOf(taskPriority_);
        return result == null ? com.peldavik.proto.MAINTENANCEAPI$TaskPriority.NORMAL : result;
    }

    public static final int DELETE_FILES_SETTINGS_FIELD_NUMBER = 11;

    com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings deleteFilesSettings_;

    public boolean hasDeleteFilesSettings() {
        return ((bitField0_ & 0x00000100) != 0);
    }

    public com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings getDeleteFilesSettings() {
        // Same null-to-default rule as getRebalanceSettings; presence is bit 0x100.
        return deleteFilesSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance() : deleteFilesSettings_;
    }

    public com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettingsOrBuilder getDeleteFilesSettingsOrBuilder() {
        return deleteFilesSettings_ == null ? com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance() : deleteFilesSettings_;
    }

    /**
     * Caches the isInitialized result, where -1 means not yet checked, 1 true and 0 false.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * No field of this message is checked here, so the first call stores 1 and each call returns
     * true.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes the present fields in field-number order, followed by the unknown fields, producing
     * exactly the bytes that getSerializedSize counts. Device ids are written with one tag each
     * rather than as a packed block, and the parser accepts both forms.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeEnum(1, taskType_);
        }
        // getRaw passes on the stored form, String or bytes, so an element that was never decoded
        // is written without a round trip through String.
        for (int i = 0; i < targetVolume_.size(); i++) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 2, targetVolume_.getRaw(i));
        }
        for (int i = 0; i < targetDevice_.size(); i++) {
            output.writeInt64(3, targetDevice_.getLong(i));
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 4, auditComment_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeMessage(5, getRebalanceSettings());
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            output.writeMessage(6, getCatchUpSettings());
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            output.writeMessage(7, getScrubSettings());
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            output.writeMessage(8, getMakeDeviceSettings());
        }
        if (((bitField0_ & 0x00000040) != 0)) {
            output.writeMessage(9, getCopyFilesSettings());
        }
        if (((bitField0_ & 0x00000080) != 0)) {
            output.writeEnum(10, taskPriority_);
        }
        if (((bitField0_ & 0x00000100) != 0)) {
            output.writeMessage(11, getDeleteFilesSettings());
        }
        unknownFields.writeTo(output);
    }

    /**
     * Computes the byte length once and caches it in memoizedSize, where -1 means not yet
     * computed. The cache relies on the fields not changing after construction.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1)
            return size;
        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeEnumSize(1, taskType_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < targetVolume_.size(); i++) {
                dataSize += computeStringSizeNoTag(targetVolume_.getRaw(i));
            }
            size += dataSize;
            // Field numbers 2 and 3 give tag values 18 and 24, both below 128, so each element
            // costs exactly one tag byte. For example, volumes "ab" and "c" give data of 1+2 plus
            // 1+1 (length prefix plus bytes) = 5, plus 2 tag bytes = 7.
            size += 1 * getTargetVolumeList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < targetDevice_.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream.computeInt64SizeNoTag(targetDevice_.getLong(i));
            }
            size += dataSize;
            // Device ids are counted unpacked, to match writeTo; for example, ids 1 and 300 cost 1
            // and 2 varint bytes plus 2 tag bytes = 5.
            size += 1 * getTargetDeviceList().size();
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(4, auditComment_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(5, getRebalanceSettings());
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(6, getCatchUpSettings());
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(7, getScrubSettings());
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(8, getMakeDeviceSettings());
        }
        if (((bitField0_ & 0x00000040) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(9, getCopyFilesSettings());
        }
        if (((bitField0_ & 0x00000080) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeEnumSize(10, taskPriority_);
        }
        if (((bitField0_ & 0x00000100) != 0)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(11, getDeleteFilesSettings());
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Two messages are equal when the same singular fields are present with equal values, the
     * lists match element by element, and the unknown fields match; values of absent fields are
     * ignored. Enums compare by raw number. Objects of other types are passed to the superclass
     * comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest)) {
            return super.equals(obj);
        }
        com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest other = (com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest) obj;
        if (hasTaskType() != other.hasTaskType())
            return false;
        if (hasTaskType()) {
            if (taskType_ != other.taskType_)
                return false;
        }
        if (!getTargetVolumeList().equals(other.getTargetVolumeList()))
            return false;
        if (!getTargetDeviceList().equals(other.getTargetDeviceList()))
            return false;
        if (hasAuditComment() != other.hasAuditComment())
            return false;
        if (hasAuditComment()) {
            if (!getAuditComment().equals(other.getAuditComment()))
                return false;
        }
        if (hasRebalanceSettings() != other.hasRebalanceSettings())
            return false;
        if (hasRebalanceSettings()) {
            if (!getRebalanceSettings().equals(other.getRebalanceSettings()))
                return false;
        }
        if (hasCatchUpSettings() != other.hasCatchUpSettings())
            return false;
        if (hasCatchUpSettings()) {
            if (!getCatchUpSettings().equals(other.getCatchUpSettings()))
                return false;
        }
        if (hasScrubSettings() != other.hasScrubSettings())
            return false;
        if (hasScrubSettings()) {
            if (!getScrubSettings().equals(other.getScrubSettings()))
                return false;
        }
        if (hasMakeDeviceSettings() != other.hasMakeDeviceSettings())
            return false;
        if (hasMakeDeviceSettings()) {
            if (!getMakeDeviceSettings().equals(other.getMakeDeviceSettings()))
                return false;
        }
        if (hasCopyFilesSettings() != other.hasCopyFilesSettings())
            return false;
        if (hasCopyFilesSettings()) {
            if (!getCopyFilesSettings().equals(other.getCopyFilesSettings()))
                return false;
        }
        if (hasTaskPriority() != other.hasTaskPriority())
            return false;
        if (hasTaskPriority()) {
            if (taskPriority_ != other.taskPriority_)
                return false;
        }
        if (hasDeleteFilesSettings() != other.hasDeleteFilesSettings())
            return false;
        if (hasDeleteFilesSettings()) {
            if (!getDeleteFilesSettings().equals(other.getDeleteFilesSettings()))
                return false;
        }
        if (!unknownFields.equals(other.unknownFields))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Reads 0 as not yet computed. The hash mixes the descriptor with the field number and
        // value of each present field or non-empty list, using fixed odd multipliers. It covers
        // the same fields as equals, so equal messages hash alike.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasTaskType()) {
            hash = (37 * hash) + TASK_TYPE_FIELD_NUMBER;
            hash = (53 * hash) + taskType_;
        }
        if (getTargetVolumeCount() > 0) {
            hash = (37 * hash) + TARGET_VOLUME_FIELD_NUMBER;
            hash = (53 * hash) + getTargetVolumeList().hashCode();
        }
        if (getTargetDeviceCount() > 0) {
            hash = (37 * hash) + TARGET_DEVICE_FIELD_NUMBER;
            hash = (53 * hash) + getTargetDeviceList().hashCode();
        }
        if (hasAuditComment()) {
            hash = (37 * hash) + AUDIT_COMMENT_FIELD_NUMBER;
            hash = (53 * hash) + getAuditComment().hashCode();
        }
        if (hasRebalanceSettings()) {
            hash = (37 * hash) + REBALANCE_SETTINGS_FIELD_NUMBER;
            hash = (53 * hash) + getRebalanceSettings().hashCode();
        }
        if (hasCatchUpSettings()) {
            hash = (37 * hash) + CATCH_UP_SETTINGS_FIELD_NUMBER;
            hash = (53 * hash) + getCatchUpSettings().hashCode();
        }
        if (hasScrubSettings()) {
            hash = (37 * hash) + SCRUB_SETTINGS_FIELD_NUMBER;
            hash = (53 * hash) + getScrubSettings().hashCode();
        }
        if (hasMakeDeviceSettings()) {
            hash = (37 * hash) + MAKE_DEVICE_SETTINGS_FIELD_NUMBER;
            hash = (53 * hash) + getMakeDeviceSettings().hashCode();
        }
        if (hasCopyFilesSettings()) {
            hash = (37 * hash) + COPY_FILES_SETTINGS_FIELD_NUMBER;
            hash = (53 * hash) + getCopyFilesSettings().hashCode();
        }
        if (hasTaskPriority()) {
            hash = (37 * hash) + TASK_PRIORITY_FIELD_NUMBER;
            hash = (53 * hash) + taskPriority_;
        }
        if (hasDeleteFilesSettings()) {
            hash = (37 * hash) + DELETE_FILES_SETTINGS_FIELD_NUMBER;
            hash = (53 * hash) + getDeleteFilesSettings().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload hands its input to PARSER, which runs the stream constructor and
     * then checks isInitialized. Since that check always passes here, only malformed input makes
     * parsing fail.
     */
    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * InputStream and CodedInputStream variants let a read IOException through as it is, instead
     * of converting it.
     */
    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and parses only that many bytes, so messages can be read
     * back to back from one stream; it returns null when the stream is already at its end.
     */
    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public MAINTENANCEAPI$StartTaskRequest$Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Starts from an empty builder, because toBuilder on DEFAULT_INSTANCE skips merging.
     */
    public static MAINTENANCEAPI$StartTaskRequest$Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static MAINTENANCEAPI$StartTaskRequest$Builder newBuilder(com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest prototype) {
        // Copies the prototype's present fields and lists into a new builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public MAINTENANCEAPI$StartTaskRequest$Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a bare builder; any other instance
        // is merged into a new one.
        return this == DEFAULT_INSTANCE ? new MAINTENANCEAPI$StartTaskRequest$Builder() : new MAINTENANCEAPI$StartTaskRequest$Builder().mergeFrom(this);
    }

    @Override
    protected MAINTENANCEAPI$StartTaskRequest$Builder newBuilderForType(BuilderParent parent) {
        // Creates a builder attached to a parent, so edits can be reported to an enclosing builder
        // when this message is nested.
        MAINTENANCEAPI$StartTaskRequest$Builder builder = new MAINTENANCEAPI$StartTaskRequest$Builder(parent);
        return builder;
    }

    /**
     * Shared empty message built with the no-argument constructor, so all its presence bits are
     * clear and its lists are the shared empty ones.
     */
    private static final com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest DEFAULT_INSTANCE = new com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest();

    public static com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Stateless parser shared by all the static parse methods. parsePartialFrom runs the stream
     * constructor without the initialization check, and the inherited parseFrom methods add that
     * check.
     */
    public static final Parser<MAINTENANCEAPI$StartTaskRequest> PARSER = new AbstractParser<MAINTENANCEAPI$StartTaskRequest>() {

        @Override
        public MAINTENANCEAPI$StartTaskRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new MAINTENANCEAPI$StartTaskRequest(input, extensionRegistry);
        }
    };

    public static Parser<MAINTENANCEAPI$StartTaskRequest> parser() {
        return PARSER;
    }

    @Override
    public Parser<MAINTENANCEAPI$StartTaskRequest> getParserForType() {
        // Returns the same shared PARSER, giving access to it through the message interface.
        return PARSER;
    }

    @Override
    public com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest getDefaultInstanceForType() {
        // Returns the shared empty message, the same object as getDefaultInstance.
        return DEFAULT_INSTANCE;
    }
}
