/*
 * Keeps storage-device records in a table keyed by the decimal device ID, with lookups by
 * filesystem UUID, by a model@serial key and by a '#'-joined key. Devices are registered along two
 * paths. One runs in its own table transaction: it refuses a device whose serial and model are
 * already registered unless the filesystem UUID is new, then allocates an ID, builds the record
 * with status, content links and default tags, queues a change and maybe an audit entry, and
 * commits. The other runs the same checks through a caller's model transaction and device editor.
 * Writes queue a change from deviceChange, and notifyListeners passes a device and its log
 * sequence number to each added DeviceSequenceListener.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.constants.StringConstant;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$Builder;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Builder;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$Builder;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealth;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.Change;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.registry.streaming.DeviceSequenceListener;
import com.peldavik.db.log.LogSequenceNumber;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class DeviceRegistry {
    /** Maps device IDs to a {@link DIRDATAMODEL.StorageDevice} entry. */
    private final Table table;

    /** Maps filesystem UUIDs to a {@link DIRDATAMODEL.StorageDevice} entry. */
    private final Index uuidIndex;

    /** Maps {@link #modelSerialKey} keys to a {@link DIRDATAMODEL.StorageDevice} entry. */
    private final Index modelSerialIndex;

    /** Maps {@link #serialModelKey} keys to a {@link DIRDATAMODEL.StorageDevice} entry. */
    private final Index serialModelIndex;

    /**
     * Built on the separate store table passed to the constructor, so the ID counter never sits
     * among the device entries.
     */
    private final DeviceIdAllocator deviceIdAllocator;

    /**
     * A copy-on-write list, so notifyListeners can iterate it while addListener appends from
     * another thread without a ConcurrentModificationException.
     */
    private final List listeners;

    private final AuditLogService auditLog;

    /**
     * Constructor.
     *
     * @param table Table that maps device IDs to a {@link DIRDATAMODEL.StorageDevice}.
     * @param store Table that holds the device ID counter.
     * @param uuidIndex Index that maps filesystem UUIDs to devices.
     * @param modelSerialIndex Index keyed by {@link #modelSerialKey}.
     * @param serialModelIndex Index keyed by {@link #serialModelKey}.
     * @param auditLog Audit log for device events.
     */
    public DeviceRegistry(final Table table, final Table store, final Index uuidIndex,
                          final Index modelSerialIndex, final Index serialModelIndex,
                          final AuditLogService auditLog) {
        this.table = table;
        this.uuidIndex = uuidIndex;
        this.modelSerialIndex = modelSerialIndex;
        this.serialModelIndex = serialModelIndex;
        this.deviceIdAllocator = new DeviceIdAllocator(store);
        this.listeners = new CopyOnWriteArrayList();
        this.auditLog = auditLog;
    }

    public void addListener(final DeviceSequenceListener listener) { listeners.add(listener); }

    /**
     * The counter update joins openTxn, so whether the ID stays taken follows that transaction.
     */
    public long allocateDeviceId(final DatabaseTransaction openTxn) {
        return deviceIdAllocator.allocate(openTxn);
    }


    public static final StringConstant hddTag = new StringConstant(
            "registry.defaultTag.disk", "hdd");
    public static final StringConstant ssdTag = new StringConstant(
            "registry.defaultTag.ssd", "ssd");
    public static final StringConstant smrTag = new StringConstant(
            "registry.defaultTag.smr", "smr");

    // Tag for persistent cloud volumes.
    public static final StringConstant cloudDiskTag = new StringConstant(
            "registry.defaultTag.cloudDisk", "cloud-persistent");

    public static final Function deviceIdFunction = new DeviceIdFunction();

    /**
     * Joins model and serial in modelSerialKey, for example "M1@S9".
     */
    private static final String atSeparator = "@";
    public static final Function serialKeyFunction = new SerialKeyFunction();

    /**
     * Joins the two parts of serialModelKey, for example "S9#M1".
     */
    private static final String hashSeparator = "#";
    public static final Function modelKeyFunction = new ModelKeyFunction();


    /**
     * Incremented each time a registration is refused because a matching device is already
     * registered.
     */
    private static final Counter2 duplicateFsUuidCounter = new Counter2(
            "/registry/duplicate_filesystem_uuid_on_device_id_assignment",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of attempts to assign a new device ID to a previously registered device");

    /**
     * The first two names must equal the device model exactly. The two vendor strings only need to
     * appear somewhere in it. Any of the four earns the cloud disk tag.
     */
    private static final String blockVolumeModel = "BlockVolume";
    private static final String persistentDiskModel = "PersistentDisk";
    private static final String amazonVendor = "Amazon";
    private static final String virtualVendor = "Virtual";

    /**
     * Register a device.
     */
    @SneakyThrows
    public long registerDevice(
            final DeviceDescriptor deviceDescriptor, final String fsUuid) {
        // Try-with-resources closes txn on every exit, so a throw before commit leaves nothing
        // committed by this method.
        try (DatabaseTransaction txn = table.beginTransaction()) {
            DIRDATAMODEL$StorageDevice previousEntry = null;

            // Several earlier entries can share one serial and model. Keeping the largest ID means
            // entries with IDs 4 and 9 compare against 9.
            for (final DIRDATAMODEL$StorageDevice maybePreviousEntry :
                    (List<DIRDATAMODEL$StorageDevice>) listBySerialAndModel(
                                         deviceDescriptor.getDeviceModel(),
                                         deviceDescriptor.getDeviceSerialNumber(),
                                         txn)) {
                // Pick the entry with the highest device ID.
                if (previousEntry == null) {
                    previousEntry = maybePreviousEntry;
                } else if (previousEntry.getDeviceId() < maybePreviousEntry.getDeviceId()) {
                    previousEntry = maybePreviousEntry;
                }
            }

            // A registration is refused when the newest earlier entry has no filesystem UUID, has
            // an empty one, or has the same one as the descriptor. Only a different, non-empty
            // stored UUID lets it through. With "a1" stored, a device with "b2" is accepted, while
            // one with "a1" is refused.
            if (previousEntry != null) {
                final boolean filesystemExists;
                if (!previousEntry.hasFsUuid()) {
                    // The registered entry has no filesystem UUID.
                    filesystemExists = true;
                } else if (previousEntry.getFsUuidBytes().isEmpty()) {
                    assert previousEntry.hasFsUuid();
                    // The registered entry has an empty filesystem UUID.
                    filesystemExists = true;
                } else if (previousEntry.getFsUuid().equals(deviceDescriptor.getFsUuid())) {
                    // Same filesystem as the registered entry.
                    assert !previousEntry.getFsUuid().isEmpty();
                    filesystemExists = true;
                } else {
                    filesystemExists = false;
                }

                // The message, the warning log and the counter share one text, so the log and the
                // error carry the same serial, model, UUID and earlier ID.
                if (filesystemExists) {
                    final String message =
                            String.format(
                                    "Could not assign a device id to a new device with "
                                            + "serial=%s, model=%s, and fs uuid=%s because a device "
                                            + "with these parameters has already been registered with "
                                            + "device id %d To assign a device id to this device, "
                                            + "format it to generate a new fs uuid.",
                                    deviceDescriptor.getDeviceSerialNumber(),
                                    deviceDescriptor.getDeviceModel(),
                                    deviceDescriptor.getFsUuid(),
                                    previousEntry.getDeviceId());

                    Logging.logMessage(
                            Logging.LEVEL_WARN,
                            DeviceRegistry.this,
                            message);
                    duplicateFsUuidCounter.increment();
                    // Thrown unchecked through @SneakyThrows. The transaction closes without
                    // commit, so the ID counter is not advanced.
                    throw new ErrorResponseException(
                            RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                            message);
                }
                // else creating a new entry that reuses a serial#model is ok
            }

            // Allocated only after the duplicate check passes, and inside the same txn as the
            // device record.
            final long deviceId = deviceIdAllocator.allocate(txn);

            // The three branches give the same result: a device listing any of the directory,
            // metadata or data types starts ONLINE. A device listing none of them stays OFFLINE.
            DIRDATAMODEL$StorageDevice$Status initialDeviceStatus =
                    DIRDATAMODEL$StorageDevice$Status.OFFLINE;
            if (deviceDescriptor.getDeviceTypes().contains(
                    DIRTYPES$ServiceOrDeviceType.DIR_DEVICE)) {

                initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.ONLINE;
            } else if (deviceDescriptor.getDeviceTypes().contains(
                    DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE)) {

                initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.ONLINE;
            } else if (deviceDescriptor.getDeviceTypes().contains(
                    DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)) {

                initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.ONLINE;
            }

            // A single timestamp fills both the cleanup and the fstrim fields, so they start out
            // equal.
            final long now = TimeSync.getMicros();
            final DIRDATAMODEL$StorageDevice$Builder builder = DIRDATAMODEL$StorageDevice.
                    newBuilder()
                    .setDeviceId(deviceId)
                    .setDeviceStatus(initialDeviceStatus)
                    .setLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus.OFF)
                    .setDeviceModel(deviceDescriptor.getDeviceModel())
                    .setDeviceSerialNumber(deviceDescriptor.getDeviceSerialNumber())
                    .setMountState(DIRDATAMODEL$StorageDevice$MountState.MOUNTED)
                    .setLastCleanupMs(now)
                    .setLastFstrimMs(now);

            // A null or empty UUID leaves the field unset. A later registration with the same
            // serial and model then hits the "no filesystem UUID" case and is refused.
            if (!Strings.isNullOrEmpty(deviceDescriptor.getFsUuid())) {
                builder.setFsUuid(deviceDescriptor.getFsUuid());
            }

            // Link device with the metadata and data services.
            for (final DIRTYPES$ServiceOrDeviceType contentType :
                    (Collection<DIRTYPES$ServiceOrDeviceType>) deviceDescriptor.getDeviceTypes()) {
                // Each listed type becomes one content entry. An unsupported type makes
                // toContentType throw, which ends the registration before commit.
                final DIRDATAMODEL$DeviceContent$Builder deviceContentBuilder =
                        DIRDATAMODEL$DeviceContent.newBuilder()
                                .setContentType(DeviceRegistry.toContentType(
                                        contentType));
                // Only the directory content carries a service UUID, and it comes from the fsUuid
                // parameter, not from the descriptor. devicesForService matches on this value.
                if (contentType == DIRTYPES$ServiceOrDeviceType.DIR_DEVICE) {
                    deviceContentBuilder.setServiceUuid(fsUuid);
                }

                builder.addContent(deviceContentBuilder);
            }

            // Default device tags by hardware type.
            switch (deviceDescriptor.getHardwareType()) {
                case ROTATING_DISK:
                    builder.addTags(hddTag.get());
                    break;
                case SOLID_STATE_DISK:
                    builder.addTags(ssdTag.get());
                    break;
                case SOLID_STATE_DISK_NVME:
                    builder.addTags(ssdTag.get());
                    break;
                case SHINGLED_DISK:
                    builder.addTags(smrTag.get());
                    break;
                default:
                    // NOOP
                    break;
            }

            // Added alongside any hardware tag. For example, a model containing "Virtual" gets
            // both.
            if (deviceDescriptor.getDeviceModel().equals(persistentDiskModel) ||
                    deviceDescriptor.getDeviceModel().equals(blockVolumeModel) ||
                    deviceDescriptor.getDeviceModel().contains(amazonVendor) ||
                    deviceDescriptor.getDeviceModel().contains(virtualVendor)) {
                builder.addTags(cloudDiskTag.get());
            }

            final DIRDATAMODEL$StorageDevice deviceProto = builder.build();
            // Keyed by the decimal ID, for example "42". getDevice and updateStatus read the same
            // key.
            table.put(Long.toString(deviceId), deviceProto, txn);
            // The queued change carries the new record to the change machinery built by
            // deviceChange.
            txn.addChange(deviceChange(deviceProto));

            // Written in the same txn only when an earlier entry with this serial and model
            // existed. The audit payload names that entry's ID.
            if (previousEntry != null) {
                auditLog.record(HealthManager.healthManagerName,
                        "Re-registered device",
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                        Long.toString(deviceId),
                        ByteString.copyFromUtf8("Device was already registered as device id " +
                                    previousEntry.getDeviceId()), txn);
            }
            txn.commit();
            return deviceId;
        }
    }

    /**
     * Registers through the caller's model transaction and never commits. A device already created
     * for the same host hardware UUID gets its existing ID back, with nothing new written.
     * Metadata and data devices start ONLINE only when their flags say so. Tags start from
     * seedTagList. Content entries carry no service UUID on this path.
     */
    @SneakyThrows
    public long registerDevice(
            final com.peldavik.domain.model.ModelTransaction txn,
            final String deviceModel,
            final String deviceSerialNumber,
            final String fsUuid,
            final List<DIRTYPES$ServiceOrDeviceType> deviceTypeList,
            final DIRREGISTRY$DeviceHardwareType deviceHardwareType,
            final boolean dataDeviceOnline, final boolean metadataDeviceOnline,
            final Collection<String> seedTagList,
            final long hostHardwareUuid) {
        // Looks up a single matching entity rather than a list of candidates.
        final com.peldavik.d.model.AbstractDevice deviceEntityWithUniqueModelSerial =
                txn.findDeviceByModelAndSerial(deviceModel, deviceSerialNumber);
        if (deviceEntityWithUniqueModelSerial != null) {
            // Device we see now was already registered.
            if (deviceEntityWithUniqueModelSerial.isCreatedByRpc(
                    hostHardwareUuid)) {
                // Already registered for this host hardware, reuse its device ID.
                return deviceEntityWithUniqueModelSerial.getDeviceId();
            }

            // Uses the same refusal rules as the table-based path: a stored UUID that is missing,
            // empty or equal to fsUuid blocks registration.
            final boolean filesystemExists;
            if (!deviceEntityWithUniqueModelSerial.hasFsUuid()) {
                // The registered entry has no filesystem UUID.
                filesystemExists = true;
            } else if (deviceEntityWithUniqueModelSerial.getFsUuid().isEmpty()) {
                assert deviceEntityWithUniqueModelSerial.hasFsUuid();
                // The registered entry has an empty filesystem UUID.
                filesystemExists = true;
            } else if (deviceEntityWithUniqueModelSerial.getFsUuid().equals(fsUuid)) {
                // Same filesystem as the registered entry.
                assert !deviceEntityWithUniqueModelSerial.getFsUuid().isEmpty();
                filesystemExists = true;
            } else {
                filesystemExists = false;
            }

            if (filesystemExists) {
                final String message =
                        String.format(
                                "Could not assign a device id to a new device with "
                                        + "serial=%s, model=%s, and fs uuid=%s because a device "
                                        + "with these parameters has already been registered with "
                                        + "device id %d (serial=%s, model=%s, fs uuid=%s). "
                                        + "To assign a device id to this device, "
                                        + "format it to generate a new fs uuid.",
                                deviceSerialNumber,
                                deviceModel,
                                fsUuid,
                                deviceEntityWithUniqueModelSerial.getDeviceId(),
                                deviceEntityWithUniqueModelSerial.getDeviceSerialNumber(),
                                deviceEntityWithUniqueModelSerial.getDeviceModel(),
                                deviceEntityWithUniqueModelSerial.getFsUuid());

                Logging.logMessage(
                        Logging.LEVEL_WARN,
                        DeviceRegistry.this,
                        message);
                duplicateFsUuidCounter.increment();
                throw new ErrorResponseException(
                        RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        message);
            }
        }

        // Reached both for new devices and for re-registrations that carry a new, non-empty
        // filesystem UUID.
        final long deviceId = txn.allocateDeviceId();

        final long now = TimeSync.getMicros();

        // The audit event is logged before the device is created, and it is keyed by the new ID.
        if (deviceEntityWithUniqueModelSerial != null) {
            txn.logAuditEvent(
                    HealthManager.healthManagerName,
                    "Re-registered device",
                    DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                    Long.toString(deviceId),
                    ByteString.copyFromUtf8("Device was already registered as device id " +
                            deviceEntityWithUniqueModelSerial.getDeviceId()));
        }

        // Example: types [DATA_DEVICE] with dataDeviceOnline false start OFFLINE. Any list
        // containing DIR_DEVICE starts ONLINE whatever the flags say.
        DIRDATAMODEL$StorageDevice$Status initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.OFFLINE;
        if (deviceTypeList.contains(
                DIRTYPES$ServiceOrDeviceType.DIR_DEVICE)) {
            initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.ONLINE;
        } else if (deviceTypeList.contains(
                DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE) &&
                metadataDeviceOnline) {
            initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.ONLINE;
        } else if (deviceTypeList.contains(
                DIRTYPES$ServiceOrDeviceType.DATA_DEVICE) &&
                dataDeviceOnline) {
            initialDeviceStatus = DIRDATAMODEL$StorageDevice$Status.ONLINE;
        }

        // Add default tags for HDD/SSD/etc
        final Collection<String> tagList = new HashSet<>(seedTagList);
        // tagList is a HashSet copy of the seeds, so a seed equal to a default tag, or repeated
        // seeds, collapse into one entry.
        switch (deviceHardwareType) {
            case ROTATING_DISK:
                tagList.add(hddTag.get());
                break;

            case SOLID_STATE_DISK:
                tagList.add(ssdTag.get());
                break;

            case SOLID_STATE_DISK_NVME:
                tagList.add(ssdTag.get());
                break;

            case SHINGLED_DISK:
                tagList.add(smrTag.get());
                break;

            default:
                // NOOP
                break;
        }

        // Tag cloud and virtual disks.
        if (deviceModel.equals(persistentDiskModel) ||
                deviceModel.equals(blockVolumeModel) ||
                deviceModel.contains(amazonVendor) ||
                deviceModel.contains(virtualVendor)) {
            tagList.add(cloudDiskTag.get());
        }

        // The editor is created with the new ID before setup fills it. fsUuid is passed as given,
        // even when empty.
        final com.peldavik.d.model.DeviceEditor device = txn.createDevice(deviceId);

        // Populate model and metadata for the new device
        device.setup(initialDeviceStatus, deviceModel, deviceSerialNumber,
                fsUuid, now, tagList, hostHardwareUuid);

        // An unsupported type makes toContentType throw here, after createDevice has already run
        // in the caller's transaction.
        for (final DIRTYPES$ServiceOrDeviceType serviceType : deviceTypeList) {
            // Link device to a data or metadata service
            device.addContentType(toContentType(serviceType));
        }

        return deviceId;
    }


    /**
     * Set the state of a device.
     *
     * @param editor Updated state of the device.
     * @param txn Pending transaction.
     * @return Updated state of a storage device. Null if the editor holds no device.
     */
    /** Visits every stored device (StorageDevice records) until the visitor returns true. */
    public void scanDevices(RecordVisitor visitor) {
        // Null start and end bounds cover the whole device table.
        table.scan(null, null, visitor, true);
    }

    /**
     * Returns null without writing when the editor holds no device. The notify flag is read before
     * build(), and a change is queued only when that flag is set. The table write happens either
     * way.
     */
    public DIRDATAMODEL$StorageDevice storePendingDevice(
            final com.peldavik.d.model.DeviceEditor editor, final DatabaseTransaction txn) {

        if (!editor.hasDevice()) {
            return null;
        }

        final boolean notify = editor.shouldNotify();
        final DIRDATAMODEL$StorageDevice deviceProto = editor.build();

        table.put(Long.toString(deviceProto.getDeviceId()), deviceProto, txn);

        if (notify) {
            txn.addChange(deviceChange(deviceProto));
        }
        return deviceProto;
    }

    /**
     * Update the status of the device within its own write transaction.
     *
     * @param deviceId Device to update.
     * @param status New status of the device.
     * @return True if the device was known.
     */
    public boolean updateStatus(final long deviceId,
                                final DIRDATAMODEL$StorageDevice$Status status) {
        // Unknown IDs return false without writing. An unchanged status returns true without a
        // write or a change event. Any other status is written, queued as a change and committed.
        try (DatabaseTransaction txn = table.beginTransaction()) {
            final DIRDATAMODEL$StorageDevice previousState =
                    (DIRDATAMODEL$StorageDevice)
                            table.get(Long.toString(deviceId), txn);
            if (previousState == null) {
                return false;
            }

            if (previousState.getDeviceStatus() == status) {
                return true;
            }

            final DIRDATAMODEL$StorageDevice deviceProto =
                    previousState.toBuilder()
                            .setDeviceStatus(status)
                            .build();
            table.put(Long.toString(deviceId), deviceProto, txn);
            txn.addChange(deviceChange(deviceProto));
            txn.commit();
            return true;
        }
    }

    /**
     * Find the state of a device.
     *
     * @param deviceUuid Device for which to request the state.
     * @return State of a storage device. Null if no device was found for provided device uuid.
     */
    public DIRDATAMODEL$StorageDevice getDevice(final String deviceUuid) {
        // Reads outside any transaction. The table is keyed by decimal device ID, so passing "42"
        // returns device 42.
        return (DIRDATAMODEL$StorageDevice) table.get(deviceUuid);
    }

    public DIRDATAMODEL$StorageDevice getDevice(
            final long deviceId, final DatabaseTransaction txn) {
        return (DIRDATAMODEL$StorageDevice) table.get(Long.toString(deviceId), txn);
    }

    /**
     * Load a device.
     *
     * @param deviceUuid Device for which to request the state.
     * @return State of a storage device. Null if no device was found for provided device uuid.
     */
    public DIRDATAMODEL$StorageDevice loadDevice(final String deviceUuid) throws ErrorResponseException {
        return (DIRDATAMODEL$StorageDevice) table.load(deviceUuid);
    }

    /**
     * Finds a list of devices serving a service using service UUID.
     *
     * @param serviceUuid Service UUID for which to find the devices.
     * @return List of devices for the service UUID.
     */
    public List devicesForService(final String serviceUuid) {
        // Scans every device and keeps those with any content entry whose service UUID equals
        // serviceUuid.
        return table.filter(
                new ServiceUuidPredicate(this, serviceUuid));
    }

    /**
     * Find a device by filesystem UUID.
     *
     * @param uuid UUID to look up.
     * @param txn Pending transaction.
     * @return State of a storage device. Null if no device was found for provided filesystem UUID.
     */
    public DIRDATAMODEL$StorageDevice getDeviceByUuid(final String uuid,
                                                      final DatabaseTransaction txn) {
        // An empty UUID returns null without touching the index. A filesystem UUID is expected to
        // match at most one device.
        if (uuid.isEmpty()) {
            return null;
        }

        final List devices = uuidIndex.lookup(uuid, txn);
        assert devices.size() < 2;
        return devices.isEmpty() ?
                null :  // unknown filesystem UUID
                (DIRDATAMODEL$StorageDevice)devices.get(0);
    }

    /**
     * Both parts must be non-empty when assertions are on. "M1" and "S9" give "M1@S9".
     */
    static String modelSerialKey(final String model, final String serial) {
        assert !model.isEmpty();
        assert !serial.isEmpty();
        return model + atSeparator + serial;
    }

    /**
     * Looks up the index kept under modelSerialKey keys.
     */
    public List listByModelAndSerial(
            final String model, final String serial, final DatabaseTransaction txn) {
        return modelSerialIndex.lookup(modelSerialKey(model, serial), txn);
    }

    /**
     * Both parts must be non-empty when assertions are on. "S9" and "M1" give "S9#M1".
     */
    static String serialModelKey(
            final String serial, final String model) {
        assert !serial.isEmpty();
        assert !model.isEmpty();
        return serial + hashSeparator + model;
    }

    /**
     * Used by the table-based registerDevice to find earlier entries for its duplicate check.
     */
    public List listBySerialAndModel(
            final String model, final String serial, final DatabaseTransaction txn) {
        return serialModelIndex.lookup(serialModelKey(model, serial), txn);
    }

    /**
     * Lists devices matching the provided predicate.
     *
     * @param predicate Predicate to use
     * @return List of devices satisfying predicate.
     */
    public List devicesMatching(final Predicate predicate) {
        return table.filter(predicate);
    }

    public void addStoreListener(final RecordVisitor listener) {
        table.addListener(listener);
    }

    private Change deviceChange(final DIRDATAMODEL$StorageDevice deviceProto) {
        return new DeviceWriteChange(this, deviceProto);
    }

    /**
     * Notify all change listeners for this table.
     */
    void notifyListeners(final DIRDATAMODEL$StorageDevice entry,
                                 final LogSequenceNumber lsn) {
        // Converts the log position into a proto once. Listeners are then called in the order they
        // were added, and an exception from one stops the rest from being called.
        final DIRTYPES$DatabaseSequenceNumber change = DIRTYPES$DatabaseSequenceNumber.
                newBuilder().setEpochNo(lsn.getEpochNo())
                .setSequenceNo(lsn.getSequenceNo()).build();
        for (final DeviceSequenceListener listener : (List<DeviceSequenceListener>)
                listeners) {
            listener.onDeviceUpdate(entry, change);
        }
    }

    /**
     * Converts a DATA_DEVICE/DIR_DEVICE/METADATA_DEVICE to DeviceContent.ContentType.
     *
     * @param contentType Service or device type to convert.
     * @return ContentType corresponding to the provided DIRTYPES.ServiceOrDeviceType.
     */
    public static DIRDATAMODEL$DeviceContent$ContentType toContentType(
            final DIRTYPES$ServiceOrDeviceType contentType) {
        // Maps the three device types by name. Any other value throws IllegalArgumentException.
        switch (contentType) {
            case DATA_DEVICE:
                return DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE;
            case DIR_DEVICE:
                return DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE;
            case METADATA_DEVICE:
                return DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE;
            default:
                throw new IllegalArgumentException("Invalid service or device type: " + contentType);
        }
    }

    /**
     * Converts device health model from a DIRREGISTRY.StorageDeviceState.DeviceHealth to
     * StorageDevice.DeviceHealth.
     *
     * @param health DIRREGISTRY.StorageDeviceState.DeviceHealth to convert.
     * @return DIRDATAMODEL.StorageDevice.DeviceHealth.
     */
    public static DIRDATAMODEL$StorageDevice$DeviceHealth toProtoHealth(
            final DIRREGISTRY$StorageDeviceState$DeviceHealth health) {

        final DIRDATAMODEL$StorageDevice$DeviceHealth$Builder builder =
                DIRDATAMODEL$StorageDevice$DeviceHealth.newBuilder().setHealthStatus(
                        toProtoHealthStatus(health.getHealthStatus()));

        // An empty error report leaves the field unset instead of setting it to empty bytes.
        if (!health.getErrorReportBytes().isEmpty()) {
            builder.setErrorReportBytes(health.getErrorReportBytes());
        }

        return builder.build();
    }

    /**
     * Converts device health status from DeviceHealthStatus to
     * StorageDevice.DeviceHealth.DeviceHealthStatus.
     *
     * @param healthStatus health status to convert.
     * @return converted health status.
     */
    private static DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus toProtoHealthStatus(
            final DIRREGISTRY$StorageDeviceState$DeviceHealth$DeviceHealthStatus healthStatus) {
        // Only HEALTHY and DEFECTIVE convert. Any other status throws
        // UnsupportedOperationException, which also ends toProtoHealth.
        switch (healthStatus) {
            case HEALTHY:
                return DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.HEALTHY;

            case DEFECTIVE:
                return DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE;

            default:
                throw new UnsupportedOperationException("Unsupported state: " + healthStatus);
        }
    }
}
