/*
 * Serializes a protobuf message once into an exactly sized heap ByteBuffer, then hands out
 * BufferedMessage views of those bytes, each with its own tag and call id.
 */
package com.peldavik.data.ec;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stores a serialized message.
 */
public class MessageBuffer {

    private ByteBuffer buffer;

    void serialize(Message message) throws IOException {
        assert buffer == null;

        int messageLength = message.getSerializedSize();

        buffer = ByteBuffer.allocate(messageLength);
        CodedOutputStream output = CodedOutputStream.newInstance(buffer);
        message.writeTo(output);

        assert buffer.position() == 0;
        assert buffer.limit() == buffer.capacity() : buffer.toString();
    }

    boolean isInitialized() {
        return buffer != null;
    }

    Message toMessage(int tag, long callId) {
        assert isInitialized();
        // duplicate() shares the bytes but gives each message its own position and limit.
        return new BufferedMessage(buffer.duplicate(), tag, callId);
    }

}
