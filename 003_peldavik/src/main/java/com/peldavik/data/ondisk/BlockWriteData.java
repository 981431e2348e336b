package com.peldavik.data.ondisk;

import com.peldavik.bridge.NativeCrc;
import com.peldavik.data.replica.FastWriteVersionFactory;
import com.peldavik.data.replication.options.WriteOptions;
import com.peldavik.data.replication2.Countable;
import com.peldavik.foundation.Checksum;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata$Builder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The blocks of one object write: their metadata in block order and the data they carry. The
 * block CRCs are computed from the data (each block zero padded to the block size, the form in
 * which they are kept on disk and verified on read). The object version of the write is the
 * highest block version.
 */
public class BlockWriteData implements Iterable<BlockMetadata> {
    private final long objectNumber;
    private final List<BlockMetadata> blocks = new ArrayList<>();
    private final int blockSize;
    private final int objectSize;
    private final boolean conditional;
    private final int dataLength;
    private long objectVersion;

    /**
     * A write as received by the primary: each block gets a new version from the counter unless
     * the versions are preserved; a client block version above 0 is the version the client expects.
     */
    public BlockWriteData(long objectNumber, List<STORAGESERVICE$BlockMetadata> requestBlocks,
            FILEDATAMODEL$OnDiskFormat layout, Countable versions, ReusableBuffer data,
            boolean preserveTimestamps) throws ErrorResponseException {
        this(objectNumber, requestBlocks, layout, data, versions, preserveTimestamps);
    }

    public BlockWriteData(long objectNumber, List<STORAGESERVICE$BlockMetadata> requestBlocks,
            ObjectRange layout, Countable versions, ReusableBuffer data,
            boolean preserveTimestamps) throws ErrorResponseException {
        this(objectNumber, requestBlocks, layout.toOnDiskFormat(), data, versions, preserveTimestamps);
    }

    /** A write whose block versions were assigned by the primary, e.g. on a backup. */
    public BlockWriteData(long objectNumber, List<STORAGESERVICE$BlockMetadata> requestBlocks,
            FILEDATAMODEL$OnDiskFormat layout, ReusableBuffer data) {
        this(objectNumber, requestBlocks, layout, data, null, true);
    }

    private BlockWriteData(long objectNumber, List<STORAGESERVICE$BlockMetadata> requestBlocks,
            FILEDATAMODEL$OnDiskFormat layout, ReusableBuffer data, Countable versions,
            boolean preserveVersions) {
        this.objectNumber = objectNumber;
        this.blockSize = layout.getBlockSizeBytes();
        this.objectSize = layout.getObjectSizeBytes();
        final boolean persistentLength =
                layout.getPersistentFormat() == FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH;
        final boolean iscsi = layout.hasCrcMethod();
        this.dataLength = data == null ? 0 : data.remaining();
        boolean anyExpected = false;
        int index = 0;
        for (STORAGESERVICE$BlockMetadata rb : requestBlocks) {
            BlockMetadata b = new BlockMetadata(blockSize, persistentLength);
            b.setNumber((int) rb.getBlockNumber());
            long version = rb.getBlockVersion();
            if (!preserveVersions) {
                if (version > 0) {
                    b.setExpectedBlockVersion(version);
                    anyExpected = true;
                }
                version = nextVersion(versions);
            }
            b.setVersion(version);
            if (data == null || index * blockSize >= dataLength) {
                b.setDeallocated(data == null);
            } else {
                int bytes = Math.min(blockSize, dataLength - index * blockSize);
                if (persistentLength) {
                    b.setLength(bytes);
                }
                b.setCrc(iscsi
                        ? NativeCrc.computeCrcWithPaddingStride(index, blockSize, blockSize, data.getBuffer())
                        : Checksum.rangeCrc(index, blockSize, blockSize, data));
            }
            objectVersion = Math.max(objectVersion, version);
            blocks.add(b);
            index++;
        }
        this.conditional = anyExpected;
    }

    public long getObjectNumber() {
        return objectNumber;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    public int size() {
        return blocks.size();
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    @Override
    public Iterator<BlockMetadata> iterator() {
        return blocks.iterator();
    }

    public BlockMetadata getFirstBlock() {
        return blocks.get(0);
    }

    public BlockMetadata getLastBlock() {
        return blocks.get(blocks.size() - 1);
    }

    public boolean isContiguous() {
        for (int i = 1; i < blocks.size(); i++) {
            if (blocks.get(i).getNumber() != blocks.get(i - 1).getNumber() + 1) {
                return false;
            }
        }
        return true;
    }

    public boolean containsDeallocations() {
        return blocks.stream().anyMatch(BlockMetadata::isDeallocated);
    }

    public boolean isAllDeallocated() {
        return !blocks.isEmpty() && blocks.stream().allMatch(BlockMetadata::isDeallocated);
    }

    public boolean containsPadding() {
        return blocks.stream().anyMatch(BlockMetadata::isPadding);
    }

    public boolean hasUnalignedBlocks() {
        return blocks.stream().anyMatch(BlockMetadata::isPartial);
    }

    public boolean hasExpectedVersions() {
        return blocks.stream().anyMatch(BlockMetadata::hasExpectedBlockVersion);
    }

    /** Whether the client made the write conditional on the versions it expects. */
    public boolean isConditional() {
        return conditional;
    }

    /** An initial fast write of a new file: its versions come from the fast write range. */
    public boolean isInitialWrite() {
        return FastWriteVersionFactory.isValidVersion(objectVersion);
    }

    /** All blocks of the object, in order, with a full object of data. */
    public boolean isFullObject() {
        return blocks.size() == objectSize / blockSize && getFirstBlock().getNumber() == 0
                && isContiguous() && dataLength == objectSize && !containsDeallocations()
                && !containsPadding() && !hasUnalignedBlocks();
    }

    /** Offset in the object of the last byte written. */
    public long getLastByteOffset() {
        return (long) getFirstBlock().getNumber() * blockSize + Math.max(dataLength, 1) - 1;
    }

    public WriteOptions getOptions() {
        return new WriteOptions(isFullObject());
    }

    /** Bytes of the entries from the first to the last block. */
    public int metadataSize() {
        return BlockMetadata.metadataSize(getLastBlock().getNumber() - getFirstBlock().getNumber() + 1);
    }

    /**
     * Puts the entries from the first to the last block at the buffer's position (blocks not in
     * the write get a zero entry) and zero fills up to the limit.
     */
    public void writeMetadata(ReusableBuffer buffer, boolean onlyVersionsAndLengths) {
        int next = getFirstBlock().getNumber();
        for (BlockMetadata b : blocks) {
            while (next++ < b.getNumber()) {
                buffer.getBuffer().put(new byte[BlockMetadata.entrySize()]);
            }
            buffer.getBuffer().put(b.toEntry(onlyVersionsAndLengths));
        }
        int position = buffer.position();
        while (buffer.hasRemaining()) {
            buffer.put((byte) 0);
        }
        buffer.position(Math.max(position, buffer.position()));
    }

    /** The blocks as sent to other replicas. */
    public List<STORAGESERVICE$BlockMetadata> getBlockMetadata(boolean withVersions) {
        List<STORAGESERVICE$BlockMetadata> result = new ArrayList<>(blocks.size());
        for (BlockMetadata b : blocks) {
            STORAGESERVICE$BlockMetadata$Builder m = STORAGESERVICE$BlockMetadata.newBuilder()
                    .setBlockNumber(b.getNumber());
            if (withVersions) {
                m.setBlockVersion(b.getVersion());
            }
            result.add(m.build());
        }
        return result;
    }

    @Override
    public String toString() {
        return "o" + objectNumber + ":v" + objectVersion + blocks;
    }

    /** The counter's next version; its ErrorResponseException reaches the public constructors' callers. */
    @lombok.SneakyThrows(ErrorResponseException.class)
    private static long nextVersion(Countable versions) {
        return versions.getCount();
    }
}
