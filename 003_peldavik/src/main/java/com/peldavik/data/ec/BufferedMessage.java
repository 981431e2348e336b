/*
 * Both writeTo and getSerializedSize depend on the same three fields, and the output stream relies
 * on the size matching the emitted bytes. Only writeTo, getSerializedSize and isInitialized do
 * real work; each of the other overrides throws through the shared unsupported() helper.
 */
package com.peldavik.data.ec;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A request kept in serialized form and sent again with one int64 field replaced: the field is
 * written after the stored bytes, and a later occurrence of a non-repeated field wins when the
 * message is parsed. Only serialization is supported; the message cannot be inspected.
 */
class BufferedMessage extends AbstractMessage {
    private final ByteBuffer bytes;
    private final int tag;
    private final long value;

    BufferedMessage(ByteBuffer bytes, int tag, long value) {
        this.bytes = bytes;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // duplicate() gives the write its own position, so the stored buffer is not advanced and
        // the same message can be serialized again with an unchanged size.
        output.writeRawBytes(bytes.duplicate());
        // tag is a field number, and writeInt64 adds the varint wire type; for example, field 3
        // with value 5 encodes as the two bytes 0x18 0x05.
        output.writeInt64(tag, value);
    }

    @Override
    public int getSerializedSize() {
        // This must equal what writeTo emits; with 10 bytes remaining, field 3 and value 5, the
        // size is 10 + 2 = 12.
        return bytes.remaining() + CodedOutputStream.computeInt64Size(tag, value);
    }

    @Override
    public boolean isInitialized() {
        // This returns true because the stored bytes are not parsed, so there is nothing to check
        // for required fields.
        return true;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        throw unsupported();
    }

    @Override
    public Map<Descriptors.FieldDescriptor, Object> getAllFields() {
        throw unsupported();
    }

    @Override
    public boolean hasField(Descriptors.FieldDescriptor field) {
        throw unsupported();
    }

    @Override
    public Object getField(Descriptors.FieldDescriptor field) {
        throw unsupported();
    }

    @Override
    public int getRepeatedFieldCount(Descriptors.FieldDescriptor field) {
        throw unsupported();
    }

    @Override
    public Object getRepeatedField(Descriptors.FieldDescriptor field, int index) {
        throw unsupported();
    }

    @Override
    public UnknownFieldSet getUnknownFields() {
        throw unsupported();
    }

    @Override
    public Message getDefaultInstanceForType() {
        throw unsupported();
    }

    @Override
    public Message.Builder newBuilderForType() {
        throw unsupported();
    }

    @Override
    public Message.Builder toBuilder() {
        throw unsupported();
    }

    @Override
    public Parser<? extends Message> getParserForType() {
        throw unsupported();
    }

    /**
     * The exception is returned rather than thrown, so each override can write "throw
     * unsupported()" and the compiler accepts that as the end of the method.
     */
    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("a buffered message can only be serialized");
    }
}
