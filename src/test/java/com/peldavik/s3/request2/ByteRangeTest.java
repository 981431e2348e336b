package com.peldavik.s3.request2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ByteRangeTest {

    private static ByteRange range(String value) {
        return new ByteRange(value == null ? Collections.emptyMap() : Collections.singletonMap("Range", value), "Range");
    }

    private static S3ErrorCode error(String value) {
        return assertThrows(S3Exception.class, () -> range(value)).getErrorCode();
    }

    @Test
    void lengthAndContentRange() throws S3Exception {
        ByteRange none = range(null);
        assertFalse(none.isPresent());
        assertEquals(10000, none.getLength(10000));
        assertEquals(4096, range("bytes=0-4095").getLength(10000));
        assertEquals("bytes 0-4095/10000", range("bytes=0-4095").formatContentRange(10000));
        assertEquals(1000, range("bytes=9000-").getLength(10000));
        assertEquals(1000, range("bytes=9000-20000").getLength(10000));
        assertEquals("bytes 9000-9999/10000", range("bytes=9000-20000").formatContentRange(10000));
        S3Exception beyond = assertThrows(S3Exception.class, () -> range("bytes=10000-").getLength(10000));
        assertEquals(S3ErrorCode.InvalidRange, beyond.getErrorCode());
    }

    @Test
    void refusedRanges() {
        assertEquals(S3ErrorCode.InvalidArgument, error("0-10"));
        assertEquals(S3ErrorCode.InvalidArgument, error("bytes=a-b"));
        assertEquals(S3ErrorCode.InvalidArgument, error("bytes=10-5"));
        assertEquals(S3ErrorCode.NotImplemented, error("bytes=0-1,5-6"));
        assertEquals(S3ErrorCode.NotImplemented, error("bytes=-500"));
    }
}
