/*
 * Collects the two optional fields of a cluster health response, a numeric health state and a
 * reason text, and turns them into a response message. Whether each field is set is tracked in
 * bitField0_ (0x1 for the state, 0x2 for the reason), apart from its value, so a field can hold
 * its default value and still count as set. buildPartial copies the values and presence bits into
 * the message, while mergeFrom copies only the fields the source marks present. The reason is held
 * either as a String or as a UTF-8 ByteString and is converted lazily by whichever getter is
 * called.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

public final class HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder extends
    GeneratedMessageV3.Builder<HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder> implements
    // @@protoc_insertion_point(builder_implements:peldavik.dir.GetClusterHealthSummaryResponse)
    HEALTHMANAGER$GetClusterHealthSummaryResponseOrBuilder {
public static final Descriptors.Descriptor
      getDescriptor() {
    return HEALTHMANAGER.internal_static_peldavik_dir_GetClusterHealthSummaryResponse_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return HEALTHMANAGER.internal_static_peldavik_dir_GetClusterHealthSummaryResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            HEALTHMANAGER$GetClusterHealthSummaryResponse.class, HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder.class);
  }

  // Construct using
  // com.peldavik.proto.HEALTHMANAGER$GetClusterHealthSummaryResponse.newBuilder()
  HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder() {
    maybeForceBuilderInitialization();
  }

  HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder(
      Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (HEALTHMANAGER$GetClusterHealthSummaryResponse.alwaysUseFieldBuilders) {
    }
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder clear() {
    super.clear();
    // The value and its presence bit are reset together; otherwise hasHealthSummary would disagree
    // with the stored value.
    healthSummary_ = 1;
    bitField0_ = (bitField0_ & ~0x00000001);
    healthSummaryReason_ = "";
    bitField0_ = (bitField0_ & ~0x00000002);
    return this;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return HEALTHMANAGER.internal_static_peldavik_dir_GetClusterHealthSummaryResponse_descriptor;
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse getDefaultInstanceForType() {
    return HEALTHMANAGER$GetClusterHealthSummaryResponse.getDefaultInstance();
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse build() {
    // buildPartial does the copying; build only adds the initialization check and throws if the
    // result reports itself incomplete.
    HEALTHMANAGER$GetClusterHealthSummaryResponse result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse buildPartial() {
    HEALTHMANAGER$GetClusterHealthSummaryResponse result = new HEALTHMANAGER$GetClusterHealthSummaryResponse(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    // Presence bits are copied one by one. For example, after only setHealthSummaryReason,
    // from_bitField0_ is 0x2, so to_bitField0_ ends as 0x2 and the built message reports no health
    // state.
    if (((from_bitField0_ & 0x00000001) != 0)) {
      to_bitField0_ |= 0x00000001;
    }
    // Values are copied even when their bit is clear, so an unset field carries its default value
    // (1, or the empty reason) into the message.
    result.healthSummary_ = healthSummary_;
    if (((from_bitField0_ & 0x00000002) != 0)) {
      to_bitField0_ |= 0x00000002;
    }
    result.healthSummaryReason_ = healthSummaryReason_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder clone() {
    // The casts in these overrides only narrow the return type, so calls can be chained on this
    // builder.
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.clone();
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.setField(field, value);
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.clearField(field);
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.clearOneof(oneof);
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.addRepeatedField(field, value);
  }
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder mergeFrom(Message other) {
    // A message of the same type takes the typed merge below; any other Message goes through the
    // superclass's descriptor-based merge.
    if (other instanceof HEALTHMANAGER$GetClusterHealthSummaryResponse) {
      return mergeFrom((HEALTHMANAGER$GetClusterHealthSummaryResponse)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder mergeFrom(HEALTHMANAGER$GetClusterHealthSummaryResponse other) {
    // Merging the default instance changes nothing, so the method returns early without even
    // calling onChanged.
    if (other == HEALTHMANAGER$GetClusterHealthSummaryResponse.getDefaultInstance()) return this;
    if (other.hasHealthSummary()) {
      // Goes through the setter, which sets the presence bit and calls onChanged.
      setHealthSummary(other.getHealthSummary());
    }
    if (other.hasHealthSummaryReason()) {
      // The reason is taken over in whatever form the source stores it, with no conversion here.
      bitField0_ |= 0x00000002;
      healthSummaryReason_ = other.healthSummaryReason_;
      onChanged();
    }
    // Unknown fields from the source are merged in, not replaced.
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
  }

  @Override
  public final boolean isInitialized() {
    // There are no required fields, so a builder is always complete.
    return true;
  }

  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      {
    try {
      HEALTHMANAGER$GetClusterHealthSummaryResponse parsedMessage = null;
      try {
        // parsePartialFrom skips the initialization check; the finally block merges whatever was
        // read.
        parsedMessage = (HEALTHMANAGER$GetClusterHealthSummaryResponse) HEALTHMANAGER$GetClusterHealthSummaryResponse.PARSER
            .parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the partly read message is recovered from the exception, so its fields
        // are still merged in the finally block before the error propagates.
        parsedMessage = (HEALTHMANAGER$GetClusterHealthSummaryResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable thrown) {
      // sneakyThrow lets checked exceptions escape even though this override declares no throws
      // clause; callers still receive the original exception.
      throw sneakyThrow(thrown);
    }
  }
  private int bitField0_;

  /**
   * Stored as the enum's wire number rather than the constant; 1 is the number of HEALTHY.
   */
  private int healthSummary_ = 1;
  /**
   * @return Whether the healthSummary field is set.
   */
  @Override
  public boolean hasHealthSummary() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The healthSummary.
   */
  @Override
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary getHealthSummary() {
    // Maps the stored number back to a constant. A number with no constant, such as 7, makes
    // valueOf return null, and the getter then reports HEALTHY.
    HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary result = HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary.valueOf(healthSummary_);
    return result == null ? HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary.HEALTHY : result;
  }
  /**
   * @param value The healthSummary to set.
   * @return This builder for chaining.
   */
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder setHealthSummary(HEALTHMANAGER$GetClusterHealthSummaryResponse$ClusterHealthSummary value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    // Keeps only the wire number, so NOT_HEALTHY is stored as 2.
    healthSummary_ = value.getNumber();
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder clearHealthSummary() {
    bitField0_ = (bitField0_ & ~0x00000001);
    healthSummary_ = 1;
    onChanged();
    return this;
  }

  private Object healthSummaryReason_ = "";
  /**
   * @return Whether the healthSummaryReason field is set.
   */
  @Override
  public boolean hasHealthSummaryReason() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * @return The healthSummaryReason.
   */
  @Override
  public String getHealthSummaryReason() {
    Object ref = healthSummaryReason_;
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      // The bytes are decoded on each call, and the String is cached only once they prove to be
      // valid UTF-8; invalid bytes stay stored exactly as received.
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        healthSummaryReason_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * @return The bytes for healthSummaryReason.
   */
  @Override
  public ByteString
      getHealthSummaryReasonBytes() {
    Object ref = healthSummaryReason_;
    if (ref instanceof String) {
      // Encodes the String once and caches the ByteString in its place, so a later
      // getHealthSummaryReason call decodes it again.
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      healthSummaryReason_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  /**
   * @param value The healthSummaryReason to set.
   * @return This builder for chaining.
   */
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder setHealthSummaryReason(
      String value) {
    // Null is rejected; clearHealthSummaryReason is the way to unset the field.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
    healthSummaryReason_ = value;
    onChanged();
    return this;
  }
  /**
   * @return This builder for chaining.
   */
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder clearHealthSummaryReason() {
    bitField0_ = (bitField0_ & ~0x00000002);
    // Resets the value to the default message's reason instead of a literal, after the presence
    // bit has been cleared.
    healthSummaryReason_ = HEALTHMANAGER$GetClusterHealthSummaryResponse.getDefaultInstance().getHealthSummaryReason();
    onChanged();
    return this;
  }
  /**
   * @param value The bytes for healthSummaryReason to set.
   * @return This builder for chaining.
   */
  public HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder setHealthSummaryReasonBytes(
      ByteString value) {
    // The bytes are stored without a UTF-8 check; invalid input only shows up when
    // getHealthSummaryReason decodes it.
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000002;
    healthSummaryReason_ = value;
    onChanged();
    return this;
  }
  @Override
  public final HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.setUnknownFields(unknownFields);
  }

  @Override
  public final HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (HEALTHMANAGER$GetClusterHealthSummaryResponse$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, including checked ones, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the throwable is rethrown unchanged; the declared
    // return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

  // @@protoc_insertion_point(builder_scope:peldavik.dir.GetClusterHealthSummaryResponse)
}
