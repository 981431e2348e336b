/*
 * Holds the in-memory model of devices, services, volumes, content-type groupings and tasks, plus
 * handles to the registry database, tag settings and database access. One constructor reuses the
 * collections of an existing RegistryState so both objects share the same live data; the other
 * starts with empty concurrent sorted maps and sets. Getters return unmodifiable views of the live
 * collections, so callers see later changes but cannot modify them. Registry sync and encryption
 * questions are answered through databaseAccess and settings. The iteration helpers walk
 * sortedDevices in order from an optional start token, stopping at the first task the filter
 * accepts.
 */
package com.peldavik.d.model;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.maintenance.TaskFilter;
import com.peldavik.registry.streaming.DynamicDevicePublisher;
import com.peldavik.replication.DeviceId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public abstract class SystemState {
    protected final RegistryDatabase registryDatabase;
    protected final TagConstraint settings;
    protected final DatabaseAccess databaseAccess;

    protected final ConcurrentMap<Long, AbstractDevice> devices;
    protected final ConcurrentMap<String, DeviceService> services;
    /**
     * Not itself concurrent, but only filled in construction; each value is a concurrent set, and
     * the second constructor adds entries only for supported content types.
     */
    protected final EnumMap<DIRDATAMODEL$DeviceContent$ContentType, Collection<AbstractDevice>>
            devicesByContentType;
    protected final ConcurrentMap<String, VolumeUpdateContext> volumes;
    protected final TaskTracker tasks;
    protected final SortedSet<TaskId> sortedDevices;
    protected final DynamicDevicePublisher sequenceNumberSource;

    /**
     * Copies references only, so this instance and the given state read and write the same
     * collections and task tracker.
     */
    protected SystemState(RegistryState state) {
        this.registryDatabase = state.registryDatabase;
        this.settings = state.settings;
        this.databaseAccess = state.databaseAccess;
        this.devices = state.devices;
        this.services = state.services;
        this.devicesByContentType = state.devicesByContentType;
        this.volumes = state.volumes;
        this.tasks = state.tasks;
        this.sortedDevices = state.sortedDevices;
        this.sequenceNumberSource = state.sequenceNumberSource;
    }

    protected SystemState(RegistryDatabase registryDatabase,
                        TagConstraint settings,
                        DatabaseAccess databaseAccess, DynamicDevicePublisher sequenceNumberSource) {
        this.registryDatabase = registryDatabase;
        this.settings = settings;
        this.databaseAccess = databaseAccess;
        this.sequenceNumberSource = sequenceNumberSource;
        this.devices = new ConcurrentSkipListMap<>();
        this.services = new ConcurrentSkipListMap<>();
        this.devicesByContentType = new EnumMap<>(DIRDATAMODEL$DeviceContent$ContentType.class);
        for (DIRDATAMODEL$DeviceContent$ContentType contentType :
                DIRDATAMODEL$DeviceContent$ContentType.values()) {
            // getDevicesByContentType depends on this: unsupported types never get an entry.
            if (DeviceContentInfo.isSupportedType(contentType)) {
                this.devicesByContentType.put(contentType,
                        new ConcurrentSkipListSet<>());
            }
        }
        this.volumes = new ConcurrentSkipListMap<>();
        this.tasks = new TaskTracker();
        this.sortedDevices = new ConcurrentSkipListSet<>();
    }

    public Collection<Long> getDeviceIds() {
        // Ids come from the registry database's local devices, not from the devices map, and a new
        // list is built on each call.
        Collection<DeviceId> ids = registryDatabase.getLocalDevices();
        Collection<Long> devices = new ArrayList<>(ids.size());
        for (DeviceId id : ids) {
            devices.add(id.getDeviceId());
        }
        return devices;
    }

    public AbstractDevice getDevice(long deviceId) {
        return devices.get(deviceId);
    }

    public Collection<AbstractDevice> getDevices() {
        // A read-only view over the live skip-list values, iterated in ascending device id order.
        return Collections.unmodifiableCollection(devices.values());
    }

    public Collection<AbstractDevice> getDevicesByContentType(
            DIRDATAMODEL$DeviceContent$ContentType contentType) {
        // Unsupported types have no map entry, so they return an empty set instead of wrapping a
        // missing value.
        if (!DeviceContentInfo.isSupportedType(contentType)) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(devicesByContentType.get(contentType));
    }

    public Volume getVolume(String uuid) {
        return volumes.get(uuid);
    }

    public Collection<Volume> getVolumes() {
        return Collections.unmodifiableCollection(volumes.values());
    }

    public DeviceService getService(String uuid) {
        return services.get(uuid);
    }

    public Collection<DeviceService> getServices() {
        return Collections.unmodifiableCollection(services.values());
    }

    public boolean isRegistryReplicaOutOfSync(long deviceId) {
        // The current primary is looked up again on every call, and the given device's replica is
        // compared against it.
        return databaseAccess.isReplicaOutOfSync(databaseAccess.getPrimaryReplica(), deviceId);
    }

    public boolean isEncryptionEnabled() {
        // Encryption counts as enabled exactly when the tag settings report they are satisfiable.
        return settings.isSatisfiable();
    }

    public DIRTYPES$DatabaseSequenceNumber getSequenceNumber() {
        return sequenceNumberSource.getLatestSequenceNumber();
    }

    public PersistentTaskImpl getTask(TaskId id) {
        return tasks.getTask(id);
    }

    public Collection<MaintenanceTask> getTasks() {
        return tasks.getTasks();
    }

    // Iteration stops once the filter callback returns true.
    public void forEachDeviceFrom(TaskId startToken, TaskFilter taskFilter) {
        // Entries come in the set's sort order; those that compareComponents places before a
        // non-null startToken are skipped, and ids with no tracked task are passed over.
        for (TaskId deviceIdInternal : sortedDevices) {
            if ((startToken != null && startToken.compareComponents(deviceIdInternal) > 0)) {
                continue;
            }
            PersistentTaskImpl device = tasks.getTask(deviceIdInternal);
            if (device != null && taskFilter.accepts(device)) {
                break;
            }
        }
    }

    public List<TaskId> getSortedDevices() {
        // Returns a snapshot copy, so later changes to sortedDevices do not affect the caller's
        // list; when empty it returns a shared immutable empty list.
        if (sortedDevices.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(sortedDevices);
    }

    /**
     * Same walk as forEachDeviceFrom but over the caller's set, and it also skips ids marked as
     * ignored.
     */
    public void forEachDeviceIn(SortedSet<TaskId> deviceSet, TaskId startToken, TaskFilter taskFilter) {
        for (TaskId deviceIdInternal : deviceSet) {
            if (deviceIdInternal.isIgnored()) {
                continue;
            }
            if (startToken != null && startToken.compareComponents(deviceIdInternal) > 0) {
                continue;
            }
            PersistentTaskImpl device = tasks.getTask(deviceIdInternal);
            if (device != null && taskFilter.accepts(device)) {
                break;
            }
        }
    }

    public String describe(PresubmitCheck presubmitCheck) {
        // The check produces the text from the full current task collection.
        return presubmitCheck.evaluate(tasks.getTasks());
    }

    public boolean hasTask(MAINTENANCEDATAMODEL$TaskType type) {
        // True when the tracker holds at least one task of the given type.
        return !tasks.getTasksOfType(type).isEmpty();
    }

    @Override public String toString() {
        // With 2 services, 5 devices, 3 volumes and no tasks this gives "SystemState: Services: 2,
        // Devices: 5, Volumes: 3, Tasks: 0".
        return String.format("SystemState: Services: %d, Devices: %d, Volumes: %d, Tasks: %d",
                services.size(), devices.size(), volumes.size(), tasks.getTasks().size());
    }
}
