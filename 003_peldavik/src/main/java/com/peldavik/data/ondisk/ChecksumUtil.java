package com.peldavik.data.ondisk;

import com.google.protobuf.ByteString;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.foundation.Checksum;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$CrcMethod;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.Storage$FileVersionMetadata$CrcType;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Checksums of written blocks and of block metadata. A block's CRC covers its data zero padded to
 * the block size.
 */
public class ChecksumUtil {

    /**
     * Index of the first block of the write whose data does not match its CRC, -1 if all match.
     * Without allowShortLastBlock the data must consist of whole blocks.
     */
    public static int findChecksumMismatch(BlockWriteData blockData, ReusableBuffer data,
            Storage$FileVersionMetadata$CrcType crcType, String fileId, int blockSize,
            boolean allowShortLastBlock) {
        if (crcType == Storage$FileVersionMetadata$CrcType.CHECKSUMS_DISABLED) {
            return -1;
        }
        int index = 0;
        for (BlockMetadata block : blockData) {
            if (block.isDeallocated() || block.isPadding()) {
                index++;
                continue;
            }
            if (index * blockSize >= data.remaining()
                    || (!allowShortLastBlock && data.remaining() - index * blockSize < blockSize)) {
                return index;
            }
            int crc = crcType == Storage$FileVersionMetadata$CrcType.CRC_32_ISCSI
                    ? NativeCrc.computeCrcWithPaddingStride(index, blockSize, blockSize, data.getBuffer())
                    : Checksum.rangeCrc(index, blockSize, blockSize, data);
            if (crc != block.getCrc()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** CRC over the file id, the object number and the block numbers and versions. */
    public static int computeMetadataCrc(FILEDATAMODEL$OnDiskFormat$CrcMethod crcMethod, ByteString fileId,
            long objectNumber, List<STORAGESERVICE$BlockMetadata> blocks) {
        ByteBuffer b = ByteBuffer.allocate(fileId.size() + 8 + blocks.size() * 16);
        fileId.copyTo(b);
        b.putLong(objectNumber);
        for (STORAGESERVICE$BlockMetadata block : blocks) {
            b.putLong(block.getBlockNumber()).putLong(block.getBlockVersion());
        }
        b.flip();
        if (crcMethod == FILEDATAMODEL$OnDiskFormat$CrcMethod.CRC_32_ISCSI) {
            return NativeCrc.computeCrc(b);
        }
        CRC32 crc = new CRC32();
        crc.update(b);
        return (int) crc.getValue();
    }

    /** Hook of the service shutdown; checksums hold no resources between calls. */
    public void shutdown() {
    }
}
