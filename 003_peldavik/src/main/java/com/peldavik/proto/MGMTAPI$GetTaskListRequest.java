/*
 * Holds the values of one task-list request with ten fields: a count limit, several filter flags,
 * repeated task ids and task states, a task type, a start key and a parent task id. A message
 * comes either from a Builder or from wire bytes decoded by the constructor that takes a
 * CodedInputStream. Presence of each singular field is tracked in bitField0_, and writeTo,
 * getSerializedSize, equals and hashCode all check those bits, so unset fields are skipped. The
 * two string fields hold either a String or raw bytes and convert lazily on read. Enum numbers
 * that the enums do not recognize are kept in the unknown field set rather than dropped.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MGMTAPI$GetTaskListRequest extends GeneratedMessageV3 implements MGMTAPI$GetTaskListRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for the eight singular fields: 1 taskCountLimit, 2 onlyProcessing, 4 taskType,
    * 8 oldestTasksFirst, 16 onlyRootTasks, 32 startAtKey, 64 byParentTaskId, 128 the obsolete
    * flag; the two repeated fields have no bit and count as present when non-empty.
    */
   int bitField0_;
   public static final int TASK_COUNT_LIMIT_FIELD_NUMBER = 1;
   int taskCountLimit_;
   public static final int ONLY_PROCESSING_FIELD_NUMBER = 2;
   boolean onlyProcessing_;
   public static final int TASK_ID_FIELD_NUMBER = 3;
   /**
    * Repeated task ids, kept as a lazy list whose entries may stay raw bytes until read as String;
    * writeTo uses getRaw so it never has to convert them.
    */
   LazyStringList taskId_;
   public static final int TASK_TYPE_FIELD_NUMBER = 4;
   /**
    * Raw enum number rather than the enum itself, so equals and hashCode compare ints and
    * getTaskType maps it back on read.
    */
   int taskType_;
   public static final int OLDEST_TASKS_FIRST_FIELD_NUMBER = 5;
   boolean oldestTasksFirst_;
   public static final int ONLY_ROOT_TASKS_FIELD_NUMBER = 6;
   boolean onlyRootTasks_;
   public static final int START_AT_KEY_FIELD_NUMBER = 7;
   /**
    * Holds either a String or a ByteString; the getters swap one form for the other and cache it,
    * and volatile makes the swapped reference visible to other threads.
    */
   volatile Object startAtKey_;
   public static final int TASK_STATE_FIELD_NUMBER = 8;
   /**
    * Raw numbers of the repeated task_state field; taskState_converter_ turns them into
    * MGMTAPI$TaskState only when they are read.
    */
   List<Integer> taskState_;
   static final Internal.ListAdapter.Converter<Integer, MGMTAPI$TaskState> taskState_converter_;
   public static final int BY_PARENT_TASK_ID_FIELD_NUMBER = 9;
   volatile Object byParentTaskId_;
   public static final int OBSOLETE_ONLY_UI_SAMPLING_FIELD_NUMBER = 10;
   boolean oBSOLETEOnlyUiSampling_;
   /**
    * -1 until isInitialized first runs, afterwards the cached answer.
    */
   private byte memoizedIsInitialized;
   /**
    * Shared message holding only defaults; newBuilder starts from it and toBuilder skips the merge
    * step when called on it.
    */
   private static final MGMTAPI$GetTaskListRequest DEFAULT_INSTANCE = new MGMTAPI$GetTaskListRequest();
   public static final Parser PARSER = new GetTaskListRequestParser();

   /**
    * Used when a Builder produces a message; -1 marks the validity check as not yet run.
    */
   MGMTAPI$GetTaskListRequest(GeneratedMessageV3.Builder builder) {
      super(builder);
      this.memoizedIsInitialized = -1;
   }

   /**
    * Sets the defaults of an empty message: the shared empty id list, taskType_ 16, empty strings
    * and an immutable empty state list; bitField0_ stays 0, so none of these defaults is written
    * out.
    */
   private MGMTAPI$GetTaskListRequest() {
      this.memoizedIsInitialized = -1;
      this.taskId_ = LazyStringArrayList.EMPTY;
      this.taskType_ = 16;
      this.startAtKey_ = "";
      this.taskState_ = Collections.emptyList();
      this.byParentTaskId_ = "";
   }

   /**
    * Lets the base class create a blank message through the private constructor.
    */
   protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new MGMTAPI$GetTaskListRequest();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Decodes one message, reading tags until tag 0 or an end-group tag; each tag is the field
    * number times 8 plus the wire type, so 8 is field 1 as a varint and 26 is field 3
    * length-delimited. The extension registry must not be null.
    */
   MGMTAPI$GetTaskListRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         // Local bits recording whether a repeated field already has its own mutable list: 4 for
         // taskId_, 128 for taskState_; they are unrelated to the bits of bitField0_.
         int mutable_bitField0_ = 0;
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(true) {
               while(!done) {
                  int tag = input.readTag();
                  int rawValue;
                  ByteString bs;
                  switch(tag) {
                  case 0:
                     done = true;
                     break;
                  case 8:
                     this.bitField0_ |= 1;
                     this.taskCountLimit_ = input.readInt32();
                     break;
                  case 16:
                     this.bitField0_ |= 2;
                     this.onlyProcessing_ = input.readBool();
                     break;
                  case 26:
                     bs = input.readBytes();
                     // The first id replaces the shared empty list with a fresh mutable one; later
                     // ids are appended to that list.
                     if ((mutable_bitField0_ & 4) == 0) {
                        this.taskId_ = new LazyStringArrayList();
                        mutable_bitField0_ |= 4;
                     }

                     this.taskId_.add(bs);
                     break;
                  case 32:
                     // Unknown numbers are kept as varints under field 4 in the unknown set, so
                     // they survive re-serialization while hasTaskType stays false and taskType_
                     // keeps its default.
                     rawValue = input.readEnum();
                     if (MGMTAPI$TaskType.valueOf(rawValue) == null) {
                        unknownFields.mergeVarintField(4, rawValue);
                     } else {
                        this.bitField0_ |= 4;
                        this.taskType_ = rawValue;
                     }
                     break;
                  case 40:
                     this.bitField0_ |= 8;
                     this.oldestTasksFirst_ = input.readBool();
                     break;
                  case 48:
                     this.bitField0_ |= 16;
                     this.onlyRootTasks_ = input.readBool();
                     break;
                  case 58:
                     bs = input.readBytes();
                     this.bitField0_ |= 32;
                     this.startAtKey_ = bs;
                     break;
                  case 64:
                     // A single unpacked state value; recognized values are appended, others go to
                     // the unknown set under field 8.
                     rawValue = input.readEnum();
                     if (MGMTAPI$TaskState.valueOf(rawValue) == null) {
                        unknownFields.mergeVarintField(8, rawValue);
                     } else {
                        if ((mutable_bitField0_ & 128) == 0) {
                           this.taskState_ = new ArrayList();
                           mutable_bitField0_ |= 128;
                        }

                        this.taskState_.add(rawValue);
                     }
                     break;
                  case 66:
                     // packed encoding of the task_state values
                     int limit = input.pushLimit(input.readRawVarint32());

                     while(input.getBytesUntilLimit() > 0) {
                        rawValue = input.readEnum();
                        if (MGMTAPI$TaskState.valueOf(rawValue) == null) {
                           unknownFields.mergeVarintField(8, rawValue);
                        } else {
                           if ((mutable_bitField0_ & 128) == 0) {
                              this.taskState_ = new ArrayList();
                              mutable_bitField0_ |= 128;
                           }

                           this.taskState_.add(rawValue);
                        }
                     }

                     input.popLimit(limit);
                     break;
                  case 74:
                     bs = input.readBytes();
                     this.bitField0_ |= 64;
                     this.byParentTaskId_ = bs;
                     break;
                  case 80:
                     this.bitField0_ |= 128;
                     this.oBSOLETEOnlyUiSampling_ = input.readBool();
                     break;
                  default:
                     // Any other tag goes to the unknown set; parseUnknownField returns false on
                     // an end-group tag, which ends this message.
                     if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                     }
                  }
               }

               return;
            }
         } catch (InvalidProtocolBufferException e) {
            // The partial message is attached to the exception; the finally block below still runs
            // and freezes its lists.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Plain I/O failures are wrapped, so callers of this constructor only see
            // InvalidProtocolBufferException.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // Runs on success and on failure alike: lists made mutable during the parse are
            // wrapped read-only and the unknown set is built, so the message cannot change
            // afterwards through these fields.
            if ((mutable_bitField0_ & 4) != 0) {
               this.taskId_ = this.taskId_.getUnmodifiableView();
            }

            if ((mutable_bitField0_ & 128) != 0) {
               this.taskState_ = Collections.unmodifiableList(this.taskState_);
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }
      }
   }

   public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_GetTaskListRequest_descriptor;
   }

   /**
    * Binds the reflective accessor table to this class and its Builder on first use.
    */
   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_GetTaskListRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$GetTaskListRequest.class, MGMTAPI$GetTaskListRequest$Builder.class);
   }

   public boolean hasTaskCountLimit() {
      return (this.bitField0_ & 1) != 0;
   }

   public int getTaskCountLimit() {
      return this.taskCountLimit_;
   }

   public boolean hasOnlyProcessing() {
      return (this.bitField0_ & 2) != 0;
   }

   public boolean getOnlyProcessing() {
      return this.onlyProcessing_;
   }

   public ProtocolStringList getTaskIdList() {
      // Returns the internal list itself; after a parse it is read-only or the shared empty list.
      return this.taskId_;
   }

   public int getTaskIdCount() {
      return this.taskId_.size();
   }

   public String getTaskId(int index) {
      return (String)this.taskId_.get(index);
   }

   public ByteString getTaskIdBytes(int index) {
      return this.taskId_.getByteString(index);
   }

   public boolean hasTaskType() {
      return (this.bitField0_ & 4) != 0;
   }

   public MGMTAPI$TaskType getTaskType() {
      // Maps the raw number to the enum and falls back to CLEANUP when valueOf returns null.
      MGMTAPI$TaskType result = MGMTAPI$TaskType.valueOf(this.taskType_);
      return result == null ? MGMTAPI$TaskType.CLEANUP : result;
   }

   public boolean hasOldestTasksFirst() {
      return (this.bitField0_ & 8) != 0;
   }

   public boolean getOldestTasksFirst() {
      return this.oldestTasksFirst_;
   }

   public boolean hasOnlyRootTasks() {
      return (this.bitField0_ & 16) != 0;
   }

   public boolean getOnlyRootTasks() {
      return this.onlyRootTasks_;
   }

   public boolean hasStartAtKey() {
      return (this.bitField0_ & 32) != 0;
   }

   public String getStartAtKey() {
      // Decodes stored bytes on demand and caches the String only when the bytes are valid UTF-8;
      // otherwise the bytes stay stored and each call decodes them again.
      Object ref = this.startAtKey_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.startAtKey_ = s;
         }

         return s;
      }
   }

   public ByteString getStartAtKeyBytes() {
      // Inverse of getStartAtKey: a stored String is encoded as UTF-8 once and the ByteString
      // replaces it.
      Object ref = this.startAtKey_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.startAtKey_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public List getTaskStateList() {
      // Wraps the raw ints in a new adapter on each call; elements are converted through the
      // converter as they are read.
      return new Internal.ListAdapter(this.taskState_, taskState_converter_);
   }

   public int getTaskStateCount() {
      return this.taskState_.size();
   }

   public MGMTAPI$TaskState getTaskState(int index) {
      return (MGMTAPI$TaskState)taskState_converter_.convert(this.taskState_.get(index));
   }

   public boolean hasByParentTaskId() {
      return (this.bitField0_ & 64) != 0;
   }

   public String getByParentTaskId() {
      // Same lazy String caching as getStartAtKey, applied to byParentTaskId_.
      Object ref = this.byParentTaskId_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.byParentTaskId_ = s;
         }

         return s;
      }
   }

   public ByteString getByParentTaskIdBytes() {
      Object ref = this.byParentTaskId_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.byParentTaskId_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasOBSOLETEOnlyUiSampling() {
      return (this.bitField0_ & 128) != 0;
   }

   public boolean getOBSOLETEOnlyUiSampling() {
      return this.oBSOLETEOnlyUiSampling_;
   }

   public final boolean isInitialized() {
      // No field checks are done here, so the first call stores 1 and every later call returns the
      // cached true.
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
    * Writes present singular fields and all list elements in field-number order, then appends the
    * unknown fields, so unknown values read earlier end up after the known ones.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         output.writeInt32(1, this.taskCountLimit_);
      }

      if ((this.bitField0_ & 2) != 0) {
         output.writeBool(2, this.onlyProcessing_);
      }

      // Each id gets its own field 3 entry; an empty list writes nothing.
      for(int i = 0; i < this.taskId_.size(); ++i) {
         GeneratedMessageV3.writeString(output, 3, this.taskId_.getRaw(i));
      }

      if ((this.bitField0_ & 4) != 0) {
         output.writeEnum(4, this.taskType_);
      }

      if ((this.bitField0_ & 8) != 0) {
         output.writeBool(5, this.oldestTasksFirst_);
      }

      if ((this.bitField0_ & 16) != 0) {
         output.writeBool(6, this.onlyRootTasks_);
      }

      if ((this.bitField0_ & 32) != 0) {
         GeneratedMessageV3.writeString(output, 7, this.startAtKey_);
      }

      // States are written one tag per value, not packed, even when they were read in packed form.
      for(int i = 0; i < this.taskState_.size(); ++i) {
         output.writeEnum(8, (Integer)this.taskState_.get(i));
      }

      if ((this.bitField0_ & 64) != 0) {
         GeneratedMessageV3.writeString(output, 9, this.byParentTaskId_);
      }

      if ((this.bitField0_ & 128) != 0) {
         output.writeBool(10, this.oBSOLETEOnlyUiSampling_);
      }

      this.unknownFields.writeTo(output);
   }

   public int getSerializedSize() {
      // Cached in memoizedSize, where -1 means not yet computed; the total must match exactly what
      // writeTo emits.
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += CodedOutputStream.computeInt32Size(1, this.taskCountLimit_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += CodedOutputStream.computeBoolSize(2, this.onlyProcessing_);
         }

         int dataSize = 0;

         for(int i = 0; i < this.taskId_.size(); ++i) {
            dataSize += computeStringSizeNoTag(this.taskId_.getRaw(i));
         }

         // Repeated strings count payload plus one tag byte each: ids "ab" and "c" give
         // (1+2)+(1+1)=5 bytes of data plus 2 tag bytes, 7 in all.
         size = size + dataSize + 1 * this.getTaskIdList().size();
         if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeEnumSize(4, this.taskType_);
         }

         if ((this.bitField0_ & 8) != 0) {
            size += CodedOutputStream.computeBoolSize(5, this.oldestTasksFirst_);
         }

         if ((this.bitField0_ & 16) != 0) {
            size += CodedOutputStream.computeBoolSize(6, this.onlyRootTasks_);
         }

         if ((this.bitField0_ & 32) != 0) {
            size += GeneratedMessageV3.computeStringSize(7, this.startAtKey_);
         }

         dataSize = 0;

         for(int i = 0; i < this.taskState_.size(); ++i) {
            dataSize += CodedOutputStream.computeEnumSizeNoTag((Integer)this.taskState_.get(i));
         }

         // One tag byte per state value matches the unpacked form that writeTo uses; field 8 with
         // wire type 0 encodes as the single byte 64.
         size = size + dataSize + 1 * this.taskState_.size();
         if ((this.bitField0_ & 64) != 0) {
            size += GeneratedMessageV3.computeStringSize(9, this.byParentTaskId_);
         }

         if ((this.bitField0_ & 128) != 0) {
            size += CodedOutputStream.computeBoolSize(10, this.oBSOLETEOnlyUiSampling_);
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Compares presence first and values only for present fields, so values held by unset fields
    * are ignored; the task type and states are compared as raw ints, and unknown fields must match
    * too.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$GetTaskListRequest)) {
         // Objects of other types fall back to the base class comparison.
         return super.equals(obj);
      } else {
         MGMTAPI$GetTaskListRequest other = (MGMTAPI$GetTaskListRequest)obj;
         if (this.hasTaskCountLimit() != other.hasTaskCountLimit()) {
            return false;
         } else if (this.hasTaskCountLimit() && this.getTaskCountLimit() != other.getTaskCountLimit()) {
            return false;
         } else if (this.hasOnlyProcessing() != other.hasOnlyProcessing()) {
            return false;
         } else if (this.hasOnlyProcessing() && this.getOnlyProcessing() != other.getOnlyProcessing()) {
            return false;
         } else if (!this.getTaskIdList().equals(other.getTaskIdList())) {
            return false;
         } else if (this.hasTaskType() != other.hasTaskType()) {
            return false;
         } else if (this.hasTaskType() && this.taskType_ != other.taskType_) {
            return false;
         } else if (this.hasOldestTasksFirst() != other.hasOldestTasksFirst()) {
            return false;
         } else if (this.hasOldestTasksFirst() && this.getOldestTasksFirst() != other.getOldestTasksFirst()) {
            return false;
         } else if (this.hasOnlyRootTasks() != other.hasOnlyRootTasks()) {
            return false;
         } else if (this.hasOnlyRootTasks() && this.getOnlyRootTasks() != other.getOnlyRootTasks()) {
            return false;
         } else if (this.hasStartAtKey() != other.hasStartAtKey()) {
            return false;
         } else if (this.hasStartAtKey() && !this.getStartAtKey().equals(other.getStartAtKey())) {
            return false;
         } else if (!this.taskState_.equals(other.taskState_)) {
            return false;
         } else if (this.hasByParentTaskId() != other.hasByParentTaskId()) {
            return false;
         } else if (this.hasByParentTaskId() && !this.getByParentTaskId().equals(other.getByParentTaskId())) {
            return false;
         } else if (this.hasOBSOLETEOnlyUiSampling() != other.hasOBSOLETEOnlyUiSampling()) {
            return false;
         } else if (this.hasOBSOLETEOnlyUiSampling() && this.getOBSOLETEOnlyUiSampling() != other.getOBSOLETEOnlyUiSampling()) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   public int hashCode() {
      // Cached in memoizedHashCode, where 0 means not computed. Each present field mixes in its
      // number and value: with only taskCountLimit 5 set, hash becomes 41*19 plus the descriptor
      // hash, then 37*hash+1, then 53*hash+5, then 29*hash plus the unknown fields' hash.
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 19;
         hash = 41 * hash + getDescriptor().hashCode();
         if (this.hasTaskCountLimit()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getTaskCountLimit();
         }

         if (this.hasOnlyProcessing()) {
            hash = 37 * hash + 2;
            hash = 53 * hash + Internal.hashBoolean(this.getOnlyProcessing());
         }

         // Repeated fields contribute only when non-empty, so empty lists hash like absent ones,
         // in line with equals.
         if (this.getTaskIdCount() > 0) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getTaskIdList().hashCode();
         }

         if (this.hasTaskType()) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.taskType_;
         }

         if (this.hasOldestTasksFirst()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + Internal.hashBoolean(this.getOldestTasksFirst());
         }

         if (this.hasOnlyRootTasks()) {
            hash = 37 * hash + 6;
            hash = 53 * hash + Internal.hashBoolean(this.getOnlyRootTasks());
         }

         if (this.hasStartAtKey()) {
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getStartAtKey().hashCode();
         }

         if (this.getTaskStateCount() > 0) {
            hash = 37 * hash + 8;
            hash = 53 * hash + this.taskState_.hashCode();
         }

         if (this.hasByParentTaskId()) {
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getByParentTaskId().hashCode();
         }

         if (this.hasOBSOLETEOnlyUiSampling()) {
            hash = 37 * hash + 10;
            hash = 53 * hash + Internal.hashBoolean(this.getOBSOLETEOnlyUiSampling());
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * Each byte-source overload delegates to PARSER; the stream overloads go through
    * parseWithIOException so that read failures surface as IOException.
    */
   public static MGMTAPI$GetTaskListRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetTaskListRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetTaskListRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetTaskListRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetTaskListRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetTaskListRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetTaskListRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(InputStream input) throws IOException {
      return (MGMTAPI$GetTaskListRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$GetTaskListRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix first, so several messages can be read one after another from
    * the same stream.
    */
   public static MGMTAPI$GetTaskListRequest parseDelimitedFrom(InputStream input) throws IOException {
      return (MGMTAPI$GetTaskListRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$GetTaskListRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$GetTaskListRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$GetTaskListRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$GetTaskListRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$GetTaskListRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$GetTaskListRequest$Builder newBuilderForType() {
      return newBuilder();
   }

   public static MGMTAPI$GetTaskListRequest$Builder newBuilder() {
      // Starts a Builder from the default instance, so it begins with all defaults and no presence
      // bits.
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$GetTaskListRequest$Builder newBuilder(MGMTAPI$GetTaskListRequest prototype) {
      // Copies the prototype's fields into a fresh builder through mergeFrom.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public MGMTAPI$GetTaskListRequest$Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a plain new Builder without the
      // merge.
      return this == DEFAULT_INSTANCE ? new MGMTAPI$GetTaskListRequest$Builder() : (new MGMTAPI$GetTaskListRequest$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$GetTaskListRequest$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      // Builder tied to a parent, so changes can be reported to an enclosing builder.
      MGMTAPI$GetTaskListRequest$Builder builder = new MGMTAPI$GetTaskListRequest$Builder(parent);
      return builder;
   }

   public static MGMTAPI$GetTaskListRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$GetTaskListRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   static {
      // Assigned after DEFAULT_INSTANCE and PARSER are created, since Java runs static
      // initializers in textual order; the private constructor does not use the converter, so the
      // default instance is unaffected.
      taskState_converter_ = new TaskStateConverter();
   }
}
