package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.WireFormat;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Writes a message field by field into pooled buffers without building the message object: each
 * addField appends one serialized field, so the output parses as the message holding them all.
 */
public class SerializedMessageBuilder {

    private final ReusableBufferOutputStream out;

    public SerializedMessageBuilder(ReusableBufferOutputStream out) {
        this.out = out;
    }

    public void addField(int fieldNumber, Message value) {
        writeVarint(fieldNumber << 3 | WireFormat.WIRETYPE_LENGTH_DELIMITED);
        writeVarint(value.getSerializedSize());
        out.write(value.toByteArray());
    }

    public void addField(int fieldNumber, long value) {
        writeVarint(fieldNumber << 3 | WireFormat.WIRETYPE_VARINT);
        writeVarint(value);
    }

    private void writeVarint(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** The written buffers, not yet flipped. */
    public List getBuffersAsList() {
        return out.toBufferList();
    }

    public ByteString toByteString() {
        return out.toByteString();
    }

    public void free() {
        out.releaseBuffers();
    }
}
