/*
 * Holds the reply to a symlink call as an immutable protobuf message with two optional fields: a
 * 64-bit timestamp (field 1) and a nested Stat message (field 2). Presence of each field is kept
 * as one bit in bitField0_, and the methods that write, size, compare or hash the message check
 * that bit before using the field value. Messages come either from the stream constructor, from
 * the static parseFrom overloads that hand off to PARSER, or from a builder obtained through
 * newBuilder or toBuilder. Serialized size and hash code are cached on first use, which depends on
 * the message not changing afterwards.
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
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.pbrpc.SymlinkResponse}
 */
public final class MRCLOWLEVEL$SymlinkResponse extends
        GeneratedMessageV3 implements
        MRCLOWLEVEL$SymlinkResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use SymlinkResponse.newBuilder() to construct.
  MRCLOWLEVEL$SymlinkResponse(GeneratedMessageV3.Builder<?> builder) {
    // Hands the builder to the superclass; this constructor sets no field or presence bit itself,
    // so they stay at their zero defaults until assigned.
    super(builder);
  }
  /**
   * Leaves every field at its Java default, so bitField0_ is 0 and no field counts as set; used
   * for DEFAULT_INSTANCE and newInstance.
   */
  private MRCLOWLEVEL$SymlinkResponse() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
          UnusedPrivateParameter unused) {
    return new MRCLOWLEVEL$SymlinkResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tag/value pairs until the input ends or a tag is declined, where each tag is the field
   * number shifted left three bits OR'd with the wire type: 8 is (1<<3)|0, a varint for field 1,
   * and 18 is (2<<3)|2, a length-delimited value for field 2.
   */
  MRCLOWLEVEL$SymlinkResponse(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    this();
    // The registry is rejected before any byte is read, so a null never leads to a half-parsed
    // message.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Java matches switch cases by value, so putting default first changes nothing;
          // unrecognised tags are kept in unknownFields so they are written back out unchanged,
          // and a false return (such as an end-group tag) stops the loop.
          default: {
            if (!parseUnknownField(
                    input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // If field 1 appears more than once the last value read wins.
          case 8: {
            bitField0_ |= 0x00000001;
            timestampS_ = input.readInt64();
            break;
          }
          case 18: {
            MRCLOWLEVEL$Stat$Builder subBuilder = null;
            // A second occurrence of field 2 is merged into the Stat already read rather than
            // replacing it, so values set only in the earlier copy survive.
            if (((bitField0_ & 0x00000002) != 0)) {
              subBuilder = stat_.toBuilder();
            }
            stat_ = (MRCLOWLEVEL$Stat) input.readMessage(MRCLOWLEVEL$Stat.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(stat_);
              stat_ = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000002;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message so a caller can see what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O errors are wrapped so this constructor only ever throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
              e).setUnfinishedMessage(this);
    } finally {
      // Runs on failure as well as success, so the unfinished message attached above also ends up
      // with its unknown fields set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
  getDescriptor() {
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SymlinkResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    return MRCLOWLEVEL.internal_static_peldavik_pbrpc_SymlinkResponse_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    MRCLOWLEVEL$SymlinkResponse.class, MRCLOWLEVEL$SymlinkResponse$Builder.class);
  }

  /**
   * Bit 0x1 marks timestampS_ as set and bit 0x2 marks stat_; the field is package-private, so
   * other classes in this package can assign it.
   */
  int bitField0_;
  public static final int TIMESTAMP_S_FIELD_NUMBER = 1;
  /**
   * Stays 0 when field 1 is absent, so only hasTimestampS tells an unset timestamp from one set to
   * 0.
   */
  long timestampS_;
  /**
   * <code>optional int64 timestamp_s = 1;</code>
   * @return Whether the timestampS field is set.
   */
  @Override
  public boolean hasTimestampS() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional int64 timestamp_s = 1;</code>
   * @return The timestampS.
   */
  @Override
  public long getTimestampS() {
    return timestampS_;
  }

  public static final int STAT_FIELD_NUMBER = 2;
  /**
   * May be null when field 2 is absent; getStat and getStatOrBuilder substitute the Stat default
   * instance, so they never return null.
   */
  MRCLOWLEVEL$Stat stat_;
  /**
   * <code>optional .peldavik.pbrpc.Stat stat = 2;</code>
   * @return Whether the stat field is set.
   */
  @Override
  public boolean hasStat() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .peldavik.pbrpc.Stat stat = 2;</code>
   * @return The stat.
   */
  @Override
  public MRCLOWLEVEL$Stat getStat() {
    return stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stat_;
  }
  /**
   * <code>optional .peldavik.pbrpc.Stat stat = 2;</code>
   */
  @Override
  public MRCLOWLEVEL$StatOrBuilder getStatOrBuilder() {
    return stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stat_;
  }

  /**
   * -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // This message has no required fields of its own, so only a present Stat that is itself
    // uninitialized can make it fail.
    if (hasStat()) {
      if (!getStat().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields go out in field-number order followed by the preserved unknown fields; an unset field
    // produces no bytes at all.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, timestampS_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getStat());
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; for example, a message holding only timestamp 5
    // gives 1 tag byte plus 1 varint byte, so 2.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(1, timestampS_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(2, getStat());
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type fall back to the superclass comparison instead of returning false
    // directly.
    if (!(obj instanceof MRCLOWLEVEL$SymlinkResponse)) {
      return super.equals(obj);
    }
    MRCLOWLEVEL$SymlinkResponse other = (MRCLOWLEVEL$SymlinkResponse) obj;

    // Presence is compared before values, so a field set to 0 is not equal to an unset field.
    if (hasTimestampS() != other.hasTimestampS()) return false;
    if (hasTimestampS()) {
      if (getTimestampS()
          != other.getTimestampS()) return false;
    }
    if (hasStat() != other.hasStat()) return false;
    if (hasStat()) {
      if (!getStat()
          .equals(other.getStat())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A value of 0 means not yet computed; a hash that really comes out as 0 is simply recomputed
    // on each call with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then the number and value of each present field, then the unknown
    // fields; absent fields add nothing, which keeps this consistent with equals.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasTimestampS()) {
      hash = (37 * hash) + TIMESTAMP_S_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTimestampS());
    }
    if (hasStat()) {
      hash = (37 * hash) + STAT_FIELD_NUMBER;
      hash = (53 * hash) + getStat().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-based overloads throw InvalidProtocolBufferException on bad input, while the
   * stream-based ones below go through parseWithIOException so that an underlying IOException
   * reaches the caller unwrapped.
   */
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          InputStream input)
          throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, so several messages can be read one after another from the
   * same stream.
   */
  public static MRCLOWLEVEL$SymlinkResponse parseDelimitedFrom(InputStream input)
          throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          CodedInputStream input)
          throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCLOWLEVEL$SymlinkResponse parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCLOWLEVEL$SymlinkResponse$Builder newBuilderForType() { return newBuilder(); }
  public static MRCLOWLEVEL$SymlinkResponse$Builder newBuilder() {
    // Starts from the empty default instance, so the builder has no fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCLOWLEVEL$SymlinkResponse$Builder newBuilder(MRCLOWLEVEL$SymlinkResponse prototype) {
    // Copies the prototype's set fields and unknown fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCLOWLEVEL$SymlinkResponse$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MRCLOWLEVEL$SymlinkResponse$Builder() : new MRCLOWLEVEL$SymlinkResponse$Builder().mergeFrom(this);
  }

  @Override
  protected MRCLOWLEVEL$SymlinkResponse$Builder newBuilderForType(
      BuilderParent parent) {
    MRCLOWLEVEL$SymlinkResponse$Builder builder = new MRCLOWLEVEL$SymlinkResponse$Builder(parent);
    return builder;
  }

  private static final MRCLOWLEVEL$SymlinkResponse DEFAULT_INSTANCE;
  static {
    // Shared empty instance with no fields set; its getters return 0 and the Stat default
    // instance.
    DEFAULT_INSTANCE = new MRCLOWLEVEL$SymlinkResponse();
  }

  public static MRCLOWLEVEL$SymlinkResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One shared parser, returned by parser() and getParserForType() and used by every static parse
   * method.
   */
  public static final Parser<MRCLOWLEVEL$SymlinkResponse>
          PARSER = new SymlinkResponseParser();

  public static Parser<MRCLOWLEVEL$SymlinkResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<MRCLOWLEVEL$SymlinkResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public MRCLOWLEVEL$SymlinkResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
