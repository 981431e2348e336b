/*
 * Collects a list of certificate record messages and turns it into an immutable
 * StreamCertificateSubjectResponse. The list is held in one of two forms: a plain List in
 * certificateRecord_, where bit 0x1 of bitField0_ says whether it is a private ArrayList this
 * builder may change, or a RepeatedFieldBuilderV3 that takes over the list once any nested record
 * builder is requested. Every list accessor and mutator branches on which form is active, and only
 * one is live at a time. buildPartial hands the current list to the message and clears the
 * ownership bit, so the next edit copies the list instead of changing one the built message holds.
 * Merging from another message or from a byte stream appends its records, and reuses the other
 * list without copying when this one is empty.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.List;

/**
 * <pre>
 *A list of certificate records
 * </pre>
 *
 * Protobuf type {@code peldavik.dir.StreamCertificateSubjectResponse}
 */
public  final class CERTIFICATE$StreamCertificateSubjectResponse$Builder extends
		GeneratedMessageV3.Builder<CERTIFICATE$StreamCertificateSubjectResponse$Builder> implements
		// @@protoc_insertion_point(builder_implements:peldavik.dir.StreamCertificateSubjectResponse)
		com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectResponseOrBuilder {
	public static final Descriptors.Descriptor
	getDescriptor() {
		return CERTIFICATE.internal_static_peldavik_dir_StreamCertificateSubjectResponse_descriptor;
	}

	@Override
	protected GeneratedMessageV3.FieldAccessorTable
	internalGetFieldAccessorTable() {
		// Binds the reflective accessors, which the setField, clearField and addRepeatedField
		// overrides below rely on, to both the message class and this builder class.
		return CERTIFICATE.internal_static_peldavik_dir_StreamCertificateSubjectResponse_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						CERTIFICATE$StreamCertificateSubjectResponse.class, CERTIFICATE$StreamCertificateSubjectResponse$Builder.class);
	}

	CERTIFICATE$StreamCertificateSubjectResponse$Builder() {
		maybeForceBuilderInitialization();
	}

	CERTIFICATE$StreamCertificateSubjectResponse$Builder(Object parent) {
		super(GeneratedAccess.parent(parent));
		maybeForceBuilderInitialization();
	}

	/**
	 * When the shared flag is set, the field builder is created at construction, so every later
	 * list operation takes the builder branch from the start.
	 */
	private void maybeForceBuilderInitialization() {
		if (GeneratedAccess.alwaysUseFieldBuilders) {
			getCertificateRecordFieldBuilder();
		}
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder clear() {
		super.clear();
		// Only the active form is reset: with no field builder the list goes back to the shared
		// empty list and loses its ownership bit, so the next add copies it first.
		if (certificateRecordBuilder_ == null) {
			certificateRecord_ =
					java.util.Collections.emptyList();
			bitField0_ = (bitField0_ & ~0x00000001);
		} else {
			certificateRecordBuilder_.clear();
		}
		return this;
	}

	@Override
	public Descriptors.Descriptor
	getDescriptorForType() {
		return CERTIFICATE.internal_static_peldavik_dir_StreamCertificateSubjectResponse_descriptor;
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse getDefaultInstanceForType() {
		return CERTIFICATE$StreamCertificateSubjectResponse.getDefaultInstance();
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse build() {
		// buildPartial does the work, and the check then runs on the finished message, throwing if
		// it reports itself uninitialized.
		CERTIFICATE$StreamCertificateSubjectResponse result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse buildPartial() {
		CERTIFICATE$StreamCertificateSubjectResponse result = new CERTIFICATE$StreamCertificateSubjectResponse(this);
		int from_bitField0_ = bitField0_;
		if (certificateRecordBuilder_ == null) {
			// A list this builder owns is wrapped as unmodifiable and the bit is cleared. The
			// message and the builder then share one read-only list, and the next mutation copies
			// it through ensureCertificateRecordIsMutable.
			if (((bitField0_ & 0x00000001) != 0)) {
				certificateRecord_ = java.util.Collections.unmodifiableList(certificateRecord_);
				bitField0_ = (bitField0_ & ~0x00000001);
			}
			// A list not owned (the empty default, or one adopted in a merge) is passed on as it
			// is, since this builder never changes it in place.
			result.certificateRecord_ = certificateRecord_;
		} else {
			// In field-builder mode, the builder builds any open nested record builders and
			// returns the resulting list of messages.
			result.certificateRecord_ = certificateRecordBuilder_.build();
		}
		onBuilt();
		return result;
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder clone() {
		return super.clone();
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder setField(
			Descriptors.FieldDescriptor field,
			Object value) {
		return super.setField(field, value);
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder clearField(
			Descriptors.FieldDescriptor field) {
		return super.clearField(field);
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder clearOneof(
			Descriptors.OneofDescriptor oneof) {
		return super.clearOneof(oneof);
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder setRepeatedField(
			Descriptors.FieldDescriptor field,
			int index, Object value) {
		return super.setRepeatedField(field, index, value);
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder addRepeatedField(
			Descriptors.FieldDescriptor field,
			Object value) {
		return super.addRepeatedField(field, value);
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder mergeFrom(Message other) {
		// Messages of the same type take the typed merge below, which can reuse their list; any
		// other message is merged field by field through reflection in the base class.
		if (other instanceof CERTIFICATE$StreamCertificateSubjectResponse) {
			return mergeFrom((CERTIFICATE$StreamCertificateSubjectResponse)other);
		} else {
			super.mergeFrom(other);
			return this;
		}
	}

	public CERTIFICATE$StreamCertificateSubjectResponse$Builder mergeFrom(CERTIFICATE$StreamCertificateSubjectResponse other) {
		// The default instance has no records and no unknown fields, so merging it would change
		// nothing.
		if (other == CERTIFICATE$StreamCertificateSubjectResponse.getDefaultInstance()) {
			return this;
		}
		if (certificateRecordBuilder_ == null) {
			if (!other.certificateRecord_.isEmpty()) {
				// With an empty local list, the other message's list is reused directly and marked
				// as not owned. For example, adopting a list of 3 records and then adding one
				// copies them into a new ArrayList of 4, so the other message is left unchanged.
				if (certificateRecord_.isEmpty()) {
					certificateRecord_ = other.certificateRecord_;
					bitField0_ = (bitField0_ & ~0x00000001);
				} else {
					// A non-empty local list is made private first and then extended: 2 local
					// records merged with 3 incoming gives 5, in that order.
					ensureCertificateRecordIsMutable();
					certificateRecord_.addAll(other.certificateRecord_);
				}
				onChanged();
			}
		} else {
			if (!other.certificateRecord_.isEmpty()) {
				// An empty field builder is dropped so the other list can be adopted without
				// copying. It is rebuilt around that list only if the flag demands it; otherwise
				// the plain list form stays active.
				if (certificateRecordBuilder_.isEmpty()) {
					certificateRecordBuilder_.dispose();
					certificateRecordBuilder_ = null;
					certificateRecord_ = other.certificateRecord_;
					bitField0_ = (bitField0_ & ~0x00000001);
					certificateRecordBuilder_ =
							GeneratedAccess.alwaysUseFieldBuilders
									? getCertificateRecordFieldBuilder() : null;
				} else {
					certificateRecordBuilder_.addAllMessages(other.certificateRecord_);
				}
			}
		}
		// Unknown fields from the other message are kept alongside the merged records.
		this.mergeUnknownFields(other.getUnknownFields());
		onChanged();
		return this;
	}

	@Override
	public final boolean isInitialized() {
		// The builder reports itself initialized unconditionally.
		return true;
	}

	@Override
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder mergeFrom(
			com.google.protobuf.CodedInputStream input,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		// Checked and unchecked throwables from the parse both leave through rethrow unchanged, so
		// this method only declares IOException.
		try {
			CERTIFICATE$StreamCertificateSubjectResponse parsedMessage = null;
			try {
				// parsePartialFrom builds a message from the stream without requiring it to be
				// initialized, and that message is then merged into this builder.
				parsedMessage = (CERTIFICATE$StreamCertificateSubjectResponse) CERTIFICATE$StreamCertificateSubjectResponse.PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				// On a parse error, the part decoded so far is kept for merging, and the error is
				// rethrown as its underlying IOException when it has one.
				parsedMessage = (CERTIFICATE$StreamCertificateSubjectResponse) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				// Runs on both success and failure, so records read before an error are still
				// merged into this builder.
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
		} catch (Throwable t) { throw rethrow(t); }
		return this;
	}
	/**
	 * Bit 0x1 is set only while certificateRecord_ is an ArrayList this builder created and may
	 * mutate.
	 */
	private int bitField0_;

	/**
	 * Starts as the shared immutable empty list. Once the field builder exists it is null, so it
	 * is used only while certificateRecordBuilder_ is null.
	 */
	private java.util.List<CERTIFICATE$CertificateRecord> certificateRecord_ =
			java.util.Collections.emptyList();
	/**
	 * Copy-on-write: the first mutation after a reset, build or adopting merge copies the current
	 * contents into a new ArrayList and sets the ownership bit, so later mutations skip the copy.
	 */
	private void ensureCertificateRecordIsMutable() {
		if (!((bitField0_ & 0x00000001) != 0)) {
			certificateRecord_ = new java.util.ArrayList<CERTIFICATE$CertificateRecord>(certificateRecord_);
			bitField0_ |= 0x00000001;
		}
	}

	/**
	 * Null until a nested builder is requested or the flag forces it; once created it holds the
	 * list and certificateRecord_ is no longer used.
	 */
	private RepeatedFieldBuilderV3<
			CERTIFICATE$CertificateRecord, CERTIFICATE$CertificateRecord$Builder, CERTIFICATE$CertificateRecordOrBuilder> certificateRecordBuilder_;

	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	@Override
	public List<CERTIFICATE$CertificateRecord> getCertificateRecordList() {
		if (certificateRecordBuilder_ == null) {
			// Returned as an unmodifiable view so callers cannot change the builder's list without
			// the ownership and change tracking.
			return java.util.Collections.unmodifiableList(certificateRecord_);
		} else {
			return certificateRecordBuilder_.getMessageList();
		}
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	@Override
	public int getCertificateRecordCount() {
		if (certificateRecordBuilder_ == null) {
			return certificateRecord_.size();
		} else {
			return certificateRecordBuilder_.getCount();
		}
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	@Override
	public CERTIFICATE$CertificateRecord getCertificateRecord(int index) {
		if (certificateRecordBuilder_ == null) {
			return certificateRecord_.get(index);
		} else {
			return certificateRecordBuilder_.getMessage(index);
		}
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder setCertificateRecord(
			int index, CERTIFICATE$CertificateRecord value) {
		if (certificateRecordBuilder_ == null) {
			// The null check is done here only for the plain list, since ArrayList would accept
			// null; in field-builder mode the value goes straight to setMessage.
			if (value == null) {
				throw new NullPointerException();
			}
			ensureCertificateRecordIsMutable();
			certificateRecord_.set(index, value);
			onChanged();
		} else {
			certificateRecordBuilder_.setMessage(index, value);
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder setCertificateRecord(
			int index, CERTIFICATE$CertificateRecord$Builder builderForValue) {
		if (certificateRecordBuilder_ == null) {
			// The record builder is built at this moment, so later changes to builderForValue do
			// not reach this list.
			ensureCertificateRecordIsMutable();
			certificateRecord_.set(index, builderForValue.build());
			onChanged();
		} else {
			certificateRecordBuilder_.setMessage(index, builderForValue.build());
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder addCertificateRecord(CERTIFICATE$CertificateRecord value) {
		if (certificateRecordBuilder_ == null) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureCertificateRecordIsMutable();
			certificateRecord_.add(value);
			onChanged();
		} else {
			certificateRecordBuilder_.addMessage(value);
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder addCertificateRecord(
			int index, CERTIFICATE$CertificateRecord value) {
		if (certificateRecordBuilder_ == null) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureCertificateRecordIsMutable();
			certificateRecord_.add(index, value);
			onChanged();
		} else {
			certificateRecordBuilder_.addMessage(index, value);
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder addCertificateRecord(
			CERTIFICATE$CertificateRecord$Builder builderForValue) {
		if (certificateRecordBuilder_ == null) {
			ensureCertificateRecordIsMutable();
			certificateRecord_.add(builderForValue.build());
			onChanged();
		} else {
			certificateRecordBuilder_.addMessage(builderForValue.build());
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder addCertificateRecord(
			int index, CERTIFICATE$CertificateRecord$Builder builderForValue) {
		if (certificateRecordBuilder_ == null) {
			ensureCertificateRecordIsMutable();
			certificateRecord_.add(index, builderForValue.build());
			onChanged();
		} else {
			certificateRecordBuilder_.addMessage(index, builderForValue.build());
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder addAllCertificateRecord(
			Iterable<? extends CERTIFICATE$CertificateRecord> values) {
		if (certificateRecordBuilder_ == null) {
			ensureCertificateRecordIsMutable();
			// Appends every element of the iterable to the now-owned list through the library's
			// shared helper.
			AbstractMessageLite.Builder.addAll(
					values, certificateRecord_);
			onChanged();
		} else {
			certificateRecordBuilder_.addAllMessages(values);
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder clearCertificateRecord() {
		if (certificateRecordBuilder_ == null) {
			// Resetting to the shared empty list drops ownership rather than clearing in place,
			// because the old list may be held by a built message.
			certificateRecord_ = java.util.Collections.emptyList();
			bitField0_ = (bitField0_ & ~0x00000001);
			onChanged();
		} else {
			certificateRecordBuilder_.clear();
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$StreamCertificateSubjectResponse$Builder removeCertificateRecord(int index) {
		if (certificateRecordBuilder_ == null) {
			// Copies first, so removing from a list shared with a built message leaves that
			// message unchanged.
			ensureCertificateRecordIsMutable();
			certificateRecord_.remove(index);
			onChanged();
		} else {
			certificateRecordBuilder_.remove(index);
		}
		return this;
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$CertificateRecord$Builder getCertificateRecordBuilder(
			int index) {
		// Any call that hands out nested builders switches this builder to field-builder mode for
		// good.
		return getCertificateRecordFieldBuilder().getBuilder(index);
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	@Override
	public CERTIFICATE$CertificateRecordOrBuilder getCertificateRecordOrBuilder(
			int index) {
		if (certificateRecordBuilder_ == null) {
			// Each CertificateRecord also serves as its own OrBuilder view, so the plain list
			// element is returned directly.
			return certificateRecord_.get(index);  } else {
			return certificateRecordBuilder_.getMessageOrBuilder(index);
		}
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	@Override
	public List<? extends CERTIFICATE$CertificateRecordOrBuilder>
	getCertificateRecordOrBuilderList() {
		// The OrBuilder list mirrors the active form: live builders in field-builder mode,
		// otherwise the read-only message list.
		if (certificateRecordBuilder_ != null) {
			return certificateRecordBuilder_.getMessageOrBuilderList();
		} else {
			return java.util.Collections.unmodifiableList(certificateRecord_);
		}
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$CertificateRecord$Builder addCertificateRecordBuilder() {
		// Appends a nested builder that starts from the default record; the record is part of the
		// list as soon as this call returns.
		return getCertificateRecordFieldBuilder().addBuilder(
				CERTIFICATE$CertificateRecord.getDefaultInstance());
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public CERTIFICATE$CertificateRecord$Builder addCertificateRecordBuilder(
			int index) {
		return getCertificateRecordFieldBuilder().addBuilder(
				index, CERTIFICATE$CertificateRecord.getDefaultInstance());
	}
	/**
	 * <pre>
	 * List of certificate records
	 * </pre>
	 */
	public List<CERTIFICATE$CertificateRecord$Builder>
	getCertificateRecordBuilderList() {
		return getCertificateRecordFieldBuilder().getBuilderList();
	}
	private RepeatedFieldBuilderV3<
			CERTIFICATE$CertificateRecord, CERTIFICATE$CertificateRecord$Builder, CERTIFICATE$CertificateRecordOrBuilder>
	getCertificateRecordFieldBuilder() {
		// The field builder is seeded with the current list and the ownership bit, so it knows
		// whether it must copy before changing the list. It is also given the parent for change
		// notices and the current clean state.
		if (certificateRecordBuilder_ == null) {
			certificateRecordBuilder_ = new RepeatedFieldBuilderV3<
					CERTIFICATE$CertificateRecord, CERTIFICATE$CertificateRecord$Builder, CERTIFICATE$CertificateRecordOrBuilder>(
					certificateRecord_,
					((bitField0_ & 0x00000001) != 0),
					getParentForChildren(),
					isClean());
			// Nulling the plain list makes the field builder its only holder, so no path can
			// change the records in two places.
			certificateRecord_ = null;
		}
		return certificateRecordBuilder_;
	}
	@Override
	public final CERTIFICATE$StreamCertificateSubjectResponse$Builder setUnknownFields(
			final UnknownFieldSet unknownFields) {
		return super.setUnknownFields(unknownFields);
	}

	@Override
	public final CERTIFICATE$StreamCertificateSubjectResponse$Builder mergeUnknownFields(
			final UnknownFieldSet unknownFields) {
		return super.mergeUnknownFields(unknownFields);
	}

	// Rethrows any throwable unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because T is inferred at the call site as an unchecked type, Java's checked-exception
		// rules accept the throw, and the erased cast does nothing when it runs. The
		// RuntimeException return type is never produced; it exists so callers can write throw
		// rethrow(t).
		throw (T) thrown;
	}


	// @@protoc_insertion_point(builder_scope:peldavik.dir.StreamCertificateSubjectResponse)
}
