/*
 * Builds a HistogramBucket message with three optional fields: a text label and two 64-bit values,
 * limit and count. Each setter records presence in bitField0_ and calls onChanged. Presence bits
 * are 0x1 for label, 0x2 for limit and 0x4 for count. buildPartial copies the values and those
 * bits into a new message. Messages and wire input are folded in through the typed mergeFrom,
 * which uses the same presence rules, so a field that is absent in the source never overwrites one
 * already set here.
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

public final class MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder
      extends GeneratedMessageV3.Builder<MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder> implements
      MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucketOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket.class, MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder.class);
    }

    /**
     * Builder with no parent; the parent overload below passes its argument through
     * GeneratedAccess.parent to the superclass.
     */
    MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder() {
      maybeForceBuilderInitialization();
    }

    MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder(
        Object parent) {
      super(GeneratedAccess.parent(parent));
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedAccess.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clear() {
      // The superclass reset runs first. Then each field returns to its empty value (empty label,
      // zero limit and count) and its presence bit is cleared, so later has* calls report false.
      super.clear();
      label_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      limit_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000002);
      count_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor;
    }

    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket getDefaultInstanceForType() {
      return MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket.getDefaultInstance();
    }

    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket build() {
      // The builder's own isInitialized always returns true, but the check here asks the built
      // message, and an uninitialized result is turned into an exception instead of being
      // returned.
      MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket buildPartial() {
      MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket result = new MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket(this);
      int from_bitField0_ = bitField0_;
      // The message's presence mask starts at zero and only gets the bits set in this builder. For
      // example, bitField0_ == 0x5 gives label and count bits in the result, while limit keeps the
      // message's own default.
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      // The label is copied even when its bit is clear, so an unset label still carries the
      // builder's current value (empty after clear). Whichever form it holds, String or
      // ByteString, is passed on without conversion.
      result.label_ = label_;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.limit_ = limit_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.count_ = count_;
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clone() {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.clone();
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.setField(field, value);
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.clearField(field);
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.clearOneof(oneof);
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.addRepeatedField(field, value);
    }
    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder mergeFrom(Message other) {
      // Messages of this exact type take the typed overload below. Any other message goes through
      // the superclass's descriptor-based merge.
      if (other instanceof MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket) {
        return mergeFrom((MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder mergeFrom(MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket other) {
      // Merging the shared default instance would change nothing, so the method returns at once.
      if (other == MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket.getDefaultInstance()) return this;
      if (other.hasLabel()) {
        bitField0_ |= 0x00000001;
        // The raw label object is taken as is, String or ByteString, so the merge does no UTF-8
        // conversion.
        label_ = other.label_;
        onChanged();
      }
      // Limit and count are only overwritten when the source has them set. A zero value that is
      // present still replaces a nonzero value here.
      if (other.hasLimit()) {
        setLimit(other.getLimit());
      }
      if (other.hasCount()) {
        setCount(other.getCount());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    @Override
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket parsedMessage = null;
      try {
        // parsePartialFrom reads fields without the initialization check that build applies.
        parsedMessage = (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket) MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, whatever fields were read before the failure are kept. The finally
        // block merges them into this builder before the underlying IOException is rethrown, so a
        // failed read can still leave the builder partly changed.
        parsedMessage = (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    // Holds either a String or a ByteString; converted lazily by the accessors.
    private java.lang.Object label_ = "";
    @Override
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public java.lang.String getLabel() {
      // A ByteString is decoded on every call. It only replaces the stored bytes when they are
      // valid UTF-8, so invalid bytes keep their exact form and keep being decoded each time.
      java.lang.Object ref = label_;
      if (!(ref instanceof java.lang.String)) {
        ByteString bs =
            (ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          label_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    @Override
    public ByteString
        getLabelBytes() {
      java.lang.Object ref = label_;
      // A String label is encoded once and the ByteString is stored in its place. A later getLabel
      // then decodes it back.
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (java.lang.String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setLabel(
        java.lang.String value) {
      // Null is rejected, so label_ never holds null and the accessors can cast it without a
      // check.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      label_ = value;
      onChanged();
      return this;
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clearLabel() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // The label is reset to the default instance's label rather than to a literal value.
      label_ = MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket.getDefaultInstance().getLabel();
      onChanged();
      return this;
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setLabelBytes(
        ByteString value) {
      // As with setLabel, null is rejected. The bytes are stored unchecked, and getLabel deals
      // with invalid UTF-8 when it reads them.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      label_ = value;
      onChanged();
      return this;
    }

    private long limit_ ;
    @Override
    public boolean hasLimit() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public long getLimit() {
      return limit_;
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setLimit(long value) {
      // Setting any value, zero included, marks limit as present, and buildPartial then copies it.
      bitField0_ |= 0x00000002;
      limit_ = value;
      onChanged();
      return this;
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clearLimit() {
      // Clearing both drops the presence bit and restores zero, so getLimit and hasLimit stay
      // consistent.
      bitField0_ = (bitField0_ & ~0x00000002);
      limit_ = 0L;
      onChanged();
      return this;
    }

    private long count_ ;
    @Override
    public boolean hasCount() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @Override
    public long getCount() {
      return count_;
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setCount(long value) {
      // Count uses presence bit 0x4. Like limit, any value including zero counts as set.
      bitField0_ |= 0x00000004;
      count_ = value;
      onChanged();
      return this;
    }
    public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder clearCount() {
      // Clearing restores zero and drops bit 0x4, so buildPartial leaves count out of the result.
      bitField0_ = (bitField0_ & ~0x00000004);
      count_ = 0L;
      onChanged();
      return this;
    }
    @Override
    public final MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramBucket$Builder) super.mergeUnknownFields(unknownFields);
    }
  }
