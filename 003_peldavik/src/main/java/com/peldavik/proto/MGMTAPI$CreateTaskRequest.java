/*
 * Holds one request to create a task as an immutable protocol buffer message: a task type and a
 * priority kept as raw enum numbers, up to six optional nested settings messages, repeated device
 * numbers and volume names, and two text fields. The parsing constructor reads wire tags one at a
 * time into these fields and sets a bit in bitField0_ for each singular field it sees. The
 * has-methods, writeTo, getSerializedSize, equals and hashCode all consult those same bits, so a
 * field counts as present only when its bit is set. Text fields hold either a String or a
 * ByteString, and their getters convert lazily and cache the result. The class has no setters; new
 * values are made through the builder returned by toBuilder or newBuilder, and every static parse
 * method reads through PARSER.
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class MGMTAPI$CreateTaskRequest extends GeneratedMessageV3 implements MGMTAPI$CreateTaskRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for singular fields: 1 task type, 2 rebalance, 4 scrub, 8 catch-up, 16
    * make-device, 32 copy-files and 64 delete-files settings, 128 comment, 256
    * oBSOLETETargetUuid_, 512 task priority. Repeated fields have no bit; for them, presence is
    * simply a non-zero size.
    */
   int bitField0_;
   public static final int TASK_TYPE_FIELD_NUMBER = 1;
   /**
    * Raw enum number rather than the enum constant; getTaskType maps it back and substitutes
    * CLEANUP for any number that valueOf does not recognise.
    */
   int taskType_;
   public static final int REBALANCE_SETTINGS_FIELD_NUMBER = 3;
   /**
    * Null until set. Each nested-settings getter below substitutes the type's default instance for
    * null, and the matching has-bit, not nullness, decides presence.
    */
   MGMTAPI$RebalanceSettings rebalanceSettings_;
   public static final int SCRUB_SETTINGS_FIELD_NUMBER = 7;
   MGMTAPI$ScrubSettings scrubSettings_;
   public static final int CATCH_UP_SETTINGS_FIELD_NUMBER = 8;
   MGMTAPI$CatchUpSettings catchUpSettings_;
   public static final int MAKE_DEVICE_SETTINGS_FIELD_NUMBER = 9;
   MGMTAPI$MakeDeviceSettings makeDeviceSettings_;
   public static final int COPY_FILES_SETTINGS_FIELD_NUMBER = 10;
   MGMTAPI$CopyFilesSettings copyFilesSettings_;
   public static final int DELETE_FILES_SETTINGS_FIELD_NUMBER = 12;
   MGMTAPI$DeleteFilesSettings deleteFilesSettings_;
   public static final int RESTRICT_TO_DEVICES_FIELD_NUMBER = 4;
   /**
    * Device numbers in wire order. The field starts as the shared empty list and is replaced by a
    * fresh list when the first value is parsed.
    */
   Internal.LongList restrictToDevices_;
   public static final int RESTRICT_TO_VOLUMES_FIELD_NUMBER = 5;
   /**
    * Volume names, each element held as a String or ByteString until it is read. After parsing,
    * the list is replaced by an unmodifiable view.
    */
   LazyStringList restrictToVolumes_;
   public static final int COMMENT_FIELD_NUMBER = 6;
   /**
    * Holds either a String or a ByteString of UTF-8. The field is volatile, so a converted value
    * stored by one thread's getter is visible to other threads.
    */
   volatile Object comment_;
   public static final int OBSOLETE_TARGET_UUID_FIELD_NUMBER = 2;
   volatile Object oBSOLETETargetUuid_;
   public static final int TASK_PRIORITY_FIELD_NUMBER = 11;
   int taskPriority_;
   /**
    * -1 means not yet checked, 1 initialized, 0 not initialized; isInitialized only ever stores 1.
    */
   private byte memoizedIsInitialized;
   /**
    * Shared empty message built through the private constructor; newBuilder starts from it, and
    * toBuilder treats it specially.
    */
   private static final MGMTAPI$CreateTaskRequest DEFAULT_INSTANCE = new MGMTAPI$CreateTaskRequest();
   /**
    * Every static parseFrom and parseDelimitedFrom overload reads through this parser.
    */
   public static final Parser<MGMTAPI$CreateTaskRequest> PARSER = new CreateTaskRequestParser();

   /**
    * Used when a builder builds a message; the -1 leaves the initialization check pending until
    * isInitialized runs.
    */
   MGMTAPI$CreateTaskRequest(GeneratedMessageV3.Builder builder) {
      super(builder);
      this.memoizedIsInitialized = -1;
   }

   /**
    * Sets the defaults for an empty message. The task type and priority numbers are assigned even
    * though their has-bits stay clear, so the getters map these numbers while hasTaskType and
    * hasTaskPriority return false.
    */
   private MGMTAPI$CreateTaskRequest() {
      this.memoizedIsInitialized = -1;
      this.taskType_ = 16;
      this.restrictToDevices_ = emptyLongList();
      this.restrictToVolumes_ = LazyStringArrayList.EMPTY;
      this.comment_ = "";
      this.oBSOLETETargetUuid_ = "";
      this.taskPriority_ = 3;
   }

   /**
    * Gives GeneratedMessageV3 a fresh empty message for its reflective use; the parameter is not
    * read.
    */
   protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new MGMTAPI$CreateTaskRequest();
   }

   /**
    * Fields read from the wire that no case in the parsing constructor recognised, including enum
    * numbers outside the known set.
    */
   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Parses one message by reading tag after tag until tag 0 or an end-group tag. A repeated
    * occurrence of a singular scalar overwrites the earlier value, while nested messages merge. A
    * null extensionRegistry throws NullPointerException before any byte is read.
    */
   MGMTAPI$CreateTaskRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Local bits that record which repeated list this parse has replaced with a fresh mutable
         // one: 128 for devices, 256 for volumes. They are separate from bitField0_ even though
         // they reuse the same numbers.
         int mutable_bitField0_ = 0;
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               // A tag is the field number shifted left by three plus the wire type, so 8 is field
               // 1 as a varint and 26 is field 3 length-delimited. readTag returns 0 at the end of
               // input.
               int tag = input.readTag();
               int rawValue;
               MGMTAPI$TaskType value;
               switch(tag) {
               case 0:
                  done = true;
                  break;
               // Task type. An unrecognised number is kept in unknownFields under field 1 and bit
               // 1 stays clear, so writeTo re-emits it after all known fields instead of in its
               // original place.
               case 8:
                  rawValue = input.readEnum();
                  value = MGMTAPI$TaskType.valueOf(rawValue);
                  if (value == null) {
                     unknownFields.mergeVarintField(1, rawValue);
                  } else {
                     this.bitField0_ |= 1;
                     this.taskType_ = rawValue;
                  }
                  break;
               // Field 2 is stored as raw bytes. getOBSOLETETargetUuid decodes it and caches the
               // result on first read, so invalid UTF-8 is not rejected here.
               case 18: {
                  ByteString bs = input.readBytes();
                  this.bitField0_ |= 256;
                  this.oBSOLETETargetUuid_ = bs;
                  break;
               }
               // Field 3. If it was already seen, the new message is merged into the old one, so
               // two partial occurrences combine instead of the last one winning. Fields 7, 8, 9,
               // 10 and 12 below follow the same pattern with bits 4, 8, 16, 32 and 64.
               case 26: {
                  MGMTAPI$RebalanceSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 2) != 0) {
                     subBuilder = this.rebalanceSettings_.toBuilder();
                  }

                  this.rebalanceSettings_ = (MGMTAPI$RebalanceSettings)input.readMessage(MGMTAPI$RebalanceSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.rebalanceSettings_);
                     this.rebalanceSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 2;
                  break;
               }
               // Field 4, with one unpacked int64 per tag. Values are appended to whatever the
               // packed case has already collected, so both encodings can mix within one message.
               case 32:
                  if ((mutable_bitField0_ & 128) == 0) {
                     this.restrictToDevices_ = newLongList();
                     mutable_bitField0_ |= 128;
                  }

                  this.restrictToDevices_.addLong(input.readInt64());
                  break;
               // The length prefix sets a read limit, and rawValue is reused to hold the previous
               // limit for popLimit. Example: a prefix of 3 covering bytes that decode as 5 (one
               // byte) and 300 (two bytes) makes the loop append two values and stop once the
               // three bytes are consumed.
               case 34:
                  // packed encoding of restrict_to_devices
                  rawValue = input.pushLimit(input.readRawVarint32());
                  // An empty packed run allocates nothing, so the list stays as it was.
                  if ((mutable_bitField0_ & 128) == 0 && input.getBytesUntilLimit() > 0) {
                     this.restrictToDevices_ = newLongList();
                     mutable_bitField0_ |= 128;
                  }

                  while(input.getBytesUntilLimit() > 0) {
                     this.restrictToDevices_.addLong(input.readInt64());
                  }

                  input.popLimit(rawValue);
                  break;
               // Field 5, appended as raw bytes; decoding to a String happens when an element is
               // read.
               case 42: {
                  ByteString bs = input.readBytes();
                  if ((mutable_bitField0_ & 256) == 0) {
                     this.restrictToVolumes_ = new LazyStringArrayList();
                     mutable_bitField0_ |= 256;
                  }

                  this.restrictToVolumes_.add(bs);
                  break;
               }
               // Field 6, which like field 2 stays undecoded until getComment is called.
               case 50: {
                  ByteString bs = input.readBytes();
                  this.bitField0_ |= 128;
                  this.comment_ = bs;
                  break;
               }
               case 58: {
                  MGMTAPI$ScrubSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 4) != 0) {
                     subBuilder = this.scrubSettings_.toBuilder();
                  }

                  this.scrubSettings_ = (MGMTAPI$ScrubSettings)input.readMessage(MGMTAPI$ScrubSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.scrubSettings_);
                     this.scrubSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 4;
                  break;
               }
               case 66: {
                  MGMTAPI$CatchUpSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 8) != 0) {
                     subBuilder = this.catchUpSettings_.toBuilder();
                  }

                  this.catchUpSettings_ = (MGMTAPI$CatchUpSettings)input.readMessage(MGMTAPI$CatchUpSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.catchUpSettings_);
                     this.catchUpSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 8;
                  break;
               }
               case 74: {
                  MGMTAPI$MakeDeviceSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 16) != 0) {
                     subBuilder = this.makeDeviceSettings_.toBuilder();
                  }

                  this.makeDeviceSettings_ = (MGMTAPI$MakeDeviceSettings)input.readMessage(MGMTAPI$MakeDeviceSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.makeDeviceSettings_);
                     this.makeDeviceSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 16;
                  break;
               }
               case 82: {
                  MGMTAPI$CopyFilesSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 32) != 0) {
                     subBuilder = this.copyFilesSettings_.toBuilder();
                  }

                  this.copyFilesSettings_ = (MGMTAPI$CopyFilesSettings)input.readMessage(MGMTAPI$CopyFilesSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.copyFilesSettings_);
                     this.copyFilesSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 32;
                  break;
               }
               // Field 11. As with the task type, an unknown priority number goes to unknownFields
               // under 11 and leaves bit 512 clear, so taskPriority_ keeps its earlier value.
               case 88: {
                  rawValue = input.readEnum();
                  MGMTAPI$TaskPriority priority = MGMTAPI$TaskPriority.valueOf(rawValue);
                  if (priority == null) {
                     unknownFields.mergeVarintField(11, rawValue);
                  } else {
                     this.bitField0_ |= 512;
                     this.taskPriority_ = rawValue;
                  }
                  break;
               }
               case 98: {
                  MGMTAPI$DeleteFilesSettings$Builder subBuilder = null;
                  if ((this.bitField0_ & 64) != 0) {
                     subBuilder = this.deleteFilesSettings_.toBuilder();
                  }

                  this.deleteFilesSettings_ = (MGMTAPI$DeleteFilesSettings)input.readMessage(MGMTAPI$DeleteFilesSettings.PARSER, extensionRegistry);
                  if (subBuilder != null) {
                     subBuilder.mergeFrom(this.deleteFilesSettings_);
                     this.deleteFilesSettings_ = subBuilder.buildPartial();
                  }

                  this.bitField0_ |= 64;
                  break;
               }
               // Other tags are copied into unknownFields. parseUnknownField returns false for an
               // end-group tag, which ends this message.
               default:
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // On failure, the exception carries this partly filled message, whose fields reflect
            // everything read before the error.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Plain I/O errors are wrapped, so callers see a single exception type carrying the
            // partial message.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // The finally block runs on both success and failure, so a message attached to an
            // exception is frozen the same way as a fully parsed one. A list is frozen only if
            // this parse allocated it; otherwise it is still the shared empty default.
            if ((mutable_bitField0_ & 128) != 0) {
               this.restrictToDevices_.makeImmutable();
            }

            if ((mutable_bitField0_ & 256) != 0) {
               this.restrictToVolumes_ = this.restrictToVolumes_.getUnmodifiableView();
            }

            // Built even when parsing stopped early, so unknown fields read before the error are
            // kept.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   /**
    * Schema description held by the outer MGMTAPI class; hashCode also mixes it in.
    */
   public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_CreateTaskRequest_descriptor;
   }

   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      // Binds reflective field access to this class and its builder; the table's accessors are set
      // up on first use.
      return MGMTAPI.internal_static_peldavik_json_CreateTaskRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$CreateTaskRequest.class, MGMTAPI$CreateTaskRequest$Builder.class);
   }

   /**
    * Presence comes from bit 1, so an explicitly set value that equals the default still reports
    * true.
    */
   public boolean hasTaskType() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Converts the stored number to the enum; if valueOf returns null for that number, CLEANUP is
    * returned instead.
    */
   public MGMTAPI$TaskType getTaskType() {
      MGMTAPI$TaskType result = MGMTAPI$TaskType.valueOf(this.taskType_);
      return result == null ? MGMTAPI$TaskType.CLEANUP : result;
   }

   public boolean hasRebalanceSettings() {
      return (this.bitField0_ & 2) != 0;
   }

   /**
    * Never returns null: an unset field yields the default instance, so use hasRebalanceSettings
    * to tell an absent field from an empty one.
    */
   public MGMTAPI$RebalanceSettings getRebalanceSettings() {
      return this.rebalanceSettings_ == null ? MGMTAPI$RebalanceSettings.getDefaultInstance() : this.rebalanceSettings_;
   }

   /**
    * Returns the same object as getRebalanceSettings, typed as the read-only interface.
    */
   public MGMTAPI$RebalanceSettingsOrBuilder getRebalanceSettingsOrBuilder() {
      return this.rebalanceSettings_ == null ? MGMTAPI$RebalanceSettings.getDefaultInstance() : this.rebalanceSettings_;
   }

   public boolean hasScrubSettings() {
      return (this.bitField0_ & 4) != 0;
   }

   public MGMTAPI$ScrubSettings getScrubSettings() {
      return this.scrubSettings_ == null ? MGMTAPI$ScrubSettings.getDefaultInstance() : this.scrubSettings_;
   }

   public MGMTAPI$ScrubSettingsOrBuilder getScrubSettingsOrBuilder() {
      return this.scrubSettings_ == null ? MGMTAPI$ScrubSettings.getDefaultInstance() : this.scrubSettings_;
   }

   public boolean hasCatchUpSettings() {
      return (this.bitField0_ & 8) != 0;
   }

   public MGMTAPI$CatchUpSettings getCatchUpSettings() {
      return this.catchUpSettings_ == null ? MGMTAPI$CatchUpSettings.getDefaultInstance() : this.catchUpSettings_;
   }

   public MGMTAPI$CatchUpSettingsOrBuilder getCatchUpSettingsOrBuilder() {
      return this.catchUpSettings_ == null ? MGMTAPI$CatchUpSettings.getDefaultInstance() : this.catchUpSettings_;
   }

   public boolean hasMakeDeviceSettings() {
      return (this.bitField0_ & 16) != 0;
   }

   public MGMTAPI$MakeDeviceSettings getMakeDeviceSettings() {
      return this.makeDeviceSettings_ == null ? MGMTAPI$MakeDeviceSettings.getDefaultInstance() : this.makeDeviceSettings_;
   }

   public MGMTAPI$MakeDeviceSettingsOrBuilder getMakeDeviceSettingsOrBuilder() {
      return this.makeDeviceSettings_ == null ? MGMTAPI$MakeDeviceSettings.getDefaultInstance() : this.makeDeviceSettings_;
   }

   public boolean hasCopyFilesSettings() {
      return (this.bitField0_ & 32) != 0;
   }

   public MGMTAPI$CopyFilesSettings getCopyFilesSettings() {
      return this.copyFilesSettings_ == null ? MGMTAPI$CopyFilesSettings.getDefaultInstance() : this.copyFilesSettings_;
   }

   public MGMTAPI$CopyFilesSettingsOrBuilder getCopyFilesSettingsOrBuilder() {
      return this.copyFilesSettings_ == null ? MGMTAPI$CopyFilesSettings.getDefaultInstance() : this.copyFilesSettings_;
   }

   public boolean hasDeleteFilesSettings() {
      return (this.bitField0_ & 64) != 0;
   }

   public MGMTAPI$DeleteFilesSettings getDeleteFilesSettings() {
      return this.deleteFilesSettings_ == null ? MGMTAPI$DeleteFilesSettings.getDefaultInstance() : this.deleteFilesSettings_;
   }

   public MGMTAPI$DeleteFilesSettingsOrBuilder getDeleteFilesSettingsOrBuilder() {
      return this.deleteFilesSettings_ == null ? MGMTAPI$DeleteFilesSettings.getDefaultInstance() : this.deleteFilesSettings_;
   }

   /**
    * Returns the stored list itself, not a copy, typed as a raw List of boxed values.
    */
   public List getRestrictToDevicesList() {
      return this.restrictToDevices_;
   }

   public int getRestrictToDevicesCount() {
      return this.restrictToDevices_.size();
   }

   /**
    * Reads the primitive long directly, avoiding the boxed element that getRestrictToDevicesList
    * would give.
    */
   public long getRestrictToDevices(int index) {
      return this.restrictToDevices_.getLong(index);
   }

   public ProtocolStringList getRestrictToVolumesList() {
      return this.restrictToVolumes_;
   }

   public int getRestrictToVolumesCount() {
      return this.restrictToVolumes_.size();
   }

   /**
    * Yields the element as a String; getRestrictToVolumesBytes yields its UTF-8 bytes instead.
    */
   public String getRestrictToVolumes(int index) {
      return (String)this.restrictToVolumes_.get(index);
   }

   public ByteString getRestrictToVolumesBytes(int index) {
      return this.restrictToVolumes_.getByteString(index);
   }

   public boolean hasComment() {
      return (this.bitField0_ & 128) != 0;
   }

   /**
    * Returns the cached String if there is one. Otherwise it decodes the bytes and caches the
    * String only when they are valid UTF-8, so malformed input keeps its original bytes for
    * writeTo and is decoded again on every call.
    */
   public String getComment() {
      Object ref = this.comment_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.comment_ = s;
         }

         return s;
      }
   }

   /**
    * Encodes the String and caches the bytes in its place, so alternating calls to getComment and
    * getCommentBytes keep converting back and forth.
    */
   public ByteString getCommentBytes() {
      Object ref = this.comment_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.comment_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasOBSOLETETargetUuid() {
      return (this.bitField0_ & 256) != 0;
   }

   /**
    * Same lazy conversion and caching as getComment, applied to field 2.
    */
   public String getOBSOLETETargetUuid() {
      Object ref = this.oBSOLETETargetUuid_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.oBSOLETETargetUuid_ = s;
         }

         return s;
      }
   }

   public ByteString getOBSOLETETargetUuidBytes() {
      Object ref = this.oBSOLETETargetUuid_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.oBSOLETETargetUuid_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasTaskPriority() {
      return (this.bitField0_ & 512) != 0;
   }

   /**
    * Maps the stored number to the enum, returning NORMAL when valueOf does not recognise it.
    */
   public MGMTAPI$TaskPriority getTaskPriority() {
      MGMTAPI$TaskPriority result = MGMTAPI$TaskPriority.valueOf(this.taskPriority_);
      return result == null ? MGMTAPI$TaskPriority.NORMAL : result;
   }

   /**
    * No field can make this message uninitialized, so the first call stores 1 and every later call
    * returns the cached true.
    */
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   /**
    * Writes only fields whose has-bit is set, in ascending field number, and then appends
    * unknownFields, so unrecognised enum numbers come after the known fields.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         output.writeEnum(1, this.taskType_);
      }

      if ((this.bitField0_ & 256) != 0) {
         GeneratedMessageV3.writeString(output, 2, this.oBSOLETETargetUuid_);
      }

      if ((this.bitField0_ & 2) != 0) {
         output.writeMessage(3, this.getRebalanceSettings());
      }

      int i;
      // Each device number gets its own tag-4 entry in unpacked form; the parser accepts this
      // alongside the packed form.
      for(i = 0; i < this.restrictToDevices_.size(); ++i) {
         output.writeInt64(4, this.restrictToDevices_.getLong(i));
      }

      for(i = 0; i < this.restrictToVolumes_.size(); ++i) {
         // getRaw passes the stored String or ByteString through without forcing a conversion.
         GeneratedMessageV3.writeString(output, 5, this.restrictToVolumes_.getRaw(i));
      }

      if ((this.bitField0_ & 128) != 0) {
         GeneratedMessageV3.writeString(output, 6, this.comment_);
      }

      if ((this.bitField0_ & 4) != 0) {
         output.writeMessage(7, this.getScrubSettings());
      }

      if ((this.bitField0_ & 8) != 0) {
         output.writeMessage(8, this.getCatchUpSettings());
      }

      if ((this.bitField0_ & 16) != 0) {
         output.writeMessage(9, this.getMakeDeviceSettings());
      }

      if ((this.bitField0_ & 32) != 0) {
         output.writeMessage(10, this.getCopyFilesSettings());
      }

      if ((this.bitField0_ & 512) != 0) {
         output.writeEnum(11, this.taskPriority_);
      }

      if ((this.bitField0_ & 64) != 0) {
         output.writeMessage(12, this.getDeleteFilesSettings());
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * Cached in memoizedSize after the first call, where -1 means not yet computed. The sum must
    * match exactly what writeTo emits.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += CodedOutputStream.computeEnumSize(1, this.taskType_);
         }

         if ((this.bitField0_ & 256) != 0) {
            size += GeneratedMessageV3.computeStringSize(2, this.oBSOLETETargetUuid_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += CodedOutputStream.computeMessageSize(3, this.getRebalanceSettings());
         }

         int dataSize = 0;

         int i;
         for(i = 0; i < this.restrictToDevices_.size(); ++i) {
            dataSize += CodedOutputStream.computeInt64SizeNoTag(this.restrictToDevices_.getLong(i));
         }

         size += dataSize;
         // Adds one tag byte per element, since field 4 with any wire type fits in one byte. For
         // devices 5 and 300, dataSize is 1 + 2 = 3 and the tags add 2, giving 5; a negative
         // number costs 10 value bytes.
         size += 1 * this.getRestrictToDevicesList().size();
         dataSize = 0;

         for(i = 0; i < this.restrictToVolumes_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.restrictToVolumes_.getRaw(i));
         }

         size += dataSize;
         // Again one tag byte per volume name; computeStringSizeNoTag already includes each name's
         // length prefix.
         size += 1 * this.getRestrictToVolumesList().size();
         if ((this.bitField0_ & 128) != 0) {
            size += GeneratedMessageV3.computeStringSize(6, this.comment_);
         }

         if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeMessageSize(7, this.getScrubSettings());
         }

         if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeMessageSize(8, this.getCatchUpSettings());
         }

         if ((this.bitField0_ & 16) != 0) {
            size += CodedOutputStream.computeMessageSize(9, this.getMakeDeviceSettings());
         }

         if ((this.bitField0_ & 32) != 0) {
            size += CodedOutputStream.computeMessageSize(10, this.getCopyFilesSettings());
         }

         if ((this.bitField0_ & 512) != 0) {
            size += CodedOutputStream.computeEnumSize(11, this.taskPriority_);
         }

         if ((this.bitField0_ & 64) != 0) {
            size += CodedOutputStream.computeMessageSize(12, this.getDeleteFilesSettings());
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Field values are compared only when both sides have the same presence bit. Enum fields
    * compare raw numbers, lists compare element by element, and unknownFields must match too. Any
    * object that is not a MGMTAPI$CreateTaskRequest goes to the superclass comparison.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$CreateTaskRequest)) {
         return super.equals(obj);
      } else {
         MGMTAPI$CreateTaskRequest other = (MGMTAPI$CreateTaskRequest)obj;
         if (this.hasTaskType() != other.hasTaskType()) {
            return false;
         } else if (this.hasTaskType() && this.taskType_ != other.taskType_) {
            return false;
         } else {
            if (this.hasRebalanceSettings() != other.hasRebalanceSettings()) {
               return false;
            } else if (this.hasRebalanceSettings() && !this.getRebalanceSettings().equals(other.getRebalanceSettings())) {
               return false;
            } else if (this.hasScrubSettings() != other.hasScrubSettings()) {
               return false;
            } else if (this.hasScrubSettings() && !this.getScrubSettings().equals(other.getScrubSettings())) {
               return false;
            } else if (this.hasCatchUpSettings() != other.hasCatchUpSettings()) {
               return false;
            } else if (this.hasCatchUpSettings() && !this.getCatchUpSettings().equals(other.getCatchUpSettings())) {
               return false;
            } else if (this.hasMakeDeviceSettings() != other.hasMakeDeviceSettings()) {
               return false;
            } else if (this.hasMakeDeviceSettings() && !this.getMakeDeviceSettings().equals(other.getMakeDeviceSettings())) {
               return false;
            } else if (this.hasCopyFilesSettings() != other.hasCopyFilesSettings()) {
               return false;
            } else if (this.hasCopyFilesSettings() && !this.getCopyFilesSettings().equals(other.getCopyFilesSettings())) {
               return false;
            } else if (this.hasDeleteFilesSettings() != other.hasDeleteFilesSettings()) {
               return false;
            } else if (this.hasDeleteFilesSettings() && !this.getDeleteFilesSettings().equals(other.getDeleteFilesSettings())) {
               return false;
            } else if (!this.getRestrictToDevicesList().equals(other.getRestrictToDevicesList())) {
               return false;
            } else if (!this.getRestrictToVolumesList().equals(other.getRestrictToVolumesList())) {
               return false;
            } else if (this.hasComment() != other.hasComment()) {
               return false;
            } else if (this.hasComment() && !this.getComment().equals(other.getComment())) {
               return false;
            } else if (this.hasOBSOLETETargetUuid() != other.hasOBSOLETETargetUuid()) {
               return false;
            } else if (this.hasOBSOLETETargetUuid() && !this.getOBSOLETETargetUuid().equals(other.getOBSOLETETargetUuid())) {
               return false;
            } else if (this.hasTaskPriority() != other.hasTaskPriority()) {
               return false;
            } else if (this.hasTaskPriority() && this.taskPriority_ != other.taskPriority_) {
               return false;
            } else {
               return this.unknownFields.equals(other.unknownFields);
            }
         }
      }
   }

   /**
    * Cached in memoizedHashCode, with 0 meaning not yet computed, so a hash that happens to be 0
    * is recomputed on each call. Each present field mixes in its field number before its value,
    * and lists are mixed in only when non-empty, so equal messages get equal hashes.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 19;
         hash = 41 * hash + getDescriptor().hashCode();
         if (this.hasTaskType()) {
            hash = 53 * (37 * hash + 1);
            hash += this.taskType_;
         }

         if (this.hasRebalanceSettings()) {
            hash = 53 * (37 * hash + 3);
            hash += this.getRebalanceSettings().hashCode();
         }

         if (this.hasScrubSettings()) {
            hash = 53 * (37 * hash + 7);
            hash += this.getScrubSettings().hashCode();
         }

         if (this.hasCatchUpSettings()) {
            hash = 53 * (37 * hash + 8);
            hash += this.getCatchUpSettings().hashCode();
         }

         if (this.hasMakeDeviceSettings()) {
            hash = 53 * (37 * hash + 9);
            hash += this.getMakeDeviceSettings().hashCode();
         }

         if (this.hasCopyFilesSettings()) {
            hash = 53 * (37 * hash + 10);
            hash += this.getCopyFilesSettings().hashCode();
         }

         if (this.hasDeleteFilesSettings()) {
            hash = 53 * (37 * hash + 12);
            hash += this.getDeleteFilesSettings().hashCode();
         }

         if (this.getRestrictToDevicesCount() > 0) {
            hash = 53 * (37 * hash + 4);
            hash += this.getRestrictToDevicesList().hashCode();
         }

         if (this.getRestrictToVolumesCount() > 0) {
            hash = 53 * (37 * hash + 5);
            hash += this.getRestrictToVolumesList().hashCode();
         }

         if (this.hasComment()) {
            hash = 53 * (37 * hash + 6);
            hash += this.getComment().hashCode();
         }

         if (this.hasOBSOLETETargetUuid()) {
            hash = 53 * (37 * hash + 2);
            hash += this.getOBSOLETETargetUuid().hashCode();
         }

         if (this.hasTaskPriority()) {
            hash = 53 * (37 * hash + 11);
            hash += this.taskPriority_;
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * Byte-based overloads hand the data to PARSER, and malformed input surfaces as
    * InvalidProtocolBufferException.
    */
   public static MGMTAPI$CreateTaskRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateTaskRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateTaskRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateTaskRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateTaskRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateTaskRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$CreateTaskRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(InputStream input) throws IOException {
      // Stream variants go through parseWithIOException, so I/O errors from the stream surface as
      // IOException.
      return (MGMTAPI$CreateTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$CreateTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$CreateTaskRequest parseDelimitedFrom(InputStream input) throws IOException {
      // Reads a varint length prefix first and then exactly that many bytes, so several messages
      // written one after another can be read back from a single stream.
      return (MGMTAPI$CreateTaskRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$CreateTaskRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$CreateTaskRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$CreateTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$CreateTaskRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$CreateTaskRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$CreateTaskRequest$Builder newBuilderForType() {
      return newBuilder();
   }

   public static MGMTAPI$CreateTaskRequest$Builder newBuilder() {
      // Starts from the shared empty message, so the builder begins with all defaults.
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$CreateTaskRequest$Builder newBuilder(MGMTAPI$CreateTaskRequest prototype) {
      // Copies every set field of prototype into a fresh builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public MGMTAPI$CreateTaskRequest$Builder toBuilder() {
      // The default instance has nothing to copy, so mergeFrom is skipped for it.
      return this == DEFAULT_INSTANCE ? new MGMTAPI$CreateTaskRequest$Builder() : (new MGMTAPI$CreateTaskRequest$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$CreateTaskRequest$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      // Creates a builder bound to parent instead of starting from DEFAULT_INSTANCE.
      MGMTAPI$CreateTaskRequest$Builder builder = new MGMTAPI$CreateTaskRequest$Builder(parent);
      return builder;
   }

   public static MGMTAPI$CreateTaskRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser parser() {
      // Returns the same object as PARSER and getParserForType.
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$CreateTaskRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
