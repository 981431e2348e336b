/*
 * Keeps one replicated database in memory, with each index a concurrent skip list from key to
 * value plus the commit number that last wrote it, so commits can detect conflicting writes. All
 * changes go through write, or applyReplicated on a backup, under the commit lock: an entry is
 * flushed to the log, then applied to the maps, then published to the log listeners and, when
 * subscribed, to the manager. Opening loads the latest checkpoint and then replays the log
 * segments after its LSN. Checkpoints rotate the log segment and hand a copy of the content to the
 * manager's checkpointer. Index 0 also holds named entries whose values are 8-byte version
 * counters.
 */
package com.peldavik.replication.database;

import com.google.common.primitives.Longs;
import com.google.common.primitives.SignedBytes;
import com.google.common.primitives.UnsignedBytes;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.checkpoint.InMemoryCheckpoint;
import com.peldavik.database.rocksdb.ROCKSDB_DATABASE_INFO;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.core.EntryFilter;
import com.peldavik.db.core.IndexField;
import com.peldavik.db.database.Database;
import com.peldavik.db.database.DatabaseListener;
import com.peldavik.db.database.DatabaseState;
import com.peldavik.db.database.DatabaseStructure;
import com.peldavik.db.index.DatabaseConfig;
import com.peldavik.db.index.block.BlockIterator;
import com.peldavik.db.index.block.IndexDatabase;
import com.peldavik.db.index.block.IndexEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.db.log.entry.CreateDatabaseLogEntry;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.entry.LogEntryType;
import com.peldavik.db.log.entry.ReplicaAddLogEntry;
import com.peldavik.db.log.entry.ReplicaChangeLogEntry;
import com.peldavik.db.log.entry.ReplicaRemoveLogEntry;
import com.peldavik.db.log.entry.SetComparatorLogEntry;
import com.peldavik.db.log.entry.TriggerCheckpointEntry;
import com.peldavik.db.log.execution.SerialExecutor;
import com.peldavik.db.log.stream.LogChangeListener;
import com.peldavik.db.log.stream.LogIterator;
import com.peldavik.db.replication.ReplicationTargets;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.db.transaction.TransactionMode;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.SyncFutureResult;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.log.LogEntryIterator;
import com.peldavik.log.batch.BatchCompleter;
import com.peldavik.log.batch.BatchExecutor;
import com.peldavik.log.batch.CheckpointListener;
import com.peldavik.log.batch.LogBatch;
import com.peldavik.log.batch.LogReader;
import com.peldavik.log.batch.LogWriter;
import com.peldavik.log.batch.LsnTracker;
import com.peldavik.metadata.database.DatabaseStatus;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.storage.engine.Store;
import com.peldavik.storage.scan.callback.ScanCallback;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One replicated key/value database of a device. Its content is a set of indexes, each a sorted
 * map from key to value; it is kept in memory and made durable by a log of the committed
 * transactions (see {@link com.peldavik.log.LogStore}) and by checkpoints of the whole content
 * (see {@link com.peldavik.checkpoint.CheckpointFiles}). On open, the latest checkpoint is loaded
 * and the log after it replayed.
 *
 * <p>Transactions run optimistically: they read the current content and collect their writes;
 * the commit writes them to the log and applies them, or aborts if another transaction changed
 * one of the written keys after this one began.
 */
public class Volume implements Database, DatabaseInfo, Store, ROCKSDB_DATABASE_INFO, CheckpointListener {
    /** Comparator name of indexes ordered by unsigned bytes, the default. */
    public static final String UNSIGNED_ORDER = "unsigned";
    /** Comparator name of indexes ordered by signed bytes. */
    public static final String SIGNED_ORDER = "signed";

    /** A stored value and the commit number of the transaction that wrote it. */
    static final class Row {
        /**
         * Never null in rows written by commits, since a null record value removes the key instead
         * of storing a row.
         */
        final byte[] value;
        /**
         * Rows loaded from a checkpoint carry 0, which no start commit number is below, so they
         * never cause an abort.
         */
        final long commitNo;

        Row(byte[] value, long commitNo) {
            this.value = value;
            this.commitNo = commitNo;
        }
    }

    private final String name;
    private final ByteString nameBytes;
    private final DatabaseHandle manager;
    /**
     * Volatile because setDeviceId may change it while commits use it in log entries, redirects
     * and log messages.
     */
    private volatile long deviceId;

    /**
     * Guards the writer, the completer, LSN assignment and the commit conflict check; it is
     * reentrant, which writeEntry and commit with a checkpoint rely on when they call methods that
     * lock it again.
     */
    private final ReentrantLock commitLock = new ReentrantLock();
    /**
     * Index maps are created lazily by index(), and each one's ordering is fixed by the comparator
     * name its id had at creation time.
     */
    private final Map<Integer, ConcurrentSkipListMap<byte[], Row>> indexes = new ConcurrentHashMap<>();
    /** The commit number of the last removal of each removed key, per index. */
    private final Map<Integer, ConcurrentSkipListMap<byte[], Long>> removedCommitNos = new ConcurrentHashMap<>();
    /**
     * Maps an index id to a comparator name; an id with no name is treated as unsigned order.
     */
    private final SortedMap<Integer, String> comparators = new ConcurrentSkipListMap<>();
    /**
     * Counts applied record batches, starting at zero in each instance; one number covers all
     * records of a batch, and entries without records leave it unchanged.
     */
    private volatile long commitNo;

    /**
     * LSN of the last applied entry; write gives each new entry lastLsn.next(), so LSNs advance
     * one step per entry.
     */
    private volatile LogSequenceNumber lastLsn = LogSequenceNumber.ZERO;
    /**
     * When this equals lastLsn, checkpoint() has nothing new to write and returns.
     */
    private volatile LogSequenceNumber lastCheckpointLsn = LogSequenceNumber.ZERO;
    /**
     * The last source LSN seen in an applied entry or a loaded checkpoint header; it is handed on
     * to the next checkpoint.
     */
    private volatile LogSequenceNumber sourceLsn;
    private volatile ReplicaSet replicaSet;
    /**
     * Moves to OPENING and READY on open, to READY on create, to CLOSED on close and back to
     * NOT_EXISTING on a delete entry; checkReady lets commits run only in READY.
     */
    private volatile DatabaseStatus status = DatabaseStatus.NOT_EXISTING;
    private volatile boolean subscribed;
    /** Checkpoints are always written in the current format; the flag is only recorded. */
    private volatile boolean upgradeEnabled;

    /**
     * Replaced on every openWriter call and only used under the commit lock.
     */
    private LogWriter writer;
    private final BatchExecutor batchExecutor = new BatchExecutor();
    private final LsnTracker lsnTracker = new LsnTracker(null);
    private BatchCompleter completer;
    /**
     * A serial executor named after the database on top of the manager's executor; close shuts it
     * down.
     */
    private final SerialExecutor executor;
    /**
     * Copy-on-write lists let publish and onBatchError iterate while listeners are added or
     * removed on other threads.
     */
    private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<>();
    private final List<LogChangeListener> logListeners = new CopyOnWriteArrayList<>();

    public Volume(DatabaseHandle manager, String name) {
        this.manager = manager;
        this.name = name;
        this.nameBytes = ByteString.copyFromUtf8(name);
        this.deviceId = manager.getDeviceId();
        this.executor = new SerialExecutor(name, manager.getExecutor());
        // Registers this volume as the batch executor's checkpoint listener, so onBatchReady and
        // onBatchError are called for its batches.
        batchExecutor.addListener(this);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Creates the database with its first log entry, which holds the initial records. */
    public void create(ReplicaSet replicaSet, List<String> comparatorNames, List<DbRecordEntry> records)
            throws ErrorResponseException {
        commitLock.lock();
        try {
            // The first segment starts at the first LSN, which is also the LSN write assigns here,
            // because a fresh volume's lastLsn is ZERO.
            openWriter(LogSequenceNumber.ZERO.next());
            CreateDatabaseLogEntry entry =
                    new CreateDatabaseLogEntry(name, deviceId, replicaSet, comparatorNames, records);
            write(entry, false, null);
            // Status becomes READY only after the create entry is durable and applied; a failed
            // write leaves the database not ready.
            status = DatabaseStatus.READY;
        } finally {
            commitLock.unlock();
        }
    }

    /** Loads the latest checkpoint and replays the log after it. */
    public void open() throws ErrorResponseException {
        commitLock.lock();
        try {
            // OPENING makes checkReady reject commits during the load; the commit lock also keeps
            // other lock holders out until the writer exists.
            status = DatabaseStatus.OPENING;
            loadCheckpoint(manager.getCheckpoints().getLatestCheckpoint(name));
            replay();
            // The new segment starts right after the last replayed entry, so appended entries
            // never share a file with replayed ones.
            openWriter(lastLsn.next());
            status = DatabaseStatus.READY;
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Opened database %s at LSN %s", deviceId, name, lastLsn);
        } finally {
            commitLock.unlock();
        }
    }

    private void loadCheckpoint(Checkpoint checkpoint) throws ErrorResponseException {
        // With no checkpoint, lastLsn stays ZERO and replay starts from the first LSN.
        if (checkpoint == Checkpoint.EMPTY) {
            return;
        }
        File dir = manager.getCheckpoints().getCheckpointDir(name, checkpoint.getLsn());
        DBDATAMODEL$CheckpointHeader header = checkpoint.getHeader();
        try {
            // Comparator names are stored before index(i) creates each map, because a map's
            // ordering is fixed when it is created.
            for (int i = 0; i < header.getComparatorCount(); i++) {
                comparators.put(i, header.getComparator(i));
                index(i);
            }
            // Each subdirectory is one index, named by its decimal id; a name that is not a number
            // fails the load with IO_ERROR through the RuntimeException catch below.
            File[] indexDirs = dir.listFiles(File::isDirectory);
            for (File indexDir : indexDirs == null ? new File[0] : indexDirs) {
                int indexId = Integer.parseInt(indexDir.getName());
                ConcurrentSkipListMap<byte[], Row> rows = index(indexId);
                IndexDatabase db = new IndexDatabase(name, indexDir.getPath(), indexDir.getName(),
                        header.getVersion(), DatabaseConfig.DEFAULT);
                try (BlockIterator it = db.scan(null, null)) {
                    while (it.hasNext()) {
                        IndexEntry e = it.nextEntry();
                        // Loaded rows get commit number 0.
                        rows.put(e.getKey(), new Row(e.getValue(), 0));
                    }
                }
            }
            // The replica set file is optional; without it the replica set keeps its earlier
            // value, which the log replay may still set.
            File replicaSetFile = new File(dir, ".replica-set");
            if (replicaSetFile.exists()) {
                replicaSet = new ReplicaSet(com.peldavik.proto.DBDATAMODEL$ReplicaSet.parseFrom(
                        java.nio.file.Files.readAllBytes(replicaSetFile.toPath())), manager.getSink());
            }
        } catch (IOException | RuntimeException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
        if (header.hasLastSourceLsn()) {
            sourceLsn = new LogSequenceNumber(header.getLastSourceLsn());
        }
        // Both LSNs become the checkpoint LSN, so replay starts after it and checkpoint() writes
        // nothing until a new entry is applied.
        lastLsn = checkpoint.getLsn();
        lastCheckpointLsn = checkpoint.getLsn();
        manager.getCheckpoints().setMaterialized(name, lastLsn);
    }

    /** Applies the logged entries after the loaded state; a torn last entry is cut off. */
    private void replay() throws ErrorResponseException {
        // A segment named before lastLsn.next() may still hold entries the checkpoint already
        // covers. With a checkpoint at 50 and a segment holding 41 to 60, entries 41 to 50 are
        // skipped and 51 to 60 applied.
        Iterator<LogSequenceNumber> segments = manager.getLogs().lsnIterator(name, lastLsn.next());
        while (segments.hasNext()) {
            File file = manager.getLogs().getSegmentFile(name, segments.next());
            LogReader reader = new LogReader(file.getPath(), name, manager.getSink());
            try {
                while (reader.hasNext()) {
                    LogEntry entry;
                    try {
                        entry = reader.next();
                    } catch (Exception e) {
                        // An entry that cannot be read ends this segment: the file is cut at that
                        // entry's offset, which drops it and all later entries of the segment, and
                        // replay goes on with the next segment.
                        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Cutting log %s of database %s at offset %d: %s",
                                deviceId, file, name, reader.getOffset(), e);
                        LogWriter.create(file, null).truncate(reader.getOffset());
                        break;
                    }
                    try {
                        if (entry.getLsn().compareTo(lastLsn) > 0) {
                            applyEntry(entry);
                        }
                    } finally {
                        // Each read entry is freed whether or not it was applied and even if
                        // applying throws.
                        entry.free();
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void openWriter(LogSequenceNumber firstLsn) throws ErrorResponseException {
        File dir = manager.getLogs().getDirectory(name);
        // The log directory is created on demand; an existing directory is left as it is.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "could not create log directory %s", dir);
        }
        if (writer != null) {
            // The previous segment is closed before the writer is replaced, so only one segment is
            // open for writing.
            writer.close();
        }
        writer = LogWriter.create(manager.getLogs().getSegmentFile(name, firstLsn), null);
        // A new completer is built for each writer, while the batch executor and the LSN tracker
        // are shared across segments.
        completer = new BatchCompleter(name, writer, batchExecutor, lsnTracker, manager.getTransport());
    }

    /** Closes the log; the database must be opened again before it is used. */
    public void close() {
        commitLock.lock();
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            // Closing also stops the serial executor, so reopening the database does not make it
            // usable again.
            executor.shutdown();
            status = DatabaseStatus.CLOSED;
        } finally {
            commitLock.unlock();
        }
    }

    // ---------------------------------------------------------------- identity and state

    @Override
    public String getName() {
        return name;
    }

    public ByteString getNameBytes() {
        return nameBytes;
    }

    @Override
    public String getIdentifier() {
        return name;
    }

    @Override
    public DatabaseStatus getStatus() {
        return status;
    }

    @Override
    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public void setUpgradeEnabled(boolean enabled) {
        this.upgradeEnabled = enabled;
    }

    @Override
    public SerialExecutor getExecutor() {
        return executor;
    }

    /**
     * All four LSN getters return lastLsn, since write applies each entry as soon as its flush
     * completes.
     */
    @Override
    public LogSequenceNumber getLatestLsn() {
        return lastLsn;
    }

    @Override
    public LogSequenceNumber getLastLsn() {
        return lastLsn;
    }

    @Override
    public LogSequenceNumber getLastAppliedLsn() {
        return lastLsn;
    }

    @Override
    public LogSequenceNumber getTargetLsn() {
        return lastLsn;
    }

    @Override
    public List<DatabaseListener> getListeners() {
        return listeners;
    }

    @Override
    public boolean isReady() {
        return status == DatabaseStatus.READY;
    }

    /**
     * Anything but READY, whether opening, closed or not existing, is reported as BUSY.
     */
    private void checkReady() throws ErrorResponseException {
        if (status != DatabaseStatus.READY) {
            throw new ErrorResponseException(DatabaseInfo.BUSY);
        }
    }

    @Override
    public void start() throws ErrorResponseException {
        // Only a closed database is rejected here; one that is still opening passes and is then
        // stopped by checkReady.
        if (status == DatabaseStatus.CLOSED) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "database %s is closed", name);
        }
    }

    @Override
    public void stop() {
        close();
    }

    /**
     * This replica holds the primary role as long as its device is a member of the replica set (or
     * the database is unreplicated); otherwise requests are redirected to the first member.
     */
    public void ensurePrimary() throws ErrorResponseException {
        checkReady();
        ReplicaSet rs = replicaSet;
        // A null or empty replica set counts as unreplicated, so this device serves the request.
        if (rs != null && rs.size() > 0 && !rs.containsReplica(deviceId)) {
            // The redirect names the address of the first member of the replica set.
            RPC$RPCHeader$ErrorResponse redirect = new ErrorResponseException(RPC$ErrorType.REDIRECT,
                    "database %s is not hosted on d:%d", name, deviceId).getErrorResponse().toBuilder()
                    .setRedirectTarget(rs.getMembers().get(0).getAddress()).build();
            throw new ErrorResponseException(redirect);
        }
    }

    /** Waits up to timeoutMs for the database to become ready and primary. */
    public void waitForPrimary(long timeoutMs) throws ErrorResponseException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                ensurePrimary();
                return;
            } catch (ErrorResponseException e) {
                // A redirect cannot clear by waiting, so it is thrown at once; BUSY is retried
                // every 10 ms until the deadline. A timeout of 0 checks once and then throws.
                if (e.getErrorType() == RPC$ErrorType.REDIRECT || System.currentTimeMillis() >= end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the retry error is thrown, so callers
                // further up still see the interrupt.
                Thread.currentThread().interrupt();
                throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "interrupted");
            }
        }
    }

    /** Ends the catch up of a replica; this replica serves from its own log, so it is ready. */
    public void finishCatchUp() throws ErrorResponseException {
        checkReady();
    }

    @Override
    public void forceLeaseReturn(boolean force) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Lease return for database %s requested; it holds no lease of its own",
                deviceId, name);
    }

    @Override
    public ReplicaSet getReplicaSet(boolean mutable) {
        // The flag is not used; every caller gets the same shared instance.
        return replicaSet;
    }

    public boolean containsReplica(String deviceUuid) {
        ReplicaSet rs = replicaSet;
        return rs != null && rs.containsReplica(deviceUuid);
    }

    /** Adds the device to the replica set; a member is not added again. */
    public void addReplica(String deviceUuid, boolean wait) throws ErrorResponseException {
        commitLock.lock();
        try {
            if (containsReplica(deviceUuid)) {
                return;
            }
            // Members are copied so the current set stays unchanged until the log entry is
            // applied; applyEntry installs the new set. Version 3 with two members becomes version
            // 4 with three; with no set, the new one gets version 1. The wait flag is not used.
            List<DeviceId> members = new ArrayList<>(replicaSet == null
                    ? Collections.<DeviceId>emptyList() : replicaSet.getMembers());
            members.add(manager.getSink().createRequest(deviceUuid));
            ReplicaSet next = new ReplicaSet(members, replicaSet == null ? 1 : replicaSet.getVersion() + 1);
            write(new ReplicaAddLogEntry(name, deviceId, next, deviceUuid), false, null);
        } finally {
            commitLock.unlock();
        }
    }

    /** Removes the device from the replica set; a non-member is ignored. */
    public void removeReplica(String deviceUuid, boolean wait) throws ErrorResponseException {
        commitLock.lock();
        try {
            if (!containsReplica(deviceUuid)) {
                return;
            }
            List<DeviceId> members = new ArrayList<>(replicaSet.getMembers());
            // Removes the member equal to the DeviceId made from the uuid; replicaSet cannot be
            // null here, because containsReplica returned true.
            members.remove(manager.getSink().createRequest(deviceUuid));
            ReplicaSet next = new ReplicaSet(members, replicaSet.getVersion() + 1);
            write(new ReplicaRemoveLogEntry(name, deviceId, next, deviceUuid), false, null);
        } finally {
            commitLock.unlock();
        }
    }

    // ---------------------------------------------------------------- reads

    private ConcurrentSkipListMap<byte[], Row> index(int indexId) {
        // Creates the index map on first use, ordered by the comparator the index has at that
        // moment.
        return indexes.computeIfAbsent(indexId, id -> new ConcurrentSkipListMap<>(comparator(id)));
    }

    private Comparator<byte[]> comparator(int indexId) {
        // Any name other than "signed", including none, gives unsigned lexicographic order.
        return SIGNED_ORDER.equals(comparators.get(indexId))
                ? SignedBytes.lexicographicalComparator() : UnsignedBytes.lexicographicalComparator();
    }

    /** The value stored under the key, or null. The LSN is not used: reads see the latest state. */
    public byte[] getValue(int indexId, LogSequenceNumber lsn, byte[] key) {
        // A lookup in an index that was never created returns null without creating it.
        ConcurrentSkipListMap<byte[], Row> rows = indexes.get(indexId);
        Row row = rows == null ? null : rows.get(key);
        return row == null ? null : row.value;
    }

    /** The value parsed as the default instance's type, or null. */
    public <M extends Message> M getMessage(int indexId, LogSequenceNumber lsn, byte[] key, M defaultInstance) {
        return parse(getValue(indexId, lsn, key), defaultInstance);
    }

    @Override
    public Message get(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance) {
        return getMessage(indexId, lsn, key, defaultInstance);
    }

    /**
     * Used by the commit conflict check: it returns the commit number of the live row, else that
     * of the key's last removal, else 0 for a key never written in this instance.
     */
    long getCommitNo(int indexId, byte[] key) {
        ConcurrentSkipListMap<byte[], Row> rows = indexes.get(indexId);
        Row row = rows == null ? null : rows.get(key);
        if (row != null) {
            return row.commitNo;
        }
        ConcurrentSkipListMap<byte[], Long> removed = removedCommitNos.get(indexId);
        Long removedNo = removed == null ? null : removed.get(key);
        return removedNo == null ? 0 : removedNo;
    }

    public long getCommitNo() {
        return commitNo;
    }

    @SuppressWarnings("unchecked")
    public static <M extends Message> M parse(byte[] value, M defaultInstance) {
        // A missing value stays null, while a value that does not parse is reported as an
        // IllegalStateException naming the message type.
        if (value == null) {
            return null;
        }
        try {
            return (M) defaultInstance.getParserForType().parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException("corrupt " + defaultInstance.getDescriptorForType().getName()
                    + " value: " + e.getMessage(), e);
        }
    }

    /**
     * The rows between from and to (null: open end) in ascending or descending order. With a prefix,
     * only keys starting with it are returned.
     */
    DirectoryTreeIterator rows(int indexId, byte[] from, boolean includeFrom, byte[] to, boolean includeTo,
            boolean ascending, byte[] prefix, Message defaultInstance, boolean keyOnly, ScanCallback callback) {
        // Unlike the point lookups, a scan creates the index if it does not exist and then
        // iterates the empty map.
        ConcurrentSkipListMap<byte[], Row> all = index(indexId);
        NavigableMap<byte[], Row> rows = all;
        if (from != null && to != null) {
            // A lower bound above the upper bound gives an empty map, where subMap would throw
            // IllegalArgumentException.
            rows = all.comparator().compare(from, to) > 0 ? new TreeMap<>(all.comparator())
                    : all.subMap(from, includeFrom, to, includeTo);
        } else if (from != null) {
            rows = rows.tailMap(from, includeFrom);
        } else if (to != null) {
            rows = rows.headMap(to, includeTo);
        }
        if (!ascending) {
            rows = rows.descendingMap();
        }
        Iterator<Map.Entry<byte[], Row>> it = rows.entrySet().iterator();
        return new DirectoryTreeIterator(new Iterator<DirectoryTreeRow>() {
            // The first matching row is looked up when the iterator is built, so hasNext is a
            // plain null check.
            Map.Entry<byte[], Row> next = advance();

            private Map.Entry<byte[], Row> advance() {
                while (it.hasNext()) {
                    Map.Entry<byte[], Row> e = it.next();
                    if (prefix == null || startsWith(e.getKey(), prefix)) {
                        return e;
                    }
                    // Keys with a common prefix are contiguous in sorted order and an ascending
                    // scan starts at the prefix, so the first key without it ends the scan; a
                    // descending scan may start above the block and skips keys until it reaches
                    // it.
                    if (ascending) {
                        return null;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public DirectoryTreeRow next() {
                if (next == null) {
                    throw new java.util.NoSuchElementException();
                }
                // keyOnly rows carry no value; the callback sees each row after the next one has
                // been looked up.
                DirectoryTreeRow row = new DirectoryTreeRow(next.getKey(), keyOnly ? null : next.getValue().value,
                        defaultInstance, keyOnly);
                next = advance();
                if (callback != null) {
                    callback.onRow(row);
                }
                return row;
            }
        });
    }

    private static boolean startsWith(byte[] key, byte[] prefix) {
        if (key.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (key[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Iterates an index, ascending from fromKey (or descending towards it) up to toKey; with
     * exclusive bounds unless the flags say otherwise. The callback sees each row.
     */
    public DirectoryTreeIterator iterate(int indexId, LogSequenceNumber lsn, byte[] fromKey, boolean includeFrom,
            byte[] toKey, boolean includeTo, boolean ascending, Message defaultInstance, ScanCallback callback) {
        return rows(indexId, fromKey, includeFrom, toKey, includeTo, ascending, null, defaultInstance, false, callback);
    }

    /** Iterates the keys that start with prefix and lie before toKey (null: no bound), ascending or descending. */
    public DirectoryTreeIterator iterate(int indexId, LogSequenceNumber lsn, byte[] prefix, byte[] toKey,
            boolean ascending, Message defaultInstance, ScanCallback callback) {
        // An explicit toKey wins. For an unsigned index, prefixEnd bounds the range at the first
        // key past the prefix block; signed indexes and a null prefix keep toKey, which may be
        // null.
        byte[] to = toKey != null || prefix == null || SIGNED_ORDER.equals(comparators.get(indexId))
                ? toKey : prefixEnd(prefix);
        return rows(indexId, prefix, true, to, false, ascending, prefix, defaultInstance, false, callback);
    }

    /** In unsigned byte order, the first key after all keys that start with prefix, or null if there is none. */
    private static byte[] prefixEnd(byte[] prefix) {
        // Drops trailing 0xff bytes and raises the last other byte: {0x01, 0xff} gives {0x02}. A
        // prefix of only 0xff bytes has no such key, so the range stays open.
        byte[] end = prefix.clone();
        for (int i = end.length - 1; i >= 0; i--) {
            if (end[i] != (byte) 0xff) {
                end[i]++;
                return java.util.Arrays.copyOf(end, i + 1);
            }
        }
        return null;
    }

    @Override
    public Cursor scan(int indexId, LogSequenceNumber lsn, byte[] from, boolean includeFrom, byte[] to,
            boolean includeTo, boolean ascending, Message defaultInstance, ScanCallback callback) {
        return rows(indexId, from, includeFrom, to, includeTo, ascending, null, defaultInstance, false, callback);
    }

    @Override
    public Cursor scanKeys(int indexId, LogSequenceNumber lsn, byte[] prefix, boolean includePrefix, byte[] to,
            boolean includeTo, boolean ascending) {
        // The prefix serves as both the lower bound and the filter, and rows come without values
        // and with no callback.
        return rows(indexId, prefix, includePrefix, to, includeTo, ascending, prefix, null, true, null);
    }

    @Override
    public Cursor scanRange(int indexId, LogSequenceNumber lsn, byte[] from, byte[] to, boolean forward,
            Message defaultInstance, ScanCallback callback) {
        return rows(indexId, from, true, to, false, forward, null, defaultInstance, false, callback);
    }

    @Override
    public IndexEntry getEntry(int entryIndex) {
        // Walks index 0 in key order to the given position, so the cost grows with the position; a
        // position past the end, or a negative one, gives null.
        Iterator<Map.Entry<byte[], Row>> it = index(0).entrySet().iterator();
        for (int i = 0; it.hasNext(); i++) {
            Map.Entry<byte[], Row> e = it.next();
            if (i == entryIndex) {
                return new IndexEntry(e.getKey(), e.getValue().value);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- transactions and writes

    /** Begins a transaction; the handler, if any, gets the commit LSN or the commit error. */
    public ReadTransaction beginTransaction(TransactionMode mode, ResultHandler handler) {
        return new ReadTransaction(this, mode, handler);
    }

    /**
     * Writes the transaction's records as one log entry and applies them. With a checkpoint
     * requested, returns once the checkpoint at the commit's LSN is written.
     *
     * @throws TransactionAbortException if a written key was changed after the transaction began
     */
    public LogSequenceNumber commit(List<DbRecordEntry> records, long startCommitNo, LogSequenceNumber source,
            boolean checkpoint) throws ErrorResponseException {
        SyncFutureResult flush = checkpoint ? new SyncFutureResult() : null;
        JournalEntry entry;
        commitLock.lock();
        try {
            checkReady();
            for (DbRecordEntry r : records) {
                // A key written or removed after the transaction began has a commit number above
                // its start number. With a start of 7 and another commit writing the key as 8, 8 >
                // 7 aborts. The check and the write share the lock, so no commit can slip in
                // between.
                if (getCommitNo(r.getIndexId(), r.getKey()) > startCommitNo) {
                    throw new TransactionAbortException("key of index " + r.getIndexId() + " of database " + name
                            + " was changed by a concurrent transaction");
                }
            }
            entry = checkpoint ? new TriggerCheckpointEntry(name, deviceId, records, flush)
                    : new JournalEntry(name, deviceId, records, false);
            if (source != null) {
                entry.setSourceLsn(source);
            }
            write(entry, checkpoint, null);
            if (checkpoint) {
                // The state is copied after the write, so the checkpoint includes this commit, and
                // the log is then rotated so the next entry starts a new segment.
                entry.setState(getDatabaseState());
                rotateLog();
                lastCheckpointLsn = entry.getLsn();
                InMemoryCheckpoint cp = manager.getCheckpointer().createInMemoryCheckpoint(entry);
                // When the checkpointer returns no in-memory checkpoint, the flush result is
                // completed at once, so the wait below returns.
                if (cp == null) {
                    flush.setValue(null);
                } else {
                    manager.getCheckpointer().enqueueInMemoryCheckpoint(cp, new FlushCallback(flush));
                }
            }
        } finally {
            commitLock.unlock();
        }
        // The wait for the checkpoint happens after the lock is released, so other commits can go
        // on while it is written.
        if (flush != null) {
            awaitFlush(flush);
        }
        return entry.getLsn();
    }

    /** Completes the flush result of a checkpoint-triggering commit when its checkpoint is done. */
    private static final class FlushCallback extends Callback<Object, RPC$RPCHeader$ErrorResponse> {
        final SyncFutureResult flush;

        FlushCallback(SyncFutureResult flush) {
            this.flush = flush;
        }

        @Override
        public void onSuccess(Object result) {
            flush.setValue(null);
        }

        @Override
        public void onFailure(RPC$RPCHeader$ErrorResponse error) {
            flush.setError(error);
        }
    }

    private static void awaitFlush(SyncFutureResult flush) throws ErrorResponseException {
        try {
            // getError can be interrupted, and a null error means the flush succeeded.
            RPC$RPCHeader$ErrorResponse error = flush.getError();
            if (error != null) {
                throw new ErrorResponseException(error);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "interrupted");
        }
    }

    /**
     * Assigns the next LSN to the entry, writes it to the log (and to the backups of the replica
     * set), applies it and tells the log listeners. Runs under the commit lock.
     */
    private void write(LogEntry entry, boolean triggerCheckpoint, ReplicationTargets targets)
            throws ErrorResponseException {
        // lastLsn only moves forward in applyEntry, so if the flush fails, nothing is applied and
        // the next entry is given the same LSN.
        entry.setLsn(lastLsn.next());
        SyncFutureResult result = new SyncFutureResult();
        // The entry is applied only after its flush succeeds and published only after it is
        // applied, so listeners never see a change that is not in the maps. The batch is freed on
        // every path.
        LogBatch batch = completer.write(entry, triggerCheckpoint, targets, result);
        try {
            awaitFlush(result);
            applyEntry(entry);
            publish(entry);
        } finally {
            batch.free();
        }
    }

    /** Writes and applies an entry a primary sent to this backup replica. */
    public void applyReplicated(LogEntry entry) throws ErrorResponseException {
        commitLock.lock();
        try {
            SyncFutureResult result = new SyncFutureResult();
            // The entry keeps the LSN it already carries, since this path does not assign one.
            LogBatch batch = completer.write(entry, false, null, result);
            try {
                awaitFlush(result);
                applyEntry(entry);
                publish(entry);
            } finally {
                batch.free();
            }
        } finally {
            commitLock.unlock();
        }
    }

    /** Applies a logged entry to the content. */
    private void applyEntry(LogEntry entry) {
        switch (entry.getType()) {
            case UPDATE:
                // Only UPDATE and DB_CREATE carry records, and each such batch uses one commit
                // number.
                applyRecords(((JournalEntry) entry).getBatch().getRecords());
                break;
            case DB_CREATE:
                CreateDatabaseLogEntry create = (CreateDatabaseLogEntry) entry;
                for (int i = 0; i < create.getComparators().size(); i++) {
                    comparators.put(i, create.getComparators().get(i));
                    index(i);
                }
                replicaSet = create.getReplicaSet();
                applyRecords(create.getBatch().getRecords());
                break;
            case REPLICA_ADD:
            case REPLICA_REMOVE:
                replicaSet = ((ReplicaChangeLogEntry) entry).getReplicaSet();
                break;
            case SET_COMPARATOR:
                SetComparatorLogEntry set = (SetComparatorLogEntry) entry;
                comparators.put(set.getIndexId(), set.getComparator());
                // A skip list's order is fixed when it is built, so a comparator change copies the
                // rows into a new map ordered by the new comparator.
                ConcurrentSkipListMap<byte[], Row> reordered = new ConcurrentSkipListMap<>(comparator(set.getIndexId()));
                reordered.putAll(index(set.getIndexId()));
                indexes.put(set.getIndexId(), reordered);
                break;
            case DB_DELETE:
                // A delete entry only changes the status; the content stays in memory.
                status = DatabaseStatus.NOT_EXISTING;
                break;
            case EPOCH_CHANGE:
            default:
                break;
        }
        if (entry.getSourceLsn() != null) {
            sourceLsn = entry.getSourceLsn();
        }
        // Every entry type advances lastLsn, including the ones that change nothing.
        lastLsn = entry.getLsn();
    }

    private void applyRecords(List<DbRecordEntry> records) {
        // All records of the batch share this number. With commitNo at 7, a batch writing two keys
        // gives both the number 8.
        long no = ++commitNo;
        for (DbRecordEntry r : records) {
            if (r.getValue() == null) {
                index(r.getIndexId()).remove(r.getKey());
                // The removal number keeps the key visible to conflict checks after its row is
                // gone. That map is only used for equality lookups, so unsigned order serves any
                // index.
                removedCommitNos.computeIfAbsent(r.getIndexId(),
                        id -> new ConcurrentSkipListMap<>(UnsignedBytes.lexicographicalComparator())).put(r.getKey(), no);
            } else {
                index(r.getIndexId()).put(r.getKey(), new Row(r.getValue(), no));
                // A new value clears the key's removal record, so the live row's number is the one
                // checks see.
                ConcurrentSkipListMap<byte[], Long> removed = removedCommitNos.get(r.getIndexId());
                if (removed != null) {
                    removed.remove(r.getKey());
                }
            }
        }
    }

    private void publish(LogEntry entry) {
        // No batch is built when there is no listener and no subscription. Replay calls applyEntry
        // directly and never publishes.
        if (logListeners.isEmpty() && !subscribed) {
            return;
        }
        LogChangeBatch batch = new LogChangeBatch(name, Collections.singletonList(entry));
        // Listeners run on the committing thread while it holds the commit lock.
        for (LogChangeListener listener : logListeners) {
            listener.onChanges(batch);
        }
        if (subscribed) {
            manager.publish(batch);
        }
    }

    public void addLogBatchListener(LogChangeListener listener) {
        logListeners.add(listener);
    }

    public void removeLogBatchListener(LogChangeListener listener) {
        logListeners.remove(listener);
    }

    /** Iterates the log from start (inclusive) on. */
    public LogIterator openLogIterator(LogSequenceNumber start) {
        return new LogIterator(manager.getLogs(), name, start);
    }

    @Override
    public void apply(Collection<? extends IndexField> fields) {
        List<DbRecordEntry> records = new ArrayList<>();
        for (IndexField f : fields) {
            records.add(new DbRecordEntry(f.getIndexId(), f.getKey(), f.getValue()));
        }
        try {
            // A start number of Long.MAX_VALUE makes the conflict check always pass, and a commit
            // error becomes an IllegalStateException.
            commit(records, Long.MAX_VALUE, null, false);
        } catch (ErrorResponseException e) {
            throw new IllegalStateException("could not apply fields to database " + name + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- named entries of index 0

    private static byte[] entryKey(String entryName) {
        return entryName.getBytes(StandardCharsets.UTF_8);
    }

    private long entryVersion(String entryName) {
        byte[] value = getValue(0, null, entryKey(entryName));
        // The value is read as a big-endian long from its first 8 bytes; an absent entry has
        // version 0.
        return value == null ? 0 : Longs.fromByteArray(value);
    }

    private void writeEntry(String entryName, long expectedVersion, boolean remove, Callback callback) {
        try {
            // The lock is held across the version check and the commit (the reentrant lock lets
            // commit take it again), so no other write can change the version in between.
            commitLock.lock();
            try {
                long version = entryVersion(entryName);
                // A negative expected version skips the check. With the entry at version 3, an
                // expected 3 stores 4 and the callback gets 4, while an expected 2 fails with
                // CONCURRENT_MODIFICATION.
                if (expectedVersion >= 0 && expectedVersion != version) {
                    throw new ErrorResponseException(RPC$ErrorType.CONCURRENT_MODIFICATION,
                            "entry %s has version %d, not %d", entryName, version, expectedVersion);
                }
                byte[] value = remove ? null : Longs.toByteArray(version + 1);
                commit(Collections.singletonList(new DbRecordEntry(0, entryKey(entryName), value)),
                        Long.MAX_VALUE, null, false);
                // A removal reports the version it removed; a put reports the new version. The
                // callback runs while the lock is still held.
                callback.onSuccess(remove ? version : version + 1);
            } finally {
                commitLock.unlock();
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }

    @Override
    public void putEntry(String entryName, boolean sync, long expectedVersion, Callback callback) {
        writeEntry(entryName, expectedVersion, false, callback);
    }

    @Override
    public void removeEntry(String entryName, boolean sync, long expectedVersion, Callback callback) {
        writeEntry(entryName, expectedVersion, true, callback);
    }

    @Override
    public void lookupEntry(String entryName, Callback callback) {
        long version = entryVersion(entryName);
        // Version 0, meaning absent, is reported as null; the read takes no lock.
        callback.onSuccess(version == 0 ? null : version);
    }

    @Override
    public void deleteEntry(String entryName, Callback callback) {
        // Expected version -1 removes the entry whatever its version.
        writeEntry(entryName, -1, true, callback);
    }

    @Override
    public void scan(LogSequenceNumber last, EntryFilter filter) throws ErrorResponseException {
        // Starts after last, or at the first LSN when last is null.
        LogSequenceNumber start = last == null ? LogSequenceNumber.ZERO.next() : last.next();
        try (LogEntryIterator it = openLogIterator(start)) {
            int seqnoDelta = 0;
            for (LogEntry entry : it) {
                try {
                    if (entry.getType() != LogEntryType.UPDATE) {
                        continue;
                    }
                    // seqnoDelta counts the UPDATE entries seen so far, starting at 1; other entry
                    // types are skipped and do not count.
                    seqnoDelta++;
                    for (DbRecordEntry r : ((JournalEntry) entry).getBatch().getRecords()) {
                        // A true result from the filter ends the scan; each entry is freed on
                        // every path, including continue and return.
                        if (filter.visit(entry.getLsn(), seqnoDelta, r.getKey(), r.getValue(), r.getAnnotations())) {
                            return;
                        }
                    }
                } finally {
                    entry.free();
                }
            }
        }
    }

    // ---------------------------------------------------------------- checkpoints

    @Override
    public DatabaseStructure getStructure() {
        commitLock.lock();
        try {
            SortedMap<Integer, String> result = new TreeMap<>();
            // Indexes with no comparator name are listed as unsigned, and names without an index
            // map are listed too.
            for (Integer id : indexes.keySet()) {
                result.put(id, comparators.getOrDefault(id, UNSIGNED_ORDER));
            }
            for (Map.Entry<Integer, String> e : comparators.entrySet()) {
                result.put(e.getKey(), e.getValue());
            }
            return new DatabaseStructure(result);
        } finally {
            commitLock.unlock();
        }
    }

    /** Copies the content under the commit lock, so that it is the state at the last LSN. */
    @Override
    public DatabaseState getDatabaseState() {
        commitLock.lock();
        try {
            SortedMap<Integer, NavigableMap<byte[], byte[]>> copy = new TreeMap<>();
            for (Map.Entry<Integer, ConcurrentSkipListMap<byte[], Row>> index : indexes.entrySet()) {
                // Each copy keeps its index's comparator but drops commit numbers; the value
                // arrays go into the copy as they are.
                NavigableMap<byte[], byte[]> rows = new TreeMap<>(index.getValue().comparator());
                for (Map.Entry<byte[], Row> row : index.getValue().entrySet()) {
                    rows.put(row.getKey(), row.getValue().value);
                }
                copy.put(index.getKey(), rows);
            }
            return new DatabaseState(lastLsn, lastCheckpointLsn, replicaSet == null ? null : replicaSet.toProto(), copy);
        } finally {
            commitLock.unlock();
        }
    }

    /** Starts a new log segment after the last LSN, so that a checkpoint there ends the old ones. */
    private void rotateLog() throws ErrorResponseException {
        // Only a non-empty segment is rotated. A checkpoint right after a rotation keeps writing
        // into the empty segment it just opened.
        if (writer != null && writer.getSize() > 0) {
            openWriter(lastLsn.next());
        }
    }

    /** Creates a checkpoint at the last LSN if there were changes since the last one. */
    public void checkpoint() throws ErrorResponseException {
        commitLock.lock();
        try {
            checkReady();
            // An unchanged database is not checkpointed again; a failure in createCheckpoint
            // leaves lastCheckpointLsn as it was, so the next call tries again.
            if (lastLsn.equals(lastCheckpointLsn)) {
                return;
            }
            // The LSN is taken before the rotation, and the rotation does not change it.
            LogSequenceNumber lsn = lastLsn;
            rotateLog();
            manager.getCheckpointer().createCheckpoint(this, lsn, replicaSet, sourceLsn);
            lastCheckpointLsn = lsn;
        } finally {
            commitLock.unlock();
        }
    }

    /** Checkpoints the database once its log has grown beyond the device's threshold. */
    @Override
    public void refresh() {
        long size;
        commitLock.lock();
        try {
            // Only the size is read under the lock; checkpoint() then takes the lock again, and
            // its own equality check covers a checkpoint made in between.
            size = writer == null ? 0 : writer.getSize();
        } finally {
            commitLock.unlock();
        }
        // Fires once the current segment grows past the manager's threshold, and errors are only
        // logged.
        if (status == DatabaseStatus.READY && size > manager.getCheckpointLogSize()) {
            try {
                checkpoint();
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not checkpoint database %s: %s", deviceId, name, e);
            }
        }
    }

    // ---------------------------------------------------------------- checkpoint listener

    /** Takes over the flush callback of a checkpoint batch; the commit completes it. */
    @Override
    public void onBatchReady(LogBatch batch) {
        if (batch.isTriggerCheckpoint()) {
            // The checkpoint commit completes its own flush result through FlushCallback once the
            // checkpoint is written.
            batch.takeFlushCallback();
        }
    }

    @Override
    public void onBatchError(String databaseName, RPC$RPCHeader$ErrorResponse errorResponse) {
        // Batch errors are forwarded to the log listeners only, not to the manager.
        for (LogChangeListener listener : logListeners) {
            listener.onError(databaseName, errorResponse);
        }
    }

    /** One line of the device's status page. */
    public void appendHtml(StringBuilder sb) {
        sb.append("<tr><td>").append(name).append("</td><td>").append(status).append("</td><td>").append(lastLsn)
                .append("</td><td>").append(lastCheckpointLsn).append("</td><td>").append(replicaSet)
                .append("</td></tr>");
    }

    @Override
    public String toString() {
        return "Volume(" + name + ", d:" + deviceId + ", " + lastLsn + ")";
    }
}
