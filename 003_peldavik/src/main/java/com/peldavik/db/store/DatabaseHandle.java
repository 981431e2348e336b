/*
 * Keeps the replicated databases of one device in a map from name to Volume and ties them to the
 * log store, checkpoint files and checkpointer built in the constructor. initialize must run
 * first. It creates the log and checkpoint directories, opens each database found in either, and
 * starts the checkpointer with this handle in the roles it implements. shutdown reverses this.
 * createDatabase and purgeDatabase are synchronized on the handle and change the map, while
 * lookups read it without locking. When a checkpoint is recorded through append, the log segments
 * it makes obsolete are deleted.
 */
package com.peldavik.db.store;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.checkpoint.CheckpointCompletion;
import com.peldavik.checkpoint.CheckpointFiles;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.constants.LongConstant;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.database.DatabaseCatalog;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.db.log.checkpoint.CheckpointLog;
import com.peldavik.db.replication.ReplicationListener;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicationTransport;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.log.LogStore;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.config.ReplicationConfig;
import com.peldavik.replication.database.DatabaseChange;
import com.peldavik.replication.database.Volume;
import com.peldavik.replication.subscription.SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replicated databases of one device: it opens them from the device's log and checkpoint
 * directories, creates and purges them, runs their checkpointer and records the checkpoints it
 * writes (dropping the log segments they make obsolete).
 */
public class DatabaseHandle implements DatabaseChange, DatabaseCatalog, CheckpointLog, ReplicationListener {
    /** A database is checkpointed once its current log segment is larger than this. */
    private static final LongConstant checkpointLogSize =
            new LongConstant("db.checkpointer.logSizeThreshold", 16L * 1024 * 1024);

    private final ReplicationConfig config;
    private final long deviceId;
    private final ReplicaRequestFactory sink;
    private final ReplicationTransport transport;
    private final LogStore logs;
    private final CheckpointFiles checkpoints;
    private final Checkpointer checkpointer;
    private final ExecutorService executor;
    private final Map<String, Volume> databases = new ConcurrentHashMap<>();
    private volatile boolean initialized;
    private volatile SubscriptionManager subscriptions;

    public DatabaseHandle(ReplicationConfig config, long deviceId, ReplicaRequestFactory sink,
            ReplicationTransport transport) {
        this.config = config;
        this.deviceId = deviceId;
        this.sink = sink;
        // The transport is dropped when replication is disabled in the config, so isReplicated
        // then answers false for every database.
        this.transport = config.isEnabled() ? transport : null;
        this.logs = new LogStore(new File(config.getLogPath()), sink);
        this.checkpoints = new CheckpointFiles(new File(config.getCheckpointPath()));
        this.checkpointer = new Checkpointer(checkpoints, Long.toString(deviceId), config.getName() + "-");
        // Daemon threads do not keep the JVM alive. Threads are named after the config; a config
        // named main gives main-db-0, main-db-1 and so on.
        this.executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat(config.getName() + "-db-%d").build());
    }

    /** Opens the databases found in the log and checkpoint directories and starts checkpointing. */
    public void initialize() throws ErrorResponseException {
        for (String path : Arrays.asList(config.getLogPath(), config.getCheckpointPath())) {
            File dir = new File(path);
            // An existing directory is accepted. Otherwise mkdirs must succeed, or initialization
            // stops with an IO error before any database is opened.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "could not create directory %s", dir);
            }
        }
        // The TreeSet merges names found in both directories, so a database that has both a log
        // and a checkpoint directory is opened once, and databases open in sorted order.
        TreeSet<String> names = new TreeSet<>();
        for (String path : Arrays.asList(config.getLogPath(), config.getCheckpointPath())) {
            // Only subdirectories count. File.list returns null on an I/O error, which is treated
            // as no entries.
            String[] found = new File(path).list((dir, name) -> new File(dir, name).isDirectory());
            names.addAll(Arrays.asList(found == null ? new String[0] : found));
        }
        for (String name : names) {
            Volume volume = new Volume(this, name);
            volume.open();
            // A directory whose volume reports NOT_EXISTING after opening is closed again and left
            // out of the map.
            if (volume.getStatus() == com.peldavik.metadata.database.DatabaseStatus.NOT_EXISTING) {
                volume.close();
                continue;
            }
            databases.put(name, volume);
        }
        // The checkpointer starts only after every found database is in the map, so it sees the
        // complete set from the start.
        checkpointer.start(this, this, this);
        initialized = true;
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Opened %d databases in %s", deviceId, databases.size(),
                config.getLogPath());
    }

    /** Stops checkpointing and closes the databases. */
    public void shutdown() {
        // Cleared first, so isInitialized reports false while shutdown runs. The checkpointer
        // stops before the volumes close.
        initialized = false;
        checkpointer.shutdown();
        for (Volume volume : databases.values()) {
            volume.close();
        }
        // Already submitted tasks may finish, but the pool accepts no new ones.
        executor.shutdown();
    }

    public ReplicationConfig getConfig() {
        return config;
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    public LogStore getLogs() {
        return logs;
    }

    public CheckpointFiles getCheckpoints() {
        return checkpoints;
    }

    public Checkpointer getCheckpointer() {
        return checkpointer;
    }

    /** Runs the databases' serial executors. */
    public ExecutorService getExecutor() {
        return executor;
    }

    public ReplicaRequestFactory getSink() {
        return sink;
    }

    /** Sends log batches to backup replicas; null when replication is disabled. */
    public ReplicationTransport getTransport() {
        return transport;
    }

    public long getCheckpointLogSize() {
        // Read on each call. The default is 16 * 1024 * 1024 = 16777216 bytes.
        return checkpointLogSize.get();
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptions;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptions) {
        this.subscriptions = subscriptions;
    }

    /** Hands committed entries of a subscribed database to its subscribers. */
    public void publish(LogChangeBatch batch) {
        // Read once into a local, so a concurrent setSubscriptionManager cannot change it between
        // the null check and the call. With no manager set, the batch is not dispatched.
        SubscriptionManager s = subscriptions;
        if (s != null) {
            s.dispatchBatch(batch, NullSink.getInstance());
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Map<String, Volume> getDatabases() {
        // A read-only view of the live map, so later creations and purges show through.
        return Collections.unmodifiableMap(databases);
    }

    @Override
    public Collection<String> getDatabaseNames() {
        // A sorted copy, giving callers an alphabetical snapshot that later map changes do not
        // alter.
        return new ArrayList<>(new TreeSet<>(databases.keySet()));
    }

    @Override
    public Volume getVolume(String name) {
        return databases.get(name);
    }

    @Override
    public Volume getDatabase(String name) {
        return databases.get(name);
    }

    @Override
    public Volume findDatabase(String name) {
        return databases.get(name);
    }

    @Override
    public synchronized Volume createDatabase(String name, ReplicaSet replicaSet, java.util.List<String> comparators,
            DbRecordEntry[] initialRecords) throws ErrorResponseException {
        // An existing name is rejected. Because the method is synchronized, the check and the put
        // cannot interleave with another create or purge.
        if (databases.containsKey(name)) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                    "database %s exists already on d:%d", name, deviceId);
        }
        Volume volume = new Volume(this, name);
        // The volume is put in the map only after create returns; if create throws, nothing is
        // registered.
        volume.create(replicaSet, comparators, Arrays.asList(initialRecords));
        databases.put(name, volume);
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Created database %s", deviceId, name);
        return volume;
    }

    @Override
    public synchronized boolean purgeDatabase(String name) throws ErrorResponseException {
        // The database is removed from the map first so lookups stop finding it, and its
        // checkpoints are aborted before any files are deleted.
        Volume volume = databases.remove(name);
        checkpointer.abortCheckpoints(name);
        try {
            if (volume != null) {
                volume.close();
            }
            checkpoints.deleteDatabase(name);
            checkpoints.deleteFile(logs.getDirectory(name).getPath());
        } finally {
            // Runs even if closing or deleting throws. The result is true only if the database was
            // in the map; the deletions are attempted either way.
            checkpointer.unlockDatabase(name);
        }
        return volume != null;
    }

    /** Stops publishing the database's changes to subscribers. */
    public void disableMirror(String name) {
        Volume volume = databases.get(name);
        if (volume != null) {
            volume.setSubscribed(false);
        }
    }

    /** A checkpoint makes the log entries up to its LSN obsolete: their segments are deleted. */
    @Override
    public void append(String databaseIdentifier, LogSequenceNumber lsn, CheckpointCompletion completion) {
        // Passes the LSN following the checkpoint's as the bound, then completes the checkpoint
        // once deletion returns.
        logs.deleteSegmentsBefore(databaseIdentifier, lsn.next());
        completion.onComplete();
    }

    @Override
    public boolean isReplicated(String databaseName) {
        Volume volume = databases.get(databaseName);
        // A database counts as replicated only with replication enabled, the database known, and a
        // replica set of more than one member; a single-member set counts as not replicated.
        return transport != null && volume != null && volume.getReplicaSet(false) != null
                && volume.getReplicaSet(false).size() > 1;
    }

    @Override
    public void onCheckpointCreated(String databaseName, LogSequenceNumber lsn) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Checkpoint %s of replicated database %s created", deviceId, lsn,
                databaseName);
    }

    /** The device's databases as an HTML table. */
    public void appendHtml(StringBuilder sb) {
        sb.append("<table><tr><th>database</th><th>status</th><th>LSN</th><th>checkpoint</th>"
                + "<th>replica set</th></tr>");
        // Rows follow the sorted names. A database purged between listing and lookup is skipped.
        for (String name : getDatabaseNames()) {
            Volume volume = databases.get(name);
            if (volume != null) {
                volume.appendHtml(sb);
            }
        }
        sb.append("</table>");
    }

    @Override
    public String toString() {
        return "databases of d:" + deviceId + " " + databases.keySet();
    }
}
