package com.peldavik.foundation;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Java CRC32 checksums of data blocks (the JAVA_CRC32 on-disk checksum type; NativeCrc computes
 * the iSCSI variant).
 */
public final class Checksum {

    private static final Map<Integer, Integer> ZERO_BLOCK_CRCS = new ConcurrentHashMap<>();

    private Checksum() {
    }

    /** CRC of the remaining bytes; advances the position to the limit. */
    public static int computeBuffer(ByteBuffer buffer) {
        CRC32 crc = new CRC32();
        crc.update(buffer);
        return (int) crc.getValue();
    }

    /** CRC of the remaining bytes of all buffers in order; their positions stay unchanged. */
    public static int computeBuffers(List<ReusableBuffer> buffers) {
        CRC32 crc = new CRC32();
        for (ReusableBuffer b : buffers) {
            crc.update(b.getBuffer().duplicate());
        }
        return (int) crc.getValue();
    }

    /** CRC of a block of {@code blockSize} zero bytes. */
    public static int zeroBlockCrc(int blockSize) {
        return ZERO_BLOCK_CRCS.computeIfAbsent(blockSize, size -> {
            CRC32 crc = new CRC32();
            crc.update(new byte[size]);
            return (int) crc.getValue();
        });
    }

    /** CRC of the remaining bytes followed by {@code padding} zero bytes; advances the position. */
    public static int paddedCrc(ReusableBuffer buffer, int padding) {
        CRC32 crc = new CRC32();
        crc.update(buffer.getBuffer());
        crc.update(new byte[padding]);
        return (int) crc.getValue();
    }

    /**
     * CRC of block {@code index} of a buffer holding blocks of {@code stride} bytes from its
     * position on: {@code length} bytes, cut at the limit, zero padded to the stride. Position and
     * limit stay unchanged.
     */
    public static int rangeCrc(int index, int length, int stride, ReusableBuffer buffer) {
        ByteBuffer b = buffer.getBuffer().duplicate();
        int start = b.position() + index * stride;
        int available = Math.max(0, Math.min(length, b.limit() - start));
        CRC32 crc = new CRC32();
        if (available > 0) {
            b.limit(start + available).position(start);
            crc.update(b);
        }
        crc.update(new byte[stride - available]);
        return (int) crc.getValue();
    }
}
