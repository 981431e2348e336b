/*
 * Holds an immutable protocol buffer message with four optional string fields and one repeated
 * string field, and converts it to and from the wire format. The parsing constructor reads tagged
 * fields from a CodedInputStream, sets a presence bit in bitField0_ for each optional field it
 * meets, and stores raw ByteStrings that the getters later decode to String and cache. writeTo and
 * getSerializedSize check those same bits, so an optional field is emitted only when its bit is
 * set. equals and hashCode compare presence before values and fold in the unknown fields kept from
 * parsing. Every static parseFrom overload goes through PARSER, and builders start from
 * DEFAULT_INSTANCE.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.Parser;

public  final class MGMTAPI$CreateMirroredVolumeRequest extends
    GeneratedMessageV3 implements
    MGMTAPI$CreateMirroredVolumeRequestOrBuilder {
/**
 * Fixed at 0, so Java serialization does not derive a version number from the class shape.
 */
private static final long serialVersionUID = 0L;
  // Use CreateMirroredVolumeRequest.newBuilder() to construct.
  MGMTAPI$CreateMirroredVolumeRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Each string field starts as the empty string and the list starts as the shared empty
   * LazyStringArrayList, so getters never see null on a message that parsed nothing. The parsing
   * constructor depends on this by calling this() first.
   */
  private MGMTAPI$CreateMirroredVolumeRequest() {
    localVolumeName_ = "";
    localConfigurationName_ = "";
    localTenantId_ = "";
    remoteVolumeUuid_ = "";
    oBSOLETERemoteRegistryTarget_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  /**
   * Lets the protobuf runtime create a fresh empty instance; the parameter type only limits who
   * can call it.
   */
  @java.lang.Override
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    return new MGMTAPI$CreateMirroredVolumeRequest();
  }

  @java.lang.Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Consumes the whole stream, or until an end signal, and fills fields in place; unknown fields
   * and the repeated list are frozen in the finally block whether parsing succeeds or not.
   */
  MGMTAPI$CreateMirroredVolumeRequest(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    this();
    // A null registry is rejected up front instead of failing later inside parseUnknownField.
    if (extensionRegistry == null) {
      throw new java.lang.NullPointerException();
    }
    // Local to this parse and separate from bitField0_: it records only whether the repeated list
    // has been swapped for a private mutable one.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      // Each tag is (field number << 3) | wire type. All five known fields are length-delimited
      // (type 2), which gives 10, 18, 26, 34 and 42 for fields 1 to 5.
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the input has ended.
          case 0:
            done = true;
            break;
          default: {
            // Unrecognized tags are kept in unknownFields so they are written back out by writeTo;
            // a false return ends the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            // The bytes are stored undecoded, and UTF-8 decoding waits for the getter. If the tag
            // repeats, the later value overwrites the earlier one, so the last occurrence wins.
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            localVolumeName_ = bs;
            break;
          }
          case 18: {
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            localConfigurationName_ = bs;
            break;
          }
          case 26: {
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            localTenantId_ = bs;
            break;
          }
          case 34: {
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            remoteVolumeUuid_ = bs;
            break;
          }
          case 42: {
            com.google.protobuf.ByteString bs = input.readBytes();
            // The first element replaces the shared empty list with a new mutable one; later
            // elements append to it, keeping wire order.
            if (!((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
              oBSOLETERemoteRegistryTarget_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000010;
            }
            oBSOLETERemoteRegistryTarget_.add(bs);
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaching the partly built message lets callers see what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // The read-only wrap applies only when the list was replaced, so the shared empty list is
      // left untouched; unknownFields is built here so the message holds it even after a failed
      // parse.
      if (((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
        oBSOLETERemoteRegistryTarget_ = oBSOLETERemoteRegistryTarget_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_descriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_CreateMirroredVolumeRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$CreateMirroredVolumeRequest.class, MGMTAPI$CreateMirroredVolumeRequest$Builder.class);
  }

  /**
   * Presence bits: 0x1 local_volume_name, 0x2 local_configuration_name, 0x4 local_tenant_id, 0x8
   * remote_volume_uuid. The repeated field has no bit; its presence is its size.
   */
  int bitField0_;
  public static final int LOCAL_VOLUME_NAME_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, and the getters swap one form for the other and cache
   * it. volatile makes a swapped reference visible to other threads reading this field.
   */
  volatile java.lang.Object localVolumeName_;
  /**
   * <code>optional string local_volume_name = 1;</code>
   */
  public boolean hasLocalVolumeName() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * <code>optional string local_volume_name = 1;</code>
   */
  public java.lang.String getLocalVolumeName() {
    java.lang.Object ref = localVolumeName_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        localVolumeName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string local_volume_name = 1;</code>
   */
  public com.google.protobuf.ByteString
      getLocalVolumeNameBytes() {
    java.lang.Object ref = localVolumeName_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      localVolumeName_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int LOCAL_CONFIGURATION_NAME_FIELD_NUMBER = 2;
  volatile java.lang.Object localConfigurationName_;
  /**
   * <code>optional string local_configuration_name = 2;</code>
   */
  public boolean hasLocalConfigurationName() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * <code>optional string local_configuration_name = 2;</code>
   */
  public java.lang.String getLocalConfigurationName() {
    java.lang.Object ref = localConfigurationName_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        localConfigurationName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string local_configuration_name = 2;</code>
   */
  public com.google.protobuf.ByteString
      getLocalConfigurationNameBytes() {
    java.lang.Object ref = localConfigurationName_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      localConfigurationName_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int LOCAL_TENANT_ID_FIELD_NUMBER = 3;
  volatile java.lang.Object localTenantId_;
  /**
   * <code>optional string local_tenant_id = 3;</code>
   */
  public boolean hasLocalTenantId() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * <code>optional string local_tenant_id = 3;</code>
   */
  public java.lang.String getLocalTenantId() {
    java.lang.Object ref = localTenantId_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        localTenantId_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string local_tenant_id = 3;</code>
   */
  public com.google.protobuf.ByteString
      getLocalTenantIdBytes() {
    java.lang.Object ref = localTenantId_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      localTenantId_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int REMOTE_VOLUME_UUID_FIELD_NUMBER = 4;
  volatile java.lang.Object remoteVolumeUuid_;
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   */
  public boolean hasRemoteVolumeUuid() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   */
  public java.lang.String getRemoteVolumeUuid() {
    java.lang.Object ref = remoteVolumeUuid_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        remoteVolumeUuid_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string remote_volume_uuid = 4;</code>
   */
  public com.google.protobuf.ByteString
      getRemoteVolumeUuidBytes() {
    java.lang.Object ref = remoteVolumeUuid_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      remoteVolumeUuid_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER = 5;
  /**
   * Starts as LazyStringArrayList.EMPTY; after a parse that added elements it is an unmodifiable
   * view, and the list getter hands that object out directly.
   */
  com.google.protobuf.LazyStringList oBSOLETERemoteRegistryTarget_;
  public com.google.protobuf.ProtocolStringList
      getOBSOLETERemoteRegistryTargetList() {
    return oBSOLETERemoteRegistryTarget_;
  }
  public int getOBSOLETERemoteRegistryTargetCount() {
    return oBSOLETERemoteRegistryTarget_.size();
  }
  /**
   * An index outside 0 to count minus 1 throws from the list itself.
   */
  public java.lang.String getOBSOLETERemoteRegistryTarget(int index) {
    return oBSOLETERemoteRegistryTarget_.get(index);
  }
  public com.google.protobuf.ByteString
      getOBSOLETERemoteRegistryTargetBytes(int index) {
    // Returns the element's UTF-8 bytes without decoding them to a String.
    return oBSOLETERemoteRegistryTarget_.getByteString(index);
  }

  /**
   * -1 means not yet checked, 0 false, 1 true. No field is required, so the check always ends in
   * true and the cache only skips repeated work.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in field-number order, then each list element under field 5 in list order, then
   * the unknown fields. writeString takes the raw Object, so either a String or a ByteString is
   * written without calling the getters.
   */
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 1, localVolumeName_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 2, localConfigurationName_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 3, localTenantId_);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 4, remoteVolumeUuid_);
    }
    // getRaw returns the element in whatever form it is stored, so no decoding is forced here.
    for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 5, oBSOLETERemoteRegistryTarget_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. Caching holds because the getters only switch a
    // field between String and ByteString forms of the same text, which encode to the same bytes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, localVolumeName_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, localConfigurationName_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, localTenantId_);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(4, remoteVolumeUuid_);
    }
    {
      // List elements are summed without tags, and then one byte per element is added for tag 42,
      // which fits in a single varint byte. Example: elements "ab" and "c" give (1+2)+(1+1)=5 data
      // bytes plus 2 tag bytes, 7 in all.
      int dataSize = 0;
      for (int i = 0; i < oBSOLETERemoteRegistryTarget_.size(); i++) {
        dataSize += computeStringSizeNoTag(oBSOLETERemoteRegistryTarget_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getOBSOLETERemoteRegistryTargetList().size();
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
    // Objects of any other type are handed to the superclass's equals.
    if (!(obj instanceof MGMTAPI$CreateMirroredVolumeRequest)) {
      return super.equals(obj);
    }
    MGMTAPI$CreateMirroredVolumeRequest other = (MGMTAPI$CreateMirroredVolumeRequest) obj;

    // Presence must match before values are compared, so an unset field and a field set to "" are
    // unequal even though both getters return "". The list has no presence bit and is compared
    // element by element.
    boolean result = true;
    result = result && (hasLocalVolumeName() == other.hasLocalVolumeName());
    if (hasLocalVolumeName()) {
      result = result && getLocalVolumeName()
          .equals(other.getLocalVolumeName());
    }
    result = result && (hasLocalConfigurationName() == other.hasLocalConfigurationName());
    if (hasLocalConfigurationName()) {
      result = result && getLocalConfigurationName()
          .equals(other.getLocalConfigurationName());
    }
    result = result && (hasLocalTenantId() == other.hasLocalTenantId());
    if (hasLocalTenantId()) {
      result = result && getLocalTenantId()
          .equals(other.getLocalTenantId());
    }
    result = result && (hasRemoteVolumeUuid() == other.hasRemoteVolumeUuid());
    if (hasRemoteVolumeUuid()) {
      result = result && getRemoteVolumeUuid()
          .equals(other.getRemoteVolumeUuid());
    }
    result = result && getOBSOLETERemoteRegistryTargetList()
        .equals(other.getOBSOLETERemoteRegistryTargetList());
    result = result && unknownFields.equals(other.unknownFields);
    return result;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not yet computed; a hash that happens to work out to 0 is simply recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field mixes in its field number and then its value, so the same text in
    // different fields gives different hashes. An empty list adds nothing, which agrees with
    // equals treating all empty lists as equal.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasLocalVolumeName()) {
      hash = (37 * hash) + LOCAL_VOLUME_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getLocalVolumeName().hashCode();
    }
    if (hasLocalConfigurationName()) {
      hash = (37 * hash) + LOCAL_CONFIGURATION_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getLocalConfigurationName().hashCode();
    }
    if (hasLocalTenantId()) {
      hash = (37 * hash) + LOCAL_TENANT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getLocalTenantId().hashCode();
    }
    if (hasRemoteVolumeUuid()) {
      hash = (37 * hash) + REMOTE_VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getRemoteVolumeUuid().hashCode();
    }
    if (getOBSOLETERemoteRegistryTargetCount() > 0) {
      hash = (37 * hash) + OBSOLETE_REMOTE_REGISTRY_TARGET_FIELD_NUMBER;
      hash = (53 * hash) + getOBSOLETERemoteRegistryTargetList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MGMTAPI$CreateMirroredVolumeRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The one parser behind every parseFrom overload, parser() and getParserForType.
   */
  public static final Parser PARSER =
      new CreateMirroredVolumeRequestParser();

  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // The cast is needed because PARSER is declared with the raw Parser type.
    return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CreateMirroredVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream forms go through parseWithIOException and declare IOException, so read errors from the
   * stream reach the caller as IOException.
   */
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then parses exactly that many bytes as one message, so
   * several messages can share one stream.
   */
  public static MGMTAPI$CreateMirroredVolumeRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$CreateMirroredVolumeRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MGMTAPI$CreateMirroredVolumeRequest) com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the empty default instance, so the new builder has no field set.
   */
  public static MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilder(MGMTAPI$CreateMirroredVolumeRequest prototype) {
    // The prototype's fields are merged into a fresh builder; the prototype itself is not changed.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public MGMTAPI$CreateMirroredVolumeRequest$Builder toBuilder() {
    // The default instance has nothing to merge, so it gets a bare builder; any other instance is
    // copied into a new one.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$CreateMirroredVolumeRequest$Builder() : new MGMTAPI$CreateMirroredVolumeRequest$Builder().mergeFrom(this);
  }

  /**
   * The parent is passed on so an enclosing builder can be notified when this nested builder
   * changes.
   */
  @java.lang.Override
  protected MGMTAPI$CreateMirroredVolumeRequest$Builder newBuilderForType(
      BuilderParent parent) {
    MGMTAPI$CreateMirroredVolumeRequest$Builder builder = new MGMTAPI$CreateMirroredVolumeRequest$Builder(parent);
    return builder;
  }

  public static Parser parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public MGMTAPI$CreateMirroredVolumeRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Built in the static block with the private constructor, so every field holds its empty initial
   * value; getDefaultInstance, newBuilder and toBuilder all rely on this single object.
   */
  private static final MGMTAPI$CreateMirroredVolumeRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MGMTAPI$CreateMirroredVolumeRequest();
  }


}
