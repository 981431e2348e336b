/*
 * Holds an immutable message with three repeated fields: service types kept as raw enum integers,
 * host strings, and nested DelegationSubject messages. The parsing constructor reads tags from a
 * CodedInputStream. The first time each field appears, it swaps the shared empty list for a
 * mutable one, tracked in a local bit set. When parsing ends, it wraps those lists as
 * unmodifiable. writeTo and getSerializedSize walk the same lists in field order, and the size and
 * hash code are memoized on the instance. Instances come from the static PARSER, the parseFrom
 * overloads or a builder obtained through toBuilder.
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
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public  final class CERTIFICATE$CertificateSubject extends
    GeneratedMessageV3 implements
    CERTIFICATE$CertificateSubjectOrBuilder {
private static final long serialVersionUID = 0L;
  // Use CertificateSubject.newBuilder() to construct.
  CERTIFICATE$CertificateSubject(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts every list field as a shared empty, immutable list, so the default instance and
   * messages with absent fields need no allocation.
   */
  private CERTIFICATE$CertificateSubject() {
    serviceType_ = java.util.Collections.emptyList();
    restrictToHosts_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    restrictToSubjects_ = java.util.Collections.emptyList();
  }

  /**
   * Lets the protobuf runtime create a fresh empty instance reflectively, without going through a
   * builder.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new CERTIFICATE$CertificateSubject();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses a complete message from the stream. Each list stays the shared empty one until its
   * field number is first seen.
   */
  CERTIFICATE$CertificateSubject(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected up front rather than failing later, when a nested message is
    // read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 marks serviceType_, 0x2 marks restrictToHosts_ and 0x4 marks restrictToSubjects_ as
    // replaced by a mutable list. This keeps the shared empty lists from being added to, and tells
    // the finally block which lists to freeze.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input. A tag is the field number shifted left by three,
        // OR'd with the wire type: 8 is field 1 as a single varint, 10 is field 1 packed, 18 is
        // field 2 and 26 is field 3.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            CERTIFICATE$CertificateSubject$ServiceType value = CERTIFICATE$CertificateSubject$ServiceType.valueOf(rawValue);
            // An integer that maps to no known enum constant is kept in unknownFields under field
            // 1. It still round-trips through writeTo, but it never shows up in
            // getServiceTypeList.
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                serviceType_ = new java.util.ArrayList<Integer>();
                mutable_bitField0_ |= 0x00000001;
              }
              serviceType_.add(rawValue);
            }
            break;
          }
          case 10: {
            // Packed form: a byte length followed by consecutive varints. pushLimit stops readEnum
            // at the end of this block, and popLimit restores the outer limit so parsing can
            // continue with the next tag.
            int length = input.readRawVarint32();
            int oldLimit = input.pushLimit(length);
            while(input.getBytesUntilLimit() > 0) {
              int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
              CERTIFICATE$CertificateSubject$ServiceType value = CERTIFICATE$CertificateSubject$ServiceType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                  serviceType_ = new java.util.ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000001;
                }
                serviceType_.add(rawValue);
              }
            }
            input.popLimit(oldLimit);
            break;
          }
          case 18: {
            // The string is stored as raw bytes. Decoding to UTF-8 is left to the LazyStringList
            // getters.
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              restrictToHosts_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            restrictToHosts_.add(bs);
            break;
          }
          case 26: {
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              restrictToSubjects_ = new java.util.ArrayList<CERTIFICATE$DelegationSubject>();
              mutable_bitField0_ |= 0x00000004;
            }
            // The nested message is parsed with its own PARSER and the same extension registry. An
            // error inside it surfaces through the catch blocks below.
            restrictToSubjects_.add(
                (CERTIFICATE$DelegationSubject) input.readMessage(CERTIFICATE$DelegationSubject.PARSER, extensionRegistry));
            break;
          }
          default: {
            // parseUnknownField keeps unrecognized fields in unknownFields. It returns false on an
            // end-group tag, which also ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly built message lets callers such as Builder.mergeFrom recover the
      // fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message handed out through
      // setUnfinishedMessage has read-only lists.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        serviceType_ = java.util.Collections.unmodifiableList(serviceType_);
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        restrictToHosts_ = restrictToHosts_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        restrictToSubjects_ = java.util.Collections.unmodifiableList(restrictToSubjects_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return CERTIFICATE.internal_static_peldavik_dir_CertificateSubject_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return CERTIFICATE.internal_static_peldavik_dir_CertificateSubject_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CERTIFICATE$CertificateSubject.class, CERTIFICATE$CertificateSubject$Builder.class);
  }

  public static final int SERVICE_TYPE_FIELD_NUMBER = 1;
  List<Integer> serviceType_;
  /**
   * Turns each stored integer into its ServiceType constant. getServiceTypeList and getServiceType
   * read through it, so serviceType_ itself only ever holds raw numbers.
   */
  static final Internal.ListAdapter.Converter<
      Integer, CERTIFICATE$CertificateSubject$ServiceType> serviceType_converter_ =
          new CertificateSubjectServiceTypeConverter();
  /**
   * <code>repeated .peldavik_dir.CertificateSubject.ServiceType service_type = 1;</code>
   */
  public List<CERTIFICATE$CertificateSubject$ServiceType> getServiceTypeList() {
    // A new adapter view over serviceType_ is built on every call, converting each element as it
    // is read rather than copying the list.
    return new Internal.ListAdapter<
        Integer, CERTIFICATE$CertificateSubject$ServiceType>(serviceType_, serviceType_converter_);
  }
  /**
   * <code>repeated .peldavik_dir.CertificateSubject.ServiceType service_type = 1;</code>
   */
  public int getServiceTypeCount() {
    return serviceType_.size();
  }
  /**
   * <code>repeated .peldavik_dir.CertificateSubject.ServiceType service_type = 1;</code>
   */
  public CERTIFICATE$CertificateSubject$ServiceType getServiceType(int index) {
    return serviceType_converter_.convert(serviceType_.get(index));
  }

  public static final int RESTRICT_TO_HOSTS_FIELD_NUMBER = 2;
  LazyStringList restrictToHosts_;
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  public ProtocolStringList
      getRestrictToHostsList() {
    // Returns the stored list itself: the shared empty list, or the unmodifiable view set at the
    // end of parsing.
    return restrictToHosts_;
  }
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  public int getRestrictToHostsCount() {
    return restrictToHosts_.size();
  }
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  public String getRestrictToHosts(int index) {
    // The LazyStringList decodes the stored bytes to a String on access. getRestrictToHostsBytes
    // returns the bytes form.
    return restrictToHosts_.get(index);
  }
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  public ByteString
      getRestrictToHostsBytes(int index) {
    return restrictToHosts_.getByteString(index);
  }

  public static final int RESTRICT_TO_SUBJECTS_FIELD_NUMBER = 3;
  List<CERTIFICATE$DelegationSubject> restrictToSubjects_;
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  public List<CERTIFICATE$DelegationSubject> getRestrictToSubjectsList() {
    return restrictToSubjects_;
  }
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  public List<? extends CERTIFICATE$DelegationSubjectOrBuilder>
      getRestrictToSubjectsOrBuilderList() {
    return restrictToSubjects_;
  }
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  public int getRestrictToSubjectsCount() {
    return restrictToSubjects_.size();
  }
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  public CERTIFICATE$DelegationSubject getRestrictToSubjects(int index) {
    return restrictToSubjects_.get(index);
  }
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  public CERTIFICATE$DelegationSubjectOrBuilder getRestrictToSubjectsOrBuilder(
      int index) {
    return restrictToSubjects_.get(index);
  }

  /**
   * -1 means not yet computed, 1 true, 0 false. This message has no required fields, so the first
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
                      throws java.io.IOException {
    // Every element is written unpacked, with its own tag. An enum that was read packed is
    // therefore written back in the single-varint form.
    for (int i = 0; i < serviceType_.size(); i++) {
      output.writeEnum(1, serviceType_.get(i));
    }
    for (int i = 0; i < restrictToHosts_.size(); i++) {
      // getRaw hands over the stored String or ByteString as is, avoiding a conversion just for
      // output.
      GeneratedMessageV3.writeString(output, 2, restrictToHosts_.getRaw(i));
    }
    for (int i = 0; i < restrictToSubjects_.size(); i++) {
      output.writeMessage(3, restrictToSubjects_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. Caching is possible because the message cannot
    // change after it is built.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < serviceType_.size(); i++) {
        dataSize += CodedOutputStream
          .computeEnumSizeNoTag(serviceType_.get(i));
      }
      size += dataSize;
      // Field numbers 1 to 3 give tags below 128, so each element's tag costs exactly one byte.
      // For example, enum values 1 and 2 give two data bytes plus two tag bytes, four in all.
      size += 1 * serviceType_.size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < restrictToHosts_.size(); i++) {
        // Each string costs its length varint plus its UTF-8 bytes. For example, hosts "a" and
        // "bc" give 2 + 3 data bytes plus 2 tag bytes, 7 in all.
        dataSize += computeStringSizeNoTag(restrictToHosts_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getRestrictToHostsList().size();
    }
    for (int i = 0; i < restrictToSubjects_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, restrictToSubjects_.get(i));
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
    if (!(obj instanceof CERTIFICATE$CertificateSubject)) {
      // Objects of another type fall back to the superclass comparison instead of simply returning
      // false.
      return super.equals(obj);
    }
    CERTIFICATE$CertificateSubject other = (CERTIFICATE$CertificateSubject) obj;

    // Compares raw integers, so two messages are equal only if they list the same service types in
    // the same order.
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
    // Zero doubles as "not yet computed". A hash that happens to be 0 is simply recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    // Empty fields are left out of the hash, so a message without a field hashes the same whatever
    // list object represents the empty field.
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

  public static CERTIFICATE$CertificateSubject parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(InputStream input)
      throws IOException {
    // parseWithIOException passes stream failures on as IOException rather than wrapping them.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, then parses exactly that many bytes as one message.
   */
  public static CERTIFICATE$CertificateSubject parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static CERTIFICATE$CertificateSubject parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static CERTIFICATE$CertificateSubject parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public CERTIFICATE$CertificateSubject$Builder newBuilderForType() { return newBuilder(); }
  public static CERTIFICATE$CertificateSubject$Builder newBuilder() {
    // The default instance yields a fresh, empty builder through toBuilder, with no merge step.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static CERTIFICATE$CertificateSubject$Builder newBuilder(CERTIFICATE$CertificateSubject prototype) {
    // Copies the prototype's fields into a fresh builder through mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public CERTIFICATE$CertificateSubject$Builder toBuilder() {
    // Merging the default instance would add nothing, so that case skips mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new CERTIFICATE$CertificateSubject$Builder() : new CERTIFICATE$CertificateSubject$Builder().mergeFrom(this);
  }

  @Override
  protected CERTIFICATE$CertificateSubject$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    CERTIFICATE$CertificateSubject$Builder builder = new CERTIFICATE$CertificateSubject$Builder(parent);
    return builder;
  }

  private static final CERTIFICATE$CertificateSubject DEFAULT_INSTANCE;
  static {
    // Built with the private no-argument constructor, so all three lists are the shared empty
    // ones.
    DEFAULT_INSTANCE = new CERTIFICATE$CertificateSubject();
  }

  public static CERTIFICATE$CertificateSubject getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared parser used by every parseFrom and parseDelimitedFrom overload and returned by parser()
   * and getParserForType.
   */
  public static final Parser<CERTIFICATE$CertificateSubject>
      PARSER = new CertificateSubjectParser();

  public static Parser<CERTIFICATE$CertificateSubject> parser() {
    return PARSER;
  }

  @Override
  public Parser<CERTIFICATE$CertificateSubject> getParserForType() {
    return PARSER;
  }

  @Override
  public CERTIFICATE$CertificateSubject getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
