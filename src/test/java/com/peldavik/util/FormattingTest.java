package com.peldavik.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.net.IpAddressUtils;
import org.junit.jupiter.api.Test;

class FormattingTest {

    @Test
    void sizesDurationsAndCodecs() {
        assertEquals(64L * 1024, DurationFormat.parseBytes("64k"));
        assertEquals(1536L * 1024 * 1024, DurationFormat.parseBytes("1.5 GiB"));
        assertThrows(NumberFormatException.class, () -> DurationFormat.parseBytes("12 apples"));
        assertEquals("1.5 KiB", DurationFormat.formatBytes(1536));
        assertEquals("350ms", DurationFormat.formatDuration(350));
        assertEquals("1d 1h 1m 1s", DurationFormat.formatDuration(90_061_000));
        assertEquals("1.5 kB", SizeFormatter.formatDecimal(1500));

        byte[] bytes = {0, 15, (byte) 0xab, (byte) 0xff};
        assertEquals("000FABFF", BinaryCodec.toHex(bytes));
        assertArrayEquals(bytes, BinaryCodec.fromHex("000fabff"));
        assertEquals(-1L, BinaryCodec.readLong(new byte[] {9, -1, -1, -1, -1, -1, -1, -1, -1}, 1));
        assertEquals("a\\x00&lt;b", BinaryCodec.escape("a\0<b"));

        assertEquals("from *** and ***:7861 or ***, v1.2 at 12:30.",
                IpAddressUtils.replaceAllIpMatches("from 10.0.0.1 and 10.0.0.2:7861 or fd00::1, v1.2 at 12:30.", "***"));
    }
}
