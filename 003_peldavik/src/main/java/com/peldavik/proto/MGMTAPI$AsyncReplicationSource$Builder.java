/*
 * Builds AsyncReplicationSource protobuf messages from a repeated string field and an optional
 * string field, which can be set directly, merged from another message or parsed from a stream.
 * The builder owns one bit mask, bitField0_, that both fields depend on. Bit 0x1 means the list is
 * this builder's own mutable copy. Bit 0x2 means the UUID field has been set. buildPartial freezes
 * the list and re-maps the presence bit into the message's own mask, so the list may be shared
 * until the next write copies it.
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

public final class MGMTAPI$AsyncReplicationSource$Builder
  extends GeneratedMessageV3.Builder<MGMTAPI$AsyncReplicationSource$Builder>
  implements MGMTAPI$AsyncReplicationSourceOrBuilder
{
  /**
   * Bit 0x1 marks a privately owned, mutable list; bit 0x2 marks the UUID as present. The masks
   * 0xFFFFFFFE and 0xFFFFFFFD clear those bits one at a time.
   */
  private int bitField0_;
  
  public static final Descriptors.Descriptor
      getDescriptor()
  {
    return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_descriptor;
  }
  
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable()
  {
    return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_fieldAccessorTable
        .ensureFieldAccessorsInitialized(MGMTAPI$AsyncReplicationSource.class, 
          MGMTAPI$AsyncReplicationSource$Builder.class);
  }
  
  MGMTAPI$AsyncReplicationSource$Builder()
  {
    maybeForceBuilderInitialization();
  }
  
  MGMTAPI$AsyncReplicationSource$Builder(
      Object parent)
  {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  
  private void maybeForceBuilderInitialization()
  {
    if (GeneratedAccess.alwaysUseFieldBuilders) {}
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder clear()
  {
    super.clear();
    this.oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    // Clearing bit 0x1 after resetting to the shared empty list makes the next add copy it instead
    // of writing into the shared instance.
    this.bitField0_ &= 0xFFFFFFFE;
    this.remoteVolumeUuid_ = "";
    this.bitField0_ &= 0xFFFFFFFD;
    return this;
  }
  
  public Descriptors.Descriptor
      getDescriptorForType()
  {
    return MGMTAPI.internal_static_peldavik_json_AsyncReplicationSource_descriptor;
  }
  
  public MGMTAPI$AsyncReplicationSource
      getDefaultInstanceForType()
  {
    return MGMTAPI$AsyncReplicationSource.getDefaultInstance();
  }
  
  public MGMTAPI$AsyncReplicationSource build()
  {
    MGMTAPI$AsyncReplicationSource result = buildPartial();
    // isInitialized always returns true here, as there are no required fields, so this throw is
    // reached only if the message's own check differs.
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }
  
  public MGMTAPI$AsyncReplicationSource buildPartial()
  {
    MGMTAPI$AsyncReplicationSource result = new MGMTAPI$AsyncReplicationSource(this);
    // The mask is snapshotted because the list step below clears bit 0x1 in the live field before
    // the UUID bit is read.
    int from_bitField0_ = this.bitField0_;
    int to_bitField0_ = 0;
    if ((this.bitField0_ & 0x1) != 0)
    {
      // The list is frozen and ownership is dropped, so the built message and this builder share
      // it read-only. Any later edit through the builder copies it first. For example, a mask of
      // 0x3 becomes 0x2 here.
      this.oBSOLETERemoteRegistryTarget_ = this.oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
      this.bitField0_ &= 0xFFFFFFFE;
    }
    result.oBSOLETERemoteRegistryTarget_ = this.oBSOLETERemoteRegistryTarget_;
    // The builder's UUID bit 0x2 becomes bit 0x1 in the message. With the example mask 0x3,
    // to_bitField0_ ends as 0x1.
    if ((from_bitField0_ & 0x2) != 0) {
      to_bitField0_ |= 0x1;
    }
    // The value is copied even when unset; the message's own presence bit decides whether it
    // counts.
    result.remoteVolumeUuid_ = this.remoteVolumeUuid_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder clone()
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.clone();
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder setField(Descriptors.FieldDescriptor field, Object value)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.setField(field, value);
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder clearField(Descriptors.FieldDescriptor field)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.clearField(field);
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder clearOneof(Descriptors.OneofDescriptor oneof)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.clearOneof(oneof);
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.setRepeatedField(field, index, value);
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.addRepeatedField(field, value);
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder mergeFrom(Message other)
  {
    // Messages of the same type take the typed field-by-field merge below. Other messages go
    // through the reflective merge of the base class.
    if ((other instanceof MGMTAPI$AsyncReplicationSource)) {
      return mergeFrom(
        (MGMTAPI$AsyncReplicationSource)other);
    }
    super.mergeFrom(other);
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder mergeFrom(MGMTAPI$AsyncReplicationSource other)
  {
    // Identity check against the default instance: merging it would change nothing, so it returns
    // at once without firing onChanged.
    if (other == MGMTAPI$AsyncReplicationSource.getDefaultInstance()) {
      return this;
    }
    if (!other.oBSOLETERemoteRegistryTarget_.isEmpty()) {
      // When this list is empty, the other message's list is adopted by reference and ownership is
      // cleared, so it is copied only if this builder later writes to it. Otherwise the two lists
      // are concatenated, keeping this builder's entries first.
      if (this.oBSOLETERemoteRegistryTarget_.isEmpty())
      {
        this.oBSOLETERemoteRegistryTarget_ = other.oBSOLETERemoteRegistryTarget_;
        this.bitField0_ &= 0xFFFFFFFE;
      }
      else
      {
        ensureOBSOLETERemoteRegistryTargetIsMutable();
        this.oBSOLETERemoteRegistryTarget_.addAll(other.oBSOLETERemoteRegistryTarget_);
      }
      onChanged();
    }
    // A set UUID in the other message overwrites this one. An unset one leaves the current value,
    // even if that was set.
    if (other.hasRemoteVolumeUuid())
    {
      this.bitField0_ |= 0x2;
      this.remoteVolumeUuid_ = other.remoteVolumeUuid_;
      onChanged();
    }
    mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }
  
  public final boolean isInitialized()
  {
    return true;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
    throws IOException
  {
    MGMTAPI$AsyncReplicationSource parsedMessage = null;
    try
    {
      // Parses a whole message and then merges it, so a stream's fields combine with what the
      // builder already holds rather than replacing it.
      parsedMessage = (MGMTAPI$AsyncReplicationSource)MGMTAPI$AsyncReplicationSource.PARSER.parsePartialFrom(input, extensionRegistry);
    }
    catch (InvalidProtocolBufferException e)
    {
      // On a malformed stream, the fields read before the error are kept. The finally block merges
      // them before the unwrapped IOException reaches the caller.
      parsedMessage = (MGMTAPI$AsyncReplicationSource)e.getUnfinishedMessage();
      throw e.unwrapIOException();
    }
    finally
    {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }
  
  /**
   * Holds either the shared empty list, a list adopted from another message or a frozen list from
   * buildPartial, until bit 0x1 shows a private copy.
   */
  private LazyStringList oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
  
  private void ensureOBSOLETERemoteRegistryTargetIsMutable()
  {
    // Copy-on-write: only the first write after the list was shared pays for the copy, and bit 0x1
    // then keeps later writes from copying again.
    if ((this.bitField0_ & 0x1) == 0)
    {
      this.oBSOLETERemoteRegistryTarget_ = new LazyStringArrayList(this.oBSOLETERemoteRegistryTarget_);
      this.bitField0_ |= 0x1;
    }
  }
  
  public ProtocolStringList
      getOBSOLETERemoteRegistryTargetList()
  {
    // The caller gets a read-only view, so edits must go through the builder methods that enforce
    // ownership.
    return this.oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
  }
  
  public int getOBSOLETERemoteRegistryTargetCount()
  {
    return this.oBSOLETERemoteRegistryTarget_.size();
  }
  
  public String getOBSOLETERemoteRegistryTarget(int index)
  {
    return (String)this.oBSOLETERemoteRegistryTarget_.get(index);
  }
  
  public ByteString getOBSOLETERemoteRegistryTargetBytes(int index)
  {
    return this.oBSOLETERemoteRegistryTarget_.getByteString(index);
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder setOBSOLETERemoteRegistryTarget(int index, String value)
  {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    // Throws IndexOutOfBoundsException when index is outside 0 to count minus 1; this method never
    // grows the list.
    this.oBSOLETERemoteRegistryTarget_.set(index, value);
    onChanged();
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder addOBSOLETERemoteRegistryTarget(String value)
  {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    this.oBSOLETERemoteRegistryTarget_.add(value);
    onChanged();
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder addAllOBSOLETERemoteRegistryTarget(Iterable<String> values)
  {
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    // Copies before adding, so the elements from values land in the builder's own list.
    AbstractMessageLite.Builder.addAll(values, this.oBSOLETERemoteRegistryTarget_);
    onChanged();
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder clearOBSOLETERemoteRegistryTarget()
  {
    // Drops the list by pointing back at the shared empty instance, not by clearing it, since it
    // may be shared with a built message.
    this.oBSOLETERemoteRegistryTarget_ = LazyStringArrayList.EMPTY;
    this.bitField0_ &= 0xFFFFFFFE;
    onChanged();
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder addOBSOLETERemoteRegistryTargetBytes(ByteString value)
  {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureOBSOLETERemoteRegistryTargetIsMutable();
    // Stores the raw bytes; a String is produced only when an element is read.
    this.oBSOLETERemoteRegistryTarget_.add(value);
    onChanged();
    return this;
  }
  
  /**
   * Holds either a String or a ByteString, converted lazily by the two getters below.
   */
  private Object remoteVolumeUuid_ = "";
  
  public boolean hasRemoteVolumeUuid()
  {
    return (this.bitField0_ & 0x2) != 0;
  }
  
  public String getRemoteVolumeUuid()
  {
    Object ref = this.remoteVolumeUuid_;
    // Bytes are decoded on read. The String is cached only when the bytes are valid UTF-8, so
    // invalid bytes stay stored as they were and are decoded again on each call.
    if (!(ref instanceof String))
    {
      ByteString bs = (ByteString)ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        this.remoteVolumeUuid_ = s;
      }
      return s;
    }
    return (String)ref;
  }
  
  public ByteString
      getRemoteVolumeUuidBytes()
  {
    Object ref = this.remoteVolumeUuid_;
    if ((ref instanceof String))
    {
      // Encodes the String once and caches the ByteString, so repeated byte access does not encode
      // it again.
      ByteString b = ByteString.copyFromUtf8(
        (String)ref);
      this.remoteVolumeUuid_ = b;
      return b;
    }
    return (ByteString)ref;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder setRemoteVolumeUuid(String value)
  {
    if (value == null) {
      throw new NullPointerException();
    }
    this.bitField0_ |= 0x2;
    this.remoteVolumeUuid_ = value;
    onChanged();
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder clearRemoteVolumeUuid()
  {
    this.bitField0_ &= 0xFFFFFFFD;
    // Resets the value to the default instance's value and clears bit 0x2, so hasRemoteVolumeUuid
    // becomes false.
    this.remoteVolumeUuid_ = MGMTAPI$AsyncReplicationSource.getDefaultInstance().getRemoteVolumeUuid();
    onChanged();
    return this;
  }
  
  public MGMTAPI$AsyncReplicationSource$Builder setRemoteVolumeUuidBytes(ByteString value)
  {
    if (value == null) {
      throw new NullPointerException();
    }
    this.bitField0_ |= 0x2;
    // The bytes are not checked for UTF-8 here. getRemoteVolumeUuid later decodes them and caches
    // the String only if they are valid.
    this.remoteVolumeUuid_ = value;
    onChanged();
    return this;
  }
  
  public final MGMTAPI$AsyncReplicationSource$Builder setUnknownFields(UnknownFieldSet unknownFields)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.setUnknownFields(unknownFields);
  }
  
  public final MGMTAPI$AsyncReplicationSource$Builder mergeUnknownFields(UnknownFieldSet unknownFields)
  {
    return (MGMTAPI$AsyncReplicationSource$Builder)super.mergeUnknownFields(unknownFields);
  }
}
