/*
 * Accumulates state for an fsetattr response and turns it into a message through build or
 * buildPartial. The builder declares no fields of its own, so merging another response copies only
 * that response's unknown fields. Reading from a stream parses a whole response with the message's
 * PARSER and then merges it in. Merging still happens when parsing fails partway, before the error
 * is rethrown, so a caller keeps whatever was read. The generic setField, clearField and similar
 * overrides only narrow the return type to this builder, so calls can be chained.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

public final class MRCHIGHLEVEL$fsetattrResponse$Builder extends
    GeneratedMessageV3.Builder<MRCHIGHLEVEL$fsetattrResponse$Builder> implements
    MRCHIGHLEVEL$fsetattrResponseOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrResponse_descriptor;
  }

  @java.lang.Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MRCHIGHLEVEL$fsetattrResponse.class, MRCHIGHLEVEL$fsetattrResponse$Builder.class);
  }

  // Construct using com.peldavik.proto.MRCHIGHLEVEL$fsetattrResponse.newBuilder()
  MRCHIGHLEVEL$fsetattrResponse$Builder() {
    maybeForceBuilderInitialization();
  }

  MRCHIGHLEVEL$fsetattrResponse$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (MRCHIGHLEVEL$fsetattrResponse.alwaysUseFieldBuilders) {
    }
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder clear() {
    super.clear();
    return this;
  }

  @java.lang.Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_fsetattrResponse_descriptor;
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse getDefaultInstanceForType() {
    return MRCHIGHLEVEL$fsetattrResponse.getDefaultInstance();
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse build() {
    // Builds without checks first, then throws an UninitializedMessageException if the result
    // reports itself uninitialized; buildPartial skips that check.
    MRCHIGHLEVEL$fsetattrResponse result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse buildPartial() {
    // The message constructor takes its state from this builder; onBuilt then lets the base
    // builder record that a message was produced.
    MRCHIGHLEVEL$fsetattrResponse result = new MRCHIGHLEVEL$fsetattrResponse(this);
    onBuilt();
    return result;
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder clone() {
    return super.clone();
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder setField(
      Descriptors.FieldDescriptor field,
      java.lang.Object value) {
    return super.setField(field, value);
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return super.clearField(field);
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return super.clearOneof(oneof);
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, java.lang.Object value) {
    return super.setRepeatedField(field, index, value);
  }
  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      java.lang.Object value) {
    return super.addRepeatedField(field, value);
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder mergeFrom(Message other) {
    // A response of this exact type takes the typed path below; any other Message goes through the
    // base class's descriptor-based merge.
    if (other instanceof MRCHIGHLEVEL$fsetattrResponse) {
      return mergeFrom((MRCHIGHLEVEL$fsetattrResponse)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public MRCHIGHLEVEL$fsetattrResponse$Builder mergeFrom(MRCHIGHLEVEL$fsetattrResponse other) {
    // Merging the default instance would change nothing, so it returns early and skips onChanged.
    if (other == MRCHIGHLEVEL$fsetattrResponse.getDefaultInstance()) return this;
    // Unknown fields are the only state copied, since the builder declares no fields of its own.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @java.lang.Override
  public final boolean isInitialized() {
    // Always true, as there are no required fields to check.
    return true;
  }

  @java.lang.Override
  public MRCHIGHLEVEL$fsetattrResponse$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    MRCHIGHLEVEL$fsetattrResponse parsedMessage = null;
    try {
      // parsePartialFrom skips the required-field check, leaving validation to build.
      parsedMessage = (MRCHIGHLEVEL$fsetattrResponse) MRCHIGHLEVEL$fsetattrResponse.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      // On a parse error, the fields read so far are taken from the exception so the finally block
      // can still merge them. unwrapIOException then rethrows a wrapped I/O failure as its
      // original IOException.
      parsedMessage = (MRCHIGHLEVEL$fsetattrResponse) e.getUnfinishedMessage();
      throw e.unwrapIOException();
    } finally {
      if (parsedMessage != null) {
        mergeFrom(parsedMessage);
      }
    }
    return this;
  }

  @java.lang.Override
  public final MRCHIGHLEVEL$fsetattrResponse$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @java.lang.Override
  public final MRCHIGHLEVEL$fsetattrResponse$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }
}
