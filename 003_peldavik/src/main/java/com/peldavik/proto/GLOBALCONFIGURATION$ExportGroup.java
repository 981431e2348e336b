/*
 * Holds one read-only protobuf message with an optional id string, an optional service type enum,
 * a repeated list of Export messages and a repeated list of client network strings, and converts
 * it to and from the wire format. Presence of the two optional fields lives in bits 0x1 and 0x2 of
 * bitField0_. The stream constructor sets those bits, fills the lists and then freezes them.
 * writeTo, getSerializedSize, equals and hashCode all test the same bits, so unset fields are
 * skipped everywhere. The static parse methods delegate to PARSER, and builders start from
 * DEFAULT_INSTANCE.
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
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf message {@code ExportGroup}
 */
public final class GLOBALCONFIGURATION$ExportGroup extends
    GeneratedMessageV3 implements
    GLOBALCONFIGURATION$ExportGroupOrBuilder {
private static final long serialVersionUID = 0L;
  // Use newBuilder() to construct.
  GLOBALCONFIGURATION$ExportGroup(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the defaults: empty id, raw service type number 1 and the shared empty lists.
   * DEFAULT_INSTANCE is built with it, and the parsing constructor calls it first so that fields
   * missing from the input keep these values.
   */
  private GLOBALCONFIGURATION$ExportGroup() {
    id_ = "";
    serviceType_ = 1;
    export_ = Collections.emptyList();
    restrictToClientNetwork_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new GLOBALCONFIGURATION$ExportGroup();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0 (end of input) or an end-group tag. A tag is (field number << 3) | wire
   * type, so 10 is field 1 length-delimited, 16 is field 2 varint, 26 is field 3 length-delimited
   * and 34 is field 4 length-delimited.
   */
  GLOBALCONFIGURATION$ExportGroup(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The null registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bits record which lists this parse has swapped for a fresh mutable list (0x4 for
    // export, 0x8 for networks), so the finally block freezes only those.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            // The id is stored as raw bytes; UTF-8 decoding is deferred until getId is called.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            id_ = bs;
            break;
          }
          case 16: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            GLOBALCONFIGURATION$ExportGroup$ServiceType value = GLOBALCONFIGURATION$ExportGroup$ServiceType.valueOf(rawValue);
            // An unrecognised enum number is kept in unknownFields under field 2, so writeTo emits
            // it again. The presence bit stays clear, so hasServiceType returns false.
            if (value == null) {
              unknownFields.mergeVarintField(2, rawValue);
            } else {
              bitField0_ |= 0x00000002;
              serviceType_ = rawValue;
            }
            break;
          }
          case 26: {
            // The first export replaces the immutable shared empty list with an ArrayList; later
            // exports are appended to that same list.
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              export_ = new ArrayList<GLOBALCONFIGURATION$Export>();
              mutable_bitField0_ |= 0x00000004;
            }
            export_.add(
                input.readMessage(GLOBALCONFIGURATION$Export.PARSER, extensionRegistry));
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              // Same pattern as exports: the shared empty string list is replaced on the first
              // network entry.
              restrictToClientNetwork_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000008;
            }
            restrictToClientNetwork_.add(bs);
            break;
          }
          default: {
            // Returns false on an end-group tag, which ends the loop just as tag 0 does.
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
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even an unfinished message exposes unmodifiable
      // lists.
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        export_ = Collections.unmodifiableList(export_);
      }
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        restrictToClientNetwork_ = restrictToClientNetwork_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return GLOBALCONFIGURATION.internal_static_peldavik_pbrpc_db_ExportGroup_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            GLOBALCONFIGURATION$ExportGroup.class, GLOBALCONFIGURATION$ExportGroup$Builder.class);
  }

  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  public static final int ID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString. It is volatile so a conversion cached by getId or
   * getIdBytes is seen by other threads.
   */
  volatile Object id_;
  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  public boolean hasId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  public String getId() {
    // Caches the decoded String only when the bytes are valid UTF-8. Invalid bytes are decoded
    // again on every call, and getIdBytes keeps returning the original bytes.
    Object ref = id_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        id_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  public ByteString
      getIdBytes() {
    // Mirror of getId: a String is encoded once and the ByteString form is cached in its place.
    Object ref = id_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      id_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Presence bits for the optional fields: 0x1 for id, 0x2 for service type.
   */
  int bitField0_;
  public static final int SERVICE_TYPE_FIELD_NUMBER = 2;
  int serviceType_;
  /**
   * <code>optional ExportGroup.ServiceType service_type = 2;</code>
   */
  public boolean hasServiceType() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional ExportGroup.ServiceType service_type = 2;</code>
   */
  public GLOBALCONFIGURATION$ExportGroup$ServiceType getServiceType() {
    // Any raw number without a matching constant falls back to NFS. The parser stores only
    // recognised numbers, but the field itself can hold any int.
    @SuppressWarnings("deprecation")
    GLOBALCONFIGURATION$ExportGroup$ServiceType result = GLOBALCONFIGURATION$ExportGroup$ServiceType.valueOf(serviceType_);
    return result == null ? GLOBALCONFIGURATION$ExportGroup$ServiceType.NFS : result;
  }

  public static final int EXPORT_FIELD_NUMBER = 3;
  /**
   * Raw List of Export messages, so the getters cast each element.
   */
  List export_;
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  public List getExportList() {
    return export_;
  }
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  public List
      getExportOrBuilderList() {
    return export_;
  }
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  public int getExportCount() {
    return export_.size();
  }
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  public GLOBALCONFIGURATION$Export getExport(int index) {
    // Out-of-range indexes throw IndexOutOfBoundsException from List.get.
    return (GLOBALCONFIGURATION$Export) export_.get(index);
  }
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  public GLOBALCONFIGURATION$ExportOrBuilder getExportOrBuilder(
      int index) {
    return (GLOBALCONFIGURATION$ExportOrBuilder) export_.get(index);
  }

  public static final int RESTRICT_TO_CLIENT_NETWORK_FIELD_NUMBER = 4;
  /**
   * After parsing, this is an unmodifiable view; otherwise it is the shared empty list.
   */
  LazyStringList restrictToClientNetwork_;
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  public ProtocolStringList
      getRestrictToClientNetworkList() {
    return restrictToClientNetwork_;
  }
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  public int getRestrictToClientNetworkCount() {
    return restrictToClientNetwork_.size();
  }
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  public String getRestrictToClientNetwork(int index) {
    return restrictToClientNetwork_.get(index);
  }
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  public ByteString
      getRestrictToClientNetworkBytes(int index) {
    return restrictToClientNetwork_.getByteString(index);
  }

  /**
   * -1 means not yet checked, 1 means initialized and 0 means not. With no required fields here,
   * the check always settles on 1.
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
    // Fields are written in field-number order, optional ones only when their presence bit is set.
    // Unknown fields go last, including enum values the parser did not recognise.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, id_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeEnum(2, serviceType_);
    }
    for (int i = 0; i < export_.size(); i++) {
      output.writeMessage(3, (MessageLite) export_.get(i));
    }
    for (int i = 0; i < restrictToClientNetwork_.size(); i++) {
      GeneratedMessageV3.writeString(output, 4, restrictToClientNetwork_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // memoizedSize of -1 means not yet computed. Caching is sound because the message cannot
    // change after construction.
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, id_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(2, serviceType_);
    }
    for (int i = 0; i < export_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, (MessageLite) export_.get(i));
    }
    {
      int dataSize = 0;
      for (int i = 0; i < restrictToClientNetwork_.size(); i++) {
        dataSize += computeStringSizeNoTag(restrictToClientNetwork_.getRaw(i));
      }
      size += dataSize;
      // Tag 34 fits in one byte, so each network string adds one tag byte. Example: "ab" and "cde"
      // give data sizes 1+2 and 1+3, which is 7, plus 2 tag bytes, for 9 bytes in total.
      size += 1 * getRestrictToClientNetworkList().size();
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Presence is compared before values, and values only when both sides have the field. The
   * service type is compared by raw number. Unknown fields are included, so messages that differ
   * only in preserved unknown enum values are not equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type are handed to the superclass comparison.
    if (!(obj instanceof GLOBALCONFIGURATION$ExportGroup)) {
      return super.equals(obj);
    }
    GLOBALCONFIGURATION$ExportGroup other = (GLOBALCONFIGURATION$ExportGroup) obj;

    if (hasId() != other.hasId()) return false;
    if (hasId()) {
      if (!getId()
          .equals(other.getId())) return false;
    }
    if (hasServiceType() != other.hasServiceType()) return false;
    if (hasServiceType()) {
      if (serviceType_ != other.serviceType_) return false;
    }
    if (!getExportList()
        .equals(other.getExportList())) return false;
    if (!getRestrictToClientNetworkList()
        .equals(other.getRestrictToClientNetworkList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not computed, so a hash that really comes out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field mixes in its field number and then its value. Unset optional fields and
    // empty lists leave the hash untouched, which matches equals.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasId()) {
      hash = (37 * hash) + ID_FIELD_NUMBER;
      hash = (53 * hash) + getId().hashCode();
    }
    if (hasServiceType()) {
      hash = (37 * hash) + SERVICE_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + serviceType_;
    }
    if (getExportCount() > 0) {
      hash = (37 * hash) + EXPORT_FIELD_NUMBER;
      hash = (53 * hash) + getExportList().hashCode();
    }
    if (getRestrictToClientNetworkCount() > 0) {
      hash = (37 * hash) + RESTRICT_TO_CLIENT_NETWORK_FIELD_NUMBER;
      hash = (53 * hash) + getRestrictToClientNetworkList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload goes through PARSER, which checks the input and reports bad data as
   * InvalidProtocolBufferException.
   */
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (GLOBALCONFIGURATION$ExportGroup) PARSER.parseFrom(data);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (GLOBALCONFIGURATION$ExportGroup) PARSER.parseFrom(data, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (GLOBALCONFIGURATION$ExportGroup) PARSER.parseFrom(data);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (GLOBALCONFIGURATION$ExportGroup) PARSER.parseFrom(data, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (GLOBALCONFIGURATION$ExportGroup) PARSER.parseFrom(data);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (GLOBALCONFIGURATION$ExportGroup) PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream variants use parseWithIOException so read failures surface as plain IOException.
   */
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(InputStream input)
      throws IOException {
    return (GLOBALCONFIGURATION$ExportGroup) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (GLOBALCONFIGURATION$ExportGroup) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then only that many bytes, so several messages can be
   * read one after another from a single stream.
   */
  public static GLOBALCONFIGURATION$ExportGroup parseDelimitedFrom(InputStream input)
      throws IOException {
    return (GLOBALCONFIGURATION$ExportGroup) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (GLOBALCONFIGURATION$ExportGroup) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      CodedInputStream input)
      throws IOException {
    return (GLOBALCONFIGURATION$ExportGroup) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static GLOBALCONFIGURATION$ExportGroup parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (GLOBALCONFIGURATION$ExportGroup) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public GLOBALCONFIGURATION$ExportGroup$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Goes through the default instance, whose toBuilder returns a fresh, empty builder.
   */
  public static GLOBALCONFIGURATION$ExportGroup$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static GLOBALCONFIGURATION$ExportGroup$Builder newBuilder(GLOBALCONFIGURATION$ExportGroup prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public GLOBALCONFIGURATION$ExportGroup$Builder toBuilder() {
    // Merging is skipped for the default instance because it has no set fields to copy.
    return this == DEFAULT_INSTANCE
        ? new GLOBALCONFIGURATION$ExportGroup$Builder() : new GLOBALCONFIGURATION$ExportGroup$Builder().mergeFrom(this);
  }

  /**
   * Used when this message is nested inside a parent builder; the parent is passed on to the new
   * builder.
   */
  @Override
  protected GLOBALCONFIGURATION$ExportGroup$Builder newBuilderForType(
      BuilderParent parent) {
    GLOBALCONFIGURATION$ExportGroup$Builder builder = new GLOBALCONFIGURATION$ExportGroup$Builder(parent);
    return builder;
  }

  /**
   * One shared instance with every field unset, returned by getDefaultInstance and used as the
   * starting point for builders.
   */
  private static final GLOBALCONFIGURATION$ExportGroup DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new GLOBALCONFIGURATION$ExportGroup();
  }

  public static GLOBALCONFIGURATION$ExportGroup getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared parser behind every static parse method and getParserForType.
   */
  public static final Parser<GLOBALCONFIGURATION$ExportGroup>
      PARSER = new ExportGroupParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public GLOBALCONFIGURATION$ExportGroup getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
