/*
 * Prints an index checkpoint directory to standard output in one of two modes, chosen by whether
 * the directory holds block files. With block files it opens an IndexDatabase of the given
 * checkpoint version and prints entries through DatabaseLogDumpTool, either every entry, the block
 * index, or a range of blocks. Without them the directory is read as a checkpoint root and its
 * header and replica set are printed. The index type comes from the directory's numeric name and
 * labels the output and the record formatting.
 */
package com.peldavik.metadata.dump;

import com.google.protobuf.TextFormat;
import com.peldavik.checkpoint.CheckpointFiles;
import com.peldavik.db.index.DatabaseConfig;
import com.peldavik.db.index.ScanOptions;
import com.peldavik.db.index.block.BlockInfo;
import com.peldavik.db.index.block.BlockIterator;
import com.peldavik.db.index.block.IndexBlock;
import com.peldavik.db.index.block.IndexDatabase;
import com.peldavik.db.index.block.IndexEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Version;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Database dump tool, which prints the contents of an index checkpoint directory to stdout.
 */
public class DatabaseIndexDumpTool {

    /**
     * The capture group holds the block number; the compiled pattern is handed to the comparator
     * that sorts block files.
     */
    private static final String blockFileNamePattern = "blockfile_(\\d+)\\.idx";
    private static final String headerFileName = ".header";
    private static final String replicaSetFileName = ".replica-set";

    /**
     * Lombok's SneakyThrows lets main throw the checked exceptions below undeclared; any of them
     * ends the tool with a stack trace.
     */
    @SneakyThrows
    public static void main(String[] args) {
        // With no arguments the usage text is printed and the process exits with status 1.
        if (args.length < 1) {
            System.err.println("usage: readdb MI <indexCpDir> <cpVersion> [<firstBlockNumber> [<lastBlockNumber>]]");
            System.err.println("       readdb MI <rootCpDir>");
            System.err.println("  <indexCpDir>: path to index checkpoint directory (dir name is a number)");
            System.err.println("  <cpVersion>: checkpoint version. Either of: " + Arrays.toString(DBDATAMODEL$CheckpointHeader$Version.values()));
            System.err.println("  <blockNumber>: restrict dump to individual block (optional))");
            System.err.println("                 if -1, block index will be dumped");
            System.exit(1);
        }

        String indexDir = args[0];

        // Stays null when omitted; root mode never needs it, and block mode rejects it further
        // down.
        DBDATAMODEL$CheckpointHeader$Version cpVersion = null;
        if (args.length > 1) {
            cpVersion = DBDATAMODEL$CheckpointHeader$Version.valueOf(args[1]);
        }

        // Integer.MIN_VALUE means no block argument and selects the full dump; -1 selects the
        // block index dump.
        int firstBlockNumber = Integer.MIN_VALUE;
        if (args.length > 2) {
            firstBlockNumber = Integer.parseInt(args[2]);
        }

        // Defaulting the last block to the first makes one argument dump one block: "5" gives
        // block 5, "5 7" gives 5 to 7, and a last below the first prints no blocks.
        int lastBlockNumber = firstBlockNumber;
        if (args.length > 3) {
            lastBlockNumber = Integer.parseInt(args[3]);
        }

        boolean hasBlocks = false;
        // listFiles returns null for a path that is not a readable directory, which is handled
        // like an empty directory.
        File[] blockFiles = new File(indexDir).listFiles(new CheckpointFileFilter());
        if (blockFiles != null && blockFiles.length > 0) {
            hasBlocks = true;
        }

        // Without block files the path must hold a header file, or the tool fails with an
        // exception naming the directory.
        if (!hasBlocks) {
            // assume this is a root directory
            File headerFile = new File(indexDir, headerFileName);
            if (!headerFile.exists()) {
                throw new Exception(indexDir + " does not exist, is empty, or is no valid index directory.");
            }

            System.out.println("Checkpoint header: ");
            DBDATAMODEL$CheckpointHeader header = CheckpointFiles.readHeader(new File(indexDir));
            System.out.println("      version: " + header.getVersion());
            System.out.println("     checksum: " + (header.hasChecksum() ? TextFormat.shortDebugString(header.getChecksum()) : "none"));
            System.out.println("  compression: " + header.getCompression());
            System.out.println("   source LSN: " + (header.hasLastSourceLsn() ?
                                                    new LogSequenceNumber(header.getLastSourceLsn()).toString() : "none"));

            File replicaSetFile = new File(indexDir, replicaSetFileName);
            if (!replicaSetFile.exists()) {
                System.out.println("\nReplica set file " + replicaSetFileName + " is missing.");
            } else {
                // The replica set is decoded with the version taken from the header read above.
                ReplicaSet replicaSet = CheckpointFiles.readReplicaSet(replicaSetFile,
                        new ReplicaRequestFactory(""), header.getVersion());
                System.out.println("  replica set: " + replicaSet);
            }

            return;
        }

        // sort blockfiles by their number
        Pattern bfPattern = Pattern.compile(blockFileNamePattern);
        Arrays.sort(blockFiles, new BlockFileComparator(bfPattern));

        // Checked only once block files were found, so a root directory dumps without a version.
        if (cpVersion == null) {
            throw new Exception("Missing checkpoint version argument.");
        }

        IndexDatabase idx = new IndexDatabase("", indexDir, "", cpVersion, DatabaseConfig.DEFAULT);

        // A last path segment that is not a number yields -1, printed as "unknown index".
        int indexType = parseIndexId(indexDir);
        String indexName = indexTypeName(indexType);

        System.out.println("              index: " + indexType + " (" + indexName + ")");
        System.out.println("            " + idx.getSummary());
        System.out.println("total size in bytes: " + idx.getSize());
        System.out.println("  total block count: " + idx.getBlockCount());
        System.out.println();

        if (firstBlockNumber == Integer.MIN_VALUE) { // iterate through all blocks
            // Try-with-resources closes the iterator even if formatting a record throws.
            try (BlockIterator it = idx.scan(null, null)) {
                while (it.hasNext()) {
                    IndexEntry e = it.nextEntry();

                    byte[] key = e.getKey();
                    byte[] val = e.getValue();

                    System.out.println(DatabaseLogDumpTool.formatRecord(indexType, key, val, false));
                }
            }
        } else if (firstBlockNumber == -1) {
            // print blockfile contents and offsets plus a running record number

            int recordNo = 0;
            // fetch iterator over blockfile metadata records
            Iterator<IndexEntry> it = idx.getBlockIndex().iterate(null, false, null, false, true, new ScanOptions());
            // recordNo numbers the block index entries from 0 in iteration order.
            while (it.hasNext()) {
                IndexEntry e = it.next();
                LogKey lk = DatabaseLogDumpTool.parseKey(indexType, e.getKey());

                // The value is read as a 4-byte int offset followed by a 2-byte short file number,
                // in ByteBuffer's default big-endian order.
                ByteBuffer valBuf = ByteBuffer.wrap(e.getValue());
                // unpack raw data; should the raw data change in the future,
                // don't forget to update this code here!
                String recData = "ofs=" + Integer.toString(valBuf.getInt()) +
                                 " file=" + Short.toString(valBuf.getShort());

                System.out.println(Integer.toString(recordNo++) + " " + lk + " -> " + recData);
            }
        } else {
            // iterate through blocks
            for (int block = firstBlockNumber; block <= lastBlockNumber; block++) {
                // The block's file and offset come from getBlockInfo and are printed before its
                // entries.
                IndexBlock idxBlock = idx.loadBlock(block, new ScanOptions());
                BlockInfo bInfo = idx.getBlockInfo(block, new ScanOptions());

                System.out.println("Block " + block + " starts at " +
                                   idx.getBlockFileName(bInfo.fileId) + ":" + bInfo.offset + ".");

                Iterator<IndexEntry> it = idxBlock.iterate(null, false, null, false, true, new ScanOptions());

                while (it.hasNext()) {
                    IndexEntry e = it.next();

                    byte[] key = e.getKey();
                    byte[] val = e.getValue();

                    System.out.println(DatabaseLogDumpTool.formatRecord(indexType, key, val, false));
                }

                // Each loaded block is released before the next one is loaded.
                idxBlock.release();
            }
        }
    }

    // the index ID is the name of the index directory
    private static int parseIndexId(String indexDir) {
        // Keeps the last non-empty "/"-separated segment, so "/cp/index/3/" gives 3, because
        // StringTokenizer skips empty tokens.
        try {
            StringTokenizer tokenizer = new StringTokenizer(indexDir, "/");
            String indexId = null;
            while (tokenizer.hasMoreTokens()) {
                indexId = tokenizer.nextToken();
            }
            // An empty path leaves indexId null; parseInt then throws and the catch returns -1.
            return Integer.parseInt(indexId);
        } catch (Exception e) {
            System.err.println("Could not parse index ID from directory name: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Numbers 0 to 7 map to names; any other value, including -1 from parseIndexId, gives "unknown
     * index".
     */
    private static String indexTypeName(int indexType) {
        switch (indexType) {
        case 0:
            return "VOLUME_INDEX";
        case 1:
            return "DIRECTORY_TREE_INDEX_V1";
        case 2:
            return "FILE_ID_INDEX_SIGNED_ORDER";
        case 3:
            return "DYNAMIC_METADATA_INDEX_SIGNED_ORDER";
        case 4:
            return "USAGE_ACCOUNTING_INDEX";
        case 5:
            return "DIRECTORY_TREE_INDEX_V2";
        case 6:
            return "FILE_ID_INDEX_UNSIGNED_ORDER";
        case 7:
            return "DYNAMIC_METADATA_INDEX_UNSIGNED_ORDER";
        }
        return "unknown index";
    }
}
