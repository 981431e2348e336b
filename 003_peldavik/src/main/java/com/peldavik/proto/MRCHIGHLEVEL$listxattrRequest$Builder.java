/*
 * Collects the three fields of a listxattr request: a volume UUID string, a path held as bytes,
 * and a names-only flag. Each field's presence is a bit in bitField0_: 0x1, 0x2 and 0x4. Setters
 * set the bit and the value and then call onChanged; clear methods drop the bit and restore the
 * default. build() throws unless all three bits are set, while buildPartial copies the fields
 * without that check. mergeFrom either copies the set fields from another request or parses a
 * stream and merges whatever was decoded, even when parsing fails.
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

public final class MRCHIGHLEVEL$listxattrRequest$Builder extends
		GeneratedMessageV3.Builder<MRCHIGHLEVEL$listxattrRequest$Builder> implements
		MRCHIGHLEVEL$listxattrRequestOrBuilder {
	private int bitField0_;

	public static final Descriptors.Descriptor
			getDescriptor() {
		return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_listxattrRequest_descriptor;
	}

	@Override
	protected GeneratedMessageV3.FieldAccessorTable
	internalGetFieldAccessorTable() {
		return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_listxattrRequest_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						MRCHIGHLEVEL$listxattrRequest.class,
						MRCHIGHLEVEL$listxattrRequest$Builder.class);
	}

	MRCHIGHLEVEL$listxattrRequest$Builder() {
		maybeForceBuilderInitialization();
	}

	MRCHIGHLEVEL$listxattrRequest$Builder(
			Object parent) {
		super(GeneratedAccess.parent(parent));
		maybeForceBuilderInitialization();
	}

	private void maybeForceBuilderInitialization() {
		if (GeneratedAccess.alwaysUseFieldBuilders) {
		}
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder clear() {
		// Both the value and its bit are reset, so each hasX method returns false and each getter
		// returns the default afterwards.
		super.clear();
		volumeUuid_ = "";
		bitField0_ = (bitField0_ & ~0x00000001);
		path_ = ByteString.EMPTY;
		bitField0_ = (bitField0_ & ~0x00000002);
		namesOnly_ = false;
		bitField0_ = (bitField0_ & ~0x00000004);
		return this;
	}

	@Override
	public Descriptors.Descriptor
			getDescriptorForType() {
		return MRCHIGHLEVEL.internal_static_peldavik_pbrpc_listxattrRequest_descriptor;
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest getDefaultInstanceForType() {
		return MRCHIGHLEVEL$listxattrRequest.getDefaultInstance();
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest build() {
		MRCHIGHLEVEL$listxattrRequest result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest buildPartial() {
		// volumeUuid_ and path_ are copied whatever their bits say, but namesOnly_ is copied only
		// when its bit is set. For example, after only setPath, from_bitField0_ is 0x2 and
		// to_bitField0_ becomes 0x2. The result then holds the path, the builder's current
		// volumeUuid_ (which is "" unless it was set before), and false.
		MRCHIGHLEVEL$listxattrRequest result = new MRCHIGHLEVEL$listxattrRequest(this);
		int from_bitField0_ = bitField0_;
		int to_bitField0_ = 0;
		if (((from_bitField0_ & 0x00000001) != 0)) {
			to_bitField0_ |= 0x00000001;
		}
		result.volumeUuid_ = volumeUuid_;
		if (((from_bitField0_ & 0x00000002) != 0)) {
			to_bitField0_ |= 0x00000002;
		}
		result.path_ = path_;
		if (((from_bitField0_ & 0x00000004) != 0)) {
			result.namesOnly_ = namesOnly_;
			to_bitField0_ |= 0x00000004;
		}
		result.bitField0_ = to_bitField0_;
		onBuilt();
		return result;
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder clone() {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.clone();
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder setField(
			Descriptors.FieldDescriptor field,
			Object value) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.setField(field, value);
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder clearField(
			Descriptors.FieldDescriptor field) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.clearField(field);
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder clearOneof(
			Descriptors.OneofDescriptor oneof) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.clearOneof(oneof);
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder setRepeatedField(
			Descriptors.FieldDescriptor field,
			int index, Object value) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.setRepeatedField(field, index, value);
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder addRepeatedField(
			Descriptors.FieldDescriptor field,
			Object value) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.addRepeatedField(field, value);
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder mergeFrom(Message other) {
		if (other instanceof MRCHIGHLEVEL$listxattrRequest) {
			return mergeFrom((MRCHIGHLEVEL$listxattrRequest) other);
		} else {
			super.mergeFrom(other);
			return this;
		}
	}

	public MRCHIGHLEVEL$listxattrRequest$Builder mergeFrom(MRCHIGHLEVEL$listxattrRequest other) {
		// Merging the shared empty default instance would change nothing, so it returns early.
		if (other == MRCHIGHLEVEL$listxattrRequest.getDefaultInstance())
			return this;
		if (other.hasVolumeUuid()) {
			// The raw volumeUuid_ object, whether String or ByteString, is copied directly. This
			// avoids a UTF-8 conversion during the merge.
			bitField0_ |= 0x00000001;
			volumeUuid_ = other.volumeUuid_;
			onChanged();
		}
		if (other.hasPath()) {
			setPath(other.getPath());
		}
		if (other.hasNamesOnly()) {
			setNamesOnly(other.getNamesOnly());
		}
		this.mergeUnknownFields(other.getUnknownFields());
		onChanged();
		return this;
	}

	@Override
	public final boolean isInitialized() {
		// All three fields are required; an unset one makes build() throw.
		if (!hasVolumeUuid()) {
			return false;
		}
		if (!hasPath()) {
			return false;
		}
		if (!hasNamesOnly()) {
			return false;
		}
		return true;
	}

	@Override
	public MRCHIGHLEVEL$listxattrRequest$Builder mergeFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		MRCHIGHLEVEL$listxattrRequest parsedMessage = null;
		try {
			parsedMessage = (MRCHIGHLEVEL$listxattrRequest) MRCHIGHLEVEL$listxattrRequest.PARSER.parsePartialFrom(input,
					extensionRegistry);
		} catch (InvalidProtocolBufferException e) {
			// On a parse error the partly decoded message is still merged in the finally block
			// before the IOException is rethrown. The builder therefore keeps the fields read
			// before the error.
			parsedMessage = (MRCHIGHLEVEL$listxattrRequest) e.getUnfinishedMessage();
			throw e.unwrapIOException();
		} finally {
			if (parsedMessage != null) {
				mergeFrom(parsedMessage);
			}
		}
		return this;
	}

	/**
	 * Holds either a String or a ByteString. Each getter converts on demand and caches the form it
	 * produced.
	 */
	private Object volumeUuid_ = "";

	@Override
	public boolean hasVolumeUuid() {
		return ((bitField0_ & 0x00000001) != 0);
	}

	@Override
	public String getVolumeUuid() {
		Object ref = volumeUuid_;
		if (!(ref instanceof String)) {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			// The decoded String replaces the bytes only when they are valid UTF-8. Invalid bytes
			// stay stored and are decoded again on every call.
			if (bs.isValidUtf8()) {
				volumeUuid_ = s;
			}
			return s;
		} else {
			return (String) ref;
		}
	}

	@Override
	public ByteString
			getVolumeUuidBytes() {
		Object ref = volumeUuid_;
		if (ref instanceof String) {
			// Caches the encoded bytes in place of the String, so a later getVolumeUuid call
			// decodes them again.
			ByteString b = ByteString.copyFromUtf8((String) ref);
			volumeUuid_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public MRCHIGHLEVEL$listxattrRequest$Builder setVolumeUuid(
			String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		bitField0_ |= 0x00000001;
		volumeUuid_ = value;
		onChanged();
		return this;
	}

	public MRCHIGHLEVEL$listxattrRequest$Builder clearVolumeUuid() {
		bitField0_ = (bitField0_ & ~0x00000001);
		// Restores the default instance's value, which is the initial "" because that instance
		// never sets the field.
		volumeUuid_ = MRCHIGHLEVEL$listxattrRequest.getDefaultInstance().getVolumeUuid();
		onChanged();
		return this;
	}

	/**
	 * The bytes are stored without a UTF-8 check. Validity only matters when getVolumeUuid decodes
	 * them.
	 */
	public MRCHIGHLEVEL$listxattrRequest$Builder setVolumeUuidBytes(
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
	 * The path stays raw bytes and is never converted to text.
	 */
	private ByteString path_ = ByteString.EMPTY;

	@Override
	public boolean hasPath() {
		return ((bitField0_ & 0x00000002) != 0);
	}

	@Override
	public ByteString getPath() {
		return path_;
	}

	public MRCHIGHLEVEL$listxattrRequest$Builder setPath(ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		bitField0_ |= 0x00000002;
		path_ = value;
		onChanged();
		return this;
	}

	public MRCHIGHLEVEL$listxattrRequest$Builder clearPath() {
		bitField0_ = (bitField0_ & ~0x00000002);
		path_ = MRCHIGHLEVEL$listxattrRequest.getDefaultInstance().getPath();
		onChanged();
		return this;
	}

	private boolean namesOnly_;

	@Override
	public boolean hasNamesOnly() {
		return ((bitField0_ & 0x00000004) != 0);
	}

	@Override
	public boolean getNamesOnly() {
		return namesOnly_;
	}

	/**
	 * Passing false still sets the presence bit, which is enough to satisfy isInitialized.
	 */
	public MRCHIGHLEVEL$listxattrRequest$Builder setNamesOnly(boolean value) {
		bitField0_ |= 0x00000004;
		namesOnly_ = value;
		onChanged();
		return this;
	}

	public MRCHIGHLEVEL$listxattrRequest$Builder clearNamesOnly() {
		bitField0_ = (bitField0_ & ~0x00000004);
		// Restores false alongside clearing the bit, so a later buildPartial copies nothing for
		// this field and the result reads false.
		namesOnly_ = false;
		onChanged();
		return this;
	}

	@Override
	public final MRCHIGHLEVEL$listxattrRequest$Builder setUnknownFields(
			final UnknownFieldSet unknownFields) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.setUnknownFields(unknownFields);
	}

	@Override
	public final MRCHIGHLEVEL$listxattrRequest$Builder mergeUnknownFields(
			final UnknownFieldSet unknownFields) {
		return (MRCHIGHLEVEL$listxattrRequest$Builder) super.mergeUnknownFields(unknownFields);
	}
}
