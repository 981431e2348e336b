/*
 * Immutable message holding three repeated lists: service type numbers, host strings and nested
 * MGMTAPI$DelegationSubject messages, read from and written to the protobuf wire format. The
 * stream constructor, which PARSER and every parseFrom overload reach, fills private mutable lists
 * tag by tag and freezes them in its finally block, so parsed messages expose read-only lists.
 * Service types are stored as raw Integer numbers and become enum constants only when read,
 * through serviceType_converter_. Builders start from DEFAULT_INSTANCE, and the serialized size
 * and hash are cached after their first computation.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLite;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Subject specific restrictions of a certificate.
 *
 * Protobuf type {@code peldavik.json.CertificateSubject}
 */
public  final class MGMTAPI$CertificateSubject extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:peldavik.json.CertificateSubject)
        MGMTAPI$CertificateSubjectOrBuilder {
private static final long serialVersionUID = 0L;
  // Use CertificateSubject.newBuilder() to construct.
  MGMTAPI$CertificateSubject(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts every list as a shared empty list so getters and writeTo never meet null; the stream
   * constructor replaces a list only when its field first appears.
   */
  private MGMTAPI$CertificateSubject() {
    serviceType_ = java.util.Collections.emptyList();
    restrictToHosts_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    restrictToSubjects_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the runtime a fresh message with the same empty lists as DEFAULT_INSTANCE.
    return new MGMTAPI$CertificateSubject();
  }

  @Override
  public final com.google.protobuf.UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields until readTag returns 0 or parseUnknownField reports an end-group tag; fields may
   * arrive in any order and repeat, each occurrence appending to its list.
   */
  MGMTAPI$CertificateSubject(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    this();
    // A null registry is refused before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bits 0x1, 0x2 and 0x4 record whether serviceType_, restrictToHosts_ and restrictToSubjects_
    // have already been swapped from the shared empty list to a private mutable one.
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left by three plus the wire type, so 8 is field 1 as a
        // single varint, 10 is field 1 as a packed run, and 18 and 26 are fields 2 and 3 as
        // length-delimited data.
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 when the input or the current limit is used up, which ends the loop
          // normally.
          case 0:
            done = true;
            break;
          case 8: {
            int rawValue = input.readEnum();
                  @SuppressWarnings("deprecation")
                MGMTAPI$ServiceType value = MGMTAPI$ServiceType.valueOf(rawValue);
            // Numbers that MGMTAPI$ServiceType.valueOf does not recognise are kept as varint field
            // 1 in unknownFields, so writeTo still emits them, but they never show up in
            // serviceType_ or its count.
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                serviceType_ = new ArrayList<Integer>();
                mutable_bitField0_ |= 0x00000001;
              }
              serviceType_.add(rawValue);
            }
            break;
          }
          case 10: {
            // A packed run is a byte length followed by back-to-back varints; pushLimit bounds the
            // inner loop to that length, so a length of 3 holding three one-byte values gives
            // three reads, and popLimit then restores the outer bound.
            int oldLimit = input.pushLimit(input.readRawVarint32());
            while(input.getBytesUntilLimit() > 0) {
              int rawValue = input.readEnum();
                      @SuppressWarnings("deprecation")
                  MGMTAPI$ServiceType value = MGMTAPI$ServiceType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                  serviceType_ = new ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000001;
                }
                serviceType_.add(rawValue);
              }
            }
            input.popLimit(oldLimit);
            break;
          }
          case 18: {
            // The bytes are stored undecoded; LazyStringArrayList turns an element into a String
            // only when it is read as one.
            com.google.protobuf.ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
              restrictToHosts_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            restrictToHosts_.add(bs);
            break;
          }
          case 26: {
            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
              restrictToSubjects_ = new java.util.ArrayList<MGMTAPI$DelegationSubject>();
              mutable_bitField0_ |= 0x00000004;
            }
            // Each nested subject is parsed with the same extension registry and appended in wire
            // order.
            restrictToSubjects_.add(
                input.readMessage(MGMTAPI$DelegationSubject.PARSER, extensionRegistry));
            break;
          }
          default: {
            // parseUnknownField copies an unrecognised field into unknownFields and returns false
            // only for an end-group tag, which stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // setUnfinishedMessage attaches this partly filled message to the exception; any other
      // IOException is wrapped the same way.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message carried by an exception
      // holds read-only lists; a field that never appeared keeps the shared empty list from the
      // no-argument constructor.
      if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
        serviceType_ = java.util.Collections.unmodifiableList(serviceType_);
      }
      if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
        restrictToHosts_ = restrictToHosts_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
        restrictToSubjects_ = java.util.Collections.unmodifiableList(restrictToSubjects_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_CertificateSubject_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_CertificateSubject_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$CertificateSubject.class, MGMTAPI$CertificateSubject$Builder.class);
  }

  public static final int SERVICE_TYPE_FIELD_NUMBER = 1;
  /**
   * Holds raw enum numbers as Integer in wire order; during parsing only numbers that valueOf
   * recognised are added here.
   */
  List serviceType_;
  static final Internal.ListAdapter.Converter<
      Integer, MGMTAPI$ServiceType> serviceType_converter_ = new ServiceTypeConverter();
  /**
   * <code>repeated .peldavik.json.ServiceType service_type = 1;</code>
   * @return A list containing the serviceType.
   */
  @Override
  public List getServiceTypeList() {
    // Returns a view that converts each stored Integer when it is accessed, not a copied list of
    // enum constants.
    return new Internal.ListAdapter<
        Integer, MGMTAPI$ServiceType>(serviceType_, serviceType_converter_);
  }
  /**
   * <code>repeated .peldavik.json.ServiceType service_type = 1;</code>
   * @return The count of serviceType.
   */
  @Override
  public int getServiceTypeCount() {
    return serviceType_.size();
  }
  /**
   * <code>repeated .peldavik.json.ServiceType service_type = 1;</code>
   * @param index The index of the element to return.
   * @return The serviceType at the given index.
   */
  @Override
  public MGMTAPI$ServiceType getServiceType(int index) {
    // The index must lie between 0 and getServiceTypeCount() minus 1, or the underlying list
    // throws.
    return serviceType_converter_.convert((Integer) serviceType_.get(index));
  }

  public static final int RESTRICT_TO_HOSTS_FIELD_NUMBER = 2;
  /**
   * Elements may be held as String or as ByteString; getRaw in writeTo and getSerializedSize reads
   * them without forcing a conversion.
   */
  com.google.protobuf.LazyStringList restrictToHosts_;
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @return A list containing the restrictToHosts.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
      getRestrictToHostsList() {
    return restrictToHosts_;
  }
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @return The count of restrictToHosts.
   */
  @Override
  public int getRestrictToHostsCount() {
    return restrictToHosts_.size();
  }
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @param index The index of the element to return.
   * @return The restrictToHosts at the given index.
   */
  @Override
  public String getRestrictToHosts(int index) {
    return restrictToHosts_.get(index);
  }
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the restrictToHosts at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
      getRestrictToHostsBytes(int index) {
    // Gives the UTF-8 bytes of one host, reusing the stored ByteString when that element has not
    // been decoded.
    return restrictToHosts_.getByteString(index);
  }

  public static final int RESTRICT_TO_SUBJECTS_FIELD_NUMBER = 3;
  List restrictToSubjects_;
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  @Override
  public List getRestrictToSubjectsList() {
    // The same list object also serves getRestrictToSubjectsOrBuilderList, because each built
    // element is both a message and its own read view.
    return restrictToSubjects_;
  }
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  @Override
  public List<? extends MGMTAPI$DelegationSubjectOrBuilder>
      getRestrictToSubjectsOrBuilderList() {
    return restrictToSubjects_;
  }
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  @Override
  public int getRestrictToSubjectsCount() {
    return restrictToSubjects_.size();
  }
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  @Override
  public MGMTAPI$DelegationSubject getRestrictToSubjects(int index) {
    return (MGMTAPI$DelegationSubject) restrictToSubjects_.get(index);
  }
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  @Override
  public MGMTAPI$DelegationSubjectOrBuilder getRestrictToSubjectsOrBuilder(
      int index) {
    return (MGMTAPI$DelegationSubjectOrBuilder) restrictToSubjects_.get(index);
  }

  /**
   * Caches the isInitialized answer: -1 means not yet computed, 1 true, 0 false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field here needs checking, so the first call stores 1 and every later call returns true
    // from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Each service type is written as its own tag-8 varint, not as a packed run, although the
    // stream constructor accepts both forms.
    for (int i = 0; i < serviceType_.size(); i++) {
      output.writeEnum(1, (Integer) serviceType_.get(i));
    }
    for (int i = 0; i < restrictToHosts_.size(); i++) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 2, restrictToHosts_.getRaw(i));
    }
    for (int i = 0; i < restrictToSubjects_.size(); i++) {
      output.writeMessage(3, (MessageLite) restrictToSubjects_.get(i));
    }
    // Unknown fields, including unrecognised service type numbers, are written after all known
    // fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; the result is stored so later calls skip the loops.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < serviceType_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeEnumSizeNoTag((Integer) serviceType_.get(i));
      }
      size += dataSize;
      // Adds one tag byte per element because each value is written unpacked; two service types
      // whose numbers each fit in one varint byte give 2 data bytes plus 2 tag bytes, 4 in all.
      size += 1 * serviceType_.size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < restrictToHosts_.size(); i++) {
        // computeStringSizeNoTag counts the length prefix plus the content bytes, so a host "ab"
        // adds 3, and the next step adds its 1 tag byte for 4 in all.
        dataSize += computeStringSizeNoTag(restrictToHosts_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getRestrictToHostsList().size();
    }
    for (int i = 0; i < restrictToSubjects_.size(); i++) {
      // computeMessageSize includes the tag and the length prefix of each nested subject as well
      // as its body.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, (MessageLite) restrictToSubjects_.get(i));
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
    // An object of another type is handed to the superclass comparison.
    if (!(obj instanceof MGMTAPI$CertificateSubject)) {
      return super.equals(obj);
    }
    MGMTAPI$CertificateSubject other = (MGMTAPI$CertificateSubject) obj;

    // Compares the raw Integer lists; unrecognised numbers held in unknownFields are compared by
    // the last check.
    if (!serviceType_.equals(other.serviceType_)) return false;
    if (!getRestrictToHostsList()
        .equals(other.getRestrictToHostsList())) return false;
    if (!getRestrictToSubjectsList()
        .equals(other.getRestrictToSubjectsList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A stored 0 means not yet computed, so a hash that itself comes out as 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor and then each non-empty field together with its field number, so an
    // empty list adds nothing to the hash.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (getServiceTypeCount() > 0) {
      hash = (37 * hash) + SERVICE_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + serviceType_.hashCode();
    }
    if (getRestrictToHostsCount() > 0) {
      hash = (37 * hash) + RESTRICT_TO_HOSTS_FIELD_NUMBER;
      hash = (53 * hash) + getRestrictToHostsList().hashCode();
    }
    if (getRestrictToSubjectsCount() > 0) {
      hash = (37 * hash) + RESTRICT_TO_SUBJECTS_FIELD_NUMBER;
      hash = (53 * hash) + getRestrictToSubjectsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MGMTAPI$CertificateSubject parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$CertificateSubject parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return (MGMTAPI$CertificateSubject) PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$CertificateSubject parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads let I/O failures surface as IOException, while the ByteBuffer,
    // ByteString and byte array overloads above report only InvalidProtocolBufferException.
    return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$CertificateSubject parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then exactly that many bytes as one message, so
    // several messages can follow each other on one stream.
    return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$CertificateSubject parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$CertificateSubject parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (MGMTAPI$CertificateSubject) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$CertificateSubject$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$CertificateSubject$Builder newBuilder() {
    // Starts from DEFAULT_INSTANCE, for which toBuilder skips the merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$CertificateSubject$Builder newBuilder(MGMTAPI$CertificateSubject prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$CertificateSubject$Builder toBuilder() {
    // Merging from the default instance would copy nothing, so it gets a plain new builder.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$CertificateSubject$Builder() : new MGMTAPI$CertificateSubject$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$CertificateSubject$Builder newBuilderForType(
      BuilderParent parent) {
    // Builder tied to a parent, for editing this message as a field inside an enclosing builder.
    MGMTAPI$CertificateSubject$Builder builder = new MGMTAPI$CertificateSubject$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.json.CertificateSubject)
  private static final MGMTAPI$CertificateSubject DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor, so all three lists are empty; newBuilder and
    // getDefaultInstance share this one object.
    DEFAULT_INSTANCE = new MGMTAPI$CertificateSubject();
  }

  public static MGMTAPI$CertificateSubject getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final com.google.protobuf.Parser
      PARSER = new com.google.protobuf.AbstractParser() {
    @Override
    public MGMTAPI$CertificateSubject parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Runs the stream constructor; the parseFrom methods of AbstractParser then check
      // isInitialized, which here always passes.
      return new MGMTAPI$CertificateSubject(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$CertificateSubject getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
