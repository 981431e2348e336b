/*
 * Builds a real checkpoint holding one index of three file id entries and runs the dump tool's
 * main on it, capturing what it prints. The output is checked for the header's version, for the
 * listing of every entry, for the block index and for a dump from block 0. A path given without a
 * version argument and a missing path must both throw.
 */
package com.peldavik.metadata.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.checkpoint.CheckpointFiles;
import com.peldavik.db.index.DatabaseConfig;
import com.peldavik.db.index.block.IndexDatabase;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Version;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** readdb on a checkpoint written by the database layer: header, all entries, the block index, bad paths. */
class DatabaseIndexDumpToolTest {

    @TempDir
    Path tmp;

    /**
     * Replaces System.out for the call and restores it in finally, so the throwing calls at the
     * end leave standard output intact; the captured text is returned.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DatabaseIndexDumpTool.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void dumpsHeaderEntriesAndBlockIndex() throws Exception {
        CheckpointFiles files = new CheckpointFiles(tmp.toFile());
        String cp = files.createCheckpointFile("db1", new LogSequenceNumber(1, 7), DBDATAMODEL$CheckpointHeader$Version.V1);
        List<Map.Entry<byte[], byte[]>> entries = new ArrayList<>();
        // Ids 1 to 3, each stored with parent id 100 + id, so file 2 carries 102 and file 3
        // carries 103.
        for (long id = 1; id <= 3; id++) {
            entries.add(new AbstractMap.SimpleEntry<>(FileIdKeys.toKey(id),
                    MRCDATAMODEL$FileIdIndexEntry.newBuilder().addParentId(100 + id).build().toByteArray()));
        }
        // The index file is named 2 inside the checkpoint directory, and that is the number the
        // dump reports for it.
        File index = new File(cp, "2");
        IndexDatabase.write(index, entries.iterator(), DatabaseConfig.DEFAULT);
        files.writeHeader(cp, DBDATAMODEL$CheckpointHeader.newBuilder().setVersion(DBDATAMODEL$CheckpointHeader$Version.V1).build());

        assertTrue(run(cp).contains("version: V1"));
        String all = run(index.getPath(), "V1");
        assertTrue(all.contains("index: 2 (FILE_ID_INDEX_SIGNED_ORDER)"));
        assertTrue(all.contains("file 3") && all.contains("102"));
        String blocks = run(index.getPath(), "V1", "-1");
        assertTrue(blocks.contains("0 file 1 -> ofs=0 file=0"));
        // Splitting on "file " counts the entry lines: a dump starting at block 0 must print as
        // many as the full dump.
        assertEquals(all.split("file ").length, run(index.getPath(), "V1", "0").split("file ").length);
        assertThrows(Exception.class, () -> run(index.getPath()));
        assertThrows(Exception.class, () -> run(new File(tmp.toFile(), "missing").getPath()));
    }
}
