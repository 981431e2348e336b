/*
 * Keeps one volume's persistent attributes and usage accounting, and answers snapshot visibility
 * questions against the snapshot index. Most counters are read from the UsageStore. Changes go
 * through an AccountingWriter that records each delta inside the caller's ReadTransaction, while
 * quota changes are also passed to the AccountingSink. Raw records such as layout versions, volume
 * mode, last access time, volume connections and the log sequence state are read and written
 * directly through the DatabaseAccessor under short byte keys. reloadFromStore refreshes the
 * in-memory mode and access time from those records and then exports per-volume metrics, which
 * close removes again. The volume mode and the last atime value are shared state updated from
 * concurrent callers, through a volatile int and an AtomicLong.
 */
package com.peldavik.metadata.attributes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.database.transaction.IndexSpecList;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.database.transaction.WriteTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.CompletionWaiter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.OperationMetrics;
import com.peldavik.metadata.accounting.AccountingSink;
import com.peldavik.metadata.attributes.storage.AccountingType;
import com.peldavik.metadata.attributes.storage.AccountingValue;
import com.peldavik.metadata.attributes.storage.AccountingVisitor;
import com.peldavik.metadata.attributes.storage.AccountingWriter;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.metadata.attributes.storage.SnapshotDeletion;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.metadata.attributes.storage.UsageStore;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.instrumentation.metrics.Metric3;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL$FileStubResolverState;
import com.peldavik.proto.MRCDATAMODEL$LogSequenceNumber;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Stores persistent volume metadata attribute values and volume accounting data.
 */
public class VolumeAccounting {

    /**
     * key for snapshot usage entries
     */
    public static final byte[] SNAPSHOT_KEY = "snapshot".getBytes(StandardCharsets.UTF_8);

    /**
     * Unset/invalid value for version values
     */
    public static final long UNSET_VERSION = -1;

    /**
     * Unset/invalid value for int values
     */
    public static final int UNSET_INT = -1;

    /**
     * Version of the accounting attributes data representation.
     */
    static final int ACCOUNTING_LAYOUT_VERSION = 6;

    /**
     * Interval of how often the timestamp of the last atime update should be persisted.
     * Only every x seconds, atime will trigger a persisting operation, all other update events in
     * between are simply ignored.
     */
    public static final long ATIME_UPDATE_INTERVAL_SECONDS = 60;

    /**
     * Configurable amount by which reloadFromStore moves the volume's file id range forward on
     * each reload; 10_000 when no other value is configured.
     */
    public static final IntegerConstant FAILOVER_FILE_ID_INCREMENT = new IntegerConstant("database" + ".failoverFileIdIncrement", 10_000);
    /**
     * Predefined values for common use cases
     */
    public static final long VALUE_ONE = 1;
    public static final long ZERO_VALUE = 0;
    public static final long MINUS_ONE = -1;
    public static final long MINUS_TWO = -2;

    /**
     * Prefix of the label that every per-volume metric is set and removed under; the volume UUID
     * text follows it.
     */
    private static final String VOLUME_UUID_PREFIX = "volume-uuid=";

    /**
     * Reports the stored directory tree layout number; the difference metric below reports 0 when
     * both stored and current versions are in VolumeLayout.COMPATIBLE_VERSIONS.
     */
    private static final Metric3 LAYOUT_VERSION_METRIC = new Metric3(
            "/mrc/volume/metadata_data_layout_version", Metrics$MetricDescription$Unit.NO_UNIT,
            "Directory tree index version. Describes used database index for directory tree and version separator");
    private static final Metric3 LAYOUT_VERSION_DIFFERENCE_METRIC = new Metric3(
            "/mrc/volume/metadata_data_layout/version_difference", Metrics$MetricDescription$Unit.NO_UNIT,
            "The difference between the on-disk directory tree layout version and the latest version. " +
                    "< 0 indicates the service is newer than the on-disk volume directory tree layout, > 0 means older.");
    /**
     * Reports the accounting layout number read by exportAttributeMetrics, or 0 right after a
     * downgrade reset.
     */
    private static final Metric3 ATTRIBUTE_LAYOUT_VERSION_METRIC = new Metric3(
            "/mrc/volume/attribute_layout_version", Metrics$MetricDescription$Unit.NO_UNIT,
            "Current volume accounting version");
    private static final Metric3 ATTRIBUTE_LAYOUT_VERSION_DIFFERENCE_METRIC = new Metric3(
            "/mrc/volume/attribute_layout/version_difference", Metrics$MetricDescription$Unit.NO_UNIT,
            "The difference between the on-disk accounting layout version and the latest version. " +
                    "< 0 indicates the service is newer than the on-disk volume accounting layout, > 0 means older.");

    private static final Metric3 CURRENT_SNAPSHOT_VERSION_METRIC = new Metric3(
            "/mrc/volume/current_snapshot_version", Metrics$MetricDescription$Unit.NO_UNIT,
            "Current volume snapshot version identier");

    /**
     * Set from the raw volumeModeNumber, so the reported value is the protobuf enum number held in
     * memory.
     */
    static final Metric3 VOLUME_MODE_METRIC = new Metric3(
            "/mrc/volume/mode", Metrics$MetricDescription$Unit.NO_UNIT,
            "Current volume mode. Possible values: ONLINE=0, OFFLINE=1, or DECOMMISSIONED=2");

    /**
     * Set from lastAtimeUpdate, and refreshed only when updateLastAtime actually persists a new
     * value.
     */
    private static final Metric3 LAST_ACCESS_TIMESTAMP_METRIC = new Metric3(
            "/mrc/volume/last_access_timestamp", Metrics$MetricDescription$Unit.SECONDS,
            "Last atime update on volume root inode.");


    /**
     * Indexed by DeviceClass.getNumber() throughout this class, so the array order must follow the
     * enum numbers; a device class number of 3 or more would throw ArrayIndexOutOfBoundsException.
     */
    public static final byte[][] DEVICE_CLASS_SIZE_KEYS = { new byte[] { 's' }, new byte[] { 's', '-', 's', 's', 'd' },
            new byte[] { 's', '-', 'n', 'v', 'm', 'e' } };
    /**
     * Picks the class from the key length alone, which matches both the size and the object key
     * arrays. For example "s-ssd" and "o-ssd" both have 5 bytes and give SSD. Any other 1-byte
     * key, such as 'f', would also give HDD, and a length other than 1, 5 or 6 throws.
     */
    public static MRCDATAMODEL$DeviceClass deviceClassOf(byte[] key) {
        switch (key.length) {
            case 1:
                return MRCDATAMODEL$DeviceClass.HDD;
            case 5:
                return MRCDATAMODEL$DeviceClass.SSD;
            case 6:
                return MRCDATAMODEL$DeviceClass.NVME;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported volume accounting key " + new String(key, StandardCharsets.UTF_8));
        }
    }
    /**
     * Volume-wide counter of data size, kept apart from the per device class sizes and changed by
     * addDataSize and applyDeviceClassUsage.
     */
    public static final byte[] DATA_SIZE_KEY = new byte[] { 'x' };
    public static final byte[][] DEVICE_CLASS_OBJECT_KEYS = { new byte[] { 'o' }, new byte[] { 'o', '-', 's', 's', 'd' },
            new byte[] { 'o', '-', 'n', 'v', 'm', 'e' } };
    static final byte[] INODE_KEY = new byte[] { 'i' };
    public static final byte[] FILE_COUNT_KEY = new byte[] { 'f' };
    public static final byte[] ERROR_COUNT_KEY = new byte[] { 'z' };
    public static final byte[] DELETE_AFTER_RETENTION_KEY = new byte[] { 'y' };
    /**
     * Counts files whose status requires catch-up. applyMetadataUsage decrements it when such a
     * file is removed.
     */
    public static final byte[] CATCH_UP_REQUIRED_KEY = new byte[] { 'f', 'c', 'f' };
    static final byte[] FILE_MISC_KEY = new byte[] { 'f', 'e', 'r' };
    private static final byte[] FILE_CHECKSUM_KEY = new byte[] { 'f', 'c', 's' };
    public static final byte[] DIRECTORY_COUNT_KEY = new byte[] { 'd' };
    public static final byte[] SYMLINK_COUNT_KEY = new byte[] { 'l' };
    public static final byte[] ACCOUNTING_LAYOUT_VERSION_KEY = new byte[] { 'v' };
    public static final byte[] METADATA_LAYOUT_VERSION_KEY = new byte[] { 'c' };
    public static final byte[] TIMESTAMP_KEY = new byte[] { 't' };
    public static final byte[] ENTRY_KEY = new byte[] { 'e' };

    public static final byte[] MODE_KEY = new byte[] { 'm' };

    /** key for last access time */
    public static final byte[] ACCESS_TIME_KEY = new byte[] { 'a' };

    /**
     * A key for maintaining custom persistent volume metadata attributes.
     */
    public static final byte[] VOLUME_ATTRIBUTE_KEY = new byte[] { 'v', 'a' };

    /** the last log sequence number merged into the file stub files */
    public static final byte[] LOG_SEQUENCE_KEY = new byte[] { 'b' };
    /**
     * key prefix for storing {@link com.peldavik.proto.MRCDATAMODEL.VolumeConnection}
     *
     * actual key is:
     *  connection 64bit ID
     *  no post-fix
     * */
    public static final byte[] CONNECTION_PREFIX_KEY = new byte[] { 'r' };

    /**
     * Each key in this block is a raw byte sequence stored at index 0 of the volume database, so
     * two keys must never share the same bytes.
     */
    public static final byte[] PERMISSION_KEY = new byte[] { 'p' };

    /**
     * The raw builder receives each key array as an Object array, so the add(E...) overload adds
     * every inner key as its own element rather than adding the array as one element.
     */
    public static final ImmutableList COUNTER_KEYS = ImmutableList.builder().add(FILE_COUNT_KEY).add(ERROR_COUNT_KEY)
            .add(DIRECTORY_COUNT_KEY).add(SYMLINK_COUNT_KEY).add(DELETE_AFTER_RETENTION_KEY)
            .add(DEVICE_CLASS_SIZE_KEYS).add(DATA_SIZE_KEY).add(DEVICE_CLASS_OBJECT_KEYS).add(CATCH_UP_REQUIRED_KEY)
            .build();

    /**
     * Kept as the ByteString that identifies this volume to the AccountingSink, and converted to
     * text for log messages and metric labels.
     */
    final ByteString volumeUuid;
    private final String volumeUuidString;
    private final DatabaseAccessor store;
    private final VolumeAttributesIndex volumeState;
    private final UsageStore usageStore;
    private final VolumeSnapshotIndex snapshotStore;
    private final AccountingSink quotaTracker;
    /**
     * Not final because reinitialize replaces it with a fresh writer over the same usageStore.
     */
    private AccountingWriter accountingWriter;
    /**
     * Holds the last persisted atime in seconds; 0 means none has been loaded or written yet.
     */
    private final AtomicLong lastAtimeUpdate;

    /** volume mode, using number for atomic updates */
    volatile int volumeModeNumber;

    /**
     * The mode starts as ONLINE and the atime as 0. Both stay that way until reloadFromStore reads
     * the stored records.
     */
    public VolumeAccounting(ByteString volumeUuid, DatabaseAccessor store, VolumeAttributesIndex volumeState,
                            UsageStore usageStore, VolumeSnapshotIndex snapshotStore, AccountingSink quotaTracker) {

        this.volumeUuid = volumeUuid;
        this.volumeUuidString = volumeUuid.toStringUtf8();

        this.volumeState = volumeState;
        this.usageStore = usageStore;
        this.snapshotStore = snapshotStore;
        this.volumeModeNumber = MRCMANAGEMENT$VolumeMode.ONLINE_VALUE;
        this.quotaTracker = quotaTracker;

        this.accountingWriter = new AccountingWriter(usageStore);
        this.lastAtimeUpdate = new AtomicLong();

        this.store = store;
    }

    /**
     * Drops any state held by the previous writer by creating a new one over the same usageStore,
     * then reloads the mode and atime and re-exports metrics. It can therefore throw whatever
     * reloadFromStore throws.
     */
    public void reinitialize() {
        assert volumeUuid != null;

        accountingWriter = new AccountingWriter(usageStore);
        reloadFromStore();
    }

    /** Writes the initial layout, mode and state records of a new volume into the spec list. */
    public static void registerIndexes(IndexSpecList specs) {
        writeInitialLayout(specs);
    }

    /**
     * Every record goes to index 0. The two layout versions are stored as 8-byte longs and the
     * mode as a 4-byte int, which are the widths that readMetadataLayoutVersion,
     * readAccountingLayoutVersion and reloadFromStore decode with.
     */
    public static void writeInitialLayout(WriteTransaction volumeTransaction) {
        volumeTransaction.putValue(0, METADATA_LAYOUT_VERSION_KEY,
                Longs.toByteArray(VolumeLayout.currentVersion()));
        volumeTransaction.putValue(0, ACCOUNTING_LAYOUT_VERSION_KEY,
                Longs.toByteArray(ACCOUNTING_LAYOUT_VERSION));
        VolumeAttributesIndex.writeInitialValues(volumeTransaction);
        volumeTransaction.putValue(0, MODE_KEY, Ints.toByteArray(MRCMANAGEMENT$VolumeMode.ONLINE_VALUE));
    }

    @SneakyThrows
    void exportAttributeMetrics() {
        String volumeUuidName = VOLUME_UUID_PREFIX + volumeUuid.toStringUtf8();
        try {
            // Passing null reads the committed value outside any transaction.
            int attributeLayoutVersion = readAccountingLayoutVersion(null);
            if (attributeLayoutVersion > ACCOUNTING_LAYOUT_VERSION) {
                // if the volume has a newer version than the service assume a downgrade of the MDS.
                // we reset the accounting layout version
                resetAccountingLayout();
                Logging.logMessage(Logging.LEVEL_WARN, this, "Resetting the accounting layout for volume %s, because this Metadata Services has " +
                                "the outdated binary version %d which is incompatible to the persistent layout version %d.",
                        volumeUuid.toStringUtf8(), ACCOUNTING_LAYOUT_VERSION, attributeLayoutVersion);
                // Stored 7 with current 6, for example, is reset to 0, so the difference metric
                // below reports 0 - 6 = -6 and the volume shows as behind rather than ahead.
                attributeLayoutVersion = 0;
            }
            ATTRIBUTE_LAYOUT_VERSION_DIFFERENCE_METRIC.setValue(volumeUuidName,
                    attributeLayoutVersion - ACCOUNTING_LAYOUT_VERSION);
            ATTRIBUTE_LAYOUT_VERSION_METRIC.setValue(volumeUuidName, attributeLayoutVersion);
            int metadataLayoutVersion = readMetadataLayoutVersion(store);
            // Any stored directory tree layout above 7 makes the volume unusable for this service.
            // The exception is rethrown by the first catch clause instead of only being logged.
            if (metadataLayoutVersion > 7) {
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "The metadata services has an outdated binary version which is incompatible to the volume on-disk layout.");
            }

            // When both versions are in the compatible set, the difference is forced to 0 even
            // when the numbers differ. Otherwise it is stored minus current, for example 4 - 5 =
            // -1.
            if (VolumeLayout.COMPATIBLE_VERSIONS.contains(metadataLayoutVersion) &&
                    VolumeLayout.COMPATIBLE_VERSIONS.contains(VolumeLayout.currentVersion())) {
                // range of directory tree layout versions is not compared with latest
                // version as each is identified to be compatible with the other one.
                LAYOUT_VERSION_DIFFERENCE_METRIC.setValue(volumeUuidName, 0.0d);
            } else {
                LAYOUT_VERSION_DIFFERENCE_METRIC.setValue(volumeUuidName,
                        metadataLayoutVersion - VolumeLayout.currentVersion());
            }
            LAYOUT_VERSION_METRIC.setValue(volumeUuidName, metadataLayoutVersion);
            CURRENT_SNAPSHOT_VERSION_METRIC.setValue(volumeUuidName, this.volumeState.getSnapshotVersion());
            VOLUME_MODE_METRIC.setValue(volumeUuidName, this.volumeModeNumber);
            // Any other failure up to here only logs at INFO and leaves the remaining metrics
            // unset. AssertionError and ErrorResponseException propagate to the caller.
            LAST_ACCESS_TIMESTAMP_METRIC.setValue(volumeUuidName, lastAtimeUpdate.doubleValue());
        } catch (AssertionError | ErrorResponseException e) {
            throw e;
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Exporting volume attribute metrics for volume %s failed because %s",
                    volumeUuid.toStringUtf8(), e);
        }
    }

    /**
     * Opens a new transaction on each attempt and loops until one commits. An aborted attempt is
     * closed by try-with-resources before the next one starts, and the loop has no retry limit.
     */
    private void resetAccountingLayout() {
        while (true) {
            try (ReadTransaction readTransaction = store.openReadTransaction(null)) {
                resetAccountingLayoutVersion(readTransaction);
                readTransaction.commit();
                break;
            } catch (TransactionAbortException e) {
                // nothing to cleanup
            }
        }
    }

    /**
     * Attribute layout version, default to 0 if it is not yet initialized to match current layout.
     */
    int readAccountingLayoutVersion(ReadTransaction transaction) {
        // A null transaction reads the committed value; otherwise the read happens inside the
        // given transaction, so it can see that transaction's own writes.
        byte[] data = transaction == null ? store.getRawValue(ACCOUNTING_LAYOUT_VERSION_KEY) : store
                .readRawValue(ACCOUNTING_LAYOUT_VERSION_KEY, transaction);
        // A missing key yields 0, which is below ACCOUNTING_LAYOUT_VERSION, so a volume that was
        // never marked is treated as outdated. The stored long is narrowed to int.
        return (int)(data == null ? 0 : Longs.fromByteArray(data));
    }

    /**
     * Recomputes the usage data first and then stamps ACCOUNTING_LAYOUT_VERSION in the same
     * transaction, so both take effect on the same commit. The metrics below are set during this
     * call.
     */
    public void markAccountingLayoutCurrent(StorageLocation storageLocation, ReadTransaction readTransaction) {
        accountingWriter.recompute(storageLocation, readTransaction);

        store.writeRawValue(ACCOUNTING_LAYOUT_VERSION_KEY, Longs.toByteArray(ACCOUNTING_LAYOUT_VERSION), readTransaction);
        ATTRIBUTE_LAYOUT_VERSION_METRIC.setValue(VOLUME_UUID_PREFIX + volumeUuid.toStringUtf8(), ACCOUNTING_LAYOUT_VERSION);
        // we just corrected the layout, so we set the metric to zero.
        ATTRIBUTE_LAYOUT_VERSION_DIFFERENCE_METRIC.setValue(VOLUME_UUID_PREFIX + volumeUuid.toStringUtf8(), 0);
    }

    /**
     * The on-disk layout version of the directory tree index as a number.
     *
     * @return the number corresponding to the version of the directory tree indexes
     */
    /** When the volume was last scrubbed (ms since the epoch, 0: never since the service started). */
    private volatile long lastScrubTimestampMs;

    public void setLastScrubTimestampMs(long timestampMs) {
        lastScrubTimestampMs = timestampMs;
    }

    public long getLastScrubTimestampMs() {
        return lastScrubTimestampMs;
    }

    /**
     * Reads the committed value outside any transaction, each time it is called.
     */
    public int getMetadataLayoutVersion() {
        return readMetadataLayoutVersion(store);
    }

    static public int readMetadataLayoutVersion(DatabaseAccessor database) {
        byte[] dataLayoutVersion = database.getRawValue(METADATA_LAYOUT_VERSION_KEY);
        // A missing key counts as layout 1, unlike the accounting version, which defaults to 0.
        return (int)(dataLayoutVersion == null ? 1 : Longs.fromByteArray(dataLayoutVersion));
    }

    /**
     * Writes the directory tree layout version /just/ to key 'c' (see {@link #METADATA_LAYOUT_VERSION_KEY}),
     * retrying until the transaction commits.
     */
    public static void writeMetadataLayoutVersion(DatabaseAccessor database, int newDirectoryTreeLayoutVersion) {
        // Validated before any transaction is opened, so an invalid version never reaches the
        // store.
        VolumeLayout.checkVersion(newDirectoryTreeLayoutVersion);
        // Retries with a fresh transaction after each TransactionAbortException until a commit
        // succeeds, without a retry limit.
        while (true) {
            try (ReadTransaction readTransaction = database.openReadTransaction(null)) {
                database.writeRawValue(METADATA_LAYOUT_VERSION_KEY,
                        Longs.toByteArray(newDirectoryTreeLayoutVersion), readTransaction);
                readTransaction.commit();
                break;
            } catch (TransactionAbortException e) {
                // nothing to cleanup
            }
        }
    }

    public ByteString getVolumeUuid() {
        return volumeUuid;
    }

    public String getVolumeUuidString() { return volumeUuidString; }

    /**
     * Volume-wide counters are read from the UsageStore directly, not through the writer.
     */
    public long getFileCount() {
        return usageStore.getCount(FILE_COUNT_KEY);
    }

    public long getErrorCount() {
        return usageStore.getCount(ERROR_COUNT_KEY);
    }

    public long getDirectoryCount() {
        return usageStore.getCount(DIRECTORY_COUNT_KEY);
    }

    public long getSymlinkCount() {
        return usageStore.getCount(SYMLINK_COUNT_KEY);
    }

    public long getDeleteAfterRetentionFileCount() {
        return usageStore.getCount(DELETE_AFTER_RETENTION_KEY);
    }

    /**
     * Reads the entry under the VOLUME_SNAPSHOT-prefixed key; a missing entry counts as 0 files.
     */
    public long getSnapshotFileCount() {
        AccountingValue value = usageStore.getValue(AccountingType.VOLUME_SNAPSHOT.addPrefixToKey(SNAPSHOT_KEY));
        if (value == null) {
            return 0;
        }
        return value.getFileCount();
    }

    /**
     * The device id becomes an 8-byte big-endian key, the same encoding applyDeviceUsage writes
     * with, so the lookup finds what was applied. An unknown device gives 0.
     */
    public long getDeviceFileCount(long i) {
        VolumeCounters entry = accountingWriter.getUsage(AccountingType.DEVICE, Longs.toByteArray(i));
        return entry != null ? entry.getFileCount() : 0;
    }

    public long getDeviceErrorCount(long i) {
        VolumeCounters entry = accountingWriter.getUsage(AccountingType.DEVICE, Longs.toByteArray(i));
        return entry != null ? entry.getErrorCount() : 0;
    }

    /**
     * A null failure domain is looked up under the -1 key, see failureDomainKey.
     */
    public VolumeCounters getFailureDomainUsage(GLOBALCONFIGURATION$FailureDomainType failureDomain) {
        return readUsage(AccountingType.FAILURE_DOMAIN, failureDomainKey(failureDomain));
    }

    public VolumeCounters readUsage(AccountingType type, byte[] key) {
        return accountingWriter.getUsage(type, key);
    }

    public DirectoryTreeKeyType getInlineVersion() {
        return store.getDirectoryTreeKeyType();
    }

    /**
     * True only when the store layout's versioning mode is CHECKPOINT_BASED; getSnapshotType and
     * getVersioningMode return the mode itself.
     */
    public boolean isCheckpointBased() {
        return store.getLayout().getVersioningMode() == VersioningMode.CHECKPOINT_BASED;
    }

    public VersioningMode getSnapshotType () {
        return store.getLayout().getVersioningMode();
    }

    @SneakyThrows
    public void createSnapshot(MRCMANAGEMENT$VolumeSnapshot$Builder snapshot, VersioningMode snapshotMode, ReadTransaction transaction) {
        assert !snapshot.hasVersion() : "version is to be assigned by the update procedure";

        // The next version must stay below Integer.MAX_VALUE. With a current version of
        // 2147483646, for example, 2147483646 + 1 equals the limit and the request fails with
        // IO_ERROR.
        if (volumeState.getSnapshotVersion() + 1 >= Integer.MAX_VALUE) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Snapshot version too large " + volumeState.getSnapshotVersion() +
                            ", only supporting " + Integer.MAX_VALUE);
        }

        // The record built by volumeState assigns the version, which is why the builder must
        // arrive without one. Checkpoint-based snapshots also ask the transaction for a
        // checkpoint.
        transaction.addRecord(volumeState.newSnapshotRecord(snapshotStore, snapshotMode, snapshot));
        if (snapshotMode == VersioningMode.CHECKPOINT_BASED) {
            transaction.requestCheckpoint();
        }
    }

    /** Raises the volume's snapshot version to that of a snapshot taken over from a mirror source. */
    public void replaySnapshot(long version, ReadTransaction transaction) {
        // Only moves the version forward; an equal or older version adds no record.
        if (volumeState.getSnapshotVersion() < version) {
            transaction.addRecord(volumeState.snapshotVersionRecord(version));
        }
    }

    /** Sets the volume's file, directory, symlink, error, retention, catch-up and data size counters. */
    public void resetAccounting(int value, ReadTransaction transaction) {
        // Every listed counter gets the same value. The per device class size and object counters
        // are not touched here; resetDeviceBytes and resetDeviceCounts set those one class at a
        // time.
        for (byte[] key : new byte[][] { FILE_COUNT_KEY, ERROR_COUNT_KEY, DIRECTORY_COUNT_KEY, SYMLINK_COUNT_KEY,
                DELETE_AFTER_RETENTION_KEY, CATCH_UP_REQUIRED_KEY, DATA_SIZE_KEY }) {
            accountingWriter.setCount(key, value, transaction);
        }
    }

    /**
     * Sets, rather than adds to, the size counter of one device class.
     */
    public void resetDeviceBytes(MRCDATAMODEL$DeviceClass deviceClass, long value, ReadTransaction transaction) {
        accountingWriter.setCount(DEVICE_CLASS_SIZE_KEYS[deviceClass.getNumber()], value, transaction);
    }

    /**
     * Sets, rather than adds to, the object counter of one device class.
     */
    public void resetDeviceCounts(MRCDATAMODEL$DeviceClass deviceClass, long value, ReadTransaction transaction) {
        accountingWriter.setCount(DEVICE_CLASS_OBJECT_KEYS[deviceClass.getNumber()], value, transaction);
    }

    /** Replaces the usage record under the type-prefixed key. */
    public void putAccounting(byte[] key, AccountingValue value, ReadTransaction transaction) {
        accountingWriter.putValue(key, value, transaction);
    }

    /** Visits every usage record (the key without its type prefix). */
    public void visitAccounting(AccountingVisitor visitor) {
        accountingWriter.accept(visitor);
    }

    public VersioningMode getVersioningMode() {
        return getSnapshotType();
    }

    /**
     * Adds a SnapshotDeletion record to the transaction, so the snapshot index changes only when
     * that transaction commits.
     */
    public void deleteSnapshotEntry(long version, ReadTransaction transaction) {
        transaction.addRecord(new SnapshotDeletion(snapshotStore, version));
    }

    MRCMANAGEMENT$VolumeSnapshot getSnapshot (long version) {
        return snapshotStore.getSnapshot(version);
    }

    /**
     * Version 0 has no checkpoint and returns null without asking the snapshot store.
     */
    LogSequenceNumber getSnapshotRecord(long version) {
        if (version == 0) {
            return null;
        }

        return snapshotStore.getCheckpointLsn(version);
    }

    MRCMANAGEMENT$VolumeSnapshot getSnapshotByUuid(ByteString uuid) {
        return snapshotStore.findSnapshotByName(uuid);
    }

    LogSequenceNumber getSnapshotRecordByUuid(ByteString uuid) {
        return snapshotStore.findCheckpointLsnByName(uuid);
    }

    public Collection<MRCMANAGEMENT$VolumeSnapshot> getSnapshots () {
        return snapshotStore.getSnapshots();
    }

    boolean hasAnySnapshot () {
        return snapshotStore.hasSnapshots();
    }

    /**
     * Delegates to hasSnapshotAtOrAfter, so any snapshot at the given version or later counts.
     */
    boolean hasSnapshotAtVersion (long version) {
        return snapshotStore.hasSnapshotAtOrAfter(version);
    }

    /**
     * Check whether a metadata inode is visible as of the given min and max snapshot version.
     *
     * This is true if the inode has not been deleted, or if the snapshot following its creation
     * version precedes its deletion version.
     *
     * @param createdAtVersion current inode version, represents the point in time when the inode came into existence
     * @param deletedAtVersion version at which the inode was removed
     * @return true if the inode was still alive at the given versions
     */
    public boolean isVisibleInSnapshot(long createdAtVersion, long deletedAtVersion) {
        assert createdAtVersion >= 0 : "Invalid created at snapshot version " + createdAtVersion;
        assert deletedAtVersion >= 0 : "Invalid deleted at snapshot version " + deletedAtVersion;

        // the inode has not been deleted at the queried version
        if (deletedAtVersion == 0) {
            return true;
        }

        assert createdAtVersion <= deletedAtVersion : "Invalid deleted at snapshot version " +
                deletedAtVersion + " for created at snapshot version " + createdAtVersion;

        // inode already behind? (associated with snapshot version still in use)
        long entryDeletedAtVersion = getDeletedAtVersion(createdAtVersion);
        // snapshot already deleted
        if (entryDeletedAtVersion == -1) {
            return false;
        }

        // the inode has been deleted only after the given min/max version
        if (entryDeletedAtVersion < deletedAtVersion) {
            return true;
        }

        return false;
    }

    long getDeletedAtVersion(long fileCreatedAtVersion) {
        return snapshotStore.nextSnapshotVersion(fileCreatedAtVersion);
    }

    /**
     * Returns what snapshotStore.hasSnapshot reports for the version.
     */
    public boolean isSnapshotDeleted (long version) {
        return snapshotStore.hasSnapshot(version);
    }

    public long getSnapshotVersion () {
        return volumeState.getSnapshotVersion();
    }

    /**
     * Check whether the records for the given version may still be needed,
     * i.e. there may still be objects visible at the given version.
     *
     * @param version tested version (created at snapshot version field)
     * @return true if records for the given version may still be visible
     */
    public boolean isSnapshotInUse (long version) {
        // skip the check if there are no snapshots
        if (getSnapshotVersion() == 1) {
            return false;
        }
        return hasSnapshotAtVersion(version);
    }

    /**
     * Checks whether a file is visible for read operations on an inode version without
     * inline versions. This is means checking that the inode has not been deleted and
     * that there is still a snapshot at the minimum snapshot version for which the
     * provided min/max versions could be taken.
     *
     * @param minSnapshotVersion minimum snapshot version, creation point for pseudo snapshot
     * @param maxSnapshotVersion maximum snapshot version, usually the current version
     * @return true if the item is visible on the file
     */
    public boolean isVisibleWithoutInline(long minSnapshotVersion, long maxSnapshotVersion) {
        // A maximum version of 1 is never visible, whatever the snapshot store holds.
        if (maxSnapshotVersion == 1) {
            return false;
        }
        // the inode version associated with a key has inline versions stored
        // it is not visible at the provided snapshot version
        if (getInlineVersion() != DirectoryTreeKeyType.NO_INLINE_VERSION) {
            return false;
        }
        // verify whether a inode created at the minSnapshot version would still be referenced
        return hasSnapshotAtVersion(minSnapshotVersion);
    }

    /**
     * Update usage accounting for a single file or directory.
     *
     * @param delta the delta logging entry
     */
    public void applyMetadataUsage(
            AccountingLogEntry delta,
            FileMetadataRecord metadata,
            FileEntry fileEntry,
            AccountingValue value,
            ReadTransaction readTransaction) {
        // The value describes exactly one entry being added (+1) or removed (-1). Its error count
        // is either 0 or equal to the file count, so an erroneous file added contributes +1
        // errors.
        assert Math.abs(value.getFileCount()) == 1 : metadata;
        assert value.getErrorCount() == 0 || value.getErrorCount() == value.getFileCount() : metadata;

        switch (metadata.getFileType()) {
            case FILE:
                assert !metadata.getOwnerBytes().isEmpty() : metadata;
                assert !metadata.getGroupBytes().isEmpty() : metadata;
                assert fileEntry != null : metadata;

                // Device usage is scaled by the file count, so an add applies the file's
                // per-device counts and a removal subtracts them. The error flag mirrors those
                // counts into the device error counters.
                applyDeviceUsageScaled(
                        delta,
                        fileEntry.getDeviceUsage(),
                        value.getFileCount(),
                        value.getErrorCount() != 0,
                        readTransaction);
                // The error count is applied to the volume counter before it is cleared. The user,
                // group, failure domain and quota deltas below then carry sizes and file counts
                // but no errors. This also mutates the caller's value.
                applyCountUsage(delta, ERROR_COUNT_KEY, value.getErrorCount(), readTransaction);
                value.clearErrorCount();
                applyCountUsage(delta, FILE_COUNT_KEY, value.getFileCount(), readTransaction);
                // Retention-locked entries of every type also move the delete-after-retention
                // counter by the same ±1.
                if (metadata.hasRetentionLockFlag()) {
                    applyCountUsage(delta, DELETE_AFTER_RETENTION_KEY, value.getFileCount(), readTransaction);
                }
                applyDeviceClassUsage(delta, value, readTransaction);
                applyUsageDeltaByUuid(delta, AccountingType.USER,
                        metadata.getOwnerBytes(), value, readTransaction);
                applyUsageDeltaByUuid(delta, AccountingType.GROUP,
                        metadata.getGroupBytes(), value, readTransaction);
                applyFailureDomainUsage(delta, fileEntry.getFailureDomain(), value, readTransaction);

                // file with negative count is deleted, remove potential catch-up flag entry
                if (value.getFileCount() < 0 && fileEntry.getStatus().isCatchUpRequired()) {
                    assert value.getFileCount() == MINUS_ONE;
                    applyCatchUpRequiredCount(delta, value.getFileCount(), readTransaction);
                }
                quotaTracker.accumulate(volumeUuid, value);
                break;
            case DIRECTORY:
                applyCountUsage(delta, DIRECTORY_COUNT_KEY, value.getFileCount(), readTransaction);
                if (metadata.hasRetentionLockFlag()) {
                    applyCountUsage(delta, DELETE_AFTER_RETENTION_KEY, value.getFileCount(), readTransaction);
                }
                break;
            // Symlinks, device files, FIFOs and sockets are all counted under the one
            // SYMLINK_COUNT_KEY counter.
            case SYMLINK:
            case BLOCK_DEVICE:
            case CHARACTER_DEVICE:
            case FIFO_FILE:
            case SOCKET_FILE:
                applyCountUsage(delta, SYMLINK_COUNT_KEY, value.getFileCount(), readTransaction);
                if (metadata.hasRetentionLockFlag()) {
                    applyCountUsage(delta, DELETE_AFTER_RETENTION_KEY, value.getFileCount(), readTransaction);
                }
                break;
            // Any other file type throws, so a new type cannot be silently left out of the counts.
            default:
                throw new UnsupportedOperationException("Unsupported metadata type: " + metadata);
        }
    }

    public void applyUsageDelta(
            AccountingLogEntry logEntry,
            AccountingType accountingType,
            byte[] key,
            AccountingValue value,
            ReadTransaction transaction) {
        accountingWriter.applyDelta(logEntry, accountingType, key, value, transaction);
    }

    /**
     * Keyed by a user or group identity given as a ByteString instead of a raw byte key.
     */
    void applyUsageDeltaByUuid(
            AccountingLogEntry logEntry,
            AccountingType accountingType,
            ByteString key,
            AccountingValue value,
            ReadTransaction transaction) {
        accountingWriter.applyUuidDelta(logEntry, accountingType, key, value, transaction);
    }

    public void applyUsageEntry(AccountingVisitor visitor) {
        accountingWriter.accept(visitor);
    }

    public long getDataSize() {
        return usageStore.getCount(DATA_SIZE_KEY);
    }

    public long getSizeUsage(MRCDATAMODEL$DeviceClass deviceClass) {
        return usageStore.getCount(DEVICE_CLASS_SIZE_KEYS[deviceClass.getNumber()]);
    }

    public long getObjectUsage(MRCDATAMODEL$DeviceClass deviceClass) {
        return usageStore.getCount(DEVICE_CLASS_OBJECT_KEYS[deviceClass.getNumber()]);
    }

    /**
     * Accepts only non-negative amounts, which are added to the current counter; resetDeviceBytes
     * is the path that sets a value outright.
     */
    public void addSizeUsage(MRCDATAMODEL$DeviceClass deviceClass, long size, ReadTransaction readTransaction) {
        assert size >= 0;
        accountingWriter.addCount(DEVICE_CLASS_SIZE_KEYS[deviceClass.getNumber()], size, readTransaction);
    }

    public void addDataSize(long size, ReadTransaction readTransaction) {
        assert size >= 0;
        accountingWriter.addCount(DATA_SIZE_KEY, size, readTransaction);
    }

    public void addObjectUsage(MRCDATAMODEL$DeviceClass deviceClass, long objects, ReadTransaction readTransaction) {
        assert objects >= 0;
        accountingWriter.addCount(DEVICE_CLASS_OBJECT_KEYS[deviceClass.getNumber()], objects, readTransaction);
    }

    /**
     * Update accounting information for a single file on chown
     */
    void applyChownUsage(AccountingLogEntry delta, ByteString oldOwner, ByteString newOwner, AccountingValue usage,
            ReadTransaction readTransaction) {
        assert !usage.isNegative() : volumeUuid.toStringUtf8() + ": negative file usage " + "for chown: " + usage;
        applyUsageDeltaByUuid(delta, AccountingType.USER, oldOwner, usage.negate(), readTransaction);
        applyUsageDeltaByUuid(delta, AccountingType.USER, newOwner, usage, readTransaction);
    }

    /**
     * Update accounting information for a single file on chgrp
     */
    void applyChgrpUsage(AccountingLogEntry delta, ByteString oldGroup, ByteString newGroup, AccountingValue usage,
            ReadTransaction readTransaction) {
        assert !usage.isNegative() : volumeUuid.toStringUtf8() + ": negative file " + "size usage for chgrp " + usage;
        applyUsageDeltaByUuid(delta, AccountingType.GROUP, oldGroup, usage.negate(), readTransaction);
        applyUsageDeltaByUuid(delta, AccountingType.GROUP, newGroup, usage, readTransaction);
    }

    void applyDeleteAfterRetentionCount(AccountingLogEntry delta, long count, ReadTransaction readTransaction) {
        applyCountUsage(delta, DELETE_AFTER_RETENTION_KEY, count, readTransaction);
    }

    void applyFailureDomainUsage(AccountingLogEntry delta,
            GLOBALCONFIGURATION$FailureDomainType failureDomain,
            AccountingValue usage,
            ReadTransaction readTransaction) {
        applyUsageDelta(delta, AccountingType.FAILURE_DOMAIN, failureDomainKey(failureDomain), usage, readTransaction);
    }

    /**
     * Equal old and new domains, including both null, return without writing anything. Otherwise
     * the usage is subtracted from the old domain's key and added to the new one.
     */
    void moveFailureDomainUsage(AccountingLogEntry delta,
            GLOBALCONFIGURATION$FailureDomainType oldFailureDomain,
            GLOBALCONFIGURATION$FailureDomainType newFailureDomain,
            AccountingValue deltaToMove,
            ReadTransaction readTransaction) {
        assert !deltaToMove.isNegative() : volumeUuid.toStringUtf8() + ": negative usage "
                + deltaToMove + " for FD change";
        if (oldFailureDomain == newFailureDomain) {
            return;
        }
        applyUsageDelta(delta, AccountingType.FAILURE_DOMAIN,
                failureDomainKey(oldFailureDomain), deltaToMove.negate(), readTransaction);
        applyUsageDelta(delta, AccountingType.FAILURE_DOMAIN,
                failureDomainKey(newFailureDomain), deltaToMove, readTransaction);
    }

    public long getCatchUpRequiredFileCount() {
        return usageStore.getCount(CATCH_UP_REQUIRED_KEY);
    }

    /**
     * Update the volume count of files that require catch-up.
     *
     * @param count change of the number of files requiring catch-up
     * @param readTransaction
     */
    void applyCatchUpRequiredCount(AccountingLogEntry delta, long count, ReadTransaction readTransaction) {
        applyCountUsage(delta, CATCH_UP_REQUIRED_KEY, count, readTransaction);
    }

    /**
     * Update volume accounting with the diff between two device usage counters.
     */
    void applyDeviceUsageDiff(
            AccountingLogEntry delta,
            Map<Long, Long> previousUsage,
            Map<Long, Long> newUsage,
            boolean withErrors,
            ReadTransaction readTransaction) {
        if (previousUsage == null) {
            applyDeviceUsageScaled(delta, newUsage, VALUE_ONE, withErrors, readTransaction);
            return;
        }
        if (newUsage == null) {
            applyDeviceUsageScaled(delta, previousUsage, MINUS_ONE, withErrors, readTransaction);
            return;
        }

        // Covers devices present on only one side. For example, previous {1:3, 2:1} and new {1:5,
        // 3:2} apply +2 to device 1, -1 to device 2 and +2 to device 3, and devices with no change
        // are skipped.
        Set<Long> deviceIds = Sets.union(previousUsage.keySet(), newUsage.keySet());
        for (Long device : deviceIds) {
            long deviceDelta = newUsage.getOrDefault(device, ZERO_VALUE) -
                    previousUsage.getOrDefault(device, ZERO_VALUE);
            if (deviceDelta != 0) {
                applyDeviceUsage(delta, device, new AccountingValue(
                        deviceDelta, withErrors ? deviceDelta : ZERO_VALUE), readTransaction);
            }
        }
    }

    /**
     * Each per-device count is multiplied, for example a count of 4 with multiplier -1 applies -4
     * files, and -4 errors as well when the error flag is set. A null map does nothing.
     */
    void applyDeviceUsageScaled(AccountingLogEntry delta, Map<Long, Long> entry, long multiplier,
            boolean error, ReadTransaction readTransaction) {
        if (entry == null) {
            return;
        }
        for (Map.Entry<Long, Long> deviceUsage : entry.entrySet()) {
            assert deviceUsage.getValue() >= 0;
            long count = multiplier * deviceUsage.getValue();

            applyDeviceUsage(delta, deviceUsage.getKey(),
                    new AccountingValue(count, error ? count : ZERO_VALUE), readTransaction);

        }
    }

    /**
     * Changes only error counts. The volume error counter moves by the multiplier, one per file,
     * while each device's error counter moves by its count times the multiplier with a file count
     * of 0. For example, multiplier 1 and {7:2} give volume errors +1 and device 7 errors +2.
     */
    void applyDeviceErrorUsage(AccountingLogEntry delta, Map<Long, Long> entry, long multiplier,
            ReadTransaction readTransaction) {
        if (entry == null) {
            return;
        }

        applyCountUsage(delta, ERROR_COUNT_KEY, multiplier, readTransaction);
        for (Map.Entry<Long, Long> deviceUsage : entry.entrySet()) {
            assert deviceUsage.getValue() >= 0;
            long count = multiplier * deviceUsage.getValue();
            applyDeviceUsage(delta, deviceUsage.getKey(),
                    new AccountingValue(0, count), readTransaction);
        }
    }

    /**
     * Apply file and error counting accounting
     */
    void applyDeviceUsage(AccountingLogEntry delta,
                                 long deviceId, AccountingValue value, ReadTransaction readTransaction) {
        assert deviceId > 0 : "Invalid device id: " + deviceId;

        accountingWriter.applyDelta(delta, AccountingType.DEVICE, Longs.toByteArray(deviceId), value, readTransaction);
        quotaTracker.accumulate(volumeUuid, value);
    }

    /**
     * Apply complete file usage for accounting
     */
    void applyFullUsage(
            AccountingLogEntry delta,
            ByteString userId,
            ByteString groupId,
            GLOBALCONFIGURATION$FailureDomainType failureDomain,
            boolean snapshot,
            AccountingValue usage,
            ReadTransaction readTransaction) {
        // Carries only sizes and object counts, never a file count. File counts reach the volume
        // through applyMetadataUsage.
        assert usage.getFileCount() == ZERO_VALUE : "Unexpected volume usage delta: " + usage;

        applyDeviceClassUsage(delta, usage, readTransaction);

        applyUsageDeltaByUuid(delta, AccountingType.USER, userId, usage, readTransaction);
        applyUsageDeltaByUuid(delta, AccountingType.GROUP, groupId, usage, readTransaction);

        applyFailureDomainUsage(delta, failureDomain, usage, readTransaction);

        // Snapshot usage is also added to the single snapshot entry that getSnapshotFileCount
        // reads.
        if (snapshot) {
            applyUsageDelta(delta, AccountingType.VOLUME_SNAPSHOT, SNAPSHOT_KEY, usage, readTransaction);
        }

        quotaTracker.accumulate(volumeUuid, usage);
    }

    /**
     * Apply a counter update.
     */
    public void applyUsageForKey(byte[] key, AccountingValue delta,
            ReadTransaction readTransaction) {
        accountingWriter.applyKeyDelta(key, delta, readTransaction);
    }

    /**
     * Apply the data size and the per device class size and object usage to the volume counters.
     *
     * @param usage the delta log entry
     * @param transaction db transaction
     */
    private void applyDeviceClassUsage(AccountingLogEntry usage, AccountingValue delta, ReadTransaction transaction) {
        if (delta.getDataSize() != ZERO_VALUE) {
            applyCountUsage(usage, DATA_SIZE_KEY, delta.getDataSize(), transaction);
        }

        if (delta.getHddSize() != ZERO_VALUE) {
            applyCountUsage(usage, DEVICE_CLASS_SIZE_KEYS[MRCDATAMODEL$DeviceClass.HDD.getNumber()],
                    delta.getHddSize(), transaction);
        }
        if (delta.getSsdSize() != ZERO_VALUE) {
            applyCountUsage(usage, DEVICE_CLASS_SIZE_KEYS[MRCDATAMODEL$DeviceClass.SSD.getNumber()],
                    delta.getSsdSize(), transaction);
        }
        if (delta.getNvmeSize() != ZERO_VALUE) {
            applyCountUsage(usage, DEVICE_CLASS_SIZE_KEYS[MRCDATAMODEL$DeviceClass.NVME.getNumber()],
                    delta.getNvmeSize(), transaction);
        }

        if (delta.getHddObjects() != ZERO_VALUE) {
            applyCountUsage(usage, DEVICE_CLASS_OBJECT_KEYS[MRCDATAMODEL$DeviceClass.HDD.getNumber()],
                    delta.getHddObjects(), transaction);
        }
        if (delta.getSsdObjects() != ZERO_VALUE) {
            applyCountUsage(usage, DEVICE_CLASS_OBJECT_KEYS[MRCDATAMODEL$DeviceClass.SSD.getNumber()],
                    delta.getSsdObjects(), transaction);
        }
        if (delta.getNvmeObjects() != ZERO_VALUE) {
            applyCountUsage(usage, DEVICE_CLASS_OBJECT_KEYS[MRCDATAMODEL$DeviceClass.NVME.getNumber()],
                    delta.getNvmeObjects(), transaction);
        }
    }

    /**
     * @return The volume specific LSN version.
     * @throws ErrorResponseException
     */
    public long readLogSequenceNumberVersion(ReadTransaction readTransaction) throws ErrorResponseException {
        return volumeState.readLogSequenceNumberVersion(readTransaction);
    }

    /**
     * Clears the exported metrics of this volume.
     */
    public void close() {
        clearVolumeMetrics(volumeUuid.toStringUtf8());
        OperationMetrics.getInstance().countOperation(volumeUuid.toStringUtf8());
    }

    private void clearVolumeMetrics(String volumeId) {
        String volumeOrganzationName = VOLUME_UUID_PREFIX + volumeId;
        ATTRIBUTE_LAYOUT_VERSION_DIFFERENCE_METRIC.remove(volumeOrganzationName);
        ATTRIBUTE_LAYOUT_VERSION_METRIC.remove(volumeOrganzationName);
        LAYOUT_VERSION_DIFFERENCE_METRIC.remove(volumeOrganzationName);
        LAYOUT_VERSION_METRIC.remove(volumeOrganzationName);
        LAST_ACCESS_TIMESTAMP_METRIC.remove(volumeOrganzationName);
        CURRENT_SNAPSHOT_VERSION_METRIC.remove(volumeOrganzationName);
        VOLUME_MODE_METRIC.remove(volumeOrganzationName);
    }

    void updateVolumeMode(MRCMANAGEMENT$VolumeMode mode, boolean updateStore) {
        updateVolumeModeChecked(mode, updateStore, VolumeLayout.currentVersion());
    }

    /**
     * Only ONLINE is checked: it is rejected while the stored directory tree layout is below the
     * expected version, and every other mode passes.
     */
    void updateVolumeModeChecked(MRCMANAGEMENT$VolumeMode modeValue, boolean updateStore, int expectedLayoutVersion) {
        RpcChecks.checkArgument(modeValue != MRCMANAGEMENT$VolumeMode.ONLINE ||
                 getMetadataLayoutVersion() >= expectedLayoutVersion,
                    "Volume must not be taken ONLINE, before it's metadata layout has been updated to " +
                            "the expected current version %d", expectedLayoutVersion);

        CompletionWaiter waiter = CompletionWaiter.create();
        // The commit callback gets this instance, the requested mode and the waiter. The call then
        // blocks in awaitCompletion until the waiter completes.
        ReadTransaction transaction = store.openReadTransaction(new VolumeModeCommitCallback(this, modeValue, waiter));

        // Without updateStore nothing is written, but the transaction is still committed and
        // awaited.
        if (updateStore) {
            store.writeRawValue(MODE_KEY, Ints.toByteArray(modeValue.getNumber()), transaction);
        }
        transaction.commit();
        waiter.awaitCompletion();
    }

    /**
     * protobuf's forNumber returns null for a number that has no VolumeMode constant.
     */
    MRCMANAGEMENT$VolumeMode getVolumeMode() {
        return MRCMANAGEMENT$VolumeMode.forNumber(volumeModeNumber);
    }

    /**
     * Leaves the accounting layout at 0 in the same transaction, so readAccountingLayoutVersion
     * reports it as outdated until markAccountingLayoutCurrent runs again.
     */
    void clearSnapshotEntries(ReadTransaction transaction) {
        // remove all snapshots
        for (MRCMANAGEMENT$VolumeSnapshot snapshot : getSnapshots()) {
            deleteSnapshotEntry(snapshot.getVersion(), transaction);
        }
        // reset accounting version
        resetAccountingLayoutVersion(transaction);
    }

    private void resetAccountingLayoutVersion(ReadTransaction transaction) {
        store.writeRawValue(ACCOUNTING_LAYOUT_VERSION_KEY, Longs.toByteArray(0L), transaction);
    }

    /**
     * Timestamps are seconds. A new value is persisted only when it is more than
     * ATIME_UPDATE_INTERVAL_SECONDS past the last one: with 1000 stored, 1061 is written and 1060
     * is not. The compareAndSet lets exactly one of several concurrent callers that saw the same
     * old value write; the others skip.
     */
    public void updateLastAtime(long newAtimeTimestamp, WriteTransaction transaction) {
        long current;
        if (((current = lastAtimeUpdate.get())+ATIME_UPDATE_INTERVAL_SECONDS) < newAtimeTimestamp &&
                lastAtimeUpdate.compareAndSet(current, newAtimeTimestamp)) {
            LAST_ACCESS_TIMESTAMP_METRIC.setValue(VOLUME_UUID_PREFIX + volumeUuid.toStringUtf8(), newAtimeTimestamp);
            store.writeRawValue(ACCESS_TIME_KEY, Longs.toByteArray(newAtimeTimestamp), transaction);
        }
    }

    /**
     * Apply a simple count update.
     */
    public void applyCountUsage(AccountingLogEntry delta, byte[] key, long count, ReadTransaction readTransaction) {
        // A zero change writes no record at all.
        if (count == 0) {
            return;
        }
        accountingWriter.applyCount(delta, key, count, readTransaction);
    }

    /**
     * Synchronized so that concurrent reloads do not interleave the id advance, the mode and atime
     * loads and the metric export. Each reload moves the file id range forward again.
     */
    public synchronized void reloadFromStore() {
        // skip ahead in the file id range by the failover increment
        this.volumeState.advanceFileIds(FAILOVER_FILE_ID_INCREMENT.get());

        byte[] mode = store.getRawValue(MODE_KEY);
        // A volume without a stored mode is treated as ONLINE. A volume without a stored atime
        // starts at 0, so the next updateLastAtime after the interval persists.
        if (mode == null) {
            volumeModeNumber = MRCMANAGEMENT$VolumeMode.ONLINE_VALUE;
        } else {
            volumeModeNumber = Ints.fromByteArray(mode);
        }

        byte[] modeAccess = store.getRawValue(ACCESS_TIME_KEY);
        lastAtimeUpdate.set(modeAccess == null ? 0 : Longs.fromByteArray(modeAccess));

        // May reset a newer accounting layout to 0 or throw for an unsupported directory tree
        // layout, see exportAttributeMetrics.
        exportAttributeMetrics();
    }

    public long getPersistedFileId() {
        return volumeState.getPersistedFileId();
    }

    /**
     * Builds a 9-byte key: the one prefix byte followed by the id as an 8-byte big-endian long,
     * ByteBuffer's default order. The int ids used by callers are widened to long.
     */
    private static byte[] connectionKey(long connectionId) {
        ByteBuffer result = ByteBuffer.wrap(new byte[CONNECTION_PREFIX_KEY.length + Long.BYTES])
                .put(CONNECTION_PREFIX_KEY)
                .putLong(connectionId);
        return result.array();
    }

    /**
     * A 4-byte big-endian key; a null failure domain uses -1, so usage without a domain collects
     * under a key of its own.
     */
    static byte[] failureDomainKey(GLOBALCONFIGURATION$FailureDomainType failureDomainType) {
        return Ints.toByteArray(failureDomainType == null ? -1 : failureDomainType.getNumber());
    }

    @SneakyThrows
    public static void writeVolumeConnection(ReadTransaction transaction,
            int connectionId, MRCDATAMODEL$VolumeConnection connection, boolean assertUnset) {
        // The stored message must carry the same id as its key.
        assert connection.getIdentifier() == connectionId;
        // With assertUnset, an existing record under the key, as read through this transaction,
        // fails the write with INTERNAL_SERVER_ERROR instead of overwriting it.
        if (assertUnset) {
            MRCDATAMODEL$VolumeConnection existing = transaction
                    .readMessage(0, (LogSequenceNumber) null,
                            connectionKey(connectionId),
                            MRCDATAMODEL$VolumeConnection.getDefaultInstance());
            if (existing != null) {
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "Volume connection %d has already been created in parallel: %s, new %s",
                        connectionId, existing, connection);
            }
        }

        transaction.putMessage(0, connectionKey(connectionId), connection.toByteArray(), connection);
    }

    public static void deleteVolumeConnection(int connectionId, ReadTransaction transaction) {
        transaction.putValue(0, connectionKey(connectionId), null);
    }

    /**
     * Returns the first connection the predicate accepts, in iteration order, or null if none
     * does. The iterator is closed even when the loop stops early.
     */
    public MRCDATAMODEL$VolumeConnection findVolumeConnection(Predicate predicate) {
        MRCDATAMODEL$VolumeConnection result = null;
        try (DirectoryTreeIterator values = store.getDatabase()
                .iterate(0, null, CONNECTION_PREFIX_KEY, null, true,
                        MRCDATAMODEL$VolumeConnection.getDefaultInstance(), null)) {
            while (values.hasNext()) {
                MRCDATAMODEL$VolumeConnection value = values.nextEntry().parseValue(
                        MRCDATAMODEL$VolumeConnection.getDefaultInstance());
                if (predicate.test(value)) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scans every connection entry and returns the largest identifier, or 0 when there is none.
     */
    public int getMaxConnectionId () {
        int maxConnectionId = 0;

        try (DirectoryTreeIterator values = store.getDatabase()
                .iterate(0, null, CONNECTION_PREFIX_KEY, null, true,
                        MRCDATAMODEL$VolumeConnection.getDefaultInstance(), null)) {
            while (values.hasNext()) {
                MRCDATAMODEL$VolumeConnection value = values.nextEntry().parseValue(
                        MRCDATAMODEL$VolumeConnection.getDefaultInstance());
                maxConnectionId = Math.max(maxConnectionId, value.getIdentifier());
            }
        }

        return maxConnectionId;
    }

    public MRCDATAMODEL$VolumeConnection getVolumeConnection(int connectionId) {
        return store.getDatabase()
                .getMessage(0, null, connectionKey(connectionId), MRCDATAMODEL$VolumeConnection.getDefaultInstance());
    }

    /**
     * A missing resolver state yields the default LogSequenceNumber message instead of null.
     */
    public MRCDATAMODEL$LogSequenceNumber getLogSequenceNumber() {
        MRCDATAMODEL$FileStubResolverState state = store.getDatabase()
                .getMessage(0, null, LOG_SEQUENCE_KEY, MRCDATAMODEL$FileStubResolverState.getDefaultInstance());
        return state == null ? MRCDATAMODEL$LogSequenceNumber.getDefaultInstance() : state.getLastProcessedUpdate();
    }

    /**
     * Wraps the number in a FileStubResolverState so that getLogSequenceNumber can parse it back
     * as that message type. Any other fields of a previously stored state are replaced.
     */
    public void setLogSequenceNumber(ReadTransaction transaction, MRCDATAMODEL$LogSequenceNumber lsn) {
        MRCDATAMODEL$FileStubResolverState state = MRCDATAMODEL$FileStubResolverState.newBuilder()
                .setLastProcessedUpdate(lsn).build();
        transaction.putValue(0, LOG_SEQUENCE_KEY, state.toByteArray());
    }

    /**
     * Returns the store of the current writer, which reinitialize replaces with one over the same
     * usageStore.
     */
    public UsageStore getUsageStoreView() {
        return accountingWriter.getUsageStore();
    }
}
