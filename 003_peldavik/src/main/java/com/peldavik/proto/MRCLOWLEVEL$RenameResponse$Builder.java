/*
 * Mutable builder that collects up to five optional values (a nested MRCLOWLEVEL$Stat, two longs,
 * a nested FILEDATAMODEL$FileStorageDescriptor and a boolean) and turns them into an immutable
 * MRCLOWLEVEL$RenameResponse. Each field's presence is a bit in bitField0_, set by setters, merges
 * and nested-builder access, and cleared by the clear methods. Each of the two message fields
 * lives either as a plain reference or inside a lazily created SingleFieldBuilderV3, never both at
 * once. Values arrive through setters, mergeFrom from another message, or mergeFrom from a parsed
 * stream, and leave through build or buildPartial, which copy only the fields whose bits are set.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

public final class MRCLOWLEVEL$RenameResponse$Builder extends GeneratedMessageV3.Builder<MRCLOWLEVEL$RenameResponse$Builder> implements MRCLOWLEVEL$RenameResponseOrBuilder {
   /**
    * Presence bits: 1 stat, 2 timestampRenameS, 4 targetFileId, 8 oBSOLETEFileStorageDescriptor,
    * 16 oBSOLETETargetLinkCountZero; a value of 0 or false still counts as present when its bit is
    * set.
    */
   private int bitField0_;
   /**
    * Holds the stat value only while statBuilder_ is null; getStatFieldBuilder moves the value
    * into the builder and nulls this reference.
    */
   private MRCLOWLEVEL$Stat stat_;
   private SingleFieldBuilderV3 statBuilder_;
   private long timestampRenameS_;
   private long targetFileId_;
   /**
    * Same split as stat_: used only until oBSOLETEFileStorageDescriptorBuilder_ is created, then
    * left null.
    */
   private FILEDATAMODEL$FileStorageDescriptor oBSOLETEFileStorageDescriptor_;
   private SingleFieldBuilderV3 oBSOLETEFileStorageDescriptorBuilder_;
   private boolean oBSOLETETargetLinkCountZero_;

   public static final Descriptors.Descriptor getDescriptor() {
      return MRCLOWLEVEL.internal_static_peldavik_pbrpc_RenameResponse_descriptor;
   }

   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MRCLOWLEVEL.internal_static_peldavik_pbrpc_RenameResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(MRCLOWLEVEL$RenameResponse.class, MRCLOWLEVEL$RenameResponse$Builder.class);
   }

   MRCLOWLEVEL$RenameResponse$Builder() {
      this.maybeForceBuilderInitialization();
   }

   /**
    * Builder that reports changes to a parent, used when this message is edited as a nested field
    * of another builder.
    */
   MRCLOWLEVEL$RenameResponse$Builder(Object parent) {
      super(GeneratedAccess.parent(parent));
      this.maybeForceBuilderInitialization();
   }

   private void maybeForceBuilderInitialization() {
      // With this flag set, both nested builders are created up front, so every later access goes
      // through the SingleFieldBuilderV3 branch.
      if (MRCLOWLEVEL$RenameResponse.alwaysUseFieldBuilders) {
         this.getStatFieldBuilder();
         this.getOBSOLETEFileStorageDescriptorFieldBuilder();
      }

   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder clear() {
      super.clear();
      if (this.statBuilder_ == null) {
         this.stat_ = null;
      } else {
         this.statBuilder_.clear();
      }

      // Each negative mask is the complement of one presence bit: -2 is ~1, -3 is ~2, -5 is ~4, -9
      // is ~8, -17 is ~16, e.g. 23 (bits 1,2,4,16) & -2 gives 22.
      this.bitField0_ &= -2;
      this.timestampRenameS_ = 0L;
      this.bitField0_ &= -3;
      this.targetFileId_ = 0L;
      this.bitField0_ &= -5;
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         this.oBSOLETEFileStorageDescriptor_ = null;
      } else {
         this.oBSOLETEFileStorageDescriptorBuilder_.clear();
      }

      this.bitField0_ &= -9;
      this.oBSOLETETargetLinkCountZero_ = false;
      this.bitField0_ &= -17;
      return this;
   }

   public Descriptors.Descriptor getDescriptorForType() {
      return MRCLOWLEVEL.internal_static_peldavik_pbrpc_RenameResponse_descriptor;
   }

   @Override
   public MRCLOWLEVEL$RenameResponse getDefaultInstanceForType() {
      return MRCLOWLEVEL$RenameResponse.getDefaultInstance();
   }

   @Override
   public MRCLOWLEVEL$RenameResponse build() {
      // Fails with an uninitialized-message exception when a required field inside the nested Stat
      // is missing; buildPartial skips that check.
      MRCLOWLEVEL$RenameResponse result = this.buildPartial();
      if (!result.isInitialized()) {
         throw newUninitializedMessageException(result);
      } else {
         return result;
      }
   }

   @Override
   public MRCLOWLEVEL$RenameResponse buildPartial() {
      // Copies each field only if its bit is set and rebuilds the result's bits from scratch, e.g.
      // builder bits 5 (stat and targetFileId) give the result bits 5 and leave timestampRenameS
      // at the message's default.
      MRCLOWLEVEL$RenameResponse result = new MRCLOWLEVEL$RenameResponse(this);
      int from_bitField0_ = this.bitField0_;
      int to_bitField0_ = 0;
      if ((from_bitField0_ & 1) != 0) {
         if (this.statBuilder_ == null) {
            result.stat_ = this.stat_;
         } else {
            // Building a nested builder freezes its current state into the result; later edits to
            // that builder do not reach this result.
            result.stat_ = (MRCLOWLEVEL$Stat)this.statBuilder_.build();
         }

         to_bitField0_ |= 1;
      }

      if ((from_bitField0_ & 2) != 0) {
         result.timestampRenameS_ = this.timestampRenameS_;
         to_bitField0_ |= 2;
      }

      if ((from_bitField0_ & 4) != 0) {
         result.targetFileId_ = this.targetFileId_;
         to_bitField0_ |= 4;
      }

      if ((from_bitField0_ & 8) != 0) {
         if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
            result.oBSOLETEFileStorageDescriptor_ = this.oBSOLETEFileStorageDescriptor_;
         } else {
            result.oBSOLETEFileStorageDescriptor_ = (FILEDATAMODEL$FileStorageDescriptor)this.oBSOLETEFileStorageDescriptorBuilder_.build();
         }

         to_bitField0_ |= 8;
      }

      if ((from_bitField0_ & 16) != 0) {
         result.oBSOLETETargetLinkCountZero_ = this.oBSOLETETargetLinkCountZero_;
         to_bitField0_ |= 16;
      }

      result.bitField0_ = to_bitField0_;
      // Lets the base class mark the builder as built, so later changes are reported afresh to any
      // parent.
      this.onBuilt();
      return result;
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder clone() {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.clone();
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder setField(Descriptors.FieldDescriptor field, Object value) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.setField(field, value);
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder clearField(Descriptors.FieldDescriptor field) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.clearField(field);
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.clearOneof(oneof);
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.setRepeatedField(field, index, value);
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.addRepeatedField(field, value);
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder mergeFrom(Message other) {
      // Same-type messages take the typed path below, which merges nested messages field by field;
      // other messages fall back to the reflective merge in the base class.
      if (other instanceof MRCLOWLEVEL$RenameResponse) {
         return this.mergeFrom((MRCLOWLEVEL$RenameResponse)other);
      } else {
         super.mergeFrom(other);
         return this;
      }
   }

   public MRCLOWLEVEL$RenameResponse$Builder mergeFrom(MRCLOWLEVEL$RenameResponse other) {
      // Identity check against the default instance: merging it would change nothing, so onChanged
      // is skipped too.
      if (other == MRCLOWLEVEL$RenameResponse.getDefaultInstance()) {
         return this;
      } else {
         // Message fields are merged into any existing value, while the scalar fields below are
         // simply overwritten when present in other.
         if (other.hasStat()) {
            this.mergeStat(other.getStat());
         }

         if (other.hasTimestampRenameS()) {
            this.setTimestampRenameS(other.getTimestampRenameS());
         }

         if (other.hasTargetFileId()) {
            this.setTargetFileId(other.getTargetFileId());
         }

         if (other.hasOBSOLETEFileStorageDescriptor()) {
            this.mergeOBSOLETEFileStorageDescriptor(other.getOBSOLETEFileStorageDescriptor());
         }

         if (other.hasOBSOLETETargetLinkCountZero()) {
            this.setOBSOLETETargetLinkCountZero(other.getOBSOLETETargetLinkCountZero());
         }

         // Fields this builder does not know are kept and combined, so they survive a rebuild and
         // reserialization.
         this.mergeUnknownFields(other.getUnknownFields());
         this.onChanged();
         return this;
      }
   }

   public final boolean isInitialized() {
      // Only the Stat sub-message can be incomplete; an absent Stat counts as initialized, while a
      // present one must pass its own check.
      return !this.hasStat() || this.getStat().isInitialized();
   }

   @Override
   public MRCLOWLEVEL$RenameResponse$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      try {
         MRCLOWLEVEL$RenameResponse parsedMessage = null;

         try {
            parsedMessage = (MRCLOWLEVEL$RenameResponse)MRCLOWLEVEL$RenameResponse.PARSER.parsePartialFrom(input, extensionRegistry);
         } catch (InvalidProtocolBufferException e) {
            // The parser attaches whatever it had read before the error; that partial message is
            // merged before the exception leaves.
            parsedMessage = (MRCLOWLEVEL$RenameResponse)e.getUnfinishedMessage();
            // An IOException wrapped in the protobuf exception is rethrown as the original
            // IOException.
            throw e.unwrapIOException();
         } finally {
            if (parsedMessage != null) {
               this.mergeFrom(parsedMessage);
            }

         }

         return this;
      } catch (Throwable t) {
         // Catching Throwable and passing it to rethrow$ lets the IOException escape even though
         // this method declares no checked exception.
         throw rethrow$(t);
      }
   }

   @Override
   public boolean hasStat() {
      return (this.bitField0_ & 1) != 0;
   }

   @Override
   public MRCLOWLEVEL$Stat getStat() {
      if (this.statBuilder_ == null) {
         // An unset field reads as the Stat default instance, never as null; hasStat is the only
         // way to tell unset from default.
         return this.stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : this.stat_;
      } else {
         return (MRCLOWLEVEL$Stat)this.statBuilder_.getMessage();
      }
   }

   public MRCLOWLEVEL$RenameResponse$Builder setStat(MRCLOWLEVEL$Stat value) {
      if (this.statBuilder_ == null) {
         // The plain-reference path rejects null itself; in builder mode the value goes to
         // SingleFieldBuilderV3.setMessage.
         if (value == null) {
            throw new NullPointerException();
         }

         this.stat_ = value;
         this.onChanged();
      } else {
         this.statBuilder_.setMessage(value);
      }

      this.bitField0_ |= 1;
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder setStat(MRCLOWLEVEL$Stat$Builder builderForValue) {
      if (this.statBuilder_ == null) {
         // The passed builder is built immediately, so later edits to builderForValue do not
         // change this field.
         this.stat_ = builderForValue.build();
         this.onChanged();
      } else {
         this.statBuilder_.setMessage(builderForValue.build());
      }

      this.bitField0_ |= 1;
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder mergeStat(MRCLOWLEVEL$Stat value) {
      if (this.statBuilder_ == null) {
         // Merges field by field only when a real non-default Stat is already present; otherwise
         // value simply replaces it, so merging into an unset field equals setting it.
         if ((this.bitField0_ & 1) != 0 && this.stat_ != null && this.stat_ != MRCLOWLEVEL$Stat.getDefaultInstance()) {
            this.stat_ = MRCLOWLEVEL$Stat.newBuilder(this.stat_).mergeFrom(value).buildPartial();
         } else {
            this.stat_ = value;
         }

         this.onChanged();
      } else {
         // In builder mode the merge goes into the nested builder, which notifies this builder of
         // the change itself.
         this.statBuilder_.mergeFrom(value);
      }

      this.bitField0_ |= 1;
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder clearStat() {
      if (this.statBuilder_ == null) {
         // Dropping the reference alone is enough here because getStat falls back to the default
         // instance when stat_ is null.
         this.stat_ = null;
         this.onChanged();
      } else {
         this.statBuilder_.clear();
      }

      this.bitField0_ &= -2;
      return this;
   }

   public MRCLOWLEVEL$Stat$Builder getStatBuilder() {
      // Marks stat present before handing out the nested builder, so the field is serialized even
      // if the caller never edits it.
      this.bitField0_ |= 1;
      this.onChanged();
      return (MRCLOWLEVEL$Stat$Builder)this.getStatFieldBuilder().getBuilder();
   }

   @Override
   public MRCLOWLEVEL$StatOrBuilder getStatOrBuilder() {
      // Returns the live nested builder in builder mode, letting callers read current values
      // without building a Stat.
      if (this.statBuilder_ != null) {
         return (MRCLOWLEVEL$StatOrBuilder)this.statBuilder_.getMessageOrBuilder();
      } else {
         return this.stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : this.stat_;
      }
   }

   private SingleFieldBuilderV3 getStatFieldBuilder() {
      if (this.statBuilder_ == null) {
         // Seeds the new builder with the current value (or the default), then nulls stat_ so the
         // builder is the only holder from now on; isClean tells it whether this builder is still
         // unchanged since its last build.
         this.statBuilder_ = new SingleFieldBuilderV3(this.getStat(), this.getParentForChildren(), this.isClean());
         this.stat_ = null;
      }

      return this.statBuilder_;
   }

   @Override
   public boolean hasTimestampRenameS() {
      return (this.bitField0_ & 2) != 0;
   }

   @Override
   public long getTimestampRenameS() {
      return this.timestampRenameS_;
   }

   public MRCLOWLEVEL$RenameResponse$Builder setTimestampRenameS(long value) {
      // Scalar setters take any long, including 0, and always set the presence bit, so
      // setTimestampRenameS(0) differs from clearTimestampRenameS in hasTimestampRenameS.
      this.bitField0_ |= 2;
      this.timestampRenameS_ = value;
      this.onChanged();
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder clearTimestampRenameS() {
      // Clearing restores 0 as well as the bit, so getTimestampRenameS reads 0 afterwards.
      this.bitField0_ &= -3;
      this.timestampRenameS_ = 0L;
      this.onChanged();
      return this;
   }

   @Override
   public boolean hasTargetFileId() {
      return (this.bitField0_ & 4) != 0;
   }

   @Override
   public long getTargetFileId() {
      return this.targetFileId_;
   }

   public MRCLOWLEVEL$RenameResponse$Builder setTargetFileId(long value) {
      // Bit 4 marks targetFileId present; the same value-plus-bit pattern as the timestamp
      // applies.
      this.bitField0_ |= 4;
      this.targetFileId_ = value;
      this.onChanged();
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder clearTargetFileId() {
      // -5 is ~4, dropping only the targetFileId bit.
      this.bitField0_ &= -5;
      this.targetFileId_ = 0L;
      this.onChanged();
      return this;
   }

   @Override
   public boolean hasOBSOLETEFileStorageDescriptor() {
      return (this.bitField0_ & 8) != 0;
   }

   @Override
   public FILEDATAMODEL$FileStorageDescriptor getOBSOLETEFileStorageDescriptor() {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         // Unset reads as the FileStorageDescriptor default instance rather than null.
         return this.oBSOLETEFileStorageDescriptor_ == null ? FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance() : this.oBSOLETEFileStorageDescriptor_;
      } else {
         return (FILEDATAMODEL$FileStorageDescriptor)this.oBSOLETEFileStorageDescriptorBuilder_.getMessage();
      }
   }

   public MRCLOWLEVEL$RenameResponse$Builder setOBSOLETEFileStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor value) {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         if (value == null) {
            throw new NullPointerException();
         }

         this.oBSOLETEFileStorageDescriptor_ = value;
         this.onChanged();
      } else {
         this.oBSOLETEFileStorageDescriptorBuilder_.setMessage(value);
      }

      this.bitField0_ |= 8;
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder setOBSOLETEFileStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor$Builder builderForValue) {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         this.oBSOLETEFileStorageDescriptor_ = builderForValue.build();
         this.onChanged();
      } else {
         this.oBSOLETEFileStorageDescriptorBuilder_.setMessage(builderForValue.build());
      }

      this.bitField0_ |= 8;
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder mergeOBSOLETEFileStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor value) {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         // Same rule as mergeStat: combine with an existing non-default value, otherwise replace
         // outright.
         if ((this.bitField0_ & 8) != 0 && this.oBSOLETEFileStorageDescriptor_ != null && this.oBSOLETEFileStorageDescriptor_ != FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance()) {
            this.oBSOLETEFileStorageDescriptor_ = FILEDATAMODEL$FileStorageDescriptor.newBuilder(this.oBSOLETEFileStorageDescriptor_).mergeFrom(value).buildPartial();
         } else {
            this.oBSOLETEFileStorageDescriptor_ = value;
         }

         this.onChanged();
      } else {
         this.oBSOLETEFileStorageDescriptorBuilder_.mergeFrom(value);
      }

      this.bitField0_ |= 8;
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder clearOBSOLETEFileStorageDescriptor() {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         this.oBSOLETEFileStorageDescriptor_ = null;
         this.onChanged();
      } else {
         this.oBSOLETEFileStorageDescriptorBuilder_.clear();
      }

      this.bitField0_ &= -9;
      return this;
   }

   public FILEDATAMODEL$FileStorageDescriptor$Builder getOBSOLETEFileStorageDescriptorBuilder() {
      // Sets bit 8 first, so asking for the builder alone makes the descriptor present.
      this.bitField0_ |= 8;
      this.onChanged();
      return (FILEDATAMODEL$FileStorageDescriptor$Builder)this.getOBSOLETEFileStorageDescriptorFieldBuilder().getBuilder();
   }

   @Override
   public FILEDATAMODEL$FileStorageDescriptorOrBuilder getOBSOLETEFileStorageDescriptorOrBuilder() {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ != null) {
         return (FILEDATAMODEL$FileStorageDescriptorOrBuilder)this.oBSOLETEFileStorageDescriptorBuilder_.getMessageOrBuilder();
      } else {
         return this.oBSOLETEFileStorageDescriptor_ == null ? FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance() : this.oBSOLETEFileStorageDescriptor_;
      }
   }

   private SingleFieldBuilderV3 getOBSOLETEFileStorageDescriptorFieldBuilder() {
      if (this.oBSOLETEFileStorageDescriptorBuilder_ == null) {
         // Moves the current descriptor into a new SingleFieldBuilderV3 and nulls the plain
         // reference, switching every later accessor to the builder branch.
         this.oBSOLETEFileStorageDescriptorBuilder_ = new SingleFieldBuilderV3(this.getOBSOLETEFileStorageDescriptor(), this.getParentForChildren(), this.isClean());
         this.oBSOLETEFileStorageDescriptor_ = null;
      }

      return this.oBSOLETEFileStorageDescriptorBuilder_;
   }

   @Override
   public boolean hasOBSOLETETargetLinkCountZero() {
      return (this.bitField0_ & 16) != 0;
   }

   @Override
   public boolean getOBSOLETETargetLinkCountZero() {
      return this.oBSOLETETargetLinkCountZero_;
   }

   public MRCLOWLEVEL$RenameResponse$Builder setOBSOLETETargetLinkCountZero(boolean value) {
      // Bit 16 records presence, so false set explicitly is still reported by
      // hasOBSOLETETargetLinkCountZero.
      this.bitField0_ |= 16;
      this.oBSOLETETargetLinkCountZero_ = value;
      this.onChanged();
      return this;
   }

   public MRCLOWLEVEL$RenameResponse$Builder clearOBSOLETETargetLinkCountZero() {
      // -17 is ~16, dropping only this boolean's bit while the value returns to false.
      this.bitField0_ &= -17;
      this.oBSOLETETargetLinkCountZero_ = false;
      this.onChanged();
      return this;
   }

   @Override
   public final MRCLOWLEVEL$RenameResponse$Builder setUnknownFields(UnknownFieldSet unknownFields) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.setUnknownFields(unknownFields);
   }

   @Override
   public final MRCLOWLEVEL$RenameResponse$Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
      return (MRCLOWLEVEL$RenameResponse$Builder)super.mergeUnknownFields(unknownFields);
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the throwable is thrown unchanged, checked or
      // not; the RuntimeException return type only lets callers write throw rethrow$(t).
      throw (T) thrown;
   }
}
