/*
 * Holds an immutable fsetattr request with three fields (a Stat message stbuf, a fixed32 integer
 * toSet and a FileAccessCapability message) and converts it to and from the protobuf wire format.
 * Each field's presence is one bit in bitField0_. The wire-reading constructor sets these bits,
 * and writeTo, getSerializedSize, equals and hashCode read them, so only present fields are
 * written, sized, compared or hashed. Callers parse through the static parseFrom overloads, which
 * all go through PARSER, or start a builder from newBuilder or toBuilder. The initialization
 * check, the size and the hash are cached after their first computation.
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

public final class MRCHIGHLEVEL$fsetattrRequest extends
    GeneratedMessageV3 implements
    MRCHIGHLEVEL$fsetattrRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use fsetattrRequest.newBuilder() to construct.
  MRCHIGHLEVEL$fsetattrRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Leaves bitField0_ at 0 and every field unset, so each has-method returns false; this serves as
   * DEFAULT_INSTANCE and as the starting state of the wire-reading constructor.
   */
  private MRCHIGHLEVEL$fsetattrRequest() {
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new MRCHIGHLEVEL$fsetattrRequest();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  // Reads the fields from the wire; unrecognized tags are kept as unknown fields.
  MRCHIGHLEVEL$fsetattrRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected up front rather than failing later inside a nested readMessage
    // call.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    // Unrecognized fields are collected here and frozen into unknownFields in the finally block,
    // so they are written back out again by writeTo.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is (field number << 3) | wire type; readTag returns 0 at end of input, which
        // ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // 10 = (1 << 3) | 2, meaning field 1, length-delimited.
          case 10: {
            MRCLOWLEVEL$Stat$Builder subBuilder = null;
            // If stbuf already appeared earlier in the stream, the new occurrence is merged into
            // the earlier one rather than replacing it, as protobuf requires for a singular
            // message field seen twice.
            if (((bitField0_ & 0x00000001) != 0)) {
              subBuilder = stbuf_.toBuilder();
            }
            stbuf_ = (MRCLOWLEVEL$Stat) input.readMessage(MRCLOWLEVEL$Stat.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(stbuf_);
              stbuf_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          // 21 = (2 << 3) | 5, meaning field 2 as fixed32 (four little-endian bytes); a later
          // occurrence simply overwrites the earlier value.
          case 21: {
            bitField0_ |= 0x00000002;
            // Values above 2147483647 on the wire come back negative, because a Java int is
            // signed.
            toSet_ = input.readFixed32();
            break;
          }
          // 26 = (3 << 3) | 2, meaning field 3, merged across repeated occurrences the same way as
          // stbuf.
          case 26: {
            FILEDATAMODEL$FileAccessCapability$Builder subBuilder = null;
            if (((bitField0_ & 0x00000004) != 0)) {
              subBuilder = fileAccessCapability_.toBuilder();
            }
            fileAccessCapability_ = (FILEDATAMODEL$FileAccessCapability) input.readMessage(FILEDATAMODEL$FileAccessCapability.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(fileAccessCapability_);
              fileAccessCapability_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000004;
            break;
          }
          default: {
            // parseUnknownField returns false on an end-group tag, which stops the loop just as
            // tag 0 does.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this message lets callers recover the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O errors are wrapped so callers see a single exception type that still carries the
      // partial message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partially read message has its unknown fields
      // set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrRequest_descriptor;
  }

  @java.lang.Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$fsetattrRequest.class, MRCHIGHLEVEL$fsetattrRequest$Builder.class);
  }

  /**
   * Has-bits: 0x1 is stbuf, 0x2 is toSet and 0x4 is fileAccessCapability. Presence is read from
   * here, not from null checks on the fields.
   */
  int bitField0_;
  public static final int STBUF_FIELD_NUMBER = 1;
  MRCLOWLEVEL$Stat stbuf_;
  @java.lang.Override
  public boolean hasStbuf() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @java.lang.Override
  public MRCLOWLEVEL$Stat getStbuf() {
    // Never returns null; when stbuf was never read or set, the shared Stat default instance comes
    // back, so use hasStbuf to tell an absent field from an empty one.
    return stbuf_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stbuf_;
  }
  @java.lang.Override
  public MRCLOWLEVEL$StatOrBuilder getStbufOrBuilder() {
    return stbuf_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stbuf_;
  }

  public static final int TO_SET_FIELD_NUMBER = 2;
  int toSet_;
  @java.lang.Override
  public boolean hasToSet() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @java.lang.Override
  public int getToSet() {
    // Returns 0 when the field is absent; hasToSet tells that apart from a 0 that was actually
    // sent.
    return toSet_;
  }

  public static final int FILE_ACCESS_CAPABILITY_FIELD_NUMBER = 3;
  FILEDATAMODEL$FileAccessCapability fileAccessCapability_;
  @java.lang.Override
  public boolean hasFileAccessCapability() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  @java.lang.Override
  public FILEDATAMODEL$FileAccessCapability getFileAccessCapability() {
    // Like getStbuf, falls back to the default instance when unset, so presence must be checked
    // with hasFileAccessCapability.
    return fileAccessCapability_ == null ? FILEDATAMODEL$FileAccessCapability.getDefaultInstance() : fileAccessCapability_;
  }
  @java.lang.Override
  public FILEDATAMODEL$FileAccessCapabilityOrBuilder getFileAccessCapabilityOrBuilder() {
    return fileAccessCapability_ == null ? FILEDATAMODEL$FileAccessCapability.getDefaultInstance() : fileAccessCapability_;
  }

  /**
   * -1 means not yet computed, 0 means false and 1 means true; since the message is immutable, the
   * first answer stays valid.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    if (!hasStbuf()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasToSet()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // Only stbuf's nested required fields are checked; fileAccessCapability is never examined
    // here, so a request without it still counts as initialized.
    if (!getStbuf().isInitialized()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order and only when their bit is set, followed by the
    // unknown fields captured while parsing.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getStbuf());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeFixed32(2, toSet_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(3, getFileAccessCapability());
    }
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(1, getStbuf());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // For example, toSet always adds 5 bytes, one tag byte plus four value bytes, whatever its
      // value.
      size += CodedOutputStream
        .computeFixed32Size(2, toSet_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(3, getFileAccessCapability());
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MRCHIGHLEVEL$fsetattrRequest)) {
      // An object of another type is handed to the base class's comparison instead of returning
      // false outright.
      return super.equals(obj);
    }
    MRCHIGHLEVEL$fsetattrRequest other = (MRCHIGHLEVEL$fsetattrRequest) obj;

    // Presence must match first; two requests that both lack toSet compare equal without their
    // values being read.
    if (hasStbuf() != other.hasStbuf()) return false;
    if (hasStbuf()) {
      if (!getStbuf()
          .equals(other.getStbuf())) return false;
    }
    if (hasToSet() != other.hasToSet()) return false;
    if (hasToSet()) {
      if (getToSet()
          != other.getToSet()) return false;
    }
    if (hasFileAccessCapability() != other.hasFileAccessCapability()) return false;
    if (hasFileAccessCapability()) {
      if (!getFileAccessCapability()
          .equals(other.getFileAccessCapability())) return false;
    }
    // Unknown fields count too, so two requests that parsed different unrecognized data are not
    // equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not yet computed.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each present field's number and value, using a separate prime
    // multiplier for each step; absent fields add nothing, consistent with equals.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasStbuf()) {
      hash = (37 * hash) + STBUF_FIELD_NUMBER;
      hash = (53 * hash) + getStbuf().hashCode();
    }
    if (hasToSet()) {
      hash = (37 * hash) + TO_SET_FIELD_NUMBER;
      hash = (53 * hash) + getToSet();
    }
    if (hasFileAccessCapability()) {
      hash = (37 * hash) + FILE_ACCESS_CAPABILITY_FIELD_NUMBER;
      hash = (53 * hash) + getFileAccessCapability().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The parseFrom overloads for ByteBuffer, ByteString and byte arrays throw
    // InvalidProtocolBufferException, while the stream overloads below surface plain IOException.
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read in turn from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$fsetattrRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrRequest$Builder newBuilderForType() { return newBuilder(); }
  public static MRCHIGHLEVEL$fsetattrRequest$Builder newBuilder() {
    // Starts from the empty default instance, which toBuilder turns into a fresh builder without
    // any merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCHIGHLEVEL$fsetattrRequest$Builder newBuilder(MRCHIGHLEVEL$fsetattrRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrRequest$Builder toBuilder() {
    // The default instance has nothing to copy, so mergeFrom is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MRCHIGHLEVEL$fsetattrRequest$Builder() : new MRCHIGHLEVEL$fsetattrRequest$Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected MRCHIGHLEVEL$fsetattrRequest$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    MRCHIGHLEVEL$fsetattrRequest$Builder builder = new MRCHIGHLEVEL$fsetattrRequest$Builder(parent);
    return builder;
  }

  private static final MRCHIGHLEVEL$fsetattrRequest DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so none of its fields are set.
    DEFAULT_INSTANCE = new MRCHIGHLEVEL$fsetattrRequest();
  }

  public static MRCHIGHLEVEL$fsetattrRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The one parser behind every static parseFrom and parseDelimitedFrom method.
   */
  public static final Parser<MRCHIGHLEVEL$fsetattrRequest>
      PARSER = new FsetattrRequestParser();

  public static Parser<MRCHIGHLEVEL$fsetattrRequest> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<MRCHIGHLEVEL$fsetattrRequest> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
