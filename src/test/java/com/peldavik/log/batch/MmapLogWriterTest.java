/*
 * Turns on the pmem write path through global constant overrides, writes two buffers, and checks
 * the returned count, the reported size and the file bytes. It then restores the overrides.
 */
package com.peldavik.log.batch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pmem path appends each buffer after the previous one and keeps the file size. */
class MmapLogWriterTest {

    @Test
    void pmemWriteAppendsBuffers(@TempDir Path dir) throws Exception {
        // The mapped file size is cut to 65536 bytes, 64 KiB, for the temporary file.
        GlobalConstants.getInstance().setOverrideValues(Map.of("db.log.usePmemApi", "true",
                "db.log.forcePmemApi", "true", "db.log.mappedFileSize", "65536"));
        try {
            File file = dir.resolve("log").toFile();
            MmapLogWriter writer = new MmapLogWriter(file, value -> { });
            ReusableBuffer first = BufferPool.allocate(3);
            // flip sets the limit to the bytes just put, so the writer sees exactly abc.
            first.put("abc".getBytes(StandardCharsets.UTF_8)).flip();
            ReusableBuffer second = BufferPool.allocate(4);
            second.put("defg".getBytes(StandardCharsets.UTF_8)).flip();

            // 3 + 4 = 7. The reported size is the bytes written, not the 65536 mapped size, and
            // after close the file holds exactly abcdefg.
            assertEquals(7, writer.write(Arrays.asList(first, second)));
            assertEquals(7, writer.getSize());
            // The buffers go back to the pool only after the write has returned.
            BufferPool.free(first);
            BufferPool.free(second);
            writer.close();
            assertArrayEquals("abcdefg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        } finally {
            // Restored in finally because the constants live in a singleton. 512L * 1024 * 1024 is
            // 512 MiB.
            GlobalConstants.getInstance().setOverrideValues(Map.of("db.log.usePmemApi", "false",
                    "db.log.forcePmemApi", "false", "db.log.mappedFileSize", String.valueOf(512L * 1024 * 1024)));
        }
    }
}
