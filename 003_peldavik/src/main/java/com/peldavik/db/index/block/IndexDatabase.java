package com.peldavik.db.index.block;

import com.google.common.primitives.UnsignedBytes;
import com.peldavik.db.index.DatabaseConfig;
import com.peldavik.db.index.ScanOptions;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The checkpoint of one index: a directory named by the index id that holds the entries in key
 * order, in blocks, in block files {@code blockfile_<n>.idx}, and the block index
 * {@code blockindex.idx}. The block index is itself a block: per block, the block's first key maps
 * to its offset (4-byte int) and file id (2-byte short).
 */
public class IndexDatabase {
    private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();
    static final String BLOCK_INDEX_FILE = "blockindex.idx";

    private final String databaseName;
    private final File directory;
    private final String indexName;
    private final DBDATAMODEL$CheckpointHeader$Version version;
    private final DatabaseConfig config;
    private final IndexBlock blockIndex;

    /** Opens the index checkpoint in directory; an index without files is empty. */
    public IndexDatabase(String databaseName, String directory, String indexName,
            DBDATAMODEL$CheckpointHeader$Version version, DatabaseConfig config) throws IOException {
        this.databaseName = databaseName;
        this.directory = new File(directory);
        this.indexName = indexName;
        this.version = version;
        this.config = config;
        File file = new File(directory, BLOCK_INDEX_FILE);
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                blockIndex = IndexBlock.read(in);
            }
        } else {
            blockIndex = new IndexBlock(new ArrayList<>());
        }
    }

    /** Writes the entries, which must come in key order, as index checkpoint into directory. */
    public static void write(File directory, Iterator<? extends Map.Entry<byte[], byte[]>> entries,
            DatabaseConfig config) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("could not create index directory " + directory);
        }
        List<IndexEntry> index = new ArrayList<>();
        List<IndexEntry> block = new ArrayList<>(config.getEntriesPerBlock());
        int fileId = 0;
        int offset = 0;
        DataOutputStream out = null;
        try {
            while (entries.hasNext() || !block.isEmpty()) {
                if (entries.hasNext()) {
                    Map.Entry<byte[], byte[]> e = entries.next();
                    block.add(new IndexEntry(e.getKey(), e.getValue()));
                    if (block.size() < config.getEntriesPerBlock() && entries.hasNext()) {
                        continue;
                    }
                }
                if (out == null || offset >= config.getMaxBlockFileSize()) {
                    if (out != null) {
                        out.close();
                        fileId++;
                    }
                    out = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(new File(directory, blockFileName(fileId)))));
                    offset = 0;
                }
                index.add(new IndexEntry(block.get(0).getKey(),
                        ByteBuffer.allocate(6).putInt(offset).putShort((short) fileId).array()));
                offset += IndexBlock.write(out, block);
                block = new ArrayList<>(config.getEntriesPerBlock());
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        try (DataOutputStream indexOut = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(directory, BLOCK_INDEX_FILE))))) {
            IndexBlock.write(indexOut, index);
        }
    }

    static String blockFileName(int fileId) {
        return "blockfile_" + fileId + ".idx";
    }

    public String getBlockFileName(int fileId) {
        return new File(directory, blockFileName(fileId)).getPath();
    }

    public int getBlockCount() {
        return blockIndex.size();
    }

    public IndexBlock getBlockIndex() {
        return blockIndex;
    }

    public BlockInfo getBlockInfo(int block, ScanOptions options) {
        ByteBuffer value = ByteBuffer.wrap(blockIndex.getEntries().get(block).getValue());
        int offset = value.getInt();
        return new BlockInfo(value.getShort(), offset);
    }

    /** Reads a block from its block file. */
    public IndexBlock loadBlock(int block, ScanOptions options) {
        BlockInfo info = getBlockInfo(block, options);
        try (FileInputStream file = new FileInputStream(getBlockFileName(info.fileId))) {
            file.getChannel().position(info.offset);
            return IndexBlock.read(new DataInputStream(new BufferedInputStream(file)));
        } catch (IOException e) {
            throw new UncheckedIOException("could not read block " + block + " of " + directory, e);
        }
    }

    /** The number of the block that may hold the key: the last block whose first key is not after it. */
    int findBlock(byte[] key) {
        List<IndexEntry> blocks = blockIndex.getEntries();
        int result = 0;
        for (int i = 0; i < blocks.size() && ORDER.compare(blocks.get(i).getKey(), key) <= 0; i++) {
            result = i;
        }
        return result;
    }

    /** Iterates the entries from from (inclusive) to to (exclusive); null bounds are open. */
    public BlockIterator scan(byte[] from, byte[] to) {
        return new BlockIterator(this, from, to);
    }

    /** Total size of the index files in bytes. */
    public long getSize() {
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }

    public String getSummary() {
        return "database: " + databaseName + ", index: " + indexName + ", version: " + version
                + ", blocks: " + getBlockCount() + ", entries per block: " + config.getEntriesPerBlock();
    }
}
