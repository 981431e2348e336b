/*
 * Sets up two devices, each with a volume named "vol" in one shared replica set. The test commits
 * three writes on the first device, reads their log entries back, and feeds them to a
 * ReplicaBacklog for the second. Offered alone, the third entry cannot be applied: applyAll
 * returns false and the entry stays queued. After free(), the first two entries are added and
 * applied in order. The backup then holds value 2 at the second write's LSN, and the backlog is
 * empty.
 */
package com.peldavik.replication;

import com.peldavik.db.replication.ReplicaSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.ReplicaApplier;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.stream.LogIterator;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.db.transaction.TransactionMode;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.replication.config.ReplicationConfigBuilder;
import com.peldavik.replication.database.Volume;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A backup applies the primary's log entries in LSN order; early entries wait, known ones are skipped. */
class ReplicaBacklogTest {
    @TempDir
    Path dir;

    /**
     * Each device gets its own name and its own log and checkpoint directories under the temp dir,
     * keyed by id, so the two devices share no files.
     */
    private DatabaseHandle device(long id) throws Exception {
        DatabaseHandle databases = new DatabaseHandle(new ReplicationConfigBuilder().setName("d" + id)
                .setLogPath(dir.resolve(id + "/log").toString()).setCheckpointPath(dir.resolve(id + "/chkpt").toString())
                .build(), id, new ReplicaRequestFactory("test"), null);
        databases.initialize();
        return databases;
    }

    @Test
    void backupAppliesEntriesInOrder() throws Exception {
        BufferPool.configureForTesting();
        // Device ids 1 and 2 are both members, and the same set is used to create the volume on
        // each device.
        ReplicaSet replicas = new ReplicaSet(Arrays.asList(new DeviceId("1", "test"), new DeviceId("2", "test")), 1);
        Volume primary = device(1).createDatabase("vol", replicas, Collections.singletonList("unsigned"), new DbRecordEntry[0]);
        Volume backup = device(2).createDatabase("vol", replicas, Collections.singletonList("unsigned"), new DbRecordEntry[0]);
        // Three writes to key k in table 0, with values 1 to 3, each in its own committed
        // transaction; the size check below confirms they yield three log entries.
        for (String value : new String[] {"1", "2", "3"}) {
            ReadTransaction tx = primary.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, null);
            tx.put(0, "k".getBytes(), value.getBytes());
            tx.commit();
        }
        List<LogEntry> entries = new ArrayList<>();
        // Reading from LSN (0, 2) is expected to yield exactly these three writes.
        try (LogIterator it = primary.openLogIterator(new LogSequenceNumber(0, 2))) {
            while (it.hasNext()) {
                entries.add(it.nextEntry());
            }
        }
        assertEquals(3, entries.size());

        ReplicaBacklog backlog = new ReplicaBacklog(backup, "log");
        // Only the third entry is offered, so the two before it are missing; applyAll returns
        // false and the entry stays queued.
        backlog.addEntry(entries.get(2));
        assertFalse(backlog.applyAll(backup, new ReplicaApplier()));
        assertEquals(1, backlog.size());

        // After free() the held third entry is no longer applied: the backup ends at 2, not 3.
        backlog.free();
        backlog.addEntry(entries.get(0));
        backlog.addEntry(entries.get(1));
        // With the first two entries in place both apply; the backup's last LSN becomes (0, 3),
        // that of the second write, and key k holds 2.
        assertTrue(backlog.applyAll(backup, new ReplicaApplier()));
        assertArrayEquals("2".getBytes(), backup.getValue(0, null, "k".getBytes()));
        assertEquals(new LogSequenceNumber(0, 3), backup.getLastLsn());
        assertTrue(backlog.isEmpty());
    }
}
