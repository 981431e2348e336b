/*
 * Holds a request with two optional text fields, volume UUID and task ID, and an optional enum
 * field, format, and converts it to and from the Protocol Buffers wire format. Parsing goes
 * through PARSER and the static parseFrom overloads into the private stream constructor. That
 * constructor fills the fields and records which ones were present in bitField0_. The string
 * fields hold either a String or a ByteString, and the getters swap between the two forms lazily.
 * writeTo and getSerializedSize emit only fields whose presence bit is set, then any unknown
 * fields kept from parsing.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MGMTAPI$GetAnalyzeReportsRequest extends GeneratedMessageV3 implements MGMTAPI$GetAnalyzeReportsRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits are 1 for volume UUID, 2 for task ID and 4 for format. The has-methods,
    * writeTo, getSerializedSize, equals and hashCode test these bits, not the field values.
    */
   int bitField0_;
   public static final int VOLUME_UUID_FIELD_NUMBER = 1;
   /**
    * Holds either a String or a ByteString; it is volatile because the getters replace it with the
    * other form after a read.
    */
   volatile Object volumeUuid_;
   public static final int TASK_ID_FIELD_NUMBER = 2;
   volatile Object taskId_;
   public static final int FORMAT_FIELD_NUMBER = 3;
   /**
    * Raw enum number stored as an int. Parsing stores only numbers that Format.valueOf recognises;
    * unrecognised numbers go to the unknown fields instead.
    */
   int format_;
   /**
    * Cached result of isInitialized: -1 means not yet computed and 1 means true.
    */
   private byte memoizedIsInitialized = (byte)-1;
   private static final MGMTAPI$GetAnalyzeReportsRequest DEFAULT_INSTANCE = new MGMTAPI$GetAnalyzeReportsRequest();
   /**
    * Shared parser behind every static parseFrom overload; parsePartialFrom returns the message
    * without an initialization check.
    */
   public static final Parser<MGMTAPI$GetAnalyzeReportsRequest> PARSER = new AbstractParser<MGMTAPI$GetAnalyzeReportsRequest>() {
      public MGMTAPI$GetAnalyzeReportsRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new MGMTAPI$GetAnalyzeReportsRequest(input, extensionRegistry);
      }
   };

   MGMTAPI$GetAnalyzeReportsRequest(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
   }

   /**
    * The defaults are empty strings and format 1 with no presence bits set, so every has-method
    * reports false on the default instance.
    */
   private MGMTAPI$GetAnalyzeReportsRequest() {
      this.volumeUuid_ = "";
      this.taskId_ = "";
      this.format_ = 1;
   }

   protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new MGMTAPI$GetAnalyzeReportsRequest();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Reads tag after tag until it reaches tag 0, which marks the end of input, or until
    * parseUnknownField returns false.
    */
   MGMTAPI$GetAnalyzeReportsRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
         throw new NullPointerException();
      } else {
         int mutable_bitField0_ = 0;
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               // A tag is the field number times 8 plus the wire type. Field 1 as length-delimited
               // gives 1*8+2 = 10, field 2 gives 18, and field 3 as varint gives 3*8+0 = 24.
               int tag = input.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               case 10: {
                  // Raw bytes are stored without a UTF-8 check; getVolumeUuid decodes them later.
                  ByteString bs = input.readBytes();
                  this.bitField0_ |= 1;
                  this.volumeUuid_ = bs;
                  break;
               }
               case 18: {
                  ByteString bs = input.readBytes();
                  this.bitField0_ |= 2;
                  this.taskId_ = bs;
                  break;
               }
               case 24:
                  int rawValue = input.readEnum();
                  MGMTAPI$GetAnalyzeReportsRequest$Format value = MGMTAPI$GetAnalyzeReportsRequest$Format.valueOf(rawValue);
                  // Unrecognized enum values are preserved as unknown fields
                  if (value == null) {
                     unknownFields.mergeVarintField(3, rawValue);
                  } else {
                     // The presence bit is set only for a recognised number, so hasFormat stays
                     // false when the value went to the unknown fields.
                     this.bitField0_ |= 4;
                     this.format_ = rawValue;
                  }
                  break;
               default:
                  // Fields with any other number are kept in unknownFields so that writeTo emits
                  // them again.
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so a caller such as a builder's mergeFrom can
            // still merge what was read before the failure.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // Runs on both success and failure, so the unfinished message also carries the unknown
            // fields read so far.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsRequest_descriptor;
   }

   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$GetAnalyzeReportsRequest.class, MGMTAPI$GetAnalyzeReportsRequest$Builder.class);
   }

   public boolean hasVolumeUuid() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Decodes stored bytes and caches the String only when the bytes are valid UTF-8. Invalid bytes
    * stay as a ByteString and are decoded again on every call.
    */
   public String getVolumeUuid() {
      Object ref = this.volumeUuid_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.volumeUuid_ = s;
         }

         return s;
      }
   }

   /**
    * Encodes the String once and caches the bytes, so later calls return the same ByteString
    * without encoding again.
    */
   public ByteString getVolumeUuidBytes() {
      Object ref = this.volumeUuid_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.volumeUuid_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasTaskId() {
      return (this.bitField0_ & 2) != 0;
   }

   /**
    * Uses the same lazy decoding and caching rule as getVolumeUuid.
    */
   public String getTaskId() {
      Object ref = this.taskId_;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.taskId_ = s;
         }

         return s;
      }
   }

   public ByteString getTaskIdBytes() {
      Object ref = this.taskId_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.taskId_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   public boolean hasFormat() {
      return (this.bitField0_ & 4) != 0;
   }

   /**
    * Returns HTML whenever valueOf finds no constant for format_. Check hasFormat to tell a set
    * field from an absent one, because this getter returns a value either way.
    */
   public MGMTAPI$GetAnalyzeReportsRequest$Format getFormat() {
      MGMTAPI$GetAnalyzeReportsRequest$Format result = MGMTAPI$GetAnalyzeReportsRequest$Format.valueOf(this.format_);
      return result == null ? MGMTAPI$GetAnalyzeReportsRequest$Format.HTML : result;
   }

   /**
    * No fields are required, so the first call caches 1 and returns true.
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
    * Writes fields in field-number order, each only when its presence bit is set, then appends the
    * unknown fields. A string set to empty is still written; an absent one is not.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
         GeneratedMessageV3.writeString(output, 1, this.volumeUuid_);
      }

      if ((this.bitField0_ & 2) != 0) {
         GeneratedMessageV3.writeString(output, 2, this.taskId_);
      }

      if ((this.bitField0_ & 4) != 0) {
         output.writeEnum(3, this.format_);
      }

      this.unknownFields.writeTo(output);
   }

   /**
    * Cached in memoizedSize, where -1 means not yet computed. Swapping a string between its String
    * and ByteString forms does not change its encoded size, so the cached value stays correct.
    */
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0_ & 1) != 0) {
            size += GeneratedMessageV3.computeStringSize(1, this.volumeUuid_);
         }

         if ((this.bitField0_ & 2) != 0) {
            size += GeneratedMessageV3.computeStringSize(2, this.taskId_);
         }

         if ((this.bitField0_ & 4) != 0) {
            size += CodedOutputStream.computeEnumSize(3, this.format_);
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Equal when the same fields are present with equal values and the unknown fields match. Format
    * is compared as its raw number, and an object of another type is passed to the superclass
    * comparison.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$GetAnalyzeReportsRequest)) {
         return super.equals(obj);
      } else {
         MGMTAPI$GetAnalyzeReportsRequest other = (MGMTAPI$GetAnalyzeReportsRequest)obj;
         if (this.hasVolumeUuid() != other.hasVolumeUuid()) {
            return false;
         } else if (this.hasVolumeUuid() && !this.getVolumeUuid().equals(other.getVolumeUuid())) {
            return false;
         } else if (this.hasTaskId() != other.hasTaskId()) {
            return false;
         } else if (this.hasTaskId() && !this.getTaskId().equals(other.getTaskId())) {
            return false;
         } else if (this.hasFormat() != other.hasFormat()) {
            return false;
         } else if (this.hasFormat() && this.format_ != other.format_) {
            return false;
         } else {
            return this.unknownFields.equals(other.unknownFields);
         }
      }
   }

   /**
    * Cached in memoizedHashCode, where 0 means not computed. Starts at 19, mixes in the
    * descriptor, then each present field's number and value, then the unknown fields, covering the
    * same fields that equals compares.
    */
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 19;
         hash = 41 * hash + getDescriptor().hashCode();
         if (this.hasVolumeUuid()) {
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getVolumeUuid().hashCode();
         }

         if (this.hasTaskId()) {
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getTaskId().hashCode();
         }

         if (this.hasFormat()) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.format_;
         }

         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * Each parseFrom overload delegates to PARSER. The stream-based forms go through
    * parseWithIOException and therefore declare IOException.
    */
   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetAnalyzeReportsRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetAnalyzeReportsRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetAnalyzeReportsRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetAnalyzeReportsRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetAnalyzeReportsRequest)PARSER.parseFrom(data);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (MGMTAPI$GetAnalyzeReportsRequest)PARSER.parseFrom(data, extensionRegistry);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(InputStream input) throws IOException {
      return (MGMTAPI$GetAnalyzeReportsRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$GetAnalyzeReportsRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a length prefix before the message, so several messages can follow one another on a
    * single stream.
    */
   public static MGMTAPI$GetAnalyzeReportsRequest parseDelimitedFrom(InputStream input) throws IOException {
      return (MGMTAPI$GetAnalyzeReportsRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$GetAnalyzeReportsRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$GetAnalyzeReportsRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$GetAnalyzeReportsRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (MGMTAPI$GetAnalyzeReportsRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   public MGMTAPI$GetAnalyzeReportsRequest$Builder newBuilderForType() {
      return newBuilder();
   }

   /**
    * Starts from the default instance, whose toBuilder returns an empty builder without merging
    * anything.
    */
   public static MGMTAPI$GetAnalyzeReportsRequest$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$GetAnalyzeReportsRequest$Builder newBuilder(MGMTAPI$GetAnalyzeReportsRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   /**
    * The default instance has nothing to copy, so it skips mergeFrom; any other message is merged
    * into a fresh builder.
    */
   public MGMTAPI$GetAnalyzeReportsRequest$Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new MGMTAPI$GetAnalyzeReportsRequest$Builder() : (new MGMTAPI$GetAnalyzeReportsRequest$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$GetAnalyzeReportsRequest$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      MGMTAPI$GetAnalyzeReportsRequest$Builder builder = new MGMTAPI$GetAnalyzeReportsRequest$Builder(parent);
      return builder;
   }

   public static MGMTAPI$GetAnalyzeReportsRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser<MGMTAPI$GetAnalyzeReportsRequest> parser() {
      return PARSER;
   }

   public Parser<MGMTAPI$GetAnalyzeReportsRequest> getParserForType() {
      return PARSER;
   }

   public MGMTAPI$GetAnalyzeReportsRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
