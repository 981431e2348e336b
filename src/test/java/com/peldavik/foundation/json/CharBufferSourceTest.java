package com.peldavik.foundation.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.CharBuffer;
import org.junit.jupiter.api.Test;

class CharBufferSourceTest {

    @Test
    void readsFromStartSkipsWithinLimitAndFailsAtEnd() throws Exception {
        CharBuffer buffer = CharBuffer.wrap("{\"a\":1}");
        buffer.position(3);
        CharBufferSource source = new CharBufferSource(buffer);

        assertEquals('{', source.nextChar());
        assertEquals(0, source.skip(100));
        assertEquals(5, source.skip(5));
        assertEquals('}', source.nextChar());
        assertFalse(source.hasMore());
        assertThrows(JsonParseException.class, source::nextChar);
    }
}
