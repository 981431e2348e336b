/*
 * Builds GetAnalyzeReportsRequest messages that have three optional fields: a volume UUID string,
 * a task id string and a report format number. Each setter stores its value and sets one bit in
 * bitField0_, each clear method resets the value and drops that bit, and the has methods read
 * those bits. buildPartial copies the values and presence bits into a new message, and build adds
 * an initialization check on top of it. The mergeFrom overloads overwrite only the fields that the
 * source marks present. String fields hold either a String or a ByteString and convert between the
 * two on demand.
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

public final class MGMTAPI$GetAnalyzeReportsRequest$Builder
    extends GeneratedMessageV3.Builder<MGMTAPI$GetAnalyzeReportsRequest$Builder>
      implements MGMTAPI$GetAnalyzeReportsRequestOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsRequest_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MGMTAPI$GetAnalyzeReportsRequest.class, MGMTAPI$GetAnalyzeReportsRequest$Builder.class);
    }

    MGMTAPI$GetAnalyzeReportsRequest$Builder() {
      maybeForceBuilderInitialization();
    }

    MGMTAPI$GetAnalyzeReportsRequest$Builder(
        Object parent) {
      super(GeneratedAccess.parent(parent));
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedAccess.alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets all three fields to the same defaults their initializers give (empty strings and
     * format 1) and drops every presence bit, so afterwards no has method reports a field as set.
     */
    public MGMTAPI$GetAnalyzeReportsRequest$Builder clear() {
      super.clear();
      volumeUuid_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      taskId_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      format_ = 1;
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return MGMTAPI.internal_static_peldavik_json_GetAnalyzeReportsRequest_descriptor;
    }

    public MGMTAPI$GetAnalyzeReportsRequest getDefaultInstanceForType() {
      return MGMTAPI$GetAnalyzeReportsRequest.getDefaultInstance();
    }

    /**
     * Throws the library's uninitialized-message exception when the built message reports itself
     * uninitialized; buildPartial skips this check.
     */
    public MGMTAPI$GetAnalyzeReportsRequest build() {
      MGMTAPI$GetAnalyzeReportsRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Values are copied even for unset fields, but only the presence bits that are set carry over;
     * for example, a builder where only setTaskId was called has bitField0_ 0x2, so the message
     * gets to_bitField0_ 0x2 plus the default volumeUuid_ and format_ values.
     */
    public MGMTAPI$GetAnalyzeReportsRequest buildPartial() {
      MGMTAPI$GetAnalyzeReportsRequest result = new MGMTAPI$GetAnalyzeReportsRequest(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      result.volumeUuid_ = volumeUuid_;
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
        to_bitField0_ |= 0x00000002;
      }
      result.taskId_ = taskId_;
      if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
        to_bitField0_ |= 0x00000004;
      }
      result.format_ = format_;
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    public MGMTAPI$GetAnalyzeReportsRequest$Builder clone() {
      return (MGMTAPI$GetAnalyzeReportsRequest$Builder) super.clone();
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (MGMTAPI$GetAnalyzeReportsRequest$Builder) super.setField(field, value);
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (MGMTAPI$GetAnalyzeReportsRequest$Builder) super.clearField(field);
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (MGMTAPI$GetAnalyzeReportsRequest$Builder) super.clearOneof(oneof);
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (MGMTAPI$GetAnalyzeReportsRequest$Builder) super.setRepeatedField(field, index, value);
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (MGMTAPI$GetAnalyzeReportsRequest$Builder) super.addRepeatedField(field, value);
    }
    /**
     * A message of this exact type takes the field-by-field overload below; any other Message goes
     * to the library's descriptor-driven merge.
     */
    public MGMTAPI$GetAnalyzeReportsRequest$Builder mergeFrom(Message other) {
      if (other instanceof MGMTAPI$GetAnalyzeReportsRequest) {
        return mergeFrom((MGMTAPI$GetAnalyzeReportsRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public MGMTAPI$GetAnalyzeReportsRequest$Builder mergeFrom(MGMTAPI$GetAnalyzeReportsRequest other) {
      // Merging the default instance returns at once, without calling onChanged.
      if (other == MGMTAPI$GetAnalyzeReportsRequest.getDefaultInstance()) return this;
      // Only the fields present in other overwrite this builder, and the raw volumeUuid_ object is
      // taken over as it is, whether String or ByteString, with no UTF-8 conversion.
      if (other.hasVolumeUuid()) {
        bitField0_ |= 0x00000001;
        volumeUuid_ = other.volumeUuid_;
        onChanged();
      }
      if (other.hasTaskId()) {
        bitField0_ |= 0x00000002;
        taskId_ = other.taskId_;
        onChanged();
      }
      // Format is routed through setFormat, which sets bit 0x4 and stores the number of the enum
      // value that other.getFormat() returns.
      if (other.hasFormat()) {
        setFormat(other.getFormat());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses the stream into a temporary message and merges it into this builder; the finally
     * block merges whatever was read even when parsing fails, so fields decoded before the error
     * stay here while the exception still propagates.
     */
    public MGMTAPI$GetAnalyzeReportsRequest$Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry) {
      try {
        MGMTAPI$GetAnalyzeReportsRequest parsedMessage = null;
        try {
          parsedMessage = (MGMTAPI$GetAnalyzeReportsRequest) MGMTAPI$GetAnalyzeReportsRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (MGMTAPI$GetAnalyzeReportsRequest) e.getUnfinishedMessage();
          // unwrapIOException hands back the underlying IOException when the protobuf exception
          // wraps one, otherwise the exception itself.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      } catch (Throwable t) {
        // checked exceptions pass through undeclared
        throw rethrow(t);
      }
    }
    /**
     * Presence bits: 0x1 for volumeUuid_, 0x2 for taskId_, 0x4 for format_.
     */
    private int bitField0_;

    /**
     * Holds either a String or a UTF-8 ByteString; each getter stores its converted form back
     * here, so repeated calls of the same getter reuse it.
     */
    private Object volumeUuid_ = "";
    public boolean hasVolumeUuid() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes a ByteString as UTF-8 but caches the String only when the bytes are valid UTF-8, so
     * invalid bytes get decoded again on every call.
     */
    public String getVolumeUuid() {
      Object ref = volumeUuid_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          volumeUuid_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * Encodes a String once and keeps the ByteString in its place, which means a later
     * getVolumeUuid call decodes it back.
     */
    public ByteString
        getVolumeUuidBytes() {
      Object ref = volumeUuid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        volumeUuid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setVolumeUuid(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      volumeUuid_ = value;
      onChanged();
      return this;
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder clearVolumeUuid() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Resets to the default instance's value rather than to a literal.
      volumeUuid_ = MGMTAPI$GetAnalyzeReportsRequest.getDefaultInstance().getVolumeUuid();
      onChanged();
      return this;
    }
    /**
     * Stores the bytes without checking them as UTF-8; getVolumeUuid later deals with invalid
     * bytes through its decoding path.
     */
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setVolumeUuidBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      volumeUuid_ = value;
      onChanged();
      return this;
    }

    /**
     * Uses the same String-or-ByteString storage and caching rules as volumeUuid_, under presence
     * bit 0x2.
     */
    private Object taskId_ = "";
    public boolean hasTaskId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getTaskId() {
      Object ref = taskId_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          taskId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getTaskIdBytes() {
      Object ref = taskId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        taskId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setTaskId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      taskId_ = value;
      onChanged();
      return this;
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder clearTaskId() {
      bitField0_ = (bitField0_ & ~0x00000002);
      taskId_ = MGMTAPI$GetAnalyzeReportsRequest.getDefaultInstance().getTaskId();
      onChanged();
      return this;
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setTaskIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      taskId_ = value;
      onChanged();
      return this;
    }

    /**
     * Stores the enum's number rather than the enum itself; 1 is HTML's number, which matches the
     * default that clear and clearFormat restore.
     */
    private int format_ = 1;
    public boolean hasFormat() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Format of the report - defaults to HTML
     */
    public MGMTAPI$GetAnalyzeReportsRequest$Format getFormat() {
      // valueOf returns null for any number Format does not list, and this fallback turns such a
      // number into HTML.
      MGMTAPI$GetAnalyzeReportsRequest$Format result = MGMTAPI$GetAnalyzeReportsRequest$Format.valueOf(format_);
      return result == null ? MGMTAPI$GetAnalyzeReportsRequest$Format.HTML : result;
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder setFormat(MGMTAPI$GetAnalyzeReportsRequest$Format value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      format_ = value.getNumber();
      onChanged();
      return this;
    }
    public MGMTAPI$GetAnalyzeReportsRequest$Builder clearFormat() {
      bitField0_ = (bitField0_ & ~0x00000004);
      format_ = 1;
      onChanged();
      return this;
    }
    public final MGMTAPI$GetAnalyzeReportsRequest$Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    public final MGMTAPI$GetAnalyzeReportsRequest$Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

    /**
     * Never returns normally; the RuntimeException return type only lets callers write throw
     * rethrow(t), so the compiler treats that branch as ending there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }

  }
