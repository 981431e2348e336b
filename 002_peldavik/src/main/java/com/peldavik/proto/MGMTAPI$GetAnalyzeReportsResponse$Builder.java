/*
 * Mutable builder for the response message, whose single optional field holds report text. Setters
 * store a String or ByteString and set bit 1 in bitField0_. buildPartial copies the value and the
 * presence bit into a new message, and build adds an initialization check on top of it. Merging
 * copies the field only when the source marks it present. Stream merging parses a whole message
 * first and then merges it, including a partial one left by a parse error.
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

public final class MGMTAPI$GetAnalyzeReportsResponse$Builder extends GeneratedMessageV3.Builder<MGMTAPI$GetAnalyzeReportsResponse$Builder> implements MGMTAPI$GetAnalyzeReportsResponseOrBuilder {
   /**
    * Bit 1 records whether reportString was set. clear and clearReportString reset it with &= -2,
    * which keeps every bit except the lowest.
    */
   private int bitField0_;
   /**
    * Holds a String or a ByteString; the getters replace it with whichever form they return.
    */
   private Object reportString_;

   public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsResponse_descriptor;
   }

   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$GetAnalyzeReportsResponse.class, MGMTAPI$GetAnalyzeReportsResponse$Builder.class);
   }

   MGMTAPI$GetAnalyzeReportsResponse$Builder() {
      this.reportString_ = "";
      this.maybeForceBuilderInitialization();
   }

   MGMTAPI$GetAnalyzeReportsResponse$Builder(Object parent) {
      super(GeneratedAccess.parent(parent));
      this.reportString_ = "";
      this.maybeForceBuilderInitialization();
   }

   private void maybeForceBuilderInitialization() {
      if (MGMTAPI$GetAnalyzeReportsResponse.alwaysUseFieldBuilders) {
      }

   }

   /**
    * After super.clear() resets the inherited state, this restores the empty text and clears the
    * presence bit, matching a newly made builder.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder clear() {
      super.clear();
      this.reportString_ = "";
      this.bitField0_ &= -2;
      return this;
   }

   public Descriptors.Descriptor getDescriptorForType() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsResponse_descriptor;
   }

   public MGMTAPI$GetAnalyzeReportsResponse getDefaultInstanceForType() {
      return MGMTAPI$GetAnalyzeReportsResponse.getDefaultInstance();
   }

   /**
    * Throws when the built message reports itself uninitialized; otherwise the result is the same
    * as buildPartial.
    */
   public MGMTAPI$GetAnalyzeReportsResponse build() {
      MGMTAPI$GetAnalyzeReportsResponse result = this.buildPartial();
      if (!result.isInitialized()) {
         throw newUninitializedMessageException(result);
      } else {
         return result;
      }
   }

   /**
    * The value is copied whether or not it is present, but the presence bit is passed on only when
    * set. An unset field therefore keeps its empty default, and hasReportString is false on the
    * result. The message and the builder share the same stored String or ByteString object.
    */
   public MGMTAPI$GetAnalyzeReportsResponse buildPartial() {
      MGMTAPI$GetAnalyzeReportsResponse result = new MGMTAPI$GetAnalyzeReportsResponse(this);
      int from_bitField0_ = this.bitField0_;
      int to_bitField0_ = 0;
      if ((from_bitField0_ & 1) != 0) {
         to_bitField0_ |= 1;
      }

      result.reportString_ = this.reportString_;
      result.bitField0_ = to_bitField0_;
      this.onBuilt();
      return result;
   }

   public MGMTAPI$GetAnalyzeReportsResponse$Builder clone() {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.clone();
   }

   public MGMTAPI$GetAnalyzeReportsResponse$Builder setField(Descriptors.FieldDescriptor field, Object value) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.setField(field, value);
   }

   public MGMTAPI$GetAnalyzeReportsResponse$Builder clearField(Descriptors.FieldDescriptor field) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.clearField(field);
   }

   public MGMTAPI$GetAnalyzeReportsResponse$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.clearOneof(oneof);
   }

   public MGMTAPI$GetAnalyzeReportsResponse$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.setRepeatedField(field, index, value);
   }

   public MGMTAPI$GetAnalyzeReportsResponse$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.addRepeatedField(field, value);
   }

   /**
    * Messages of the same type take the typed overload below; any other message is merged by field
    * descriptor in the superclass.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder mergeFrom(Message other) {
      if (other instanceof MGMTAPI$GetAnalyzeReportsResponse) {
         return this.mergeFrom((MGMTAPI$GetAnalyzeReportsResponse)other);
      } else {
         super.mergeFrom(other);
         return this;
      }
   }

   /**
    * Merging the default instance is skipped because it would change nothing. A present report
    * string replaces this builder's value rather than being appended; unknown fields are merged.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder mergeFrom(MGMTAPI$GetAnalyzeReportsResponse other) {
      if (other == MGMTAPI$GetAnalyzeReportsResponse.getDefaultInstance()) {
         return this;
      } else {
         if (other.hasReportString()) {
            this.bitField0_ |= 1;
            this.reportString_ = other.reportString_;
            this.onChanged();
         }

         this.mergeUnknownFields(other.getUnknownFields());
         this.onChanged();
         return this;
      }
   }

   public final boolean isInitialized() {
      return true;
   }

   /**
    * If parsing fails partway, the finally block still merges the partial message taken from the
    * exception before the error is rethrown. Fields read before the failure therefore remain in
    * this builder, and unwrapIOException rethrows the underlying I/O error when there was one.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      MGMTAPI$GetAnalyzeReportsResponse parsedMessage = null;

      try {
         parsedMessage = (MGMTAPI$GetAnalyzeReportsResponse)MGMTAPI$GetAnalyzeReportsResponse.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
         parsedMessage = (MGMTAPI$GetAnalyzeReportsResponse)e.getUnfinishedMessage();
         throw e.unwrapIOException();
      } finally {
         if (parsedMessage != null) {
            this.mergeFrom(parsedMessage);
         }

      }

      return this;
   }

   public boolean hasReportString() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Decodes stored bytes and caches the String only when the bytes are valid UTF-8; invalid bytes
    * are decoded again on each call.
    */
   public String getReportString() {
      Object ref = this.reportString_;
      if (!(ref instanceof String)) {
         ByteString bs = (ByteString)ref;
         String s = bs.toStringUtf8();
         if (bs.isValidUtf8()) {
            this.reportString_ = s;
         }

         return s;
      } else {
         return (String)ref;
      }
   }

   /**
    * Encodes and caches the UTF-8 bytes, so repeated calls return the same ByteString.
    */
   public ByteString getReportStringBytes() {
      Object ref = this.reportString_;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String)ref);
         this.reportString_ = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * Null is rejected. An empty string is accepted and still marks the field present.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder setReportString(String value) {
      if (value == null) {
         throw new NullPointerException();
      } else {
         this.bitField0_ |= 1;
         this.reportString_ = value;
         this.onChanged();
         return this;
      }
   }

   /**
    * Restores the default instance's value and clears the presence bit, so hasReportString returns
    * false.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder clearReportString() {
      this.bitField0_ &= -2;
      this.reportString_ = MGMTAPI$GetAnalyzeReportsResponse.getDefaultInstance().getReportString();
      this.onChanged();
      return this;
   }

   /**
    * Stores the bytes without a UTF-8 check; getReportString decodes them later.
    */
   public MGMTAPI$GetAnalyzeReportsResponse$Builder setReportStringBytes(ByteString value) {
      if (value == null) {
         throw new NullPointerException();
      } else {
         this.bitField0_ |= 1;
         this.reportString_ = value;
         this.onChanged();
         return this;
      }
   }

   public final MGMTAPI$GetAnalyzeReportsResponse$Builder setUnknownFields(UnknownFieldSet unknownFields) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.setUnknownFields(unknownFields);
   }

   public final MGMTAPI$GetAnalyzeReportsResponse$Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
      return (MGMTAPI$GetAnalyzeReportsResponse$Builder)super.mergeUnknownFields(unknownFields);
   }
}
