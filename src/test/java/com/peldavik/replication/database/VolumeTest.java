/*
 * Exercises a single-device database through a write-checkpoint-reopen cycle, write conflicts
 * between two isolated read-write transactions, and recovery after the log's last entry is cut
 * short. Every test opens a handle for device 7 over the same temp log and checkpoint paths, so
 * calling open() again rereads what the previous handle left on disk. write() puts one key in
 * table 1 per committed transaction. A null value in write() acts as a delete, as the reads of
 * null afterwards show.
 */
package com.peldavik.replication.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.index.DatabaseConfig;
import com.peldavik.db.index.block.BlockIterator;
import com.peldavik.db.index.block.IndexDatabase;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.db.transaction.TransactionMode;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.config.ReplicationConfig;
import com.peldavik.replication.config.ReplicationConfigBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A device's database is written, checkpointed, reopened from checkpoint and log, and read back. */
class VolumeTest {
    @TempDir
    Path dir;

    /**
     * The buffer pool is configured once for the class, before any handle is opened.
     */
    @BeforeAll
    static void buffers() {
        BufferPool.configureForTesting();
    }

    /**
     * Keys and values are compared as UTF-8 byte arrays.
     */
    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each call builds a new handle on the same paths and initializes it before returning it.
     */
    private DatabaseHandle open() throws Exception {
        ReplicationConfig config = new ReplicationConfigBuilder().setName("test")
                .setLogPath(dir.resolve("log").toString()).setCheckpointPath(dir.resolve("chkpt").toString()).build();
        DatabaseHandle databases = new DatabaseHandle(config, 7, new ReplicaRequestFactory("test"), null);
        databases.initialize();
        return databases;
    }

    /**
     * A null value is passed through as a null put. With checkpoint true, a checkpoint is
     * requested inside the same transaction, before its commit.
     */
    private static void write(Volume volume, String key, String value, boolean checkpoint) {
        ReadTransaction tx = volume.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, null);
        tx.put(1, b(key), value == null ? null : b(value));
        if (checkpoint) {
            tx.requestCheckpoint();
        }
        tx.commit();
    }

    @Test
    void writeCheckpointReopenRead() throws Exception {
        DatabaseHandle databases = open();
        // Two table types are declared; table 0 is seeded with layout = 1 at creation, and the
        // writes below go to table 1.
        Volume volume = databases.createDatabase("vol", new ReplicaSet(Collections.singletonList(new DeviceId("7", "test")), 1),
                java.util.Arrays.asList("unsigned", "unsigned"), new DbRecordEntry[] {new DbRecordEntry(0, b("layout"), b("1"))});
        // Four writes follow: a=1, then b=2 with a checkpoint, then a delete of a, then c=3.
        write(volume, "a", "1", false);
        write(volume, "b", "2", true);
        write(volume, "a", null, false);
        write(volume, "c", "3", false);
        Checkpoint checkpoint = databases.getCheckpoints().getLatestCheckpoint("vol");
        // If the last write has sequence n, the checkpoint sits at n-2, the b write that requested
        // it; the delete and c come after it.
        assertEquals(volume.getLastLsn().getSequenceNo() - 2, checkpoint.getLsn().getSequenceNo());
        databases.shutdown();

        // The checkpoint holds the state at its LSN, in the block files the dump tool reads.
        File index = new File(databases.getCheckpoints().getCheckpointDir("vol", checkpoint.getLsn()), "1");
        // The file named "1" in the checkpoint's directory is opened with the version from the
        // checkpoint header.
        try (BlockIterator it = new IndexDatabase("vol", index.getPath(), "1", checkpoint.getHeader().getVersion(),
                DatabaseConfig.DEFAULT).scan(null, null)) {
            // At the checkpoint a=1 and b=2 are both present, so the scan yields key a first and
            // then b's value 2; the later delete of a is not in it.
            assertArrayEquals(b("a"), it.nextEntry().getKey());
            assertArrayEquals(b("2"), it.nextEntry().getValue());
        }

        // The reopened volume also has the two writes after the checkpoint: a reads null and c
        // reads 3, and its last LSN equals the one before shutdown.
        Volume reopened = open().getVolume("vol");
        assertArrayEquals(b("1"), reopened.getValue(0, null, b("layout")));
        assertNull(reopened.getValue(1, null, b("a")));
        assertArrayEquals(b("2"), reopened.getValue(1, null, b("b")));
        assertArrayEquals(b("3"), reopened.getValue(1, null, b("c")));
        assertEquals(volume.getLastLsn(), reopened.getLastLsn());
        // Replica "7" comes from the replica set the volume was created with.
        assertTrue(reopened.containsReplica("7"));
    }

    @Test
    void concurrentWriteOfSameKeyAborts() throws Exception {
        Volume volume = open().createDatabase("vol", null, Collections.singletonList("unsigned"), new DbRecordEntry[0]);
        ReadTransaction first = volume.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, null);
        ReadTransaction second = volume.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, null);
        // Both transactions write k before either commits; the second reads back its own
        // uncommitted 2.
        first.put(0, b("k"), b("1"));
        second.put(0, b("k"), b("2"));
        assertArrayEquals(b("2"), second.readValue(0, null, b("k")));
        first.commit();
        // The first commit wins; the second aborts on commit, and the stored value stays 1.
        assertThrows(TransactionAbortException.class, second::commit);
        assertArrayEquals(b("1"), volume.getValue(0, null, b("k")));
    }

    @Test
    void concurrentDeleteOfSameKeyAborts() throws Exception {
        Volume volume = open().createDatabase("vol", null, Collections.singletonList("unsigned"), new DbRecordEntry[0]);
        write(volume, "k", "1", false);
        ReadTransaction first = volume.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, null);
        ReadTransaction second = volume.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, null);
        // The first transaction deletes k and the second overwrites it; the first commits, so the
        // second aborts and k stays deleted.
        first.put(1, b("k"), null);
        second.put(1, b("k"), b("2"));
        first.commit();
        assertThrows(TransactionAbortException.class, second::commit);
        assertNull(volume.getValue(1, null, b("k")));
    }

    @Test
    void tornLastLogEntryIsCutOnOpen() throws Exception {
        DatabaseHandle databases = open();
        Volume volume = databases.createDatabase("vol", null, Collections.singletonList("unsigned"), new DbRecordEntry[0]);
        write(volume, "k", "1", false);
        write(volume, "k", "2", false);
        databases.shutdown();
        // The first log segment of vol; cutting its last 3 bytes truncates the entry written last.
        File segment = databases.getLogs().getSegmentFile("vol", databases.getLogs().listSegments("vol").get(0));
        try (RandomAccessFile raf = new RandomAccessFile(segment, "rw")) {
            raf.setLength(raf.length() - 3);
        }
        // On reopen the cut entry is dropped, so k reads 1 from the earlier intact write. A new
        // write appended after it survives another reopen as 3.
        Volume reopened = open().getVolume("vol");
        assertArrayEquals(b("1"), reopened.getValue(1, null, b("k")));
        write(reopened, "k", "3", false);
        assertArrayEquals(b("3"), open().getVolume("vol").getValue(1, null, b("k")));
    }
}
