/*
 * Checks that one 40-byte write into a stream sized for 16 is kept whole, so one more byte makes
 * 41.
 */
package com.peldavik.foundation.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReusableBufferOutputStreamTest {

    @Test
    void aFirstWriteLargerThanTheBufferIsKept() {
        ReusableBufferOutputStream out = new ReusableBufferOutputStream(16);
        out.write(new byte[40]);
        out.write(7);
        assertEquals(41, out.toByteString().size());
        out.releaseBuffers();
    }
}
