/*
 * Immutable readlinkResponse message holding one repeated string field, link_target_path (field
 * 1). It is created by the builder, by the DEFAULT_INSTANCE static, or by the stream constructor
 * that PARSER's parse methods lead to. The parse constructor reads tag by tag, keeps unrecognized
 * fields in unknownFields, and freezes the list even when parsing fails. writeTo,
 * getSerializedSize, equals and hashCode all work from the same two pieces of state:
 * linkTargetPath_ and unknownFields. Size, hash code and initialization are memoized, which relies
 * on the message never changing after construction.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code readlinkResponse}
 */
public  final class MRCHIGHLEVEL$readlinkResponse extends
    GeneratedMessageV3 implements
    MRCHIGHLEVEL$readlinkResponseOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use MRCHIGHLEVEL$readlinkResponse.newBuilder() to construct.
  MRCHIGHLEVEL$readlinkResponse(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private MRCHIGHLEVEL$readlinkResponse() {
    // Starts from the shared EMPTY list, so DEFAULT_INSTANCE and messages with no path entries
    // allocate nothing.
    linkTargetPath_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MRCHIGHLEVEL$readlinkResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  MRCHIGHLEVEL$readlinkResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether a private list has been allocated yet. The first path entry replaces
    // EMPTY, and later entries reuse that list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag of 0 means the input ended. Tag 10 is field 1 with wire type 2 (1 << 3 | 2), the
        // length-delimited type strings use.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // The entry is kept as raw bytes; LazyStringArrayList converts it to a String only
            // when it is read through get.
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              linkTargetPath_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            linkTargetPath_.add(bs);
            break;
          }
          default: {
            // Unrecognized tags are kept in unknownFields so they are written back unchanged; the
            // loop stops when parseUnknownField returns false.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this partly filled message lets Builder.mergeFrom(CodedInputStream, ...) recover
      // what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure, so even an unfinished message carries an unmodifiable
      // list.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        linkTargetPath_ = linkTargetPath_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_readlinkResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_readlinkResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$readlinkResponse.class, MRCHIGHLEVEL$readlinkResponse$Builder.class);
  }

  public static final int LINK_TARGET_PATH_FIELD_NUMBER = 1;
  LazyStringList linkTargetPath_;
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public ProtocolStringList
      getLinkTargetPathList() {
    // The list is returned without wrapping; it is already EMPTY or an unmodifiable view, fixed at
    // construction.
    return linkTargetPath_;
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public int getLinkTargetPathCount() {
    return linkTargetPath_.size();
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public String getLinkTargetPath(int index) {
    return linkTargetPath_.get(index);
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public ByteString
      getLinkTargetPathBytes(int index) {
    return linkTargetPath_.getByteString(index);
  }

  /**
   * -1 means not yet computed, 1 true, 0 false; the field has no required fields, so the first
   * call always stores 1.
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
    for (int i = 0; i < linkTargetPath_.size(); i++) {
      // getRaw yields the element in whichever form it is stored, so an entry read as bytes and
      // never accessed is written back without decoding.
      GeneratedMessageV3.writeString(output, 1, linkTargetPath_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call, and the stored size is returned after that.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < linkTargetPath_.size(); i++) {
        // Each entry adds its length prefix plus its bytes, without the tag.
        dataSize += computeStringSizeNoTag(linkTargetPath_.getRaw(i));
      }
      size += dataSize;
      // Each tag for field 1 fits in one byte. For ["ab","xyz"], dataSize is (1+2)+(1+3)=7, and
      // two tag bytes make the total 9 before unknown fields are added.
      size += 1 * getLinkTargetPathList().size();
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
    // Objects of another type are handed to the superclass comparison instead of returning false
    // here.
    if (!(obj instanceof MRCHIGHLEVEL$readlinkResponse)) {
      return super.equals(obj);
    }
    MRCHIGHLEVEL$readlinkResponse other = (MRCHIGHLEVEL$readlinkResponse) obj;

    if (!getLinkTargetPathList()
        .equals(other.getLinkTargetPathList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed, so a hash that happens to equal 0 is recomputed on
    // each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing, so all empty messages with equal unknown fields hash alike,
    // matching equals.
    if (getLinkTargetPathCount() > 0) {
      hash = (37 * hash) + LINK_TARGET_PATH_FIELD_NUMBER;
      hash = (53 * hash) + getLinkTargetPathList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MRCHIGHLEVEL$readlinkResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder newBuilderForType() { return newBuilder(); }
  public static MRCHIGHLEVEL$readlinkResponse$Builder newBuilder() {
    // Goes through toBuilder on the default instance, which yields a fresh, empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MRCHIGHLEVEL$readlinkResponse$Builder newBuilder(MRCHIGHLEVEL$readlinkResponse prototype) {
    // The prototype's list is adopted by reference and only copied when the builder first changes
    // it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MRCHIGHLEVEL$readlinkResponse$Builder() : new MRCHIGHLEVEL$readlinkResponse$Builder().mergeFrom(this);
  }

  @Override
  protected MRCHIGHLEVEL$readlinkResponse$Builder newBuilderForType(
      BuilderParent parent) {
    MRCHIGHLEVEL$readlinkResponse$Builder builder = new MRCHIGHLEVEL$readlinkResponse$Builder(parent);
    return builder;
  }
  private static final MRCHIGHLEVEL$readlinkResponse DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so the default holds the shared EMPTY list and no
    // unknown fields.
    DEFAULT_INSTANCE = new MRCHIGHLEVEL$readlinkResponse();
  }

  public static MRCHIGHLEVEL$readlinkResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser<MRCHIGHLEVEL$readlinkResponse>
      PARSER = new HighLevelReadlinkResponseParser();

  public static Parser<MRCHIGHLEVEL$readlinkResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<MRCHIGHLEVEL$readlinkResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
