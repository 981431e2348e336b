/*
 * Mutable builder for a request that carries a name string and a nested certificate-authority
 * message, each tracked by a presence bit in bitField0_. Setters, merges and parsing fill the
 * builder, and buildPartial copies its state into a new request. The nested value lives in one of
 * two places: the plain certificateAuthority_ field, or a SingleFieldBuilderV3 created on demand.
 * Once that field builder exists, every read and write of the nested value goes through it.
 * Merging a whole request overwrites the name but merges the nested message field by field.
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

public final class MGMTAPI$AddCaRequest$Builder extends GeneratedMessageV3.Builder<MGMTAPI$AddCaRequest$Builder> implements MGMTAPI$AddCaRequestOrBuilder {
   /**
    * Presence bits: bit 1 (value 1) for name and bit 2 (value 2) for certificate authority. The
    * masks -2 and -3 clear those bits.
    */
   private int bitField0_;
   /**
    * Holds either a String or a ByteString, converted lazily in whichever direction the last
    * getter asked for.
    */
   private Object name_ = "";
   /**
    * Used only while certificateAuthorityBuilder_ is null. Once the field builder exists, this is
    * set to null and is no longer read.
    */
   private MGMTAPI$CertificateAuthority certificateAuthority_;
   private SingleFieldBuilderV3 certificateAuthorityBuilder_;

   public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_AddCaRequest_descriptor;
   }

   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_AddCaRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$AddCaRequest.class, MGMTAPI$AddCaRequest$Builder.class);
   }

   MGMTAPI$AddCaRequest$Builder() {
      this.maybeForceBuilderInitialization();
   }

   /**
    * Builder attached to a parent, so changes here can be reported to the enclosing builder.
    */
   MGMTAPI$AddCaRequest$Builder(Object parent) {
      super(GeneratedAccess.parent(parent));
      this.maybeForceBuilderInitialization();
   }

   private void maybeForceBuilderInitialization() {
      // When the message class forces field builders, the nested builder is created eagerly
      // instead of on first use.
      if (MGMTAPI$AddCaRequest.alwaysUseFieldBuilders) {
         this.getCertificateAuthorityFieldBuilder();
      }

   }

   /**
    * Resets both fields and their presence bits. If a nested field builder exists, it is cleared
    * in place rather than discarded.
    */
   public MGMTAPI$AddCaRequest$Builder clear() {
      super.clear();
      this.name_ = "";
      this.bitField0_ &= -2;
      if (this.certificateAuthorityBuilder_ == null) {
         this.certificateAuthority_ = null;
      } else {
         this.certificateAuthorityBuilder_.clear();
      }

      this.bitField0_ &= -3;
      return this;
   }

   public Descriptors.Descriptor getDescriptorForType() {
      return MGMTAPI.internal_static_peldavik_json_AddCaRequest_descriptor;
   }

   public MGMTAPI$AddCaRequest getDefaultInstanceForType() {
      return MGMTAPI$AddCaRequest.getDefaultInstance();
   }

   public MGMTAPI$AddCaRequest build() {
      MGMTAPI$AddCaRequest result = this.buildPartial();
      // The builder's own isInitialized always returns true, but the check here is made on the
      // built result.
      if (!result.isInitialized()) {
         throw newUninitializedMessageException(result);
      } else {
         return result;
      }
   }

   public MGMTAPI$AddCaRequest buildPartial() {
      MGMTAPI$AddCaRequest result = new MGMTAPI$AddCaRequest(this);
      int fromBits = this.bitField0_;
      int toBits = 0;
      if ((fromBits & 1) != 0) {
         toBits |= 1;
      }

      // The name is copied even when its bit is unset, so the result holds either the default or
      // the last value set.
      result.name_ = this.name_;
      // The nested message is copied only when marked present. If a field builder exists, its
      // current content is built into an immutable value.
      if ((fromBits & 2) != 0) {
         if (this.certificateAuthorityBuilder_ == null) {
            result.certificateAuthority_ = this.certificateAuthority_;
         } else {
            result.certificateAuthority_ = (MGMTAPI$CertificateAuthority)this.certificateAuthorityBuilder_.build();
         }

         toBits |= 2;
      }

      result.bitField0_ = toBits;
      // Tells the base builder that a message has been produced from the current state.
      this.onBuilt();
      return result;
   }

   public MGMTAPI$AddCaRequest$Builder clone() {
      return (MGMTAPI$AddCaRequest$Builder)super.clone();
   }

   public MGMTAPI$AddCaRequest$Builder setField(Descriptors.FieldDescriptor field, Object value) {
      return (MGMTAPI$AddCaRequest$Builder)super.setField(field, value);
   }

   public MGMTAPI$AddCaRequest$Builder clearField(Descriptors.FieldDescriptor field) {
      return (MGMTAPI$AddCaRequest$Builder)super.clearField(field);
   }

   public MGMTAPI$AddCaRequest$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return (MGMTAPI$AddCaRequest$Builder)super.clearOneof(oneof);
   }

   public MGMTAPI$AddCaRequest$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
      return (MGMTAPI$AddCaRequest$Builder)super.setRepeatedField(field, index, value);
   }

   public MGMTAPI$AddCaRequest$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
      return (MGMTAPI$AddCaRequest$Builder)super.addRepeatedField(field, value);
   }

   /**
    * Requests of the same type take the typed merge below. Any other message is merged by the
    * superclass.
    */
   public MGMTAPI$AddCaRequest$Builder mergeFrom(Message other) {
      if (other instanceof MGMTAPI$AddCaRequest) {
         return this.mergeFrom((MGMTAPI$AddCaRequest)other);
      } else {
         super.mergeFrom(other);
         return this;
      }
   }

   public MGMTAPI$AddCaRequest$Builder mergeFrom(MGMTAPI$AddCaRequest other) {
      // Merging the default instance would change nothing, so it returns early without calling
      // onChanged.
      if (other == MGMTAPI$AddCaRequest.getDefaultInstance()) {
         return this;
      } else {
         // A present name in other replaces this builder's name; an absent one leaves it as is.
         if (other.hasName()) {
            this.bitField0_ |= 1;
            this.name_ = other.name_;
            this.onChanged();
         }

         if (other.hasCertificateAuthority()) {
            // The nested message is merged rather than replaced, so fields set only on this side
            // survive.
            this.mergeCertificateAuthority(other.getCertificateAuthority());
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
    * Parses a request from the stream and merges it in. If parsing fails partway, the finally
    * block still merges whatever was read before the exception propagates.
    */
   public MGMTAPI$AddCaRequest$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) {
      try {
         MGMTAPI$AddCaRequest parsed = null;

         try {
            parsed = (MGMTAPI$AddCaRequest)MGMTAPI$AddCaRequest.PARSER.parsePartialFrom(input, registry);
         } catch (InvalidProtocolBufferException e) {
            parsed = (MGMTAPI$AddCaRequest)e.getUnfinishedMessage();
            // If the parse failure was caused by an IOException, that underlying exception is
            // thrown instead of the protocol wrapper.
            throw e.unwrapIOException();
         } finally {
            if (parsed != null) {
               this.mergeFrom(parsed);
            }

         }

         return this;
      } catch (Throwable t) {
         // Passes any throwable on unchanged, including checked ones, even though this method
         // declares none.
         throw rethrow(t);
      }
   }

   public boolean hasName() {
      return (this.bitField0_ & 1) != 0;
   }

   /**
    * Decodes a stored ByteString and caches the String only when the bytes are valid UTF-8.
    * Invalid input keeps its original bytes and is decoded again on every call.
    */
   public String getName() {
      Object ref = this.name_;
      if (!(ref instanceof String)) {
         ByteString bytes = (ByteString)ref;
         String str = bytes.toStringUtf8();
         if (bytes.isValidUtf8()) {
            this.name_ = str;
         }

         return str;
      } else {
         return (String)ref;
      }
   }

   /**
    * Encodes a stored String once and keeps the ByteString, so repeated calls reuse the same
    * bytes.
    */
   public ByteString getNameBytes() {
      Object ref = this.name_;
      if (ref instanceof String) {
         ByteString bytes = ByteString.copyFromUtf8((String)ref);
         this.name_ = bytes;
         return bytes;
      } else {
         return (ByteString)ref;
      }
   }

   public MGMTAPI$AddCaRequest$Builder setName(String value) {
      if (value == null) {
         throw new NullPointerException();
      } else {
         this.bitField0_ |= 1;
         this.name_ = value;
         this.onChanged();
         return this;
      }
   }

   public MGMTAPI$AddCaRequest$Builder clearName() {
      this.bitField0_ &= -2;
      // Restores the default instance's name and clears the presence bit, so hasName turns false.
      this.name_ = MGMTAPI$AddCaRequest.getDefaultInstance().getName();
      this.onChanged();
      return this;
   }

   public MGMTAPI$AddCaRequest$Builder setNameBytes(ByteString value) {
      if (value == null) {
         throw new NullPointerException();
      } else {
         this.bitField0_ |= 1;
         this.name_ = value;
         this.onChanged();
         return this;
      }
   }

   public boolean hasCertificateAuthority() {
      return (this.bitField0_ & 2) != 0;
   }

   /**
    * With no field builder and nothing set, this returns the default instance rather than null.
    */
   public MGMTAPI$CertificateAuthority getCertificateAuthority() {
      if (this.certificateAuthorityBuilder_ == null) {
         return this.certificateAuthority_ == null ? MGMTAPI$CertificateAuthority.getDefaultInstance() : this.certificateAuthority_;
      } else {
         return (MGMTAPI$CertificateAuthority)this.certificateAuthorityBuilder_.getMessage();
      }
   }

   public MGMTAPI$AddCaRequest$Builder setCertificateAuthority(MGMTAPI$CertificateAuthority value) {
      if (this.certificateAuthorityBuilder_ == null) {
         // Null is rejected here only in plain-field mode. In builder mode the value goes straight
         // to the field builder.
         if (value == null) {
            throw new NullPointerException();
         }

         this.certificateAuthority_ = value;
         this.onChanged();
      } else {
         this.certificateAuthorityBuilder_.setMessage(value);
      }

      this.bitField0_ |= 2;
      return this;
   }

   public MGMTAPI$AddCaRequest$Builder setCertificateAuthority(MGMTAPI$CertificateAuthority$Builder builderForValue) {
      if (this.certificateAuthorityBuilder_ == null) {
         // Stores a built copy, so later changes to builderForValue do not affect this request.
         // build() can throw if that builder's message is not initialized.
         this.certificateAuthority_ = builderForValue.build();
         this.onChanged();
      } else {
         this.certificateAuthorityBuilder_.setMessage(builderForValue.build());
      }

      this.bitField0_ |= 2;
      return this;
   }

   public MGMTAPI$AddCaRequest$Builder mergeCertificateAuthority(MGMTAPI$CertificateAuthority value) {
      if (this.certificateAuthorityBuilder_ == null) {
         // Merges field by field only when a non-default value is already present. For example, if
         // nothing is set yet, value is stored as is and the bit is set.
         if ((this.bitField0_ & 2) != 0 && this.certificateAuthority_ != null && this.certificateAuthority_ != MGMTAPI$CertificateAuthority.getDefaultInstance()) {
            this.certificateAuthority_ = MGMTAPI$CertificateAuthority.newBuilder(this.certificateAuthority_).mergeFrom(value).buildPartial();
         } else {
            this.certificateAuthority_ = value;
         }

         this.onChanged();
      } else {
         this.certificateAuthorityBuilder_.mergeFrom(value);
      }

      this.bitField0_ |= 2;
      return this;
   }

   public MGMTAPI$AddCaRequest$Builder clearCertificateAuthority() {
      if (this.certificateAuthorityBuilder_ == null) {
         this.certificateAuthority_ = null;
         this.onChanged();
      } else {
         this.certificateAuthorityBuilder_.clear();
      }

      this.bitField0_ &= -3;
      return this;
   }

   public MGMTAPI$CertificateAuthority$Builder getCertificateAuthorityBuilder() {
      // The presence bit is set before any edit is made, so a builder that is fetched but never
      // modified still yields a present, possibly empty, nested message.
      this.bitField0_ |= 2;
      this.onChanged();
      return (MGMTAPI$CertificateAuthority$Builder)this.getCertificateAuthorityFieldBuilder().getBuilder();
   }

   public MGMTAPI$CertificateAuthorityOrBuilder getCertificateAuthorityOrBuilder() {
      // Returns a read-only view: the live field builder's state in builder mode, otherwise the
      // stored message or the default.
      if (this.certificateAuthorityBuilder_ != null) {
         return (MGMTAPI$CertificateAuthorityOrBuilder)this.certificateAuthorityBuilder_.getMessageOrBuilder();
      } else {
         return this.certificateAuthority_ == null ? MGMTAPI$CertificateAuthority.getDefaultInstance() : this.certificateAuthority_;
      }
   }

   /**
    * Switches to builder mode. The field builder is seeded with the current value, or the default
    * instance if none is set, and certificateAuthority_ is set to null so there is only one copy.
    */
   private SingleFieldBuilderV3 getCertificateAuthorityFieldBuilder() {
      if (this.certificateAuthorityBuilder_ == null) {
         this.certificateAuthorityBuilder_ = new SingleFieldBuilderV3(this.getCertificateAuthority(), this.getParentForChildren(), this.isClean());
         this.certificateAuthority_ = null;
      }

      return this.certificateAuthorityBuilder_;
   }

   public final MGMTAPI$AddCaRequest$Builder setUnknownFields(UnknownFieldSet unknownFields) {
      return (MGMTAPI$AddCaRequest$Builder)super.setUnknownFields(unknownFields);
   }

   public final MGMTAPI$AddCaRequest$Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
      return (MGMTAPI$AddCaRequest$Builder)super.mergeUnknownFields(unknownFields);
   }

   // Rethrows any throwable without declaring it as a checked exception.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
