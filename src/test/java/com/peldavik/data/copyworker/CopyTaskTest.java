/*
 * Runs `CopyTask` synchronously against an in-memory client that serves as both source and target
 * system. The factory passed to the task takes a client reference on each call, so the tests can
 * check that the task gives every reference back. The tests cover a plain copy, a zero-filled
 * source that produces a single write of its last byte, a length past the end of the source, and a
 * missing source that must finish as ENOENT.
 */
package com.peldavik.data.copyworker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A copy task copies a file between two systems through their clients, skipping zero blocks. */
class CopyTaskTest {
    /** Files by "volume/fileId" in memory; records the writes. */
    static class MemoryClient extends ReferencedClient {
        /**
         * Keyed "volume/fileId", matching the key open builds, for example "src/1" or "dst/2".
         */
        final Map<String, byte[]> files = new HashMap<>();
        /**
         * Offsets of every write in call order, so a test can see which blocks the task skipped.
         */
        final List<Long> writeOffsets = new ArrayList<>();
        /**
         * Handle to file key; entries are never removed, because close leaves the map untouched.
         */
        private final Map<Long, String> handles = new HashMap<>();

        @Override
        public JNI$OpenResponse open(RPC$UserCredentials credentials, String volume, String fileId, boolean truncate,
                long size) throws DispatcherException {
            String key = volume + "/" + fileId;
            // A missing file is created empty only when the caller asks for truncate; otherwise
            // the open fails with ENOENT, which missingSourceFinishesAsNotFound relies on.
            if (!files.containsKey(key)) {
                if (!truncate) {
                    throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, key);
                }
                files.put(key, new byte[0]);
            }
            // Handles are 1, 2, 3, ... in order of opening and are never reused, since the map
            // only grows.
            long handle = handles.size() + 1;
            handles.put(handle, key);
            return JNI$OpenResponse.newBuilder().setFileHandle(handle).setFileSize(files.get(key).length).build();
        }

        @Override
        public void close(RPC$UserCredentials credentials, long fileHandle) {
        }

        @Override
        public void read(long fileHandle, ReusableBuffer buffer, long offset, int length) {
            byte[] data = files.get(handles.get(fileHandle));
            // Clamps the read to the bytes left after offset, and to zero past the end: a 5-byte
            // file read at offset 0 for 100 bytes yields n = 5.
            int n = (int) Math.max(0, Math.min(length, data.length - offset));
            buffer.put(Arrays.copyOfRange(data, (int) offset, (int) offset + n));
            // Flips so the task reads the n copied bytes from position 0.
            buffer.flip();
        }

        @Override
        public void write(long fileHandle, long offset, ReusableBuffer buffer) {
            String key = handles.get(fileHandle);
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data, 0, data.length);
            byte[] file = files.get(key);
            // Grows the file to cover the write and zero-fills any gap: an empty file written with
            // 1 byte at offset 99 becomes 100 bytes, 0 to 98 zero.
            byte[] grown = Arrays.copyOf(file, Math.max(file.length, (int) offset + data.length));
            System.arraycopy(data, 0, grown, (int) offset, data.length);
            files.put(key, grown);
            writeOffsets.add(offset);
        }

        @Override
        protected void shutdown() {
        }
    }

    private static COPYWORKER$CopyLocation location(String volume, long fileId) {
        return COPYWORKER$CopyLocation.newBuilder().setLocationPeldavik(COPYWORKER$CopyLocationPeldavik.newBuilder()
                .addRegistry("localhost:1").setVolume(volume).setFileId(fileId)).build();
    }

    /**
     * Each time the task asks the factory for a client, one reference is taken, so a count back at
     * 0 means every reference was given back.
     */
    private static CopyTask copy(MemoryClient client, long length) {
        CopyTask task = new CopyTask("t", location("src", 1), location("dst", 2), l -> {
            client.takeReference();
            return client;
        }, 0, length, false);
        // Runs on the test thread, so the status and the files are final when copy returns.
        task.run();
        return task;
    }

    @Test
    void copiesFileAndSkipsZeroBlocks() {
        MemoryClient client = new MemoryClient();
        client.files.put("src/1", "some file data".getBytes());
        CopyTask task = copy(client, -1);
        assertEquals(COPYWORKER$CopyResult$CopyStatusType.FINISHED_COPIED, task.getStatus());
        assertArrayEquals("some file data".getBytes(), client.files.get("dst/2"));
        // "some file data" is 14 bytes, all of them nonzero, so every byte counts as copied.
        assertEquals(14, task.getBytesCopied());
        assertEquals(0, client.getReferenceCount(), "both client references are given back");

        // An all-zero file is not written, except its last byte, so the target gets its size.
        client.files.put("src/1", new byte[100]);
        // Removing the target makes the next open create it afresh from an empty array.
        client.files.remove("dst/2");
        client.writeOffsets.clear();
        task = copy(client, 100);
        assertEquals(COPYWORKER$CopyResult$CopyStatusType.FINISHED_COPIED, task.getStatus());
        // The 100 zero bytes give exactly one write, at offset 99, and the growth in write fills
        // bytes 0 to 98 with zeros.
        assertEquals(List.of(99L), client.writeOffsets);
        assertArrayEquals(new byte[100], client.files.get("dst/2"));
    }

    @Test
    void lengthPastEndOfSourceStopsAtItsEnd() {
        MemoryClient client = new MemoryClient();
        client.files.put("src/1", "short".getBytes());
        // The preemptive timeout fails the test instead of hanging it if the task keeps reading
        // past the 5-byte end, where read returns no bytes.
        CopyTask task = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> copy(client, 100));
        assertEquals(COPYWORKER$CopyResult$CopyStatusType.FINISHED_COPIED, task.getStatus());
        assertArrayEquals("short".getBytes(), client.files.get("dst/2"));
    }

    @Test
    void missingSourceFinishesAsNotFound() {
        MemoryClient client = new MemoryClient();
        // src/1 was never put into files, so opening the source fails with ENOENT unless the task
        // asks for truncate.
        CopyTask task = copy(client, -1);
        assertEquals(COPYWORKER$CopyResult$CopyStatusType.FINISHED_ENOENT, task.getStatus());
        assertEquals(0, client.getReferenceCount());
    }
}
