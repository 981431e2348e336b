/*
 * Collects the three repeated fields of a CertificateSubject message (service type enum numbers,
 * host strings and DelegationSubject messages) and turns them into a message with build or
 * buildPartial. bitField0_ is shared state across all list methods: bits 0x1, 0x2 and 0x4 mark
 * whether the service type, host and subject lists are private mutable copies owned by this
 * builder. The ensure...IsMutable methods copy a list on first write and set its bit, and
 * buildPartial wraps the list read-only and clears the bit. The subject list has two modes: a
 * plain list, or a RepeatedFieldBuilderV3 after getRestrictToSubjectsFieldBuilder runs. Merging
 * from a message or a parsed stream appends to each list, or adopts the other list when this one
 * is empty.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable counterpart of MGMTAPI$CertificateSubject. It returns itself from every mutator so calls
 * can be chained.
 */
public  final  class MGMTAPI$CertificateSubject$Builder
    extends GeneratedMessageV3.Builder<MGMTAPI$CertificateSubject$Builder> implements MGMTAPI$CertificateSubjectOrBuilder {
    /**
     * Returns the same static descriptor as getDescriptorForType. The base class uses it for
     * reflective field access.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
            return MGMTAPI.internal_static_peldavik_json_CertificateSubject_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the reflective accessor table to the message and builder classes. setField,
            // clearField, addRepeatedField and the other descriptor-based overrides below depend
            // on this.
            return MGMTAPI.internal_static_peldavik_json_CertificateSubject_fieldAccessorTable.ensureFieldAccessorsInitialized(MGMTAPI$CertificateSubject.class,
                MGMTAPI$CertificateSubject$Builder.class);
        }


    /**
     * Creates a standalone builder with all three lists empty and no ownership bits set.
     */
    MGMTAPI$CertificateSubject$Builder() {
        maybeForceBuilderInitialization();
    }

    /**
     * Hands the value returned by GeneratedAccess.parent to the base builder, then applies the
     * same eager setup as the no-argument constructor.
     */
    MGMTAPI$CertificateSubject$Builder(Object parent) { super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }

    /**
     * When the flag is set, the subject field builder is created at once. The subject list then
     * starts in field-builder mode rather than plain-list mode.
     */
    private void maybeForceBuilderInitialization() {
        if (GeneratedAccess.alwaysUseFieldBuilders) {
            getRestrictToSubjectsFieldBuilder();

        }
    }

    @Override
        public MGMTAPI$CertificateSubject$Builder clear() {
            // Each list is reset to a shared empty instance and its ownership bit is cleared. The
            // next write then copies the list instead of mutating the shared empty one.
            super.clear();
            serviceType_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            restrictToHosts_ = LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000002);
            // In field-builder mode the builder object is kept and only emptied, so the mode
            // survives clear().
            if (restrictToSubjectsBuilder_ == null) {
                restrictToSubjects_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                restrictToSubjectsBuilder_.clear();
            }
            return this;
        }


    public Descriptors.Descriptor
        getDescriptorForType() {
            return MGMTAPI.internal_static_peldavik_json_CertificateSubject_descriptor;
        }

    public MGMTAPI$CertificateSubject
        getDefaultInstanceForType() {
            return MGMTAPI$CertificateSubject.getDefaultInstance();
        }

    public MGMTAPI$CertificateSubject
        build() {
            // Builds the result first, then checks it. An uninitialized result raises the
            // exception that newUninitializedMessageException creates, carrying the built message.
            MGMTAPI$CertificateSubject result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

    public MGMTAPI$CertificateSubject
        buildPartial() {
            MGMTAPI$CertificateSubject result = new MGMTAPI$CertificateSubject(this);
            int from_bitField0_ = bitField0_;
            // If the builder owns a mutable copy, that copy is wrapped read-only and the bit is
            // dropped, and the message and the builder then share the wrapped list. For example,
            // addServiceType sets 0x1; build wraps the list and clears 0x1; a later addServiceType
            // sees the bit clear and copies into a new ArrayList, so the built message is not
            // changed.
            if (((bitField0_ & 0x00000001) != 0)) {
                serviceType_ = Collections.unmodifiableList(serviceType_);
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            result.serviceType_ = serviceType_;
            // Same ownership hand-off for the host list, using the lazy list's own unmodifiable
            // view.
            if (((bitField0_ & 0x00000002) != 0)) {
                restrictToHosts_ = restrictToHosts_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.restrictToHosts_ = restrictToHosts_;
            // In plain-list mode the subject list follows the same wrap-and-clear rule as the
            // other two lists.
            if (restrictToSubjectsBuilder_ == null) {
                if (((bitField0_ & 0x00000004) != 0)) {
                    restrictToSubjects_ = Collections.unmodifiableList(restrictToSubjects_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.restrictToSubjects_ = restrictToSubjects_;
            } else {
                // In field-builder mode the RepeatedFieldBuilderV3 produces the message list from
                // its element builders.
                result.restrictToSubjects_ = restrictToSubjectsBuilder_.build();
            }
            // Lets the base builder record that a message was built from the current state.
            onBuilt();
            return result;
        }

    public MGMTAPI$CertificateSubject$Builder
        clone() {
            // Copies this builder through the base implementation and narrows the result to this
            // type.
            return (MGMTAPI$CertificateSubject$Builder) super.clone();
        }

    public MGMTAPI$CertificateSubject$Builder
        setField(Descriptors.FieldDescriptor field,
            Object value) {
            // Descriptor-based setters below all delegate to the base class and only narrow the
            // return type for chaining.
            return (MGMTAPI$CertificateSubject$Builder) super.setField(field, value);
        }

    public MGMTAPI$CertificateSubject$Builder
        clearField(Descriptors.FieldDescriptor field) {
            return (MGMTAPI$CertificateSubject$Builder) super.clearField(field);
        }

    public MGMTAPI$CertificateSubject$Builder
        clearOneof(Descriptors.OneofDescriptor oneof) {
            return (MGMTAPI$CertificateSubject$Builder) super.clearOneof(oneof);
        }

    public MGMTAPI$CertificateSubject$Builder
        setRepeatedField(Descriptors.FieldDescriptor field,
            int index,
            Object value) {
            return (MGMTAPI$CertificateSubject$Builder) super.setRepeatedField(field, index, value);
        }

    public MGMTAPI$CertificateSubject$Builder
        addRepeatedField(Descriptors.FieldDescriptor field,
            Object value) {
            return (MGMTAPI$CertificateSubject$Builder) super.addRepeatedField(field, value);
        }

    /**
     * A message of this exact type takes the typed merge below. Any other message goes through the
     * base class's descriptor-driven merge.
     */
    public MGMTAPI$CertificateSubject$Builder mergeFrom(Message other) {
        if (other instanceof MGMTAPI$CertificateSubject) { return mergeFrom((MGMTAPI$CertificateSubject)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
    }

    public MGMTAPI$CertificateSubject$Builder
        mergeFrom(MGMTAPI$CertificateSubject other) {
        // Merging the shared default instance adds nothing, so the method returns before any
        // change or onChanged call.
        if (other == MGMTAPI$CertificateSubject.getDefaultInstance()) {
            return this;
        }
        if (!other.serviceType_.isEmpty()) {
            // When this list is empty, the other message's list is adopted by reference and the
            // bit is cleared, marking it as not owned. For example, this is empty and other holds
            // [1,2]; serviceType_ now refers to other's list, and a later addServiceType(x) first
            // copies it into [1,2,x].
            if (serviceType_.isEmpty()) {
                serviceType_ = other.serviceType_;
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                // Otherwise the list is made mutable and the other entries are appended after the
                // existing ones, so order is kept.
                ensureServiceTypeIsMutable();
                serviceType_.addAll(other.serviceType_);
            }
            onChanged();
        }
        if (!other.restrictToHosts_.isEmpty()) {
            // Hosts follow the same adopt-if-empty, else copy-and-append rule as service types.
            if (restrictToHosts_.isEmpty()) {
                restrictToHosts_ = other.restrictToHosts_;
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                ensureRestrictToHostsIsMutable();
                restrictToHosts_.addAll(other.restrictToHosts_);
            }
            onChanged();
        }
        // In plain-list mode subjects merge exactly like the two lists above.
        if (restrictToSubjectsBuilder_ == null) {
            if (!other.restrictToSubjects_.isEmpty()) {
                if (restrictToSubjects_.isEmpty()) {
                    restrictToSubjects_ = other.restrictToSubjects_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                } else {
                    ensureRestrictToSubjectsIsMutable();
                    restrictToSubjects_.addAll(other.restrictToSubjects_);
                }
                onChanged();
            }
        } else {
            if (!other.restrictToSubjects_.isEmpty()) {
                // In field-builder mode with no elements, the builder is disposed and the other
                // list is adopted. The builder is recreated only if the flag demands it, so the
                // mode matches what the constructor would choose.
                if (restrictToSubjectsBuilder_.isEmpty()) {
                    restrictToSubjectsBuilder_.dispose();
                    restrictToSubjectsBuilder_ = null;
                    restrictToSubjects_ = other.restrictToSubjects_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                    restrictToSubjectsBuilder_ = GeneratedAccess.alwaysUseFieldBuilders
                        ? getRestrictToSubjectsFieldBuilder()
                        : null;
                } else {
                    // A non-empty field builder appends the other message's subjects as new
                    // elements after its own.
                    restrictToSubjectsBuilder_.addAllMessages(other.restrictToSubjects_);
                }
            }
        }
        // Unknown fields are merged too, and one final onChanged runs regardless of which lists
        // changed.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }

    /**
     * The builder reports itself initialized unconditionally; the message-level check happens in
     * build().
     */
    public final boolean
        isInitialized() {
            return true;
        }

    public MGMTAPI$CertificateSubject$Builder
        mergeFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
        throws IOException {
            MGMTAPI$CertificateSubject parsedMessage = null;
            try {
                // Parses a whole message from the stream into a fresh instance, which is then
                // merged into this builder rather than replacing its state.
                parsedMessage = (MGMTAPI$CertificateSubject) MGMTAPI$CertificateSubject.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error the partly read message is taken from the exception. The
                // finally block merges it before the exception propagates, so fields read before
                // the error are kept in this builder.
                parsedMessage = (MGMTAPI$CertificateSubject)e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

    /**
     * Ownership bits: 0x1 service types, 0x2 hosts, 0x4 subjects. A set bit means the list is a
     * private mutable copy.
     */
    private int bitField0_;
    /**
     * Holds enum wire numbers as Integers, not enum objects. The getters convert them back through
     * serviceType_converter_.
     */
    private List<Integer> serviceType_ = Collections.emptyList();
    /**
     * Copies the current list into a fresh ArrayList at most once per ownership period. This keeps
     * a list that is shared with a built message or another message from being modified.
     */
    private void ensureServiceTypeIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
            serviceType_ = new ArrayList<Integer>(serviceType_);
            bitField0_ |= 0x00000001;
        }
    }

    /**
     *@return A list containing the serviceType.
     */
    public List<MGMTAPI$ServiceType>
        getServiceTypeList() { return new Internal.ListAdapter<Integer, MGMTAPI$ServiceType>(serviceType_,
                MGMTAPI$CertificateSubject.serviceType_converter_);
        }

    /**
     *@return The count of serviceType.
     */
    public int
        getServiceTypeCount() { return serviceType_.size();
        }

    /**
     *@param index The index of the element to return.
     *@return The serviceType at the given index.
     */
    public MGMTAPI$ServiceType
        getServiceType(int index) { return (MGMTAPI$ServiceType) MGMTAPI$CertificateSubject.serviceType_converter_.convert(serviceType_.get(index));
        }

    /**
     *@param index The index to set the value at.
     *@param value The serviceType to set.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        setServiceType(int index,
            MGMTAPI$ServiceType value) {
            // An explicit null check is needed because value.getNumber() is what gets stored.
            if (value == null) { throw new NullPointerException();
                }
            ensureServiceTypeIsMutable();
            // Stores the enum's number. set replaces the element at an existing position, so index
            // must be below getServiceTypeCount().
            serviceType_.set(index, value.getNumber());
            onChanged();
            return this;
        }

    /**
     *@param value The serviceType to add.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        addServiceType(MGMTAPI$ServiceType value) {
            if (value == null) { throw new NullPointerException();
                }
            ensureServiceTypeIsMutable();
            serviceType_.add(value.getNumber());
            onChanged();
            return this;
        }

    /**
     *@param values The serviceType to add.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        addAllServiceType(Iterable<? extends MGMTAPI$ServiceType> values) {
            // Each value is converted with getNumber(). A null element throws there, and any
            // elements before it have already been appended.
            ensureServiceTypeIsMutable();
            for (MGMTAPI$ServiceType value: values) {
                serviceType_.add(value.getNumber());
                }
            onChanged();
            return this;
        }

    /**
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        clearServiceType() {
            // Drops the list instead of emptying it in place, since the current list may be shared
            // with a built message.
            serviceType_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }

    /**
     * A lazy string list that can hold elements as String or ByteString. getRestrictToHosts and
     * getRestrictToHostsBytes convert on access.
     */
    private LazyStringList restrictToHosts_ = LazyStringArrayList.EMPTY;
    private void ensureRestrictToHostsIsMutable() {
        if (!((bitField0_ & 0x00000002) != 0)) {
            // The copy keeps whatever String or ByteString form each element had.
            restrictToHosts_ = new LazyStringArrayList(restrictToHosts_);
            bitField0_ |= 0x00000002;
        }
    }

    /**
     *@return A list containing the restrictToHosts.
     */
    public ProtocolStringList
        getRestrictToHostsList() { return restrictToHosts_.getUnmodifiableView();
        }

    /**
     *@return The count of restrictToHosts.
     */
    public int
        getRestrictToHostsCount() { return restrictToHosts_.size();
        }

    /**
     *@param index The index of the element to return.
     *@return The restrictToHosts at the given index.
     */
    public String
        getRestrictToHosts(int index) { return restrictToHosts_.get(index);
        }

    /**
     *@param index The index of the value to return.
     *@return The bytes of the restrictToHosts at the given index.
     */
    public ByteString
        getRestrictToHostsBytes(int index) { return restrictToHosts_.getByteString(index);
        }

    /**
     *@param index The index to set the value at.
     *@param value The restrictToHosts to set.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        setRestrictToHosts(int index, String value) { if (value == null) { throw new NullPointerException();
                }
            // Copy-on-write before replacing an existing position; index must be an existing
            // element.
            ensureRestrictToHostsIsMutable();
            restrictToHosts_.set(index, value);
            onChanged();
            return this;
        }

    /**
     *@param value The restrictToHosts to add.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        addRestrictToHosts(String value) { if (value == null) { throw new NullPointerException();
                }
            ensureRestrictToHostsIsMutable();
            restrictToHosts_.add(value);
            onChanged();
            return this;
        }

    /**
     *@param values The restrictToHosts to add.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        addAllRestrictToHosts(Iterable<String> values) { ensureRestrictToHostsIsMutable();
            // Appends each element of values to the owned host list, after the copy-on-write
            // above.
            AbstractMessageLite.Builder.addAll(values, restrictToHosts_);
            onChanged();
            return this;
        }

    /**
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        clearRestrictToHosts() { restrictToHosts_ = LazyStringArrayList.EMPTY;
            // Resetting to the shared empty list also releases ownership, so the next add copies
            // again.
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

    /**
     *@param value The bytes of the restrictToHosts to add.
     *@return This builder for chaining.
     */
    public MGMTAPI$CertificateSubject$Builder
        addRestrictToHostsBytes(ByteString value) { if (value == null) { throw new NullPointerException();
                }
            ensureRestrictToHostsIsMutable();
            // The bytes are stored as given; they become a String only when read through
            // getRestrictToHosts.
            restrictToHosts_.add(value);
            onChanged();
            return this;
        }

    /**
     * Used only while restrictToSubjectsBuilder_ is null; it is set to null once the field builder
     * takes over.
     */
    private List<MGMTAPI$DelegationSubject> restrictToSubjects_ = Collections.emptyList();
    private void ensureRestrictToSubjectsIsMutable() {
        if (!((bitField0_ & 0x00000004) != 0)) {
            // Copy-on-write for subjects, tracked by bit 0x4.
            restrictToSubjects_ = new ArrayList<MGMTAPI$DelegationSubject>(restrictToSubjects_);
            bitField0_ |= 0x00000004;
        }
    }

    /**
     * Once non-null, this builder owns the subject elements, and every subject accessor below
     * routes through it.
     */
    private RepeatedFieldBuilderV3 restrictToSubjectsBuilder_;
    public List<MGMTAPI$DelegationSubject>
        getRestrictToSubjectsList() { if (restrictToSubjectsBuilder_ == null) {
                    return Collections.unmodifiableList(restrictToSubjects_);
                } else {
                    return restrictToSubjectsBuilder_.getMessageList();
                }
        }

    public int
        getRestrictToSubjectsCount() { if (restrictToSubjectsBuilder_ == null) {
                    return restrictToSubjects_.size();
                } else {
                    return restrictToSubjectsBuilder_.getCount();
                }
        }

    public MGMTAPI$DelegationSubject
        getRestrictToSubjects(int index) { if (restrictToSubjectsBuilder_ == null) {
                    return restrictToSubjects_.get(index);
                } else {
                    return (MGMTAPI$DelegationSubject) restrictToSubjectsBuilder_.getMessage(index);
                }
        }

    public MGMTAPI$CertificateSubject$Builder
        setRestrictToSubjects(int index,
            MGMTAPI$DelegationSubject value) {
            // Plain mode checks for null here; in field-builder mode the value is passed unchecked
            // to setMessage.
            if (restrictToSubjectsBuilder_ == null) { if (value == null) { throw new NullPointerException();
                    }
                ensureRestrictToSubjectsIsMutable();
                restrictToSubjects_.set(index, value);
                onChanged();
            } else {
                restrictToSubjectsBuilder_.setMessage(index, value);
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        setRestrictToSubjects(int index,
            MGMTAPI$DelegationSubject$Builder builderForValue) {
            // The builder is built immediately, so later changes to builderForValue do not reach
            // this list.
            if (restrictToSubjectsBuilder_ == null) { ensureRestrictToSubjectsIsMutable();
                restrictToSubjects_.set(index, builderForValue.build());
                onChanged();
            } else {
                restrictToSubjectsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        addRestrictToSubjects(MGMTAPI$DelegationSubject value) {
            // Appends at the end in either mode. In plain mode the list is first made mutable.
            if (restrictToSubjectsBuilder_ == null) { if (value == null) { throw new NullPointerException();
                    }
                ensureRestrictToSubjectsIsMutable();
                restrictToSubjects_.add(value);
                onChanged();
            } else {
                restrictToSubjectsBuilder_.addMessage(value);
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        addRestrictToSubjects(int index,
            MGMTAPI$DelegationSubject value) {
            // Inserts at index and shifts later elements right; index may equal the count to
            // append.
            if (restrictToSubjectsBuilder_ == null) { if (value == null) { throw new NullPointerException();
                    }
                ensureRestrictToSubjectsIsMutable();
                restrictToSubjects_.add(index, value);
                onChanged();
            } else {
                restrictToSubjectsBuilder_.addMessage(index, value);
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        addRestrictToSubjects(MGMTAPI$DelegationSubject$Builder builderForValue) {
            // As with setRestrictToSubjects, the value is built from builderForValue at call time.
            if (restrictToSubjectsBuilder_ == null) { ensureRestrictToSubjectsIsMutable();
                restrictToSubjects_.add(builderForValue.build());
                onChanged();
            } else {
                restrictToSubjectsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        addRestrictToSubjects(int index,
            MGMTAPI$DelegationSubject$Builder builderForValue) {
            if (restrictToSubjectsBuilder_ == null) { ensureRestrictToSubjectsIsMutable();
                restrictToSubjects_.add(index, builderForValue.build());
                onChanged();
            } else {
                restrictToSubjectsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        addAllRestrictToSubjects(Iterable<? extends MGMTAPI$DelegationSubject> values) {
            // Plain mode copies then appends all values; field-builder mode adds them as new
            // elements.
            if (restrictToSubjectsBuilder_ == null) { ensureRestrictToSubjectsIsMutable();
                AbstractMessageLite.Builder.addAll(values, restrictToSubjects_);
                onChanged();
            } else {
                restrictToSubjectsBuilder_.addAllMessages(values);
            }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        clearRestrictToSubjects() { if (restrictToSubjectsBuilder_ == null) {
                    restrictToSubjects_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    restrictToSubjectsBuilder_.clear();
                }
            return this;
        }

    public MGMTAPI$CertificateSubject$Builder
        removeRestrictToSubjects(int index) { if (restrictToSubjectsBuilder_ == null) {
                    ensureRestrictToSubjectsIsMutable();
                    restrictToSubjects_.remove(index);
                    onChanged();
                } else {
                    restrictToSubjectsBuilder_.remove(index);
                }
            return this;
        }

    /**
     * Calling this switches subjects to field-builder mode for good, then returns an editable
     * builder for the existing element.
     */
    public MGMTAPI$DelegationSubject$Builder
        getRestrictToSubjectsBuilder(int index) { return (MGMTAPI$DelegationSubject$Builder) getRestrictToSubjectsFieldBuilder().getBuilder(index);
        }

    public MGMTAPI$DelegationSubjectOrBuilder
        getRestrictToSubjectsOrBuilder(int index) { if (restrictToSubjectsBuilder_ == null) {
                    return (MGMTAPI$DelegationSubjectOrBuilder) restrictToSubjects_.get(index);
                } else {
                    return (MGMTAPI$DelegationSubjectOrBuilder) restrictToSubjectsBuilder_.getMessageOrBuilder(index);
                }
        }

    public List<? extends MGMTAPI$DelegationSubjectOrBuilder>
        getRestrictToSubjectsOrBuilderList() { if (restrictToSubjectsBuilder_ != null) {
                    return restrictToSubjectsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(restrictToSubjects_);
                }
        }

    /**
     * Appends a default-valued subject and returns its builder so the caller can fill it in place.
     * Edits show up when this builder is built.
     */
    public MGMTAPI$DelegationSubject$Builder
        addRestrictToSubjectsBuilder() { return (MGMTAPI$DelegationSubject$Builder) getRestrictToSubjectsFieldBuilder().addBuilder(MGMTAPI$DelegationSubject.getDefaultInstance());
        }

    /**
     * Same as the method above but inserts the default element at index.
     */
    public MGMTAPI$DelegationSubject$Builder
        addRestrictToSubjectsBuilder(int index) { return (MGMTAPI$DelegationSubject$Builder) getRestrictToSubjectsFieldBuilder().addBuilder(index,
                MGMTAPI$DelegationSubject.getDefaultInstance());
        }

    /**
     * Returns builders for all subjects, forcing field-builder mode.
     */
    public List<MGMTAPI$DelegationSubject$Builder>
        getRestrictToSubjectsBuilderList() { return getRestrictToSubjectsFieldBuilder().getBuilderList();
        }

    /**
     * Moves subjects from plain-list mode to field-builder mode, the only place this happens. The
     * current list seeds the builder, and bit 0x4 tells it whether that list is already a private
     * mutable copy. getParentForChildren links child changes back to this builder. The plain list
     * is then set to null so no path reads a stale copy.
     */
    private RepeatedFieldBuilderV3
        getRestrictToSubjectsFieldBuilder() { if (restrictToSubjectsBuilder_ == null) {
                    restrictToSubjectsBuilder_ = new RepeatedFieldBuilderV3(restrictToSubjects_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    restrictToSubjects_ = null;
                }
            return restrictToSubjectsBuilder_;
        }

    public final MGMTAPI$CertificateSubject$Builder
        setUnknownFields(final UnknownFieldSet unknownFields) {
            // Replaces the unknown field set through the base class, narrowing the return type.
            return (MGMTAPI$CertificateSubject$Builder) super.setUnknownFields(unknownFields);
        }

    public final MGMTAPI$CertificateSubject$Builder
        mergeUnknownFields(final UnknownFieldSet unknownFields) {
            // Merges into the existing unknown fields; used by
            // mergeFrom(MGMTAPI$CertificateSubject) above.
            return (MGMTAPI$CertificateSubject$Builder) super.mergeUnknownFields(unknownFields);
        }

}
