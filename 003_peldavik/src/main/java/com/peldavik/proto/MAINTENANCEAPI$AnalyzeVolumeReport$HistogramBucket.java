/*
 * Holds one histogram bucket as an immutable protobuf message with three optional fields: a string
 * label, an int64 limit and an int64 count. The stream constructor turns wire tags into those
 * fields and sets one presence bit in bitField0_ for each field it reads, while unrecognized
 * fields go into unknownFields. The has* accessors, writeTo, getSerializedSize, equals and
 * hashCode all test those bits, so an unset field is skipped rather than treated as zero. Parsing
 * goes through PARSER, and DEFAULT_INSTANCE is the empty message behind newBuilder and
 * getDefaultInstance.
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
 * Protobuf message for one bucket of a histogram in an analyze-volume report.
 */
public final class MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket extends
    GeneratedMessageV3 implements
    MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucketOrBuilder {
private static final long serialVersionUID = 0L;
  // Use HistogramBucket.newBuilder() to construct.
  MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Leaves bitField0_ at zero so no field is present, and sets label_ to the empty string so
   * getLabel and getLabelBytes always have a non-null value to convert.
   */
  private MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket() {
    label_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0 marks the end of input or parseUnknownField returns false; a null
   * extensionRegistry is rejected with NullPointerException before anything is read.
   */
  MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left by three, or-ed with the wire type: 10 is field 1
        // length-delimited, 16 is field 2 varint and 24 is field 3 varint.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // The label is kept as raw bytes and is not checked for valid UTF-8 here; decoding
            // waits until getLabel is called.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            label_ = bs;
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            // If a field appears more than once in the input, each read overwrites the last, so
            // the final value wins.
            limit_ = input.readInt64();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            count_ = input.readInt64();
            break;
          }
          // Any other tag lands here, including a known field number sent with an unexpected wire
          // type such as tag 18 for field 2, and is kept in unknownFields so writeTo can emit it
          // again.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so a caller can see what was read
      // before the failure; plain IOExceptions are wrapped the same way.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so unknownFields is set even on a message that is attached
      // to an exception as unfinished.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket.class, MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder.class);
  }

  /**
   * Presence bits: 0x1 label, 0x2 limit, 0x4 count; this is how a limit of 0 read from the wire
   * differs from a limit that was never sent.
   */
  int bitField0_;
  public static final int LABEL_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString; the getters swap one form for the other in place.
   */
  volatile Object label_;
  /**
   * <code>optional string label = 1;</code>
   */
  public boolean hasLabel() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string label = 1;</code>
   */
  public String getLabel() {
    // A String is returned as is; bytes are decoded and the String is cached only when the bytes
    // are valid UTF-8, so invalid bytes are decoded again on each call and stay intact for
    // writeTo.
    Object ref = label_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        label_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string label = 1;</code>
   */
  public ByteString
      getLabelBytes() {
    // A String is encoded to UTF-8 and the bytes replace it in label_, so repeated calls do not
    // encode again.
    Object ref = label_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      label_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int LIMIT_FIELD_NUMBER = 2;
  long limit_;
  /**
   * <code>optional int64 limit = 2;</code>
   */
  public boolean hasLimit() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int64 limit = 2;</code>
   */
  public long getLimit() {
    // Returns 0 when the field is absent, because the field starts at the long default; call
    // hasLimit to tell the two apart.
    return limit_;
  }

  public static final int COUNT_FIELD_NUMBER = 3;
  long count_;
  /**
   * <code>optional int64 count = 3;</code>
   */
  public boolean hasCount() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional int64 count = 3;</code>
   */
  public long getCount() {
    return count_;
  }

  /**
   * -1 means not yet checked, 1 true, 0 false; with no required fields the check always settles on
   * true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Present fields are written in field-number order, and unknown fields come last.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, label_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, limit_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(3, count_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 means the size has not been computed; the cached value stays valid because field contents
    // do not change after construction.
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, label_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // Counts the tag byte plus the varint value, so a limit of 300 takes 1 + 2 = 3 bytes and any
      // negative value takes 10 bytes for the value.
      size += CodedOutputStream
        .computeInt64Size(2, limit_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(3, count_);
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
    if (!(obj instanceof MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket)) {
      // Objects of any other type are handed to the superclass comparison.
      return super.equals(obj);
    }
    MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket other = (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket) obj;

    // Presence must match before values are compared, so an absent count and a count explicitly
    // set to 0 make the messages unequal.
    if (hasLabel() != other.hasLabel()) return false;
    if (hasLabel()) {
      if (!getLabel()
          .equals(other.getLabel())) return false;
    }
    if (hasLimit() != other.hasLimit()) return false;
    if (hasLimit()) {
      if (getLimit()
          != other.getLimit()) return false;
    }
    if (hasCount() != other.hasCount()) return false;
    if (hasCount()) {
      if (getCount()
          != other.getCount()) return false;
    }
    // Unknown fields count toward equality as well.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasLabel()) {
      // Each present field adds its field number before its value, so the same value stored under
      // limit or under count hashes differently.
      hash = (37 * hash) + LABEL_FIELD_NUMBER;
      hash = (53 * hash) + getLabel().hashCode();
    }
    if (hasLimit()) {
      hash = (37 * hash) + LIMIT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getLimit());
    }
    if (hasCount()) {
      hash = (37 * hash) + COUNT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCount());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream variants let an IOException from the stream propagate
    // instead of wrapping it.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // sit back to back on one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder newBuilderForType() { return newBuilder(); }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder newBuilder() {
    // The default instance is the empty message, so this returns a builder with no field set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder newBuilder(MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge step is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder()
        : new MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder().mergeFrom(this);
  }

  @Override
  protected MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder newBuilderForType(
      BuilderParent parent) {
    MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder builder = new MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder(parent);
    return builder;
  }

  private static final MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor, so it has no field present and an empty label.
    DEFAULT_INSTANCE = new MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket();
  }

  public static MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser<MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket>
      PARSER = new HistogramBucketParser();

  public static Parser<MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket> parser() {
    return PARSER;
  }

  @Override
  public Parser<MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket> getParserForType() {
    return PARSER;
  }

  @Override
  public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
