/*
 * Collects the three optional fields of a rename response (a file storage descriptor, a long
 * rename timestamp and a stat record) and turns them into a response message through build or
 * buildPartial. Each field's presence lives in a bit of bitField0_, which every setter, merge and
 * clear keeps in step with the stored value. Each of the two message fields is held either as a
 * plain reference or, once a nested builder is asked for, inside a SingleFieldBuilderV3, and every
 * accessor branches on which form is active. Stream parsing and merging from another response both
 * end in the typed mergeFrom, which copies only the fields that are present.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

public final class MRCHIGHLEVEL$renameResponse$Builder extends
    GeneratedMessageV3.Builder<MRCHIGHLEVEL$renameResponse$Builder> implements
    MRCHIGHLEVEL$renameResponseOrBuilder {

  public static final Descriptor getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(
        MRCHIGHLEVEL$renameResponse.class, MRCHIGHLEVEL$renameResponse$Builder.class);
  }

  MRCHIGHLEVEL$renameResponse$Builder() {
    // When GeneratedAccess.alwaysUseFieldBuilders is set, both nested field builders are created
    // up front, so from then on every accessor takes the builder branch rather than the
    // plain-reference branch.
    maybeForceBuilderInitialization();
  }

  MRCHIGHLEVEL$renameResponse$Builder(Object parent) {
    // The parent given here is what getParentForChildren later hands to the nested field builders
    // when they are created.
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }

  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getFileStorageDescriptorFieldBuilder();
      getStatFieldBuilder();
    }
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder clear() {
    // Each message field is reset in whichever form is active: a null reference, or a cleared
    // nested builder, which stays in place rather than being dropped. The timestamp goes back to
    // 0L because getTimestampRenameS returns the raw field whether or not its bit is set.
    super.clear();
    if (fileStorageDescriptorBuilder_ == null) {
      fileStorageDescriptor_ = null;
    } else {
      fileStorageDescriptorBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000001);
    timestampRenameS_ = 0L;
    bitField0_ = (bitField0_ & ~0x00000002);
    if (statBuilder_ == null) {
      stat_ = null;
    } else {
      statBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  @Override
  public Descriptor getDescriptorForType() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_renameResponse_descriptor;
  }

  @Override
  public MRCHIGHLEVEL$renameResponse getDefaultInstanceForType() {
    return MRCHIGHLEVEL$renameResponse.getDefaultInstance();
  }

  @Override
  public MRCHIGHLEVEL$renameResponse build() {
    MRCHIGHLEVEL$renameResponse result = buildPartial();
    // Fails only when stat is present and is itself not initialized, as isInitialized below
    // decides; buildPartial skips this check.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public MRCHIGHLEVEL$renameResponse buildPartial() {
    MRCHIGHLEVEL$renameResponse result = new MRCHIGHLEVEL$renameResponse(this);
    // Only fields whose bit is set are copied, and the result's mask is rebuilt from zero. For
    // example, bitField0_ = 0x5 copies the descriptor and the stat, leaves the result's timestamp
    // at its default, and gives the result the mask 0x5.
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
      if (fileStorageDescriptorBuilder_ == null) {
        result.fileStorageDescriptor_ = fileStorageDescriptor_;
      } else {
        // With a nested builder active, its built message is what the result stores.
        result.fileStorageDescriptor_ = fileStorageDescriptorBuilder_.build();
      }
      to_bitField0_ |= 0x00000001;
    }
    if (((from_bitField0_ & 0x00000002) != 0)) {
      result.timestampRenameS_ = timestampRenameS_;
      to_bitField0_ |= 0x00000002;
    }
    if (((from_bitField0_ & 0x00000004) != 0)) {
      if (statBuilder_ == null) {
        result.stat_ = stat_;
      } else {
        result.stat_ = statBuilder_.build();
      }
      to_bitField0_ |= 0x00000004;
    }
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder clone() {
    return super.clone();
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder setField(final FieldDescriptor field,
                                                      final Object value) {
    return super.setField(field, value);
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder clearField(final FieldDescriptor field) {
    return super.clearField(field);
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder clearOneof(final OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder setRepeatedField(final FieldDescriptor field,
                                                              final int index, final Object value) {
    return super.setRepeatedField(field, index, value);
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder addRepeatedField(final FieldDescriptor field,
                                                              final Object value) {
    return super.addRepeatedField(field, value);
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder mergeFrom(final Message other) {
    // A message of the same type takes the typed field-by-field merge, and any other Message goes
    // through the superclass's descriptor-based merge.
    if (other instanceof MRCHIGHLEVEL$renameResponse) {
      return mergeFrom((MRCHIGHLEVEL$renameResponse) other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCHIGHLEVEL$renameResponse$Builder mergeFrom(
      final MRCHIGHLEVEL$renameResponse other) {
    // An identity check against the shared default instance: merging it changes nothing, so the
    // method returns before onChanged.
    if (other == MRCHIGHLEVEL$renameResponse.getDefaultInstance()) {
      return this;
    }
    // Message fields are merged into any existing value, while the scalar timestamp is simply
    // overwritten. The other message's unknown fields are merged in as well.
    if (other.hasFileStorageDescriptor()) {
      mergeFileStorageDescriptor(other.getFileStorageDescriptor());
    }
    if (other.hasTimestampRenameS()) {
      setTimestampRenameS(other.getTimestampRenameS());
    }
    if (other.hasStat()) {
      mergeStat(other.getStat());
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    // Only the stat sub-message can make this builder uninitialized. The descriptor and the
    // timestamp place no constraint here.
    if (hasStat()) {
      if (!getStat().isInitialized()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public MRCHIGHLEVEL$renameResponse$Builder mergeFrom(
      final CodedInputStream input,
      final ExtensionRegistryLite extensionRegistry) {
    try {
      MRCHIGHLEVEL$renameResponse parsedMessage = null;
      try {
        // If parsing fails, the partly decoded message carried by the exception is still merged in
        // the finally block before the IOException is rethrown. The builder can therefore keep
        // fields read before the error.
        parsedMessage = MRCHIGHLEVEL$renameResponse.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (MRCHIGHLEVEL$renameResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Presence bits: 0x1 fileStorageDescriptor, 0x2 timestampRenameS, 0x4 stat.
  private int bitField0_;

  /**
   * Holds the value only while fileStorageDescriptorBuilder_ is null. Once that builder exists,
   * this reference is set to null and the builder owns the value.
   */
  private FILEDATAMODEL$FileStorageDescriptor fileStorageDescriptor_;
  private SingleFieldBuilderV3<FILEDATAMODEL$FileStorageDescriptor, FILEDATAMODEL$FileStorageDescriptor$Builder, FILEDATAMODEL$FileStorageDescriptorOrBuilder> fileStorageDescriptorBuilder_;

  public boolean hasFileStorageDescriptor() {
    return ((bitField0_ & 0x00000001) != 0);
  }

  public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
    if (fileStorageDescriptorBuilder_ == null) {
      // An absent value reads as the default instance, so this getter never returns null.
      return fileStorageDescriptor_ == null ? FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance() : fileStorageDescriptor_;
    } else {
      return fileStorageDescriptorBuilder_.getMessage();
    }
  }

  public MRCHIGHLEVEL$renameResponse$Builder setFileStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor value) {
    if (fileStorageDescriptorBuilder_ == null) {
      // The null check applies only on the plain-reference path. With a nested builder active, the
      // value goes straight to setMessage.
      if (value == null) {
        throw new NullPointerException();
      }
      fileStorageDescriptor_ = value;
      onChanged();
    } else {
      fileStorageDescriptorBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000001;
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder setFileStorageDescriptor(
      FILEDATAMODEL$FileStorageDescriptor$Builder builderForValue) {
    if (fileStorageDescriptorBuilder_ == null) {
      // The given builder is built at once, so later changes to it are not seen by this response.
      fileStorageDescriptor_ = builderForValue.build();
      onChanged();
    } else {
      fileStorageDescriptorBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000001;
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder mergeFileStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor value) {
    if (fileStorageDescriptorBuilder_ == null) {
      // A merge happens only when a present, non-null, non-default value already exists; it is
      // built with buildPartial, so the merged descriptor is not checked for initialization. In
      // every other case, for example when the bit is clear, the incoming value simply replaces
      // whatever reference was there.
      if (((bitField0_ & 0x00000001) != 0) &&
        fileStorageDescriptor_ != null &&
        fileStorageDescriptor_ != FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance()) {
        fileStorageDescriptor_ =
          FILEDATAMODEL$FileStorageDescriptor.newBuilder(fileStorageDescriptor_).mergeFrom(value).buildPartial();
      } else {
        fileStorageDescriptor_ = value;
      }
      onChanged();
    } else {
      fileStorageDescriptorBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000001;
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder clearFileStorageDescriptor() {
    if (fileStorageDescriptorBuilder_ == null) {
      fileStorageDescriptor_ = null;
      onChanged();
    } else {
      fileStorageDescriptorBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }

  public FILEDATAMODEL$FileStorageDescriptor$Builder getFileStorageDescriptorBuilder() {
    // Asking for the nested builder marks the field present even if the caller never edits it, so
    // buildPartial then includes a descriptor, possibly the default one.
    bitField0_ |= 0x00000001;
    onChanged();
    return getFileStorageDescriptorFieldBuilder().getBuilder();
  }

  public FILEDATAMODEL$FileStorageDescriptorOrBuilder getFileStorageDescriptorOrBuilder() {
    if (fileStorageDescriptorBuilder_ != null) {
      return fileStorageDescriptorBuilder_.getMessageOrBuilder();
    } else {
      return fileStorageDescriptor_ == null ?
        FILEDATAMODEL$FileStorageDescriptor.getDefaultInstance() : fileStorageDescriptor_;
    }
  }

  private SingleFieldBuilderV3<FILEDATAMODEL$FileStorageDescriptor, FILEDATAMODEL$FileStorageDescriptor$Builder, FILEDATAMODEL$FileStorageDescriptorOrBuilder>
      getFileStorageDescriptorFieldBuilder() {
    if (fileStorageDescriptorBuilder_ == null) {
      // On the first call the builder is seeded with the current value (the default if none), and
      // the plain reference is nulled, so from then on only the builder holds the field.
      fileStorageDescriptorBuilder_ = new SingleFieldBuilderV3<>(
        getFileStorageDescriptor(),
        getParentForChildren(),
        isClean());
      fileStorageDescriptor_ = null;
    }
    return fileStorageDescriptorBuilder_;
  }

  /**
   * 0L is both the default and the cleared value, so only hasTimestampRenameS tells an explicit
   * zero from an absent timestamp.
   */
  private long timestampRenameS_ ;

  public boolean hasTimestampRenameS() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  public long getTimestampRenameS() {
    return timestampRenameS_;
  }

  public MRCHIGHLEVEL$renameResponse$Builder setTimestampRenameS(long value) {
    bitField0_ |= 0x00000002;
    timestampRenameS_ = value;
    onChanged();
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder clearTimestampRenameS() {
    bitField0_ = (bitField0_ & ~0x00000002);
    timestampRenameS_ = 0L;
    onChanged();
    return this;
  }

  private MRCLOWLEVEL$Stat stat_;
  private SingleFieldBuilderV3<MRCLOWLEVEL$Stat, MRCLOWLEVEL$Stat$Builder, MRCLOWLEVEL$StatOrBuilder> statBuilder_;

  public boolean hasStat() {
    return ((bitField0_ & 0x00000004) != 0);
  }

  public MRCLOWLEVEL$Stat getStat() {
    if (statBuilder_ == null) {
      // Like the descriptor getter, an absent stat reads as the default instance rather than null.
      return stat_ == null ? MRCLOWLEVEL$Stat.getDefaultInstance() : stat_;
    } else {
      return statBuilder_.getMessage();
    }
  }

  public MRCHIGHLEVEL$renameResponse$Builder setStat(MRCLOWLEVEL$Stat value) {
    if (statBuilder_ == null) {
      // As with the descriptor, null is rejected only while no nested stat builder exists.
      if (value == null) {
        throw new NullPointerException();
      }
      stat_ = value;
      onChanged();
    } else {
      statBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder setStat(
      MRCLOWLEVEL$Stat$Builder builderForValue) {
    if (statBuilder_ == null) {
      stat_ = builderForValue.build();
      onChanged();
    } else {
      statBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000004;
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder mergeStat(MRCLOWLEVEL$Stat value) {
    if (statBuilder_ == null) {
      // Same rule as mergeFileStorageDescriptor: combine only with a present, non-default stat,
      // and otherwise replace it with the incoming value.
      if (((bitField0_ & 0x00000004) != 0) &&
        stat_ != null &&
        stat_ != MRCLOWLEVEL$Stat.getDefaultInstance()) {
        stat_ =
          MRCLOWLEVEL$Stat.newBuilder(stat_).mergeFrom(value).buildPartial();
      } else {
        stat_ = value;
      }
      onChanged();
    } else {
      statBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }

  public MRCHIGHLEVEL$renameResponse$Builder clearStat() {
    if (statBuilder_ == null) {
      stat_ = null;
      onChanged();
    } else {
      statBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }

  public MRCLOWLEVEL$Stat$Builder getStatBuilder() {
    // Setting bit 0x4 here means build then checks this stat's initialization, even if it was
    // never filled in.
    bitField0_ |= 0x00000004;
    onChanged();
    return getStatFieldBuilder().getBuilder();
  }

  public MRCLOWLEVEL$StatOrBuilder getStatOrBuilder() {
    if (statBuilder_ != null) {
      return statBuilder_.getMessageOrBuilder();
    } else {
      return stat_ == null ?
        MRCLOWLEVEL$Stat.getDefaultInstance() : stat_;
    }
  }

  private SingleFieldBuilderV3<MRCLOWLEVEL$Stat, MRCLOWLEVEL$Stat$Builder, MRCLOWLEVEL$StatOrBuilder>
      getStatFieldBuilder() {
    if (statBuilder_ == null) {
      // Seeds the nested builder from getStat() before nulling stat_. Reversing these steps would
      // seed it with the default instance and lose the current value.
      statBuilder_ = new SingleFieldBuilderV3<>(
        getStat(),
        getParentForChildren(),
        isClean());
      stat_ = null;
    }
    return statBuilder_;
  }
  @Override
  public final MRCHIGHLEVEL$renameResponse$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final MRCHIGHLEVEL$renameResponse$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased and unchecked, so it never fails. The RuntimeException return type
    // only lets callers write throw sneakyThrow(...) so the compiler sees the path end.
    throw (T) thrown;
  }
}
