/*
 * Holds every table in memory and makes each transaction durable before applying it. write() adds
 * the index entries a batch implies, appends the batch as one journal frame, then updates the
 * tables' rows; afterCommit() later hands the same batch to table listeners, the transaction's
 * changes and the change streamer. The constructor builds the tables, wires each secondary index
 * to the table it indexes, replays the journal and registers with the streamer, in that order.
 * lastLsn and the journal stream are shared by open, write and close. lock() and unlock() expose
 * the fair lock that write() needs its caller to hold, and close() takes the same lock.
 */
package com.peldavik.registry.database;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.RPC$ErrorType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * The registry's tables, kept in memory and written to a journal file in the database directory.
 * Each commit appends one frame (length, CRC32, sequence number and the written records, each
 * stored as its table's record type group and prefixed key); opening replays the frames and
 * rewrites the file as one frame. A frame with a bad checksum ends the replay: it is the torn tail
 * of the last write. Transactions lock the whole database, so they run one after the other.
 */
public abstract class TableDatabase implements Database {
    /**
     * Journal file name inside the configured directory; open() writes the compacted copy beside
     * it with a .tmp suffix and renames it over this name.
     */
    private static final String JOURNAL = "registry.db";

    private final DatabaseConfig config;
    private final DatabaseChangeStreamer streamer;
    /**
     * EnumMap keeps tables in handle ordinal order, which fixes the order of getAllTables(), of
     * the compacted frame and of the search in tableFor.
     */
    private final Map<DIRDATAMODEL$TableHandle, Table> tables =
            new EnumMap<>(DIRDATAMODEL$TableHandle.class);
    /**
     * Keyed by the handle of the index's own table, not of the table it indexes.
     */
    private final Map<DIRDATAMODEL$TableHandle, Index> indexes =
            new EnumMap<>(DIRDATAMODEL$TableHandle.class);
    /**
     * Fair, so waiting transactions get the lock in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Volatile so getLastLsn() can read it without the lock; it is assigned in write(), and in
     * open() and readFrame() during construction.
     */
    private volatile LogSequenceNumber lastLsn = LogSequenceNumber.ZERO;
    /**
     * Append stream on the journal file; null without a directory, when opened read-only, or after
     * close(), and write() then skips journaling.
     */
    private FileOutputStream journal;

    protected TableDatabase(DatabaseConfig config, DatabaseChangeStreamer streamer,
            TableDefinition[] definitions) {
        this.config = config;
        this.streamer = streamer;
        // Every table must exist before the index loop below, because an index may name a table
        // that is defined after it.
        for (TableDefinition definition : definitions) {
            tables.put(definition.handle, new Table(this, definition));
        }
        for (Table table : tables.values()) {
            if (table.definition.isIndex()) {
                Table indexed = tables.get(table.definition.indexedTable);
                Index index = new Index(table, indexed);
                indexes.put(table.definition.handle, index);
                // Registering the index on the indexed table is what makes write() compute index
                // entries for that table's records.
                indexed.indexes.add(index);
            }
        }
        // Replay runs only after the tables and indexes exist, since frames are applied straight
        // into table rows. Frames carry index-table records too, so replay restores the indexes
        // without recomputing them.
        if (config != null && config.getDirectory() != null) {
            open(config.getDirectory(), config.isReadOnly());
        }
        if (streamer != null) {
            // Registered last, once the replayed state is in place.
            streamer.setDatabase(this);
        }
    }

    /** The schema version this definition expects. */
    public abstract int getVersion();

    @Override
    public Table getTable(DIRDATAMODEL$TableHandle handle) {
        return tables.get(handle);
    }

    @Override
    public Index getIndex(DIRDATAMODEL$TableHandle handle) {
        return indexes.get(handle);
    }

    @Override
    public Iterable getAllTables() {
        return new ArrayList<>(tables.values());
    }

    public DatabaseConfig getConfig() {
        return config;
    }

    /** Sequence number of the last commit. */
    public LogSequenceNumber getLastLsn() {
        return lastLsn;
    }

    public DatabaseTransaction beginTransaction() {
        return new DatabaseTransaction(this);
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    /**
     * Throws DEVICE_NOT_AVAILABLE once a writable database on disk has been closed, so readers can
     * tell an unavailable database from an empty one.
     */
    public void checkAvailable() throws ErrorResponseException {
        // Example: a writable database with a directory has a null journal after close() and
        // throws here; an in-memory or read-only database never throws here.
        if (config != null && config.getDirectory() != null && journal == null && !config.isReadOnly()) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                    "registry database %s is closed", config.getDirectory());
        }
    }

    /**
     * Writes a transaction while the caller holds the lock: adds the index entries the record
     * writes need, journals the frame and applies it in memory.
     *
     * @return all writes, index entries included
     */
    Map<Table, TreeMap<String, Message>> write(Map<Table, TreeMap<String, Message>> writes) {
        // The LinkedHashMap keeps the caller's table order and appends index batches after it; the
        // frame and the listeners see the batch in that order.
        Map<Table, TreeMap<String, Message>> all = new LinkedHashMap<>(writes);
        for (Map.Entry<Table, TreeMap<String, Message>> e : writes.entrySet()) {
            for (Index index : e.getKey().indexes) {
                TreeMap<String, Message> batch = all.computeIfAbsent(index.table,
                        t -> new TreeMap<>(t.comparator()));
                for (Map.Entry<String, Message> w : e.getValue().entrySet()) {
                    // Passes the key, the record as committed before this transaction (rows are
                    // not yet updated) and the new record, null for a delete, together with the
                    // batch the index fills.
                    index.update(w.getKey(), e.getKey().rows.get(w.getKey()), w.getValue(), batch);
                }
            }
        }
        // A batch with no writes and no index entries neither journals nor advances lastLsn, so it
        // succeeds even on a read-only database.
        if (all.values().stream().allMatch(Map::isEmpty)) {
            return all;
        }
        if (config != null && config.isReadOnly()) {
            throw new IllegalStateException("registry database opened read-only");
        }
        // The new number is stored in lastLsn only after the frame and the rows have been written.
        LogSequenceNumber lsn = lastLsn.next();
        // Journaling comes before the in-memory update: if writing the frame throws, the rows and
        // lastLsn stay unchanged.
        if (journal != null) {
            writeFrame(journal, lsn, all);
        }
        for (Map.Entry<Table, TreeMap<String, Message>> e : all.entrySet()) {
            for (Map.Entry<String, Message> w : e.getValue().entrySet()) {
                // A null value is a deletion, for record batches and index batches alike.
                if (w.getValue() == null) {
                    e.getKey().rows.remove(w.getKey());
                } else {
                    e.getKey().rows.put(w.getKey(), w.getValue());
                }
            }
        }
        lastLsn = lsn;
        return all;
    }

    /** Runs after the lock is released: table listeners, the changes, the change stream. */
    void afterCommit(Map<Table, TreeMap<String, Message>> all, List<Change> changes,
            LogSequenceNumber lsn) {
        // Listeners of index tables are called too; deletions reach no listener because
        // notifyListeners skips null values.
        for (Map.Entry<Table, TreeMap<String, Message>> e : all.entrySet()) {
            for (Map.Entry<String, Message> w : e.getValue().entrySet()) {
                e.getKey().notifyListeners(w.getKey(), w.getValue());
            }
        }
        for (Change change : changes) {
            change.onCommit(lsn);
        }
        if (streamer != null) {
            // The streamer gets the whole batch, index entries included.
            streamer.onCommit(all);
        }
    }

    // ---- journal

    private void open(File directory, boolean readOnly) {
        // Replay reads frames up to the end of the file or the first torn frame; a missing file
        // means an empty database.
        File file = new File(directory, JOURNAL);
        int frames = 0;
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                while (readFrame(in)) {
                    frames++;
                }
            } catch (IOException e) {
                // A frame that passes its checksum but holds a record that does not parse is not
                // treated as torn: parse raises an IOException and construction fails here.
                throw new UncheckedIOException("cannot read registry database " + file, e);
            }
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Registry database %s: %d frame(s) replayed, last change %s",
                file, frames, lastLsn);
        // Read-only opening neither compacts nor opens the journal stream, so the file is left
        // untouched and later non-empty writes throw.
        if (readOnly) {
            return;
        }
        // A new epoch for each opening, and the journal compacted into one frame.
        lastLsn = new LogSequenceNumber(lastLsn.getEpochNo() + 1, lastLsn.getSequenceNo());
        try {
            directory.mkdirs();
            // Writing a temp file and then renaming it means a crash leaves either the old journal
            // or the complete compacted one.
            File tmp = new File(directory, JOURNAL + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                Map<Table, TreeMap<String, Message>> all = new LinkedHashMap<>();
                for (Table table : tables.values()) {
                    // A copy of each table's current rows, index tables included, so the single
                    // frame holds every live record and no deletions.
                    all.put(table, new TreeMap<>(table.rows));
                }
                writeFrame(out, lastLsn, all);
            }
            // With ATOMIC_MOVE, Files.move throws if the file system cannot rename atomically, and
            // construction fails through the catch below.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // Append mode, so each commit's frame lands after the compacted one.
            journal = new FileOutputStream(file, true);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write registry database " + file, e);
        }
    }

    private void writeFrame(FileOutputStream out, LogSequenceNumber lsn,
            Map<Table, TreeMap<String, Message>> writes) {
        try {
            // The payload is built in memory first because the header needs its length and CRC32
            // before any byte reaches the file.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream payload = new DataOutputStream(bytes);
            payload.writeInt(lsn.getEpochNo());
            payload.writeLong(lsn.getSequenceNo());
            // One count for all tables of the batch, so a reader reads entries without table
            // boundaries and finds each table through the type and prefix.
            int count = 0;
            for (TreeMap<String, Message> w : writes.values()) {
                count += w.size();
            }
            payload.writeInt(count);
            for (Map.Entry<Table, TreeMap<String, Message>> e : writes.entrySet()) {
                TableDefinition definition = e.getKey().definition;
                for (Map.Entry<String, Message> w : e.getValue().entrySet()) {
                    // Each entry is the record type group, the key prefixed with its table's
                    // prefix, then the record length and bytes, or -1 for a deletion. A record
                    // that serializes to zero bytes is written with length 0 and stays a put.
                    // writeUTF fails when a stored key's modified UTF-8 form exceeds 65535 bytes.
                    payload.writeInt(definition.type);
                    payload.writeUTF(definition.prefix + w.getKey());
                    if (w.getValue() == null) {
                        payload.writeInt(-1);
                    } else {
                        byte[] value = w.getValue().toByteArray();
                        payload.writeInt(value.length);
                        payload.write(value);
                    }
                }
            }
            payload.flush();
            byte[] frame = bytes.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(frame);
            DataOutputStream header = new DataOutputStream(out);
            header.writeInt(frame.length);
            // Only the low 32 bits fit in the int; readFrame applies the same cast before
            // comparing.
            header.writeInt((int) crc.getValue());
            out.write(frame);
            out.flush();
            // force(false) syncs the file's content to the device before write() updates the rows;
            // file metadata is not forced.
            out.getChannel().force(false);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write registry database", e);
        }
    }

    /** Applies the next frame; false at the end of the file or at a torn frame. */
    private boolean readFrame(DataInputStream in) throws IOException {
        byte[] frame;
        try {
            // An end of file inside the header or the frame body counts as the end of the journal,
            // the case of a partly written last frame.
            int length = in.readInt();
            int checksum = in.readInt();
            // writeFrame never writes a negative length, so one ends the replay like a torn frame.
            if (length < 0) {
                return false;
            }
            frame = new byte[length];
            in.readFully(frame);
            CRC32 crc = new CRC32();
            crc.update(frame);
            if ((int) crc.getValue() != checksum) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Registry database: ignoring a torn last frame");
                return false;
            }
        } catch (EOFException e) {
            return false;
        }
        // Past the checksum, a short or malformed payload is not caught here: the exception
        // propagates and open() fails.
        DataInputStream payload = new DataInputStream(new java.io.ByteArrayInputStream(frame));
        int epoch = payload.readInt();
        long sequence = payload.readLong();
        int count = payload.readInt();
        for (int i = 0; i < count; i++) {
            int type = payload.readInt();
            String storedKey = payload.readUTF();
            int length = payload.readInt();
            byte[] value = null;
            if (length >= 0) {
                value = new byte[length];
                payload.readFully(value);
            }
            // Entries whose type and prefix match no defined table are skipped without stopping
            // the replay.
            Table table = tableFor(type, storedKey);
            if (table == null) {
                continue;
            }
            // Removes the prefix that tableFor matched, leaving the table's own key.
            String key = storedKey.substring(table.definition.prefix.length());
            if (value == null) {
                table.rows.remove(key);
            } else {
                table.rows.put(key, parse(table, value));
            }
        }
        // Each applied frame sets lastLsn, so after replay it holds the number of the last valid
        // frame.
        lastLsn = new LogSequenceNumber(epoch, sequence);
        return true;
    }

    private Table tableFor(int type, String storedKey) {
        // Within a type group the longest matching prefix wins, and on equal length the first
        // table in handle order. Example: tables with prefixes "" and "t/" in the same group and
        // the stored key "t/42": both match, "t/" is longer, so the record goes to that table
        // under key "42".
        Table best = null;
        for (Table table : tables.values()) {
            TableDefinition d = table.definition;
            if (d.type == type && storedKey.startsWith(d.prefix)
                    && (best == null || d.prefix.length() > best.definition.prefix.length())) {
                best = table;
            }
        }
        return best;
    }

    private static Message parse(Table table, byte[] value) throws IOException {
        try {
            // The record type comes from the table definition's prototype, not from the frame.
            return table.definition.prototype.getParserForType().parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            throw new IOException("corrupt record in table " + table.getName(), e);
        }
    }

    /** Closes the journal; later writes stay in memory only. */
    public void close() {
        // Uses the transaction lock, so a frame being written under it finishes before the stream
        // closes.
        lock.lock();
        try {
            if (journal != null) {
                journal.close();
                journal = null;
            }
        } catch (IOException e) {
            // A close failure is only logged; journal keeps its reference in that case because the
            // assignment is skipped.
            Logging.logError(Logging.LEVEL_WARN, this, e);
        } finally {
            lock.unlock();
        }
    }

    Collection<Table> tables() {
        // A live view of the tables, unlike the copy getAllTables() returns.
        return tables.values();
    }
}
