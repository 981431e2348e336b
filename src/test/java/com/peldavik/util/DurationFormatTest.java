/*
 * parseBytes reads a bare number as bytes and a "k" suffix as a multiple of 1024.
 */
package com.peldavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationFormatTest {

    @Test
    void sizeWithoutUnitIsBytes() {
        assertEquals(4096, DurationFormat.parseBytes("4096"));
        assertEquals(64 * 1024, DurationFormat.parseBytes("64k"));
    }
}
