/*
 * Holds a mutable, reusable list of link target path strings and turns it into immutable
 * readlinkResponse messages. Callers fill it with the add/set methods or the three mergeFrom
 * overloads, then call build or buildPartial. Bit 0x1 of bitField0_ records whether
 * linkTargetPath_ is a private mutable copy owned by this builder. While the bit is clear, the
 * list may be shared with another message, with a built result or with the EMPTY constant. Every
 * mutator therefore goes through ensureLinkTargetPathIsMutable, which copies the list first, so a
 * shared list is never written to.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Protobuf type {@code readlinkResponse}
 */
public  final class MRCHIGHLEVEL$readlinkResponse$Builder extends
    GeneratedMessageV3.Builder<MRCHIGHLEVEL$readlinkResponse$Builder> implements
    MRCHIGHLEVEL$readlinkResponseOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_readlinkResponse_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflective calls such as setField, addRepeatedField and clearField resolve the field through
    // this table. It binds the descriptor to this builder's and the message's accessors.
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_readlinkResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$readlinkResponse.class, MRCHIGHLEVEL$readlinkResponse$Builder.class);
  }

  // Construct using MRCHIGHLEVEL$readlinkResponse.newBuilder()
  MRCHIGHLEVEL$readlinkResponse$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCHIGHLEVEL$readlinkResponse$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
    }
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder clear() {
    // Clearing bit 0x1 together with pointing back at the shared EMPTY list makes the next add
    // copy the list rather than write into the shared constant.
    super.clear();
    linkTargetPath_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_readlinkResponse_descriptor;
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse getDefaultInstanceForType() {
    return MRCHIGHLEVEL$readlinkResponse.getDefaultInstance();
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse build() {
    MRCHIGHLEVEL$readlinkResponse result = buildPartial();
    // The message declares no required fields, so this check passes for every built result.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse buildPartial() {
    MRCHIGHLEVEL$readlinkResponse result = new MRCHIGHLEVEL$readlinkResponse(this);
    int from_bitField0_ = bitField0_;
    // The list is frozen and the ownership bit cleared before the message takes it. A later add on
    // this builder then copies, so the built message never changes under its holder.
    if (((bitField0_ & 0x00000001) != 0)) {
      linkTargetPath_ = linkTargetPath_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000001);
    }
    result.linkTargetPath_ = linkTargetPath_;
    onBuilt();
    return result;
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder clone() {
    return super.clone();
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.setField(field, value);
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return super.setRepeatedField(field, index, value);
  }
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return super.addRepeatedField(field, value);
  }
  /**
   * A message of the exact same type takes the typed, list-aware merge; any other Message falls
   * back to the descriptor-driven merge of the superclass.
   */
  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder mergeFrom(Message other) {
    if (other instanceof MRCHIGHLEVEL$readlinkResponse) {
      return mergeFrom((MRCHIGHLEVEL$readlinkResponse)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCHIGHLEVEL$readlinkResponse$Builder mergeFrom(MRCHIGHLEVEL$readlinkResponse other) {
    // Merging the default instance is a no-op, detected by identity.
    if (other == MRCHIGHLEVEL$readlinkResponse.getDefaultInstance()) return this;
    if (!other.linkTargetPath_.isEmpty()) {
      // When this builder's list is empty, it adopts the other list by reference and clears the
      // bit. For example, merging ["a","b"] and then calling addLinkTargetPath("c") copies first,
      // so the builder holds ["a","b","c"] and the other message still holds ["a","b"].
      if (linkTargetPath_.isEmpty()) {
        linkTargetPath_ = other.linkTargetPath_;
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        ensureLinkTargetPathIsMutable();
        // Appending keeps order: the existing entries come first, then the other message's
        // entries.
        linkTargetPath_.addAll(other.linkTargetPath_);
      }
      onChanged();
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public MRCHIGHLEVEL$readlinkResponse$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    MRCHIGHLEVEL$readlinkResponse parsedMessage = null;
    try {
      parsedMessage = (MRCHIGHLEVEL$readlinkResponse) MRCHIGHLEVEL$readlinkResponse.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      // On a parse error, the partial message is taken from the exception, and the finally block
      // still merges it. Fields read before the failure stay in this builder while the IOException
      // propagates.
      parsedMessage = (MRCHIGHLEVEL$readlinkResponse) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  /**
   * Only bit 0x1 is used; it marks linkTargetPath_ as owned and mutable.
   */
  private int bitField0_;

  private LazyStringList linkTargetPath_ = LazyStringArrayList.EMPTY;
  private void ensureLinkTargetPathIsMutable() {
    if (!((bitField0_ & 0x00000001) != 0)) {
      // The copy is taken from whatever list is currently held, so earlier entries survive and the
      // previous owner is left untouched.
      linkTargetPath_ = new LazyStringArrayList(linkTargetPath_);
      bitField0_ |= 0x00000001;
     }
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public ProtocolStringList
      getLinkTargetPathList() {
    // An unmodifiable view, so callers cannot change the builder's state through the returned
    // list.
    return linkTargetPath_.getUnmodifiableView();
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
   * <code>repeated string link_target_path = 1;</code>
   */
  public MRCHIGHLEVEL$readlinkResponse$Builder setLinkTargetPath(
      int index, String value) {
    // Nulls are rejected before the copy, so a failed call leaves the list and the ownership bit
    // as they were.
    if (value == null) { throw new NullPointerException(); }
    ensureLinkTargetPathIsMutable();
    // The index must already exist (0 to count-1); this replaces an entry and never extends the
    // list.
    linkTargetPath_.set(index, value);
    onChanged();
    return this;
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public MRCHIGHLEVEL$readlinkResponse$Builder addLinkTargetPath(
      String value) {
    if (value == null) { throw new NullPointerException(); }
    ensureLinkTargetPathIsMutable();
    linkTargetPath_.add(value);
    onChanged();
    return this;
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public MRCHIGHLEVEL$readlinkResponse$Builder addAllLinkTargetPath(
      Iterable<String> values) {
    ensureLinkTargetPathIsMutable();
    // The whole iterable is appended after the current entries, preserving iteration order.
    AbstractMessageLite.Builder.addAll(
        values, linkTargetPath_);
    onChanged();
    return this;
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public MRCHIGHLEVEL$readlinkResponse$Builder clearLinkTargetPath() {
    // Points back at the shared EMPTY list rather than emptying it in place, which could be
    // shared.
    linkTargetPath_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000001);
    onChanged();
    return this;
  }
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  public MRCHIGHLEVEL$readlinkResponse$Builder addLinkTargetPathBytes(
      ByteString value) {
    if (value == null) { throw new NullPointerException(); }
    ensureLinkTargetPathIsMutable();
    // The raw bytes are stored as they are; getLinkTargetPath decodes them to a String when read.
    linkTargetPath_.add(value);
    onChanged();
    return this;
  }
  @Override
  public final MRCHIGHLEVEL$readlinkResponse$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final MRCHIGHLEVEL$readlinkResponse$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
