/*
 * Holds a response message with one optional 64-bit field, new_mtime_s, whose presence is tracked
 * by bit 0x1 of bitField0_ separately from its value. Instances come from the builder, from the
 * stream constructor that decodes tag by tag, or from the static parse methods, which hand off to
 * PARSER; one shared default instance has nothing set. Serialization writes the field only when
 * its presence bit is set and then writes the retained unknown fields. Size and hash are computed
 * once and cached. Equality compares presence, then the value when present, then unknown fields.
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
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

public   final class MRCHIGHLEVEL$linkResponse extends
		GeneratedMessageV3
		implements MRCHIGHLEVEL$linkResponseOrBuilder {
private static final long serialVersionUID = 0L;

	// Use MRCHIGHLEVEL$linkResponse.newBuilder() to construct.
	MRCHIGHLEVEL$linkResponse(GeneratedMessageV3.Builder builder) {
		super(builder);
	}

	private MRCHIGHLEVEL$linkResponse() {
	}

	@Override
	@SuppressWarnings({ "unused" })
	protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
		return new MRCHIGHLEVEL$linkResponse();
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	/**
	 * Reads tags until tag 0, which marks end of input, or until parseUnknownField returns false.
	 * Tag 8 is field 1 with varint wire type (1 << 3 | 0). Any other tag goes into unknownFields,
	 * so writeTo emits it again unchanged.
	 */
	MRCHIGHLEVEL$linkResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
		this();
		// A null registry is rejected before any byte is read.
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		int mutable_bitField0_ = 0;
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				switch (tag) {
					case 0:
						done = true;
						break;
					default: {
						if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
							done = true;
						}
						break;
					}
					case 8: {
						// If tag 8 appears more than once, each read overwrites the previous one,
						// so the last value on the wire wins.
						bitField0_ |= 0x00000001;
						newMtimeS_ = input.readInt64();
						break;
					}

				}
			}
		} catch (com.google.protobuf.InvalidProtocolBufferException e) {
			// Attaches this partly filled message to the exception, so a caller can recover
			// whatever fields were read before the failure.
			throw e.setUnfinishedMessage(this);
		} catch (java.io.IOException e) {
			// Any other I/O failure is wrapped, so callers of this constructor only ever see
			// InvalidProtocolBufferException.
			throw new com.google.protobuf.InvalidProtocolBufferException(
					e).setUnfinishedMessage(this);
		} finally {
			// This runs on both success and failure, so unknown fields collected so far are kept
			// in the unfinished message too.
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors.Descriptor
			getDescriptor() {
		return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_linkResponse_descriptor;
	}

	@Override
	protected GeneratedMessageV3.FieldAccessorTable
	internalGetFieldAccessorTable() {
		return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_linkResponse_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						MRCHIGHLEVEL$linkResponse.class,
						MRCHIGHLEVEL$linkResponse$Builder.class);
	}

	/**
	 * Bit 0x1 means new_mtime_s was present; a stored 0 with the bit set is distinct from an unset
	 * field.
	 */
	int bitField0_;
	public static final int NEW_MTIME_S_FIELD_NUMBER = 1;
	long newMtimeS_;

	/**
	 * <code>optional int64 new_mtime_s = 1;</code>
	 */
	@Override
	public boolean hasNewMtimeS() {
		// Presence comes only from the bit, so an explicitly sent value of 0 still reports true.
		return ((bitField0_ & 0x00000001) != 0);
	}

	/**
	 * <code>optional int64 new_mtime_s = 1;</code>
	 */
	@Override
	public long getNewMtimeS() {
		// Returns 0 when the field is unset, because that is the long field's initial value.
		return newMtimeS_;
	}

	/**
	 * Here -1 means not yet computed and 1 means initialized.
	 */
	private byte memoizedIsInitialized = -1;

	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) {
			return true;
		}
		if (isInitialized == 0) {
			return false;
		}

		// The message has no required fields, so the answer is always true and is cached as 1.
		// Nothing in this class stores 0.
		memoizedIsInitialized = 1;
		return true;
	}

	@Override
	public void writeTo(CodedOutputStream output)
			throws java.io.IOException {
		if (((bitField0_ & 0x00000001) != 0)) {
			// The value is written as a varint, so negative values take ten bytes.
			output.writeInt64(1, newMtimeS_);
		}
		unknownFields.writeTo(output);
	}

	@Override
	public int getSerializedSize() {
		// -1 means the size has not been computed yet. The message does not change after
		// construction, so the cached value stays valid.
		int size = memoizedSize;
		if (size != -1) {
			return size;
		}

		size = 0;
		if (((bitField0_ & 0x00000001) != 0)) {
			// For example, new_mtime_s = 1 costs one tag byte plus one varint byte, which is 2
			// bytes.
			size += CodedOutputStream
					.computeInt64Size(1, newMtimeS_);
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
		if (!(obj instanceof MRCHIGHLEVEL$linkResponse)) {
			// Objects of another type are left to the superclass comparison.
			return super.equals(obj);
		}
		MRCHIGHLEVEL$linkResponse other = (MRCHIGHLEVEL$linkResponse) obj;

		if (hasNewMtimeS() != other.hasNewMtimeS()) {
			return false;
		}
		if (hasNewMtimeS()) {
			if (getNewMtimeS() != other.getNewMtimeS()) {
				return false;
			}
		}
		if (!unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// The hash mixes the descriptor, the field number and value when present, and the unknown
		// fields. A cached 0 counts as not yet computed, so a hash that really equals 0 is
		// recomputed on every call.
		int hash = 19;
		hash = (41 * hash) + getDescriptor().hashCode();
		if (hasNewMtimeS()) {
			hash = (37 * hash) + NEW_MTIME_S_FIELD_NUMBER;
			hash = (53 * hash) + Internal.hashLong(
					getNewMtimeS());
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			java.nio.ByteBuffer data)
			throws InvalidProtocolBufferException {
		return (MRCHIGHLEVEL$linkResponse) PARSER.parseFrom(data);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			java.nio.ByteBuffer data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MRCHIGHLEVEL$linkResponse) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(ByteString data)
			throws InvalidProtocolBufferException {
		return (MRCHIGHLEVEL$linkResponse) PARSER.parseFrom(data);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MRCHIGHLEVEL$linkResponse) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return (MRCHIGHLEVEL$linkResponse) PARSER.parseFrom(data);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return (MRCHIGHLEVEL$linkResponse) PARSER.parseFrom(data, extensionRegistry);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(java.io.InputStream input)
			throws java.io.IOException {
		// This variant reports stream failures as IOException rather than wrapping them.
		return (MRCHIGHLEVEL$linkResponse) GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			java.io.InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return (MRCHIGHLEVEL$linkResponse) GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length prefix first, then parses exactly that many bytes. This lets several
	 * messages share one stream.
	 */
	public static MRCHIGHLEVEL$linkResponse parseDelimitedFrom(java.io.InputStream input)
			throws java.io.IOException {
		return (MRCHIGHLEVEL$linkResponse) GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input);
	}

	public static MRCHIGHLEVEL$linkResponse parseDelimitedFrom(
			java.io.InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return (MRCHIGHLEVEL$linkResponse) GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			CodedInputStream input)
			throws java.io.IOException {
		return (MRCHIGHLEVEL$linkResponse) GeneratedMessageV3
				.parseWithIOException(PARSER, input);
	}

	public static MRCHIGHLEVEL$linkResponse parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return (MRCHIGHLEVEL$linkResponse) GeneratedMessageV3
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	@Override
	public MRCHIGHLEVEL$linkResponse$Builder newBuilderForType() {
		return newBuilder();
	}

	public static MRCHIGHLEVEL$linkResponse$Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static MRCHIGHLEVEL$linkResponse$Builder newBuilder(
			MRCHIGHLEVEL$linkResponse prototype) {
		// Starts from an empty builder and copies every field set on the prototype into it.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	@Override
	public MRCHIGHLEVEL$linkResponse$Builder toBuilder() {
		// The default instance has nothing to copy, so a bare builder is enough in that case.
		return this == DEFAULT_INSTANCE
				? new MRCHIGHLEVEL$linkResponse$Builder() : new MRCHIGHLEVEL$linkResponse$Builder().mergeFrom(this);
	}

	@Override
	protected MRCHIGHLEVEL$linkResponse$Builder newBuilderForType(
			GeneratedMessageV3.BuilderParent parent) {
		MRCHIGHLEVEL$linkResponse$Builder builder = new MRCHIGHLEVEL$linkResponse$Builder(parent);
		return builder;
	}

	private static final MRCHIGHLEVEL$linkResponse DEFAULT_INSTANCE;
	static {
		// Built with the private constructor, so no presence bit is set and getNewMtimeS returns
		// 0.
		DEFAULT_INSTANCE = new MRCHIGHLEVEL$linkResponse();
	}

	public static MRCHIGHLEVEL$linkResponse getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * PARSER is declared with the raw Parser type, which is why every parse method casts its
	 * result.
	 */
	public static final Parser PARSER = new HighLevelLinkResponseParser();

	public static Parser<MRCHIGHLEVEL$linkResponse> parser() {
		return PARSER;
	}

	@Override
	public Parser<MRCHIGHLEVEL$linkResponse> getParserForType() {
		return PARSER;
	}

	@Override
	public MRCHIGHLEVEL$linkResponse getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
