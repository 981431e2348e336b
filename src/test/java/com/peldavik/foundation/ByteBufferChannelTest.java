package com.peldavik.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** A read loop over the channel ends: once all bytes are read, read answers -1. */
class ByteBufferChannelTest {

    @Test
    void readReturnsMinusOneAtEnd() {
        ByteBufferChannel channel = new ByteBufferChannel(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        ByteBuffer dst = ByteBuffer.allocate(8);
        assertEquals(3, channel.read(dst));
        assertEquals(-1, channel.read(dst));
    }
}
