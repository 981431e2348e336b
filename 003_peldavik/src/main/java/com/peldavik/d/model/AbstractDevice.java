/*
 * Wraps a storage device record that subclasses supply through getStorageDevice(), and answers
 * questions about it by combining that record with its per-content entries, the maintenance task
 * tracker, the registry's per-device file statistics, the volume databases and the registry
 * database. Most getters read the record afresh on each call, so they reflect whatever the
 * subclass currently returns. Content checks go through getContent and getContents, and several
 * queries first require the device status to be ONLINE. The volume count is cached in a volatile
 * field, and getVolumeCount refreshes it from the registry database before returning it. Equality,
 * hashing and ordering use the device id alone.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$OwnerType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$TrimDeviceMethod;
import com.peldavik.proto.DIRDATAMODEL$StorageDeviceOrBuilder;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState$Builder;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRREGISTRY$DeviceState$Builder;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateResponse$Builder;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.maintenance.TaskId;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.replication.DeviceId;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.accounting.DeviceFileStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public abstract class AbstractDevice implements Comparable {
    /**
     * The snapshot constructor copies this reference, so every device built from the same snapshot
     * shares one tracker.
     */
    protected final TaskTracker tasks;
    protected final String deviceUuid;
    protected final DeviceIdResolver deviceStats;
    protected final VolumeIndex deviceRegistry;
    protected final RegistryDatabase database;
    /**
     * Starts empty in the fresh-device constructor; getVolumeDatabaseCount and getVolumeDatabases
     * read whatever map the field holds at the moment of the call.
     */
    protected volatile Map volumeDatabases;
    /**
     * Cached result of refreshVolumeCount; stays 0 after the fresh-device constructor until
     * getVolumeCount first refreshes it.
     */
    protected volatile int volumeCount;

    /**
     * Copies every field from the snapshot, so the new device shares the snapshot's task tracker
     * and volume-database map objects rather than getting its own.
     */
    protected AbstractDevice(DeviceSnapshot snapshot) {
        tasks = snapshot.tasks;
        deviceUuid = snapshot.deviceUuid;
        deviceStats = snapshot.deviceStats;
        deviceRegistry = snapshot.deviceRegistry;
        database = snapshot.database;
        volumeDatabases = snapshot.volumeDatabases;
        volumeCount = snapshot.volumeCount;
    }

    /**
     * Builds a device with a new task tracker, an empty volume-database map and a volume count of
     * 0.
     */
    protected AbstractDevice(DeviceIdResolver deviceStats,
      VolumeIndex deviceRegistry, RegistryDatabase database, String deviceUuid) {
        this.deviceStats = deviceStats;
        this.deviceRegistry = deviceRegistry;
        this.database = database;
        this.deviceUuid = deviceUuid;
        tasks = new TaskTracker();
        volumeDatabases = Collections.emptyMap();
    }

    /**
     * Source of nearly every device attribute below; the OrBuilder type lets a subclass back the
     * device with either a built message or a builder.
     */
    protected abstract DIRDATAMODEL$StorageDeviceOrBuilder getStorageDevice();

    public long getDeviceId() {
        return getStorageDevice().getDeviceId();
    }

    public boolean hasFsUuid() {
        return getStorageDevice().hasFsUuid();
    }

    public String getFsUuid() {
        return getStorageDevice().getFsUuid();
    }

    public String getDeviceModel() {
        return getStorageDevice().getDeviceModel();
    }

    public String getDeviceSerialNumber() {
        return getStorageDevice().getDeviceSerialNumber();
    }

    public DIRDATAMODEL$StorageDevice$HardwareType getDetectedDiskType() {
        return getStorageDevice().getDetectedDiskType();
    }

    public DIRDATAMODEL$StorageDevice$LEDStatus getLedStatus() {
        return getStorageDevice().getLedStatus();
    }

    public String getLabel() {
        return getStorageDevice().getDeviceLabel();
    }

    public DIRDATAMODEL$StorageDevice$MountState getMountState() {
        return getStorageDevice().getMountState();
    }

    public boolean isCreatedByRpc(long requestId) {
        return getStorageDevice().getCreatedByRpcRequestId() == requestId;
    }

    public DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount getFilesystemCheckBeforeMount() {
        return getStorageDevice().getFilesystemCheckBeforeMount();
    }

    /**
     * Sorts a copy, so the stored tag order is left alone and the result does not depend on it:
     * tags ssd and fast give fast-ssd.
     */
    public String joinTags() {
        ArrayList<String> tags = new ArrayList<>(getTags());
        Collections.sort(tags);
        return String.join("-", tags);
    }

    public abstract DeviceContentInfo getContent(DIRDATAMODEL$DeviceContent$ContentType contentType);

    public abstract Collection<? extends DeviceContentInfo> getContents();

    /**
     * Read-only view over the values of the map the field holds now; if the field is later
     * assigned a different map, an earlier view keeps showing the old one.
     */
    public Collection getVolumeDatabases() {
        return Collections.unmodifiableCollection(volumeDatabases.values());
    }

    /**
     * Returns an empty list when the device is not ONLINE; otherwise returns an EnumSet, so each
     * type appears at most once, in enum order, and only for content that passes isContentUsable.
     */
    public Collection<DIRDATAMODEL$DeviceContent$ContentType> getOnlineContentTypes() {
        if (getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            return Collections.emptyList();
        }
        Collection<DIRDATAMODEL$DeviceContent$ContentType> content = EnumSet.noneOf(DIRDATAMODEL$DeviceContent$ContentType.class);
        for (DeviceContentInfo info : getContents()) {
            if (isContentUsable(info)) {
                content.add(info.getContentType());
            }
        }
        return content;
    }

    /**
     * Takes the largest getAvailableDurationMs among contents that pass isContentUsable; that
     * duration is the gap from the last availability to a later unavailability, so available at
     * 1000 and unavailable at 4000 gives 3000. Returns 0 when nothing qualifies.
     */
    public long getLongestUnavailableMs() {
        long longestUnavailableMs = 0;
        for (DeviceContentInfo info : getContents()) {
            if (isContentUsable(info)) {
                longestUnavailableMs = Math.max(longestUnavailableMs, info.getAvailableDurationMs());
            }
        }
        return longestUnavailableMs;
    }

    /**
     * Content qualifies only if it is not DIR_DEVICE, its service is attached and available, its
     * last unavailability is later than its last availability, and hasContentData finds data for
     * its type.
     */
    private boolean isContentUsable(DeviceContentInfo info) {
        if (info.getContentType() == DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE) {
            return false;
        }
        if (!info.isUsable()) {
            return false;
        }
        if (!info.isUnavailable()) {
            return false;
        }
        if (!hasContentData(info.getContentType())) {
            return false;
        }
        return true;
    }

    /**
     * True as soon as any content has both availability timestamps set; the order of the two
     * timestamps is not checked.
     */
    public boolean hasAvailableContent() {
        for (DeviceContentInfo info : getContents()) {
            if (info.hasAvailabilityWindow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Precondition: each given type has a content entry with an availability window, and the
     * assert checks the window only when assertions are on. An empty collection returns
     * Long.MAX_VALUE.
     */
    public long getEarliestAvailableMs(Collection<DIRDATAMODEL$DeviceContent$ContentType> contentTypes) {
        long earliestTime = Long.MAX_VALUE;
        for (DIRDATAMODEL$DeviceContent$ContentType contentType : contentTypes) {
            DeviceContentInfo info = getContent(contentType);
            assert info.hasAvailabilityWindow();
            earliestTime = Math.min(earliestTime, info.getLastContentAvailableMs());
        }
        return earliestTime;
    }

    public Collection<MaintenanceTask> getTasks() {
        return Collections.unmodifiableCollection(tasks.getTasks());
    }

    public MaintenanceTask getTask(MAINTENANCEDATAMODEL$TaskType type) {
        // Admits the two subtask types and any type TaskGenerators does not support; with
        // assertions off, every type passes through to the tracker.
        assert subtaskTypes.contains(type) || !TaskGenerators.isSupported(type) :
                "Only subtasks are supported here, not " + type;
        return tasks.getTask(type);
    }

    /**
     * Goes through getTasksOf, so the same subtask-type assertion applies.
     */
    public boolean hasTask(MAINTENANCEDATAMODEL$TaskType type) {
        return !getTasksOf(type).isEmpty();
    }

    /**
     * Stops at the first type that has a task; an empty filter gives false.
     */
    public boolean hasAnyTask(Collection<MAINTENANCEDATAMODEL$TaskType> typeFilter) {
        for (MAINTENANCEDATAMODEL$TaskType taskType : typeFilter) {
            if (hasTask(taskType)) {
                return true;
            }
        }
        return false;
    }

    // True if a task of one of the given types belongs to another top-level task than subtaskId.
    public boolean hasOtherTask(Collection<MAINTENANCEDATAMODEL$TaskType> subtaskTypes, TaskId subtaskId) {
        // subtaskId must already be a top-level id so it can be compared with the top-level
        // truncation of each existing task id.
        assert subtaskId.isSingleComponent();
        for (MAINTENANCEDATAMODEL$TaskType subtaskType : subtaskTypes) {
            for (TaskId existingTaskId : getTasksOf(subtaskType)) {
                // Tasks under subtaskId are skipped; the first task under any other top-level id
                // makes the answer true.
                if (!subtaskId.equals(existingTaskId.truncateToTopLevel())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getPresubmitMessage(PresubmitCheck check) {
        // Invalid checks are rejected only when assertions are on; the check sees every tracked
        // task, not just the subtasks.
        assert !check.isInvalid() : "Invalid presubmit task check.";
        return check.evaluate(tasks.getTasks());
    }

    public long getLastCleanupTimeMs() {
        return getStorageDevice().getLastCleanupMs();
    }

    public long getLastFstrimMs() {
        return getStorageDevice().getLastFstrimMs();
    }

    public long getLastRegenerateMs() {
        // Taken from the task tracker, not the device record like the cleanup and fstrim times
        // above.
        return tasks.getLastTimestampMs(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DATA_DEVICE);
    }

    public long getLastDeviceAvailableMs() {
        return getStorageDevice().getLastDeviceAvailableMs();
    }

    public long getDeviceEmptySinceMs() {
        return getStorageDevice().getDeviceEmptySinceMs();
    }

    public Collection<String> getTags() {
        return getStorageDevice().getTagsList();
    }

    public DIRDATAMODEL$StorageDevice$Status getDeviceStatus() {
        return getStorageDevice().getDeviceStatus();
    }

    public DIRDATAMODEL$StorageDevice$OwnerType getLatestModeChangeOwner() {
        // Null when the owner field is unset, so callers can tell an unset owner from a default
        // enum value.
        return getStorageDevice().hasLatestDeviceModeChangeOwner() ? getStorageDevice().getLatestDeviceModeChangeOwner() : null;
    }

    public boolean hasAnyContentTask() {
        // Only ONLINE devices count; the method then returns true if any of the three supported
        // content types is usable as hasContent defines it, and it looks at no tasks.
        if (getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            return false;
        }
        for (DIRDATAMODEL$DeviceContent$ContentType contentType : DeviceContentInfo.contentTypes) {
            if (hasContent(contentType)) {
                return true;
            }
        }
        return false;
    }

    public boolean isContentOnline(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        if (getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            return false;
        }
        return hasContent(contentType);
    }

    /**
     * A null entry means the device does not hold that type; an entry also needs a service uuid
     * and an attached, available service.
     */
    public boolean hasContent(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        DeviceContentInfo info = getContent(contentType);
        return info != null && info.isUsable();
    }

    public boolean isOnlineComplete() {
        if (getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            return false;
        }
        return isComplete();
    }

    /**
     * Types without an entry are skipped, so a device with no content entries counts as complete;
     * any entry that is present but unusable makes the device incomplete.
     */
    public boolean isComplete() {
        for (DIRDATAMODEL$DeviceContent$ContentType contentType : DeviceContentInfo.contentTypes) {
            if (!hasContentEntry(contentType)) {
                continue;
            }
            if (!hasContent(contentType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recounts from the registry database on every call, so the value is current, and stores the
     * result in the volatile field.
     */
    public int getVolumeCount() {
        refreshVolumeCount();
        return volumeCount;
    }

    public int getVolumeDatabaseCount() {
        return volumeDatabases.size();
    }

    /**
     * A device without a statistics entry counts as having 0 files.
     */
    public long getFileCount() {
        DeviceFileStats fileStats = deviceRegistry.getDeviceInfo(getDeviceId());
        return fileStats == null ? 0 : fileStats.getFileCount();
    }

    public long getErrorCount() {
        DeviceFileStats fileStats = deviceRegistry.getDeviceInfo(getDeviceId());
        return fileStats == null ? 0 : fileStats.getErrorCount();
    }

    /**
     * True only when statistics exist, at least one file exists, every file is an error file, and
     * the device holds no volume databases and no volumes; missing statistics give false.
     */
    public boolean hasOnlyErrorFiles() {
        DeviceFileStats fileStats = deviceRegistry.getDeviceInfo(getDeviceId());
        if (fileStats == null) {
            return false;
        }
        return fileStats.getFileCount() > 0 &&
          fileStats.getFileCount() == fileStats.getErrorCount() &&
          getVolumeDatabaseCount() == 0 && getVolumeCount() == 0;
    }

    /**
     * Missing statistics count as no files; getVolumeCount recounts volumes as part of the test.
     */
    public boolean isEmpty() {
        return getFileCount() <= 0 && getVolumeDatabaseCount() == 0 && getVolumeCount() == 0;
    }

    public boolean hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        return getContent(contentType) != null;
    }

    /**
     * Without an entry the answer is false; with one, the test depends on the type: volumes for
     * DIR_DEVICE, volume databases for METADATA_DEVICE, files for DATA_DEVICE.
     */
    public boolean hasContentData(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        if (!hasContentEntry(contentType)) {
            return false;
        }
        switch (contentType) {
        case DIR_DEVICE:
            return getVolumeCount() > 0;
        case METADATA_DEVICE:
            return getVolumeDatabaseCount() > 0;
        case DATA_DEVICE:
            return getFileCount() > 0;
        }
        // Reached for any content type outside the three handled cases.
        throw new UnsupportedOperationException("Unsupported content type " + contentType);
    }

    public DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample getDeviceHealthMetricSample() {
        if (getStorageDevice().hasDeviceHealthMetricSample()) {
            return getStorageDevice().getDeviceHealthMetricSample();
        } else {
            return null;
        }
    }

    /**
     * A record without health data falls back to DeviceDefaults.DEFAULT_DEVICE_HEALTH through
     * getDeviceHealth.
     */
    public boolean isDefective() {
        return getDeviceHealth().getHealthStatus() ==
          DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE;
    }

    public DIRDATAMODEL$StorageDevice$DeviceHealth getDeviceHealth() {
        return getStorageDevice().hasDeviceHealth() ? getStorageDevice().getDeviceHealth()
          : DeviceDefaults.DEFAULT_DEVICE_HEALTH;
    }

    public DIRDATAMODEL$StorageDevice$TrimDeviceMethod getTrimDeviceMethod() {
        return getStorageDevice().getTrimDeviceMethod();
    }

    /**
     * A recorded capacity above 0 wins; a capacity of 0 or less falls back to
     * deviceStats.deviceIdOf(deviceUuid).
     */
    public long getCapacityBytes() {
        return getStorageDevice().getDeviceCapacity() > 0 ?
          getStorageDevice().getDeviceCapacity() :
          deviceStats.deviceIdOf(deviceUuid);
    }

    /**
     * Sum of two deviceStats lookups keyed by deviceUuid.
     */
    public long getUsedBytes() {
        return deviceStats.serviceIdOf(deviceUuid) +
          deviceStats.volumeIdOf(deviceUuid);
    }

    /**
     * Clamped at 0 so usage above capacity never gives a negative value: capacity 100 and used 120
     * give 0.
     */
    public long getFreeBytes() {
        return Math.max(0, getCapacityBytes() - getUsedBytes());
    }

    public double getCurrentUtilization() {
        return deviceStats.ratioOf(deviceUuid);
    }

    /**
     * True only when the device has exactly one content entry and that entry is DIR_DEVICE.
     */
    public boolean isDirOnly() {
        if (getContents().size() == 1
          && getContent(DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE) != null) {
            return true;
        }

        return false;
    }

    public boolean isPrimary() {
        return database.getPrimaryDeviceId() == getDeviceId();
    }

    /**
     * Appends one DeviceState entry to the builder holding the id, status, LED status, one
     * ServiceOrDeviceType per content entry, the first non-empty last-seen location and a
     * mount-state message.
     */
    public void addStateTo(DIRREGISTRY$StreamDeviceStateResponse$Builder builder) {
        DIRREGISTRY$DeviceState$Builder deviceStateProto =
          DIRREGISTRY$DeviceState.newBuilder()
          .setDeviceId(getDeviceId())
          .setStatus(getDeviceStatus())
          .setLedStatus(getLedStatus());
        // Stays null until a content entry reports a non-empty location; the first one in
        // getContents order wins and later ones are ignored.
        String lastSeenDeviceLocation = null;
        for (DeviceContentInfo info : getContents()) {
            switch (info.getContentType()) {
            case DIR_DEVICE:
                deviceStateProto.addDeviceType(DIRTYPES$ServiceOrDeviceType.DIR_DEVICE);
                break;
            case METADATA_DEVICE:
                deviceStateProto.addDeviceType(DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
                break;
            case DATA_DEVICE:
                deviceStateProto.addDeviceType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
                break;
            // A content type outside the three known ones aborts the whole call before anything is
            // added to the builder.
            default:
                throw new UnsupportedOperationException("Unsupported type " + info.getContentType());
            }
            if (lastSeenDeviceLocation == null &&
                    !info.getLastSeenDeviceLocation().isEmpty()) {
                lastSeenDeviceLocation = info.getLastSeenDeviceLocation();
            }
        }
        if (lastSeenDeviceLocation != null) {
            deviceStateProto.setLastSeenDeviceLocation(lastSeenDeviceLocation);
        }

        // Each mount field is copied only when it is set on the record, so unset fields stay unset
        // in the message; the mount-state message is attached even when it is empty.
        DIRREGISTRY$DeviceMountState$Builder deviceMountState = DIRREGISTRY$DeviceMountState.newBuilder();
        if (getStorageDevice().hasFsUuid()) {
            deviceMountState.setFsUuid(getFsUuid());
        }
        if (getStorageDevice().hasFilesystemCheckBeforeMount()) {
            deviceMountState.setFilesystemCheckBeforeMount(getStorageDevice().getFilesystemCheckBeforeMount());
        }
        if (getStorageDevice().hasMountState()) {
            deviceMountState.setTargetMountState(getMountState());
        }

        deviceStateProto.setDeviceMountState(deviceMountState);
        builder.addDevice(deviceStateProto);
    }

    /**
     * Hash, equality and ordering use only the device id, so two objects for the same device with
     * different records or tasks are equal.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(getDeviceId());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractDevice && getDeviceId() == ((AbstractDevice) o).getDeviceId();
    }

    public int compareByDeviceId(AbstractDevice other) {
        return Long.compare(getDeviceId(), other.getDeviceId());
    }

    @Override
    public String toString() {
        return getStorageDevice() + " Tasks: " + tasks.getTasks();
    }

    /**
     * Counts the entries in database.getDeviceIds() whose device id equals this device's id; the
     * registry's own replica ("local") is no device id and never matches.
     */
    protected void refreshVolumeCount() {
        // Matches on text: the device id is turned into its decimal string, so device 7 matches an
        // entry whose getId() is "7".
        int result = 0;
        for (DeviceId id : database.getLocalDevices()) {
            if (id.getId().equals(Long.toString(getDeviceId()))) {
                result += 1;
            }
        }
        // Written once after the loop, so readers of the volatile field never see a partial count.
        volumeCount = result;
    }

    /**
     * Same guard as getTask: only the two subtask types, or types TaskGenerators does not support,
     * are expected here.
     */
    private Collection<TaskId> getTasksOf(MAINTENANCEDATAMODEL$TaskType type) {
        assert subtaskTypes.contains(type) || !TaskGenerators.isSupported(type) : "Only subtasks are supported here, not " + type;
        return tasks.getTaskIds(type);
    }

    /**
     * Task types tracked as subtasks of a top-level task; the task lookups above assert against
     * this set.
     */
    protected static final Collection<MAINTENANCEDATAMODEL$TaskType> subtaskTypes =
      Collections.unmodifiableCollection(EnumSet.of(
        MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA,
        MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE));

    /** A device no service uses (it holds no content) is left out of health checks. */
    public boolean isExcluded() {
        return getContents().isEmpty();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any argument that is not an AbstractDevice.
        return compareByDeviceId((AbstractDevice) o);
    }

    /** Whether the device holds content of that type. */
    public boolean isContentEnabled(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        // Same test as hasContentEntry: an entry being present is enough, whether or not its
        // service is usable.
        return getContent(contentType) != null;
    }

    /** How many replicas of the registry database the device holds. */
    public int getRegistryDatabaseCount() {
        int count = 0;
        for (DeviceId replica : database.getLocalDevices()) {
            // Compares numeric device ids, whereas refreshVolumeCount compares the id's decimal
            // text with getId().
            if (replica.getDeviceId() == getDeviceId()) {
                count++;
            }
        }
        return count;
    }
}
