/*
 * Collects the fields of an ExportGroup message and turns them into an immutable
 * GLOBALCONFIGURATION$ExportGroup through build or buildPartial. The fields are an id string, a
 * service type number, a repeated list of Export messages and a repeated list of network strings.
 * Bits 0x1 and 0x2 of bitField0_ record whether id and service type are present. Bits 0x4 and 0x8
 * record whether the builder owns a private mutable copy of each list: lists start shared, are
 * copied on first write, and are frozen and released again by buildPartial. The Export list lives
 * either in export_ or, once getExportFieldBuilder has run, in exportBuilder_, so most Export
 * methods branch on which of the two is active.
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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

public final class GLOBALCONFIGURATION$ExportGroup$Builder extends GeneratedMessageV3.Builder<GLOBALCONFIGURATION$ExportGroup$Builder> implements GLOBALCONFIGURATION$ExportGroupOrBuilder {
  /**
   * Bit 0x1 means id is set and 0x2 means service type is set. Bit 0x4 means export_ is this
   * builder's own ArrayList and 0x8 means restrictToClientNetwork_ is its own copy; when these two
   * bits are clear, the list may be shared and must be copied before any write.
   */
  private int bitField0_;

  /**
   * Holds either a String or a ByteString; getId and getIdBytes convert between the two and cache
   * the result here.
   */
  private Object id_ = "";

  /**
   * Stores the enum's wire number rather than the constant; 1 is the number of NFS, which is also
   * what clear and clearServiceType restore.
   */
  private int serviceType_ = 1;

  /**
   * Starts as a shared immutable empty list and is set to null once exportBuilder_ takes over the
   * elements.
   */
  private List<GLOBALCONFIGURATION$Export> export_ = Collections.emptyList();

  /**
   * Stays null until getExportFieldBuilder creates it; from then on it is the only store of Export
   * elements.
   */
  private RepeatedFieldBuilderV3<GLOBALCONFIGURATION$Export, GLOBALCONFIGURATION$Export$Builder, GLOBALCONFIGURATION$ExportOrBuilder> exportBuilder_;

  /**
   * Starts as the shared empty list; ensureRestrictToClientNetworkIsMutable replaces it with a
   * private copy before the first write.
   */
  private LazyStringList restrictToClientNetwork_ = LazyStringArrayList.EMPTY;

  public static final Descriptors.Descriptor getDescriptor() {
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_fieldAccessorTable.ensureFieldAccessorsInitialized(com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup.class, com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder.class);
  }

  GLOBALCONFIGURATION$ExportGroup$Builder() {
    // When GeneratedAccess.alwaysUseFieldBuilders is set, the Export field builder is created
    // right away, so export_ is null from the start.
    maybeForceBuilderInitialization();
  }

  GLOBALCONFIGURATION$ExportGroup$Builder(Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }

  private void maybeForceBuilderInitialization() {
    if (GeneratedAccess.alwaysUseFieldBuilders) {
      getExportFieldBuilder();
    }
  }

  /**
   * Resets every field to its default and drops all four bits, so later list writes copy again
   * instead of touching a list a built message may hold.
   */
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clear() {
    super.clear();
    this.id_ = "";
    this.bitField0_ = (this.bitField0_ & ~0x1);
    this.serviceType_ = 1;
    this.bitField0_ = (this.bitField0_ & ~0x2);
    // With a field builder active, export_ is null, so the builder is cleared in place rather than
    // export_ being replaced.
    if (this.exportBuilder_ == null) {
      this.export_ = Collections.emptyList();
      this.bitField0_ = (this.bitField0_ & ~0x4);
    } else {
      this.exportBuilder_.clear();
    }
    this.restrictToClientNetwork_ = LazyStringArrayList.EMPTY;
    this.bitField0_ = (this.bitField0_ & ~0x8);
    return this;
  }

  public Descriptors.Descriptor getDescriptorForType() {
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_descriptor;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup getDefaultInstanceForType() {
    return GLOBALCONFIGURATION$ExportGroup.getDefaultInstance();
  }

  /**
   * Throws if the message from buildPartial reports itself uninitialized; otherwise it returns
   * that same message.
   */
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup build() {
    GLOBALCONFIGURATION$ExportGroup result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Copies only the presence bits 0x1 and 0x2 into the message; id_ and serviceType_ are copied
   * whether set or not, so unset fields carry their defaults. For example, bitField0_ = 0x9 (id
   * set, network list owned) yields a message with bitField0_ = 0x1, and leaves the builder at 0x1
   * after freezing the list.
   */
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup buildPartial() {
    GLOBALCONFIGURATION$ExportGroup result = new GLOBALCONFIGURATION$ExportGroup(this);
    int from_bitField0_ = this.bitField0_;
    int to_bitField0_ = 0;
    if ((from_bitField0_ & 0x1) != 0) {
      to_bitField0_ |= 0x1;
    }
    result.id_ = this.id_;
    if ((from_bitField0_ & 0x2) != 0) {
      to_bitField0_ |= 0x2;
    }
    result.serviceType_ = this.serviceType_;
    if (this.exportBuilder_ == null) {
      if ((this.bitField0_ & 0x4) != 0) {
        // Wraps the owned list and drops bit 0x4 so the message and builder can share it; the next
        // write on the builder then copies it rather than changing the built message.
        this.export_ = Collections.unmodifiableList(this.export_);
        this.bitField0_ = (this.bitField0_ & ~0x4);
      }
      result.export_ = this.export_;
    } else {
      result.export_ = this.exportBuilder_.build();
    }
    if ((this.bitField0_ & 0x8) != 0) {
      // Same hand-off for the string list: the message gets an unmodifiable view, and bit 0x8 is
      // cleared so the builder copies before its next edit.
      this.restrictToClientNetwork_ = this.restrictToClientNetwork_.getUnmodifiableView();
      this.bitField0_ = (this.bitField0_ & ~0x8);
    }
    result.restrictToClientNetwork_ = this.restrictToClientNetwork_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clone() {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.clone();
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setField(Descriptors.FieldDescriptor field, Object value) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.setField(field, value);
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clearField(Descriptors.FieldDescriptor field) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.clearField(field);
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.clearOneof(oneof);
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.setRepeatedField(field, index, value);
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.addRepeatedField(field, value);
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder mergeFrom(Message other) {
    // A message of this exact type takes the typed merge below; any other message goes through the
    // descriptor-based merge of the superclass.
    if (other instanceof GLOBALCONFIGURATION$ExportGroup)
      return mergeFrom((GLOBALCONFIGURATION$ExportGroup)other); 
    super.mergeFrom(other);
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder mergeFrom(GLOBALCONFIGURATION$ExportGroup other) {
    // Merging the default instance changes nothing, so it returns at once without calling
    // onChanged.
    if (other == GLOBALCONFIGURATION$ExportGroup.getDefaultInstance())
      return this; 
    if (other.hasId()) {
      this.bitField0_ |= 0x1;
      // The raw value, String or ByteString, is taken over without conversion.
      this.id_ = other.id_;
      onChanged();
    } 
    if (other.hasServiceType())
      setServiceType(other.getServiceType()); 
    if (this.exportBuilder_ == null) {
      if (!other.export_.isEmpty()) {
        // An empty local list simply adopts the other message's list, and bit 0x4 is cleared so a
        // later write copies it instead of altering that message's list; a non-empty local list is
        // copied if needed and then appended to.
        if (this.export_.isEmpty()) {
          this.export_ = other.export_;
          this.bitField0_ = (this.bitField0_ & ~0x4);
        } else {
          ensureExportIsMutable();
          this.export_.addAll(other.export_);
        } 
        onChanged();
      } 
    } else if (!other.export_.isEmpty()) {
      // An empty field builder is discarded in favour of sharing the other list directly, and is
      // rebuilt over that list only when alwaysUseFieldBuilders is set.
      if (this.exportBuilder_.isEmpty()) {
        this.exportBuilder_.dispose();
        this.exportBuilder_ = null;
        this.export_ = other.export_;
        this.bitField0_ = (this.bitField0_ & ~0x4);
        this.exportBuilder_ = GeneratedAccess.alwaysUseFieldBuilders ? getExportFieldBuilder() : null;
      } else {
        this.exportBuilder_.addAllMessages(other.export_);
      } 
    } 
    if (!other.restrictToClientNetwork_.isEmpty()) {
      // Same adopt-or-append rule as for Export, guarded by bit 0x8.
      if (this.restrictToClientNetwork_.isEmpty()) {
        this.restrictToClientNetwork_ = other.restrictToClientNetwork_;
        this.bitField0_ = (this.bitField0_ & ~0x8);
      } else {
        ensureRestrictToClientNetworkIsMutable();
        this.restrictToClientNetwork_.addAll(other.restrictToClientNetwork_);
      } 
      onChanged();
    } 
    mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  public final boolean isInitialized() {
    return true;
  }

  @SneakyThrows
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
    GLOBALCONFIGURATION$ExportGroup parsedMessage = null;
    try {
      parsedMessage = (GLOBALCONFIGURATION$ExportGroup)GLOBALCONFIGURATION$ExportGroup.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      parsedMessage = (GLOBALCONFIGURATION$ExportGroup)e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null)
        mergeFrom(parsedMessage); 
    } 
    return this;
  }

  public boolean hasId() {
    return ((this.bitField0_ & 0x1) != 0);
  }

  /**
   * A ByteString is decoded on each call, but it is replaced by the String only when it is valid
   * UTF-8. Invalid bytes therefore stay as bytes, and getIdBytes still returns them unchanged.
   */
  public String getId() {
    Object ref = this.id_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8())
        this.id_ = s; 
      return s;
    } 
    return (String)ref;
  }

  /**
   * Encodes a String once and caches the ByteString in its place, so repeated byte reads skip
   * re-encoding.
   */
  public ByteString getIdBytes() {
    Object ref = this.id_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String)ref);
      this.id_ = b;
      return b;
    } 
    return (ByteString)ref;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setId(String value) {
    if (value == null)
      throw new NullPointerException(); 
    this.bitField0_ |= 0x1;
    this.id_ = value;
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clearId() {
    this.bitField0_ = (this.bitField0_ & ~0x1);
    // Takes its value from the default instance rather than a literal, so the cleared value
    // matches what an unset message reports.
    this.id_ = com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup.getDefaultInstance().getId();
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setIdBytes(ByteString value) {
    if (value == null)
      throw new NullPointerException(); 
    this.bitField0_ |= 0x1;
    this.id_ = value;
    onChanged();
    return this;
  }

  public boolean hasServiceType() {
    return ((this.bitField0_ & 0x2) != 0);
  }

  public GLOBALCONFIGURATION$ExportGroup$ServiceType getServiceType() {
    // A number with no matching constant falls back to NFS; for example, a stored 7 makes
    // forNumber return null, so NFS is returned.
    GLOBALCONFIGURATION$ExportGroup$ServiceType result = GLOBALCONFIGURATION$ExportGroup$ServiceType.valueOf(this.serviceType_);
    return (result == null) ? GLOBALCONFIGURATION$ExportGroup$ServiceType.NFS : result;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setServiceType(GLOBALCONFIGURATION$ExportGroup$ServiceType value) {
    if (value == null)
      throw new NullPointerException(); 
    this.bitField0_ |= 0x2;
    // Only the wire number is stored; null is rejected above, before any bit is set.
    this.serviceType_ = value.getNumber();
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clearServiceType() {
    this.bitField0_ = (this.bitField0_ & ~0x2);
    this.serviceType_ = 1;
    onChanged();
    return this;
  }

  /**
   * Expects exportBuilder_ to be null, since export_ is null otherwise. The copy happens at most
   * once, until bit 0x4 is cleared again by buildPartial, clear, clearExport or an adopting merge.
   */
  private void ensureExportIsMutable() {
    if ((this.bitField0_ & 0x4) == 0) {
      this.export_ = new ArrayList<>(this.export_);
      this.bitField0_ |= 0x4;
    } 
  }

  public List<GLOBALCONFIGURATION$Export> getExportList() {
    // Returns a read-only view of export_, so callers cannot edit the builder's list through it.
    if (this.exportBuilder_ == null)
      return Collections.unmodifiableList(this.export_); 
    return this.exportBuilder_.getMessageList();
  }

  public int getExportCount() {
    if (this.exportBuilder_ == null)
      return this.export_.size(); 
    return this.exportBuilder_.getCount();
  }

  public GLOBALCONFIGURATION$Export getExport(int index) {
    if (this.exportBuilder_ == null)
      return this.export_.get(index); 
    return this.exportBuilder_.getMessage(index);
  }

  /**
   * The index must lie within the current list, or List.set throws; the list is copied first if it
   * is still shared.
   */
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setExport(int index, GLOBALCONFIGURATION$Export value) {
    if (this.exportBuilder_ == null) {
      if (value == null)
        throw new NullPointerException(); 
      ensureExportIsMutable();
      this.export_.set(index, value);
      onChanged();
    } else {
      this.exportBuilder_.setMessage(index, value);
    } 
    return this;
  }

  /**
   * The given builder is built on the spot, so later changes to it are not seen here.
   */
  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setExport(int index, GLOBALCONFIGURATION$Export$Builder builderForValue) {
    if (this.exportBuilder_ == null) {
      ensureExportIsMutable();
      this.export_.set(index, builderForValue.build());
      onChanged();
    } else {
      this.exportBuilder_.setMessage(index, builderForValue.build());
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addExport(GLOBALCONFIGURATION$Export value) {
    if (this.exportBuilder_ == null) {
      if (value == null)
        throw new NullPointerException(); 
      ensureExportIsMutable();
      this.export_.add(value);
      onChanged();
    } else {
      this.exportBuilder_.addMessage(value);
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addExport(int index, GLOBALCONFIGURATION$Export value) {
    if (this.exportBuilder_ == null) {
      if (value == null)
        throw new NullPointerException(); 
      ensureExportIsMutable();
      this.export_.add(index, value);
      onChanged();
    } else {
      this.exportBuilder_.addMessage(index, value);
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addExport(GLOBALCONFIGURATION$Export$Builder builderForValue) {
    if (this.exportBuilder_ == null) {
      ensureExportIsMutable();
      this.export_.add(builderForValue.build());
      onChanged();
    } else {
      this.exportBuilder_.addMessage(builderForValue.build());
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addExport(int index, GLOBALCONFIGURATION$Export$Builder builderForValue) {
    if (this.exportBuilder_ == null) {
      ensureExportIsMutable();
      this.export_.add(index, builderForValue.build());
      onChanged();
    } else {
      this.exportBuilder_.addMessage(index, builderForValue.build());
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addAllExport(Iterable<? extends GLOBALCONFIGURATION$Export> values) {
    if (this.exportBuilder_ == null) {
      ensureExportIsMutable();
      // Appends every element of values to the now-owned list, then reports the change once.
      AbstractMessageLite.Builder.addAll(values, this.export_);
      onChanged();
    } else {
      this.exportBuilder_.addAllMessages(values);
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clearExport() {
    if (this.exportBuilder_ == null) {
      this.export_ = Collections.emptyList();
      this.bitField0_ = (this.bitField0_ & ~0x4);
      onChanged();
    } else {
      this.exportBuilder_.clear();
    } 
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder removeExport(int index) {
    if (this.exportBuilder_ == null) {
      ensureExportIsMutable();
      this.export_.remove(index);
      onChanged();
    } else {
      this.exportBuilder_.remove(index);
    } 
    return this;
  }

  /**
   * Calling this switches the Export list into field-builder mode for good, because
   * getExportFieldBuilder nulls export_.
   */
  public GLOBALCONFIGURATION$Export$Builder getExportBuilder(int index) {
    return (GLOBALCONFIGURATION$Export$Builder)getExportFieldBuilder().getBuilder(index);
  }

  public GLOBALCONFIGURATION$ExportOrBuilder getExportOrBuilder(int index) {
    // Without a field builder there are only finished messages, which also serve as their own read
    // view.
    if (this.exportBuilder_ == null)
      return this.export_.get(index); 
    return (GLOBALCONFIGURATION$ExportOrBuilder)this.exportBuilder_.getMessageOrBuilder(index);
  }

  public List<? extends GLOBALCONFIGURATION$ExportOrBuilder> getExportOrBuilderList() {
    if (this.exportBuilder_ != null)
      return this.exportBuilder_.getMessageOrBuilderList(); 
    return Collections.unmodifiableList(this.export_);
  }

  public GLOBALCONFIGURATION$Export$Builder addExportBuilder() {
    // Appends an element that starts as the default Export and returns its live builder; edits to
    // it show up in the next build.
    return (GLOBALCONFIGURATION$Export$Builder)getExportFieldBuilder().addBuilder(GLOBALCONFIGURATION$Export.getDefaultInstance());
  }

  public GLOBALCONFIGURATION$Export$Builder addExportBuilder(int index) {
    return (GLOBALCONFIGURATION$Export$Builder)getExportFieldBuilder().addBuilder(index, GLOBALCONFIGURATION$Export.getDefaultInstance());
  }

  public List<GLOBALCONFIGURATION$Export$Builder> getExportBuilderList() {
    return getExportFieldBuilder().getBuilderList();
  }

  /**
   * Hands the current list to the new field builder together with whether this builder owns it,
   * which is bit 0x4. export_ is then set to null so that only exportBuilder_ holds the elements.
   */
  private RepeatedFieldBuilderV3<GLOBALCONFIGURATION$Export, GLOBALCONFIGURATION$Export$Builder, GLOBALCONFIGURATION$ExportOrBuilder> getExportFieldBuilder() {
    if (this.exportBuilder_ == null) {
      this
          .exportBuilder_ = new RepeatedFieldBuilderV3(this.export_, ((this.bitField0_ & 0x4) != 0), getParentForChildren(), isClean());
      this.export_ = null;
    } 
    return this.exportBuilder_;
  }

  private void ensureRestrictToClientNetworkIsMutable() {
    // Makes a private LazyStringArrayList copy only while bit 0x8 is clear, then sets that bit so
    // later edits reuse the same copy.
    if ((this.bitField0_ & 0x8) == 0) {
      this.restrictToClientNetwork_ = new LazyStringArrayList(this.restrictToClientNetwork_);
      this.bitField0_ |= 0x8;
    } 
  }

  public ProtocolStringList getRestrictToClientNetworkList() {
    // Returns a read-only view rather than the list itself, so callers cannot bypass the
    // copy-on-write bit.
    return this.restrictToClientNetwork_.getUnmodifiableView();
  }

  public int getRestrictToClientNetworkCount() {
    return this.restrictToClientNetwork_.size();
  }

  public String getRestrictToClientNetwork(int index) {
    return this.restrictToClientNetwork_.get(index);
  }

  public ByteString getRestrictToClientNetworkBytes(int index) {
    // Returns the element at index as UTF-8 bytes instead of a String.
    return this.restrictToClientNetwork_.getByteString(index);
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setRestrictToClientNetwork(int index, String value) {
    if (value == null)
      throw new NullPointerException(); 
    ensureRestrictToClientNetworkIsMutable();
    this.restrictToClientNetwork_.set(index, value);
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addRestrictToClientNetwork(String value) {
    if (value == null)
      throw new NullPointerException(); 
    ensureRestrictToClientNetworkIsMutable();
    this.restrictToClientNetwork_.add(value);
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addAllRestrictToClientNetwork(Iterable<String> values) {
    // Copies the list even when values turns out to be empty.
    ensureRestrictToClientNetworkIsMutable();
    AbstractMessageLite.Builder.addAll(values, this.restrictToClientNetwork_);
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder clearRestrictToClientNetwork() {
    // Goes back to the shared empty list rather than emptying the current one, which may be shared
    // with a built message.
    this.restrictToClientNetwork_ = LazyStringArrayList.EMPTY;
    this.bitField0_ = (this.bitField0_ & ~0x8);
    onChanged();
    return this;
  }

  public com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder addRestrictToClientNetworkBytes(ByteString value) {
    // Stores the bytes as given; get(index) decodes them later as a String.
    if (value == null)
      throw new NullPointerException(); 
    ensureRestrictToClientNetworkIsMutable();
    this.restrictToClientNetwork_.add(value);
    onChanged();
    return this;
  }

  public final com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder setUnknownFields(UnknownFieldSet unknownFields) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.setUnknownFields(unknownFields);
  }

  public final com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
    return (com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup$Builder)super.mergeUnknownFields(unknownFields);
  }
}
