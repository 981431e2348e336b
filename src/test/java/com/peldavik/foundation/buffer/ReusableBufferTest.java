package com.peldavik.foundation.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReusableBufferTest {

    @Test
    void viewsKeepTheBufferUntilAllAreFreed() {
        BufferPool.configureForTesting();
        ReusableBuffer buffer = BufferPool.allocate(16);
        buffer.putInt(7).putInt(8).flip();
        buffer.getInt();
        ReusableBuffer view = buffer.createViewBuffer();
        ReusableBuffer rest = buffer.createViewBufferOld();
        assertEquals(8, view.capacity());
        assertEquals(4, rest.remaining());
        assertEquals(4, rest.getOffsetFromOriginalParent());

        BufferPool.free(buffer); // the views still hold the pool buffer: a second release would throw
        assertThrows(IllegalStateException.class, () -> BufferPool.free(buffer));
        assertEquals(8, rest.getInt());
        BufferPool.free(view);
        BufferPool.free(rest);
        assertTrue(BufferPool.areAllBuffersFreed());
    }
}
