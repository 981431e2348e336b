/*
 * A message type with no declared fields: whatever is parsed is kept as unknown fields, and those
 * are written back out unchanged. Parsing enters through PARSER or the static parseFrom overloads,
 * which end in the stream constructor. Size, hash and initialization results are cached in
 * inherited fields after their first computation. Builders are made from DEFAULT_INSTANCE, which
 * also serves as the shared empty value.
 */
package com.peldavik.proto;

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

public final class MGMTAPI$AcknowledgeAlertResponse extends GeneratedMessageV3 implements MGMTAPI$AcknowledgeAlertResponseOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Cache for isInitialized: -1 means not yet computed, 1 means initialized, 0 means not
    * initialized.
    */
   private byte memoizedIsInitialized = -1;
   /**
    * Shared empty instance. getDefaultInstance returns it, and toBuilder checks for it by
    * identity.
    */
   private static final MGMTAPI$AcknowledgeAlertResponse DEFAULT_INSTANCE = new MGMTAPI$AcknowledgeAlertResponse();
   public static final Parser PARSER = new AcknowledgeAlertResponseParser();

   MGMTAPI$AcknowledgeAlertResponse(GeneratedMessageV3.Builder builder) {
      super(builder);
   }

   private MGMTAPI$AcknowledgeAlertResponse() {
   }

   protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter parameter) {
      return new MGMTAPI$AcknowledgeAlertResponse();
   }

   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Stream-parsing constructor. It reads tags until end of input (tag 0), or until
    * parseUnknownField returns false. Every tag goes to the unknown-field set because the type has
    * no known fields.
    */
   MGMTAPI$AcknowledgeAlertResponse(CodedInputStream stream, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
      this();
      // A null registry is rejected before any bytes are read.
      if (registry == null) {
         throw new NullPointerException();
      } else {
         UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
         boolean done = false;

         try {
            while(!done) {
               int tag = stream.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               default:
                  if (!this.parseUnknownField(stream, unknownFieldsBuilder, registry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            // Attaches this partly filled object to the exception so callers can recover what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            // Plain I/O failures are wrapped so that every parse error reaches the caller as
            // InvalidProtocolBufferException with the partial message attached.
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
         } finally {
            // This runs on success and on failure, so a partial message handed out through
            // setUnfinishedMessage still holds the unknown fields read so far.
            this.unknownFields = unknownFieldsBuilder.build();
            this.makeExtensionsImmutable();
         }

      }
   }

   public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_AcknowledgeAlertResponse_descriptor;
   }

   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_AcknowledgeAlertResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$AcknowledgeAlertResponse.class, MGMTAPI$AcknowledgeAlertResponse$Builder.class);
   }

   /**
    * Only the -1 and 1 states are reachable in this class, so the first call stores 1 and every
    * call returns true.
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
    * Serialization is just the unknown fields, so a parsed message re-encodes to the fields it was
    * given.
    */
   public void writeTo(CodedOutputStream output) throws IOException {
      this.unknownFields.writeTo(output);
   }

   public int getSerializedSize() {
      // -1 marks the size as not yet computed. After the first call the stored sum is returned
      // without walking the unknown fields again.
      int cachedSize = this.memoizedSize;
      if (cachedSize != -1) {
         return cachedSize;
      } else {
         int size = 0;
         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Two instances of this type are equal exactly when their unknown-field sets are equal. Objects
    * of any other type are compared by the superclass.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof MGMTAPI$AcknowledgeAlertResponse)) {
         return super.equals(obj);
      } else {
         MGMTAPI$AcknowledgeAlertResponse other = (MGMTAPI$AcknowledgeAlertResponse)obj;
         if (!this.unknownFields.equals(other.unknownFields)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      // 0 means not yet computed. If the mixed value happens to be 0, it is recomputed on every
      // call.
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         // Mixes the descriptor and the unknown fields: 41 becomes 19*41 = 779 plus the descriptor
         // hash, and that result is multiplied by 29 and added to the unknown-fields hash.
         int hash = 41;
         hash = 19 * hash + getDescriptor().hashCode();
         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (MGMTAPI$AcknowledgeAlertResponse)PARSER.parseFrom(data);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(ByteBuffer data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
      return (MGMTAPI$AcknowledgeAlertResponse)PARSER.parseFrom(data, registry);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (MGMTAPI$AcknowledgeAlertResponse)PARSER.parseFrom(data);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
      return (MGMTAPI$AcknowledgeAlertResponse)PARSER.parseFrom(data, registry);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (MGMTAPI$AcknowledgeAlertResponse)PARSER.parseFrom(data);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
      return (MGMTAPI$AcknowledgeAlertResponse)PARSER.parseFrom(data, registry);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(InputStream input) throws IOException {
      // The InputStream and CodedInputStream overloads go through parseWithIOException, so read
      // failures reach the caller as IOException, as the signature declares.
      return (MGMTAPI$AcknowledgeAlertResponse)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(InputStream input, ExtensionRegistryLite registry) throws IOException {
      return (MGMTAPI$AcknowledgeAlertResponse)GeneratedMessageV3.parseWithIOException(PARSER, input, registry);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseDelimitedFrom(InputStream input) throws IOException {
      // The delimited form reads a length prefix first, so several messages can be read one after
      // another from one stream.
      return (MGMTAPI$AcknowledgeAlertResponse)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite registry) throws IOException {
      return (MGMTAPI$AcknowledgeAlertResponse)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, registry);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(CodedInputStream input) throws IOException {
      return (MGMTAPI$AcknowledgeAlertResponse)GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static MGMTAPI$AcknowledgeAlertResponse parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
      return (MGMTAPI$AcknowledgeAlertResponse)GeneratedMessageV3.parseWithIOException(PARSER, input, registry);
   }

   public MGMTAPI$AcknowledgeAlertResponse$Builder newBuilderForType() {
      return newBuilder();
   }

   public static MGMTAPI$AcknowledgeAlertResponse$Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static MGMTAPI$AcknowledgeAlertResponse$Builder newBuilder(MGMTAPI$AcknowledgeAlertResponse prototype) {
      // Copies the prototype's contents into a fresh builder, so later edits do not touch the
      // prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   public MGMTAPI$AcknowledgeAlertResponse$Builder toBuilder() {
      // The default instance has nothing to copy, so the merge is skipped and a blank builder is
      // returned.
      return this == DEFAULT_INSTANCE ? new MGMTAPI$AcknowledgeAlertResponse$Builder() : (new MGMTAPI$AcknowledgeAlertResponse$Builder()).mergeFrom(this);
   }

   protected MGMTAPI$AcknowledgeAlertResponse$Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      return new MGMTAPI$AcknowledgeAlertResponse$Builder(parent);
   }

   public static MGMTAPI$AcknowledgeAlertResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser parser() {
      return PARSER;
   }

   public Parser getParserForType() {
      return PARSER;
   }

   public MGMTAPI$AcknowledgeAlertResponse getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
