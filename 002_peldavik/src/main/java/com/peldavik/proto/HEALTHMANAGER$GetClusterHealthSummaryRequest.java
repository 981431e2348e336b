/*
 * Defines an empty request message with no fields of its own, so every tag read from the wire is
 * kept as an unknown field and written back unchanged. Instances come from the parsing
 * constructor, from a builder, or from the shared DEFAULT_INSTANCE. Every static parseFrom and
 * parseDelimitedFrom variant hands its input to PARSER. Serialized size, hash code and
 * initialization state are each computed once and then cached on the instance, which relies on the
 * message not changing after construction.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class HEALTHMANAGER$GetClusterHealthSummaryRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.dir.GetClusterHealthSummaryRequest)
    HEALTHMANAGER$GetClusterHealthSummaryRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use HEALTHMANAGER$GetClusterHealthSummaryRequest.newBuilder() to construct.
  HEALTHMANAGER$GetClusterHealthSummaryRequest(GeneratedMessageV3.Builder builder) {
    // The superclass takes the builder's unknown fields, which are the only state this message
    // has.
    super(builder);
  }
  /**
   * Creates an instance with no unknown fields; DEFAULT_INSTANCE and newInstance both use it.
   */
  private HEALTHMANAGER$GetClusterHealthSummaryRequest() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new HEALTHMANAGER$GetClusterHealthSummaryRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  HEALTHMANAGER$GetClusterHealthSummaryRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the empty state, so unknownFields has a value before the loop fills a separate
    // builder.
    this();
    // A null registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which is the normal way out of the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Every nonzero tag lands here because no field numbers are declared.
            // parseUnknownField stores the field and returns false on an end-group tag, which also
            // stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly read message so a caller can see what was parsed before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped, so this constructor only ever throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so the unfinished message attached above still holds the
      // fields read so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return HEALTHMANAGER.internal_static_peldavik_dir_GetClusterHealthSummaryRequest_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflection accessors to this class and its builder
    // on first use; later calls reuse them.
    return HEALTHMANAGER.internal_static_peldavik_dir_GetClusterHealthSummaryRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            HEALTHMANAGER$GetClusterHealthSummaryRequest.class, HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder.class);
  }

  /**
   * -1 means not yet checked, 0 means false and 1 means true; with nothing to validate, the check
   * always ends at 1.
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
    // Only the preserved unknown fields are written, so a parsed request re-serializes to the
    // bytes it kept.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; after that the cached size is returned without
    // walking the unknown fields again.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof HEALTHMANAGER$GetClusterHealthSummaryRequest)) {
      // Objects of another type fall back to the superclass comparison instead of returning false
      // here.
      return super.equals(obj);
    }
    HEALTHMANAGER$GetClusterHealthSummaryRequest other = (HEALTHMANAGER$GetClusterHealthSummaryRequest) obj;

    // With no declared fields, two requests are equal exactly when their unknown fields are equal.
    if (!unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks the hash as not yet computed, so a hash that itself came out as 0 would be
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // For a descriptor hash d and an unknown-field hash u, the result is 29 * (779 + d) + u, since
    // 19 * 41 = 779; int overflow simply wraps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // PARSER is a raw Parser, so each parseFrom result has to be cast back to this type.
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) PARSER.parseFrom(data);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) PARSER.parseFrom(data);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) PARSER.parseFrom(data);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(InputStream input)
      throws IOException {
    // parseWithIOException rethrows an underlying IOException as itself rather than wrapped as
    // InvalidProtocolBufferException.
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from the same stream.
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (HEALTHMANAGER$GetClusterHealthSummaryRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder newBuilderForType() { return newBuilder(); }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder newBuilder() {
    // Every new builder starts from the default instance, which toBuilder turns into a blank
    // builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder newBuilder(HEALTHMANAGER$GetClusterHealthSummaryRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder toBuilder() {
    // The default instance is empty, so it gets a blank builder without a merge; any other
    // instance has its unknown fields merged in.
    return this == DEFAULT_INSTANCE
        ? new HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder()
        : new HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder().mergeFrom(this);
  }

  @Override
  protected HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // The parent is notified of changes when this builder is nested inside another builder.
    HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder builder = new HEALTHMANAGER$GetClusterHealthSummaryRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.dir.GetClusterHealthSummaryRequest)
  private static final HEALTHMANAGER$GetClusterHealthSummaryRequest DEFAULT_INSTANCE;
  static {
    // Shared empty instance returned by getDefaultInstance and used as the starting point for
    // every newBuilder call.
    DEFAULT_INSTANCE = new HEALTHMANAGER$GetClusterHealthSummaryRequest();
  }

  public static HEALTHMANAGER$GetClusterHealthSummaryRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser
      PARSER = new GetClusterHealthSummaryRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
