/*
 * Collects the three fields of an AnalyzeVolumeReport message and turns them into an immutable
 * message through build or buildPartial. The fields are a volume UUID string, a repeated list of
 * Histogram messages and an HTML report string. One shared int, bitField0_, tracks state: bit 0x1
 * marks the UUID as set, 0x4 marks the HTML string as set, and 0x2 means histogram_ is a private
 * mutable copy this builder may change in place. The histogram list is held either as a plain list
 * in histogram_ or, once a nested builder is requested, in histogramBuilder_, which takes over and
 * nulls the list, so most histogram methods branch on which form is active. Values arrive through
 * setters, mergeFrom of another message or mergeFrom of a coded stream.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3;

public  final class MAINTENANCEAPI$AnalyzeVolumeReport$Builder extends
        GeneratedMessageV3.Builder<MAINTENANCEAPI$AnalyzeVolumeReport$Builder> implements
        MAINTENANCEAPI$AnalyzeVolumeReportOrBuilder {
public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor;
}

/**
 * Reflection-based setField, clearField and similar calls resolve fields through this table;
 * ensureFieldAccessorsInitialized binds it to the message and builder classes before returning it.
 */
protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
internalGetFieldAccessorTable() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    MAINTENANCEAPI$AnalyzeVolumeReport.class, MAINTENANCEAPI$AnalyzeVolumeReport$Builder.class);
}

MAINTENANCEAPI$AnalyzeVolumeReport$Builder() {
    maybeForceBuilderInitialization();
}

/**
 * Used when this builder sits under a parent; the parent is handed to the base builder, and
 * getHistogramFieldBuilder later passes getParentForChildren to nested histogram builders.
 */
MAINTENANCEAPI$AnalyzeVolumeReport$Builder(
        Object parent) {
    super(GeneratedAccess.parent(parent));
    maybeForceBuilderInitialization();
}
/**
 * When the message class sets alwaysUseFieldBuilders, the histogram list switches to field-builder
 * form at construction instead of on first nested-builder access.
 */
private void maybeForceBuilderInitialization() {
    if (MAINTENANCEAPI$AnalyzeVolumeReport.alwaysUseFieldBuilders) {
        getHistogramFieldBuilder();
    }
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clear() {
    super.clear();
    volumeUuid_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    if (histogramBuilder_ == null) {
        histogram_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
    } else {
        histogramBuilder_.clear();
    }
    reportFileHtml_ = "";
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
}

public com.google.protobuf.Descriptors.Descriptor
getDescriptorForType() {
    return MAINTENANCEAPI.internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor;
}

@Override
public MAINTENANCEAPI$AnalyzeVolumeReport getDefaultInstanceForType() {
    return MAINTENANCEAPI$AnalyzeVolumeReport.getDefaultInstance();
}

/**
 * Throws when the built result reports itself uninitialized, otherwise returns the same object
 * buildPartial made.
 */
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport build() {
    MAINTENANCEAPI$AnalyzeVolumeReport result = buildPartial();
    if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
    }
    return result;
}

@Override
public MAINTENANCEAPI$AnalyzeVolumeReport buildPartial() {
    // Presence bits are renumbered for the message because the histogram has no presence bit
    // there: builder 0x1 becomes message 0x1 and builder 0x4 becomes message 0x2. For example,
    // builder bits 0x7 (UUID set, list owned, HTML set) give message bits 0x3.
    MAINTENANCEAPI$AnalyzeVolumeReport result = new MAINTENANCEAPI$AnalyzeVolumeReport(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
    }
    result.volumeUuid_ = volumeUuid_;
    if (histogramBuilder_ == null) {
        // The owned list is frozen and the ownership bit dropped, so the message and this builder
        // share one list. Any later builder write goes through ensureHistogramIsMutable and copies
        // it rather than changing the message already built.
        if (((bitField0_ & 0x00000002) != 0)) {
            histogram_ = java.util.Collections.unmodifiableList(histogram_);
            bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.histogram_ = histogram_;
    } else {
        result.histogram_ = histogramBuilder_.build();
    }
    if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000002;
    }
    result.reportFileHtml_ = reportFileHtml_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
}

@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clone() {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.clone();
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.setField(field, value);
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.clearField(field);
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.clearOneof(oneof);
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.setRepeatedField(field, index, value);
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.addRepeatedField(field, value);
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder mergeFrom(com.google.protobuf.Message other) {
    // Takes the typed fast path for a message of the same type; any other message is merged field
    // by field by the base class.
    if (other instanceof MAINTENANCEAPI$AnalyzeVolumeReport) {
        return mergeFrom((MAINTENANCEAPI$AnalyzeVolumeReport)other);
    } else {
        super.mergeFrom(other);
        return this;
    }
}

public MAINTENANCEAPI$AnalyzeVolumeReport$Builder mergeFrom(MAINTENANCEAPI$AnalyzeVolumeReport other) {
    // Merging the default instance changes nothing, so it returns before any onChanged call or
    // unknown-field merge.
    if (other == MAINTENANCEAPI$AnalyzeVolumeReport.getDefaultInstance()) return this;
    if (other.hasVolumeUuid()) {
        bitField0_ |= 0x00000001;
        volumeUuid_ = other.volumeUuid_;
        onChanged();
    }
    if (histogramBuilder_ == null) {
        if (!other.histogram_.isEmpty()) {
            // With an empty local list, the other message's list is adopted without copying and
            // 0x2 is cleared, so the first later write copies it. Otherwise the local list is made
            // mutable and the other's elements are appended after the existing ones.
            if (histogram_.isEmpty()) {
                histogram_ = other.histogram_;
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                ensureHistogramIsMutable();
                histogram_.addAll(other.histogram_);
            }
            onChanged();
        }
    } else {
        if (!other.histogram_.isEmpty()) {
            // An empty field builder is disposed and the other list adopted as in list form. A
            // builder is recreated only under alwaysUseFieldBuilders; otherwise the builder stays
            // in list form until a nested builder is next requested.
            if (histogramBuilder_.isEmpty()) {
                histogramBuilder_.dispose();
                histogramBuilder_ = null;
                histogram_ = other.histogram_;
                bitField0_ = (bitField0_ & ~0x00000002);
                histogramBuilder_ =
                        MAINTENANCEAPI$AnalyzeVolumeReport.alwaysUseFieldBuilders ?
                                getHistogramFieldBuilder() : null;
            } else {
                histogramBuilder_.addAllMessages(other.histogram_);
            }
        }
    }
    // Strings overwrite rather than concatenate: a set value in the other message replaces the
    // local one, and an unset one leaves it alone.
    if (other.hasReportFileHtml()) {
        bitField0_ |= 0x00000004;
        reportFileHtml_ = other.reportFileHtml_;
        onChanged();
    }
    this.mergeUnknownFields(other.getUnknownFields());
    onChanged();
    return this;
}

public final boolean isInitialized() {
    return true;
}

@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry) {
    // If parsing fails with InvalidProtocolBufferException, the partly parsed message is still
    // merged in the finally block before the unwrapped IOException propagates. Fields read before
    // the failure therefore end up in this builder.
    try {
        MAINTENANCEAPI$AnalyzeVolumeReport parsedMessage = null;
        try {
            parsedMessage = (MAINTENANCEAPI$AnalyzeVolumeReport) MAINTENANCEAPI$AnalyzeVolumeReport.PARSER
                    .parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            parsedMessage = (MAINTENANCEAPI$AnalyzeVolumeReport) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    } catch (Throwable thrown) {
        // rethrow checked exceptions (e.g. IOException) without declaring them
        throw sneakyThrow(thrown);
    }
}
/**
 * Bit 0x1: UUID set; bit 0x2: histogram_ is owned and mutable; bit 0x4: HTML string set. Other
 * bits are unused.
 */
private int bitField0_;

/**
 * Holds either a String or a ByteString; the two getters convert between them lazily and cache the
 * result.
 */
private Object volumeUuid_ = "";
/**
 * @return Whether the volumeUuid field is set.
 */
@Override
public boolean hasVolumeUuid() {
    return ((bitField0_ & 0x00000001) != 0);
}
/**
 * @return The volumeUuid.
 */
@Override
public String getVolumeUuid() {
    // Decoded text is cached only when the bytes are valid UTF-8. Invalid bytes are decoded again
    // on every call, and the raw bytes stay available to getVolumeUuidBytes.
    Object ref = volumeUuid_;
    if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
                (com.google.protobuf.ByteString) ref;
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
 * @return The bytes for volumeUuid.
 */
@Override
public com.google.protobuf.ByteString
getVolumeUuidBytes() {
    Object ref = volumeUuid_;
    // Encoding replaces the cached String with the ByteString, so alternating calls to the two
    // getters keep re-converting.
    if (ref instanceof String) {
        com.google.protobuf.ByteString b =
                com.google.protobuf.ByteString.copyFromUtf8(
                        (String) ref);
        volumeUuid_ = b;
        return b;
    } else {
        return (com.google.protobuf.ByteString) ref;
    }
}
/**
 * @param value The volumeUuid to set.
 * @return This builder for chaining.
 */
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setVolumeUuid(
        String value) {
    // Null is rejected, but an empty string is accepted and still sets the presence bit, so
    // hasVolumeUuid is true afterwards.
    if (value == null) {
        throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    volumeUuid_ = value;
    onChanged();
    return this;
}
/**
 * @return This builder for chaining.
 */
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clearVolumeUuid() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Clearing the bit alone would leave the old text visible through getVolumeUuid, so the value
    // is also reset to the default instance's value.
    volumeUuid_ = MAINTENANCEAPI$AnalyzeVolumeReport.getDefaultInstance().getVolumeUuid();
    onChanged();
    return this;
}
/**
 * @param value The bytes for volumeUuid to set.
 * @return This builder for chaining.
 */
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setVolumeUuidBytes(
        com.google.protobuf.ByteString value) {
    // The bytes are stored without UTF-8 validation; any check waits until getVolumeUuid decodes
    // them.
    if (value == null) {
        throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    volumeUuid_ = value;
    onChanged();
    return this;
}

/**
 * Starts as the shared empty list with 0x2 clear; it is null once getHistogramFieldBuilder has
 * moved its contents into histogramBuilder_.
 */
private java.util.List histogram_ =
        java.util.Collections.emptyList();
private void ensureHistogramIsMutable() {
    // Copy-on-write: with 0x2 clear, the list may belong to a built message or to another merged
    // message, so it is copied into a new ArrayList before the first change. Later calls find the
    // bit set and reuse the copy.
    if (!((bitField0_ & 0x00000002) != 0)) {
        histogram_ = new java.util.ArrayList(histogram_);
        bitField0_ |= 0x00000002;
    }
}

private com.google.protobuf.RepeatedFieldBuilderV3 histogramBuilder_;

@Override
public java.util.List getHistogramList() {
    if (histogramBuilder_ == null) {
        // Callers get a read-only view, so list changes must go through the builder methods that
        // keep bitField0_ and onChanged in step.
        return java.util.Collections.unmodifiableList(histogram_);
    } else {
        return histogramBuilder_.getMessageList();
    }
}
@Override
public int getHistogramCount() {
    if (histogramBuilder_ == null) {
        return histogram_.size();
    } else {
        return histogramBuilder_.getCount();
    }
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$Histogram getHistogram(int index) {
    if (histogramBuilder_ == null) {
        // An out-of-range index throws IndexOutOfBoundsException from the list.
        return (MAINTENANCEAPI$AnalyzeVolumeReport$Histogram) histogram_.get(index);
    } else {
        return (MAINTENANCEAPI$AnalyzeVolumeReport$Histogram) histogramBuilder_.getMessage(index);
    }
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setHistogram(
        int index, MAINTENANCEAPI$AnalyzeVolumeReport$Histogram value) {
    if (histogramBuilder_ == null) {
        // Null is checked here only in list form; in field-builder form the value goes straight to
        // RepeatedFieldBuilderV3.
        if (value == null) {
            throw new NullPointerException();
        }
        ensureHistogramIsMutable();
        histogram_.set(index, value);
        onChanged();
    } else {
        histogramBuilder_.setMessage(index, value);
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setHistogram(
        int index, MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder builderForValue) {
    if (histogramBuilder_ == null) {
        ensureHistogramIsMutable();
        // The nested builder is built once at this point, so later changes to builderForValue do
        // not reach the stored element.
        histogram_.set(index, builderForValue.build());
        onChanged();
    } else {
        histogramBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder addHistogram(MAINTENANCEAPI$AnalyzeVolumeReport$Histogram value) {
    if (histogramBuilder_ == null) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureHistogramIsMutable();
        histogram_.add(value);
        onChanged();
    } else {
        histogramBuilder_.addMessage(value);
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder addHistogram(
        int index, MAINTENANCEAPI$AnalyzeVolumeReport$Histogram value) {
    if (histogramBuilder_ == null) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureHistogramIsMutable();
        histogram_.add(index, value);
        onChanged();
    } else {
        histogramBuilder_.addMessage(index, value);
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder addHistogram(
        MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder builderForValue) {
    if (histogramBuilder_ == null) {
        ensureHistogramIsMutable();
        histogram_.add(builderForValue.build());
        onChanged();
    } else {
        histogramBuilder_.addMessage(builderForValue.build());
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder addHistogram(
        int index, MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder builderForValue) {
    if (histogramBuilder_ == null) {
        ensureHistogramIsMutable();
        histogram_.add(index, builderForValue.build());
        onChanged();
    } else {
        histogramBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder addAllHistogram(
        Iterable values) {
    if (histogramBuilder_ == null) {
        ensureHistogramIsMutable();
        // The library helper appends the iterable's elements after the list has been made owned
        // and mutable.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
                values, histogram_);
        onChanged();
    } else {
        histogramBuilder_.addAllMessages(values);
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clearHistogram() {
    // In list form the list is replaced rather than emptied, because a list with 0x2 clear may
    // still be shared.
    if (histogramBuilder_ == null) {
        histogram_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
    } else {
        histogramBuilder_.clear();
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder removeHistogram(int index) {
    if (histogramBuilder_ == null) {
        ensureHistogramIsMutable();
        histogram_.remove(index);
        onChanged();
    } else {
        histogramBuilder_.remove(index);
    }
    return this;
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder getHistogramBuilder(
        int index) {
    // Calling this switches the histogram to field-builder form for good, even when only one
    // element is edited.
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder) getHistogramFieldBuilder().getBuilder(index);
}
@Override
public MAINTENANCEAPI$AnalyzeVolumeReport$HistogramOrBuilder getHistogramOrBuilder(
        int index) {
    if (histogramBuilder_ == null) {
        return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramOrBuilder) histogram_.get(index);
    } else {
        return (MAINTENANCEAPI$AnalyzeVolumeReport$HistogramOrBuilder) histogramBuilder_.getMessageOrBuilder(index);
    }
}
@Override
public java.util.List
getHistogramOrBuilderList() {
    if (histogramBuilder_ != null) {
        return histogramBuilder_.getMessageOrBuilderList();
    } else {
        return java.util.Collections.unmodifiableList(histogram_);
    }
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder addHistogramBuilder() {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder) getHistogramFieldBuilder().addBuilder(
            MAINTENANCEAPI$AnalyzeVolumeReport$Histogram.getDefaultInstance());
}
public MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder addHistogramBuilder(
        int index) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Histogram$Builder) getHistogramFieldBuilder().addBuilder(
            index, MAINTENANCEAPI$AnalyzeVolumeReport$Histogram.getDefaultInstance());
}
public java.util.List
getHistogramBuilderList() {
    return getHistogramFieldBuilder().getBuilderList();
}
/**
 * Hands the current list and its ownership bit to a new RepeatedFieldBuilderV3, along with the
 * parent for change notices and the builder's clean state. histogram_ is then nulled, and from
 * this point histogram reads and writes go through histogramBuilder_.
 */
private com.google.protobuf.RepeatedFieldBuilderV3
getHistogramFieldBuilder() {
    if (histogramBuilder_ == null) {
        histogramBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3(
                histogram_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        histogram_ = null;
    }
    return histogramBuilder_;
}

/**
 * Same String-or-ByteString scheme as volumeUuid_, with presence tracked by bit 0x4.
 */
private Object reportFileHtml_ = "";
/**
 * @return Whether the reportFileHtml field is set.
 */
@Override
public boolean hasReportFileHtml() {
    return ((bitField0_ & 0x00000004) != 0);
}
/**
 * @return The reportFileHtml.
 */
@Override
public String getReportFileHtml() {
    Object ref = reportFileHtml_;
    // As with the UUID, decoded text is cached only when the stored bytes are valid UTF-8.
    if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
                (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
            reportFileHtml_ = s;
        }
        return s;
    } else {
        return (String) ref;
    }
}
/**
 * @return The bytes for reportFileHtml.
 */
@Override
public com.google.protobuf.ByteString
getReportFileHtmlBytes() {
    Object ref = reportFileHtml_;
    if (ref instanceof String) {
        com.google.protobuf.ByteString b =
                com.google.protobuf.ByteString.copyFromUtf8(
                        (String) ref);
        reportFileHtml_ = b;
        return b;
    } else {
        return (com.google.protobuf.ByteString) ref;
    }
}
/**
 * @param value The reportFileHtml to set.
 * @return This builder for chaining.
 */
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setReportFileHtml(
        String value) {
    // Null is rejected; an empty string is still recorded as set.
    if (value == null) {
        throw new NullPointerException();
    }
    bitField0_ |= 0x00000004;
    reportFileHtml_ = value;
    onChanged();
    return this;
}
/**
 * @return This builder for chaining.
 */
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder clearReportFileHtml() {
    bitField0_ = (bitField0_ & ~0x00000004);
    // Reset to the default instance's value so getReportFileHtml no longer returns the cleared
    // text.
    reportFileHtml_ = MAINTENANCEAPI$AnalyzeVolumeReport.getDefaultInstance().getReportFileHtml();
    onChanged();
    return this;
}
/**
 * @param value The bytes for reportFileHtml to set.
 * @return This builder for chaining.
 */
public MAINTENANCEAPI$AnalyzeVolumeReport$Builder setReportFileHtmlBytes(
        com.google.protobuf.ByteString value) {
    // Stored without UTF-8 validation; decoding happens in getReportFileHtml.
    if (value == null) {
        throw new NullPointerException();
    }
    bitField0_ |= 0x00000004;
    reportFileHtml_ = value;
    onChanged();
    return this;
}
@Override
public final MAINTENANCEAPI$AnalyzeVolumeReport$Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
    // Overridden only to narrow the return type for chaining.
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.setUnknownFields(unknownFields);
}

@Override
public final MAINTENANCEAPI$AnalyzeVolumeReport$Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
    return (MAINTENANCEAPI$AnalyzeVolumeReport$Builder) super.mergeUnknownFields(unknownFields);
}

/**
 * Because of erasure, the cast to T is unchecked at runtime, so a checked exception leaves
 * unchanged without a throws clause. Returning RuntimeException lets callers write "throw
 * sneakyThrow(...)" so the compiler sees the path end.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
}
}
