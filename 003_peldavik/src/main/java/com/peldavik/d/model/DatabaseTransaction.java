/*
 * Edits are held per entity in insertion-ordered maps keyed by id, so repeated lookups in one
 * transaction return the same editor object. commit sends them to the stores in a fixed order:
 * services, devices, volumes, tasks, task deletions, then audit events. Each stored record is
 * paired with an addChange callback that applies the same record to RegistryState, and the
 * callback receives an lsn. Task lookups and id allocation also go through registryTransaction, so
 * they begin the low-level transaction even when nothing is written.
 */
package com.peldavik.d.model;

import com.google.protobuf.ByteString;
import com.peldavik.domain.model.ModelTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.TaskId;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.metadata.store.VolumeHandle;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume$Builder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.core.model.TaskEntity;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.registry.database.maintenance.TaskStateChange;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.service.AuditLogService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A transaction on the registry's domain model: reads come from the system state (or this
 * transaction's own edits), edits of services, devices, volumes and tasks are collected and
 * written together with the audit events on commit. The registry database is locked only from
 * the first write until commit or close. After a commit the system state takes the new records.
 */
@SuppressWarnings("unchecked")
public class DatabaseTransaction implements ModelTransaction, VolumeHandle, AutoCloseable {
    private final RegistryState state;
    private final ServiceDatabase serviceDatabase;
    private final DeviceRegistry deviceRegistry;
    private final VolumeStore volumeStore;
    private final QuotaPoolDao quotaPools;
    private final TaskStore taskStore;
    private final LabelStore labelStore;
    private final ServiceRegistrationListener serviceListener;
    private final AuditLogService auditLog;

    /**
     * Null until registryTransaction first needs it, and null again after commit or close. One
     * object can therefore run several low-level transactions in turn.
     */
    private com.peldavik.registry.database.DatabaseTransaction transaction;
    /**
     * Service editors by UUID. commit writes only the ones whose isBuilding() is true.
     */
    private final Map<String, ServiceRegistrationRecord> services = new LinkedHashMap<>();
    /**
     * Device editors by device id. Lookups prefer these to the snapshots in RegistryState, so
     * uncommitted device changes stay visible inside this transaction.
     */
    private final Map<Long, DeviceEditor> devices = new LinkedHashMap<>();
    /**
     * Volume editors by UUID. flushPending empties this map, so a later findMutableVolume builds a
     * fresh editor from RegistryState.
     */
    private final Map<String, MutableVolume> volumes = new LinkedHashMap<>();
    /**
     * Every task held here is saved on commit. This includes tasks created here with their
     * generated sub-tasks, and tasks loaded or changed through getTask and applyChange.
     */
    private final Map<TaskId, MaintenanceTask> tasks = new LinkedHashMap<>();
    /**
     * Ids removed from tasks by delete. commit deletes them after it has saved the held tasks.
     */
    private final Set<TaskId> deletedTasks = new LinkedHashSet<>();
    private final List<DIRDATAMODEL$AuditEvent> auditEvents = new ArrayList<>();
    /**
     * UUIDs given to markVolumeDeleted. They outlive flushPending so that markDeleted can mark
     * those volumes again.
     */
    private final Set<String> deletedVolumes = new LinkedHashSet<>();
    /**
     * Set by commit when saveTask returns null for a task that has a state builder. Nothing in
     * this class resets it.
     */
    private boolean droppedUpdates;

    public DatabaseTransaction(RegistryState state, ServiceDatabase serviceDatabase,
            DeviceRegistry deviceRegistry, VolumeStore volumeStore, QuotaPoolDao quotaPools,
            TaskStore taskStore, LabelStore labelStore, ServiceRegistrationListener serviceListener,
            AuditLogService auditLog) {
        this.state = state;
        this.serviceDatabase = serviceDatabase;
        this.deviceRegistry = deviceRegistry;
        this.volumeStore = volumeStore;
        this.quotaPools = quotaPools;
        this.taskStore = taskStore;
        this.labelStore = labelStore;
        this.serviceListener = serviceListener;
        this.auditLog = auditLog;
    }

    /** The low-level transaction writes go through; begun (and the database locked) on first use. */
    public com.peldavik.registry.database.DatabaseTransaction registryTransaction() {
        // The low-level transaction comes from volumeStore. Service, device, task, label and audit
        // writes all use this same object.
        if (transaction == null) {
            transaction = volumeStore.beginTransaction();
        }
        return transaction;
    }
    public RegistryState getState() {
        return state;
    }

    public QuotaPoolDao getQuotaPools() {
        return quotaPools;
    }

    // ---- services

    /** The service for editing; null when there is none. */
    public ServiceRegistrationRecord getService(String serviceUuid) {
        // An editor already made in this transaction wins, so edits from earlier calls are not
        // lost.
        ServiceRegistrationRecord record = services.get(serviceUuid);
        if (record != null) {
            return record;
        }
        // Existence is decided by the stored registration. A service missing from serviceDatabase
        // yields null even if RegistryState has it.
        DIRDATAMODEL$NetworkServiceRegistration registration = serviceDatabase.getRegistration(serviceUuid);
        if (registration == null) {
            return null;
        }
        // If RegistryState has no service for the UUID, one is built from the stored registration,
        // so the editor always wraps a DeviceService.
        DeviceService service = state.getService(serviceUuid);
        if (service == null) {
            service = state.createService(registration);
        }
        record = new ServiceRegistrationRecord(service, registration);
        services.put(serviceUuid, record);
        return record;
    }

    public ServiceRegistrationRecord getMutableService(DeviceService service) {
        return getService(service.getUuid());
    }

    /**
     * Overwrites any editor already held under this UUID, so that editor's unsaved edits are
     * dropped.
     */
    public ServiceRegistrationRecord createService(String serviceUuid) {
        ServiceRegistrationRecord record = new ServiceRegistrationRecord(
                state.createServiceOfType(serviceUuid, null), serviceUuid);
        services.put(serviceUuid, record);
        return record;
    }

    // ---- devices

    public Collection<AbstractDevice> getAllDevices() {
        return (Collection<AbstractDevice>) state.getDevices();
    }

    public AbstractDevice getDeviceById(long deviceId) {
        DeviceEditor editor = devices.get(deviceId);
        // Returns the editor if this transaction has one, otherwise the committed snapshot, which
        // may be null.
        return editor != null ? editor : state.getDevice(deviceId);
    }

    /** The device for editing; null when there is none. */
    public DeviceEditor findDevice(long deviceId) {
        DeviceEditor editor = devices.get(deviceId);
        if (editor != null) {
            return editor;
        }
        DeviceSnapshot snapshot = state.getDevice(deviceId);
        // Goes through editDevice, so a device that RegistryState has but deviceRegistry lacks
        // also yields null.
        return snapshot == null ? null : editDevice(snapshot);
    }
    /** The device for editing with its stored record; null when it is no longer stored. */
    public DeviceEditor editDevice(AbstractDevice device) {
        DeviceEditor editor = devices.get(device.getDeviceId());
        if (editor != null) {
            return editor;
        }
        // A snapshot passed in is used directly. Any other AbstractDevice is looked up in
        // RegistryState by its id.
        DeviceSnapshot snapshot = device instanceof DeviceSnapshot ? (DeviceSnapshot) device
                : state.getDevice(device.getDeviceId());
        // deviceRegistry is keyed by the decimal text of the id; for example, device 42 is looked
        // up as "42".
        DIRDATAMODEL$StorageDevice stored = deviceRegistry.getDevice(Long.toString(device.getDeviceId()));
        if (snapshot == null || stored == null) {
            return null;
        }
        editor = new DeviceEditor(snapshot, stored);
        // Only content types that DeviceContentInfo supports get an entry. Each entry wraps the
        // snapshot's live ServiceDeviceContent when there is one, otherwise it is built from the
        // device id and the stored content.
        for (DIRDATAMODEL$DeviceContent content : stored.getContentList()) {
            if (!DeviceContentInfo.isSupportedType(content.getContentType())) {
                continue;
            }
            ServiceDeviceContent current = snapshot.getContent(content.getContentType());
            editor.addContent(current != null ? new DeviceContentEntry(current, content)
                    : new DeviceContentEntry(device.getDeviceId(), content));
        }
        // Cached so that later lookups in this transaction return this same editor.
        devices.put(device.getDeviceId(), editor);
        return editor;
    }
    /** The device as this transaction sees it: edited or from the state. */
    public AbstractDevice loadDevice(AbstractDevice device) {
        AbstractDevice loaded = getDeviceById(device.getDeviceId());
        // Falls back to the argument when neither this transaction nor RegistryState knows the id,
        // so a non-null argument never gives null.
        return loaded != null ? loaded : device;
    }

    public DeviceEditor getMutableDeviceByFsUuid(String fsUuid) {
        for (AbstractDevice device : (Collection<AbstractDevice>) state.getDevices()) {
            // The first device whose fsUuid matches is returned, even when editDevice gives null
            // for it. Later matches are not tried.
            if (device.hasFsUuid() && device.getFsUuid().equals(fsUuid)) {
                return editDevice(device);
            }
        }
        return null;
    }

    /** The devices whose content the service last saw at the location. */
    public Collection<DeviceEditor> findDevicesAtLocation(String serviceUuid, String deviceLocation) {
        List<DeviceEditor> found = new ArrayList<>();
        for (AbstractDevice device : (Collection<AbstractDevice>) state.getDevices()) {
            for (DeviceContentInfo content : device.getContents()) {
                // The service is matched against the current or the last service UUID. The break
                // keeps each device to one entry, and devices that editDevice cannot load are
                // skipped.
                if (content.getServiceUuidOrLast().equals(serviceUuid)
                        && content.getLastSeenDeviceLocation().equals(deviceLocation)) {
                    DeviceEditor editor = editDevice(device);
                    if (editor != null) {
                        found.add(editor);
                    }
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public AbstractDevice findDeviceByModelAndSerial(String model, String serialNumber) {
        for (AbstractDevice device : (Collection<AbstractDevice>) state.getDevices()) {
            // Returns the device object from RegistryState's collection, not an editor from this
            // transaction.
            if (device.getDeviceModel().equals(model) && device.getDeviceSerialNumber().equals(serialNumber)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public long allocateDeviceId() {
        // Allocation runs inside the low-level transaction and begins it if needed.
        return deviceRegistry.allocateDeviceId(registryTransaction());
    }

    @Override
    public DeviceEditor createDevice(long deviceId) {
        // The new device starts from a record that holds only its id. Putting the editor in
        // devices lets getDeviceById and commit find it.
        DeviceEditor editor = new DeviceEditor(state.createDevice(
                DIRDATAMODEL$StorageDevice.newBuilder().setDeviceId(deviceId).build()), deviceId);
        devices.put(deviceId, editor);
        return editor;
    }

    // ---- volumes

    public Collection<Volume> getVolumes() {
        return state.getVolumes();
    }

    public Volume getVolume(String volumeUuid) {
        MutableVolume edited = volumes.get(volumeUuid);
        return edited != null ? edited : state.getVolume(volumeUuid);
    }

    /** The volume as this transaction sees it. */
    public Volume loadVolume(Volume volume) {
        Volume loaded = getVolume(volume.getUuid());
        // Falls back to the argument for unknown UUIDs, so a non-null argument never gives null.
        return loaded != null ? loaded : volume;
    }

    /** The volume for editing; null when it is not (or no longer) there. */
    public MutableVolume findMutableVolume(String volumeUuid) {
        MutableVolume edited = volumes.get(volumeUuid);
        if (edited != null) {
            // A volume already deleted in this transaction counts as gone. A volume whose stored
            // record is marked deleted is treated the same way below.
            return edited.isDeleted() ? null : edited;
        }
        // Reads state.volumes directly because the editor needs the VolumeUpdateContext, not just
        // the volume.
        VolumeUpdateContext context = state.volumes.get(volumeUuid);
        if (context == null || context.getVolume().getDeleted()) {
            return null;
        }
        MutableVolume volume = new MutableVolume(context, context.getVolume());
        volumes.put(volumeUuid, volume);
        return volume;
    }
    public Volume findVolumeByName(String name, String tenantId) {
        for (Volume volume : state.getVolumes()) {
            // The deleted check uses RegistryState's volume. Name and tenant must both match, and
            // the result is this transaction's edited view if it has one.
            if (!volume.isDeleted() && volume.getName().equals(name) && volume.getTenantId().equals(tenantId)) {
                return getVolume(volume.getUuid());
            }
        }
        return null;
    }

    /** The volume holding the bucket, for editing. */
    public MutableVolume findBucketVolume(String bucketName) {
        for (Volume volume : state.getVolumes()) {
            if (volume.getS3BucketNames().contains(bucketName)) {
                // When the first volume with this bucket cannot be edited (for example because it
                // is deleted), the search goes on to later volumes.
                MutableVolume found = findMutableVolume(volume.getUuid());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tenant's default bucket volume, for editing. */
    public MutableVolume findTenantDefaultVolume(String tenantId) {
        for (Volume volume : state.getVolumes()) {
            // Returns on the first non-deleted default volume of the tenant, even when
            // findMutableVolume then gives null.
            if (volume.getTenantId().equals(tenantId) && volume.isDefaultBucketVolume() && !volume.isDeleted()) {
                return findMutableVolume(volume.getUuid());
            }
        }
        return null;
    }

    public String generateVolumeUuid(String tenantId) {
        String uuid;
        // Draws random UUIDs until one is used neither in RegistryState nor among this
        // transaction's pending volumes.
        do {
            uuid = UUID.randomUUID().toString();
        } while (state.getVolume(uuid) != null || volumes.containsKey(uuid));
        return uuid;
    }

    /** A new volume with its replicas on the placed devices. */
    public MutableVolume createVolume(ByteString tenantId, String uuid, String name, long creationTimestamp,
            Collection<Long> replicaDeviceIds, DIRDATAMODEL$S3Metadata s3Metadata, long quotaInBytes) {
        // The replica set version starts at 1. Replicas are added in the order the device ids are
        // given, each holding only its device id.
        DIRDATAMODEL$FilesystemVolume$Builder record = DIRDATAMODEL$FilesystemVolume.newBuilder()
                .setUuid(uuid).setName(name).setTenantIdBytes(tenantId)
                .setCreationTimestampMs(creationTimestamp).setReplicaSetVersion(1);
        for (long deviceId : replicaDeviceIds) {
            record.addReplica(DIRDATAMODEL$FilesystemVolumeReplica.newBuilder().setDeviceId(deviceId));
        }
        if (s3Metadata != null) {
            record.setS3Metadata(s3Metadata);
        }
        // RegistryState supplies the context from the built record, while the editor keeps the
        // builder for later edits in this transaction.
        VolumeUpdateContext context = state.createVolume(record.build());
        MutableVolume volume = new MutableVolume(context, record);
        volumes.put(uuid, volume);
        return volume;
    }

    /** Marks the volume deleted (its record stays as tombstone). */
    public void markVolumeDeleted(ByteString actor, MutableVolume volume) {
        // Only the editor is marked. flushPending later writes a deleted editor as a copy with
        // deleted set to true, and the UUID is kept for markDeleted.
        volume.markDeleted();
        deletedVolumes.add(volume.getUuid());
        addAuditEvent(actor, "Deleted volume '" + volume.getName() + "'.",
                DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), (ByteString) null);
    }

    /** Removes the erased volume's record. */
    public void removeVolume(ByteString actor, MutableVolume volume) {
        volume.markDeleted();
        // Unlike markVolumeDeleted, this deletes the stored record at once in the low-level
        // transaction and drops the editor, so flushPending cannot write it back.
        volumeStore.deleteVolume(volume.getUuid(), registryTransaction());
        volumes.remove(volume.getUuid());
        String uuid = volume.getUuid();
        // RegistryState forgets the volume only through this callback, not immediately.
        registryTransaction().addChange(lsn -> state.removeVolume(uuid));
        addAuditEvent(actor, "Erased volume '" + volume.getName() + "'.",
                DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, uuid, (ByteString) null);
    }

    /** Writes the volume edits made so far into the pending transaction. */
    public void flushPending() {
        for (MutableVolume volume : volumes.values()) {
            if (volume.hasPendingUpdates()) {
                // Change events are drained only for editors that have pending updates, before the
                // record is built.
                volume.drainChangeEvents();
                // A deleted editor is written as a copy with deleted set to true, so its record
                // stays as a tombstone.
                DIRDATAMODEL$FilesystemVolume record = volume.isDeleted()
                        ? volume.build().toBuilder().setDeleted(true).build() : volume.build();
                volumeStore.updateVolume(record.getUuid(), record, registryTransaction());
                registryTransaction().addChange(lsn -> state.updateVolume(lsn, record));
            }
        }
        // All editors are dropped, whether written or not. Until the commit callbacks run,
        // RegistryState still holds the old records, so a volume looked up again before commit
        // does not show the flushed edits.
        volumes.clear();
    }

    // ---- tasks

    public Collection<MaintenanceTask> getTasks() {
        List<MaintenanceTask> all = new ArrayList<>();
        // Copies RegistryState's tasks into a new list, so tasks created or changed in this
        // transaction are not included.
        for (com.peldavik.d.model.MaintenanceTask task : state.getTasks()) {
            all.add((MaintenanceTask) task);
        }
        return all;
    }

    /** The task for editing; null when it is not stored. */
    public ManagedTask getTask(TaskId taskId) {
        // A held task that is not a ManagedTask is loaded again from the store, and the loaded one
        // replaces it in tasks.
        if (tasks.get(taskId) instanceof ManagedTask) {
            return (ManagedTask) tasks.get(taskId);
        }
        // Loading goes through registryTransaction, so even this read begins the low-level
        // transaction.
        MAINTENANCEDATAMODEL$PersistentTaskState stored = taskStore.loadState(taskId, registryTransaction());
        if (stored == null) {
            return null;
        }
        ManagedTask task = new ManagedTask(taskId, stored);
        tasks.put(taskId, task);
        return task;
    }

    public MaintenanceTask loadTask(TaskEntity entity) {
        return getTask(entity.getKey());
    }

    public List<com.peldavik.d.model.MaintenanceTask> getSubTasks(TaskId taskId) {
        List<com.peldavik.d.model.MaintenanceTask> subTasks = new ArrayList<>();
        if (!taskId.isSingleComponent()) {
            // Only a root task has sub-tasks.
            return subTasks;
        }
        // Sub-task ids come only from the store, so sub-tasks generated in this transaction are
        // not listed. Listed ids that getTask cannot load are skipped.
        for (TaskId id : taskStore.getSubTaskIds(taskId)) {
            ManagedTask task = getTask(id);
            if (task != null) {
                subTasks.add(task);
            }
        }
        return subTasks;
    }

    /**
     * A new queued task owned as given. A metatask (a type with a task generator) gets its
     * sub-tasks here, one per descriptor its generator makes from the system state, as
     * {@code <id>.1}, {@code <id>.2}, ...; the scheduler runs those and completes a metatask
     * without any. @return its id
     */
    public TaskId createTask(MAINTENANCEDATAMODEL$TaskDescriptor$Builder descriptor,
            MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType ownerType) {
        TaskId taskId = taskStore.allocateTaskId(registryTransaction());
        while (tasks.containsKey(taskId)) {
            // Tasks created earlier in this transaction are stored on commit only.
            taskId = taskId.nextTopLevel();
        }
        ManagedTask task = ManagedTask.create(taskId, descriptor, ownerType);
        tasks.put(taskId, task);
        // Only task types with a generator get sub-tasks. Ids start at the first child and move to
        // the next sibling for each generated descriptor, and all of them are saved with the
        // parent on commit.
        if (TaskGenerators.isSupported(descriptor.getTaskType())) {
            TaskId subTaskId = taskId.getFirstChild();
            // The generator sees the devices as this transaction left them: a DRAIN_DEVICE or
            // REGENERATE_DEVICE request switched its devices' mode just before.
            SystemState edited = new SystemState(state) {
                // Only getDevice is overridden, so every other lookup through this view still
                // reads RegistryState.
                @Override
                public AbstractDevice getDevice(long deviceId) {
                    return getDeviceById(deviceId);
                }
            };
            for (Object generated : TaskGenerators.generatorFor(descriptor.getTaskType()).generate(edited, task)) {
                tasks.put(subTaskId, MaintenanceTask.createSubTask(task, subTaskId,
                        ((MAINTENANCEDATAMODEL$TaskDescriptor) generated).toBuilder()));
                subTaskId = subTaskId.getNextSibling();
            }
        }
        return taskId;
    }

    /**
     * The task changed state; it is written on commit. A volume scrub that ended records its end
     * on the volume: as the last finished scrub, and as the last successful one when it finished
     * without failed files.
     */
    public void applyChange(MaintenanceTask task, TaskStateChange change) {
        // Every change is recorded for saving at commit, whatever the task type.
        tasks.put(task.getKey(), task);
        if (task.getTaskType() != MAINTENANCEDATAMODEL$TaskType.SCRUB_VOLUME || !task.isTerminated()) {
            return;
        }
        // An end timestamp of 0 or less is replaced by the current synchronized time.
        long endMs = task.getEndTimestampMs() > 0 ? task.getEndTimestampMs() : TimeSync.getMillis();
        MAINTENANCEDATAMODEL$FileProgress files = task.getTaskProgress().getFileProgress();
        // Success needs state FINISHED and a total of zero lost files plus new files with errors.
        // For example, 0 lost and 2 with errors is finished but not successful.
        boolean successful = task.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FINISHED
                && files.getLostFileCount() + files.getNewFileWithErrorCount() == 0;
        for (String volumeUuid : task.getRestrictToVolumesList()) {
            Volume volume = getVolume(volumeUuid);
            // A volume is skipped when it is unknown, or when its last finished scrub is already
            // at or after endMs and, for a successful scrub, its last successful one is too. For
            // example, lastFinished 500 with endMs 400 skips an unsuccessful scrub.
            if (volume == null || volume.getLastFinishedScrubMs() >= endMs
                    && (!successful || volume.getLastSuccessfulScrubMs() >= endMs)) {
                continue;
            }
            // A deleted volume gives no editor and is left unchanged.
            MutableVolume edited = findMutableVolume(volumeUuid);
            if (edited != null) {
                edited.setLastFinishedScrubMs(endMs);
                if (successful) {
                    edited.recordSuccessfulScrub(endMs, task.getKey());
                }
            }
        }
    }
    public void delete(ManagedTask task) {
        // Removing the task from tasks keeps commit from saving it. A later getTask in this
        // transaction can still load it back from the store.
        tasks.remove(task.getKey());
        deletedTasks.add(task.getKey());
    }

    // ---- audit events and labels

    public void addAuditEvent(DIRDATAMODEL$AuditEvent event) {
        // Null events are ignored, so a builder that returns null adds nothing.
        if (event != null) {
            auditEvents.add(event);
        }
    }

    public void addAuditEvent(ByteString actor, String action, DIRDATAMODEL$AuditEvent$SubjectType subjectType,
            String subjectId, ByteString comment) {
        addAuditEvent(AuditLogService.buildAuditEvent(action, subjectType, subjectId, comment, actor));
    }

    /** comment: a String (or ByteString); a null comment takes the ByteString form. */
    public void addAuditEvent(ByteString actor, String action, DIRDATAMODEL$AuditEvent$SubjectType subjectType,
            String subjectId, Object comment) {
        // Any non-ByteString comment becomes the UTF-8 bytes of its toString(). For example, the
        // String "retired" becomes a seven-byte ByteString.
        addAuditEvent(actor, action, subjectType, subjectId, comment instanceof ByteString ? (ByteString) comment
                : comment == null ? null : ByteString.copyFromUtf8(comment.toString()));
    }

    /**
     * The event is only buffered, like every addAuditEvent, and is recorded at commit.
     */
    @Override
    public void logAuditEvent(ByteString actor, String action, DIRDATAMODEL$AuditEvent$SubjectType subjectType,
            String subjectId, ByteString comment) {
        addAuditEvent(actor, action, subjectType, subjectId, comment);
    }

    /** Deletes the labels of an entity. */
    public void deleteLabels(DIRDATAMODEL$StoredLabel$Namespace namespace, DIRDATAMODEL$StoredLabel$EntityType type,
            String entityId) {
        // Labels are queried outside the low-level transaction. When the entity has none, the
        // transaction is not begun.
        List<DIRDATAMODEL$StoredLabel> labels = labelStore.query(LabelStore.filter(namespace, type, ByteString.copyFromUtf8(entityId), null));
        if (!labels.isEmpty()) {
            labelStore.delete(labels, registryTransaction());
        }
    }

    public void removeLabel(DIRDATAMODEL$StoredLabel$Namespace namespace, DIRDATAMODEL$StoredLabel$EntityType type,
            String entityId, String name) {
        // Only an existing label is deleted, and the transaction is begun only in that case.
        DIRDATAMODEL$StoredLabel label = labelStore.find(namespace, type, entityId, name);
        if (label != null) {
            List<DIRDATAMODEL$StoredLabel> labels = new ArrayList<>();
            labels.add(label);
            labelStore.delete(labels, registryTransaction());
        }
    }

    public void addLabel(DIRDATAMODEL$StoredLabel label) {
        // Unlike service, device, volume and task edits, labels go into the low-level transaction
        // at once, not at commit.
        labelStore.save(label, registryTransaction());
    }

    public void addStoredLabel(DIRDATAMODEL$StoredLabel$Namespace namespace, DIRDATAMODEL$StoredLabel$EntityType type,
            String entityId, String name) {
        addLabel(DIRDATAMODEL$StoredLabel.newBuilder().setNamespace(namespace).setEntityType(type)
                .setEntityId(entityId).setName(name).build());
    }

    /** Whether a task update was too large to be stored. */
    public boolean hasDroppedUpdates() {
        return droppedUpdates;
    }

    // ---- end

    /** Writes all edits and audit events and commits; the system state takes the new records. */
    public void commit() {
        for (ServiceRegistrationRecord service : services.values()) {
            // Services are written first, and only editors that are building produce a
            // registration.
            if (service.isBuilding()) {
                DIRDATAMODEL$NetworkServiceRegistration registration = service.build();
                serviceDatabase.update(registration, registryTransaction());
                // Whether RegistryState knew the service is captured before the callback updates
                // it, so the callback can tell a new registration from an update.
                boolean known = state.getService(registration.getUuid()) != null;
                registryTransaction().addChange(lsn -> {
                    state.updateService(lsn, registration, serviceListener);
                    // A new service is announced to the listener unless ServiceFilter counts it as
                    // unregistered. The listener may be null, in which case nothing is announced.
                    if (!known && serviceListener != null && !ServiceFilter.isUnregistered(registration)) {
                        serviceListener.registerService(registration.getServiceType(), registration.getUuid());
                    }
                });
            }
        }
        for (DeviceEditor device : devices.values()) {
            if (device.hasPendingChanges()) {
                // A device is stored only when it has pending changes, and RegistryState is
                // updated only when the store returns a record.
                DIRDATAMODEL$StorageDevice record = deviceRegistry.storePendingDevice(device, registryTransaction());
                if (record != null) {
                    registryTransaction().addChange(lsn -> state.updateDevice(lsn, record));
                }
            }
        }
        // Volume edits are flushed after devices and before tasks, all into the same low-level
        // transaction.
        flushPending();
        for (MaintenanceTask task : tasks.values()) {
            // Every held task is saved, changed or not. A null result for a task that has a state
            // builder marks the update as dropped instead of failing the commit.
            MAINTENANCEDATAMODEL$PersistentTaskState saved = taskStore.saveTask(task, registryTransaction());
            if (saved != null) {
                registryTransaction().addChange(lsn -> state.updateTask(lsn, saved));
            } else if (task.hasStateBuilder()) {
                droppedUpdates = true;
            }
        }
        // Deletions run after the saves, so a task that was both saved and deleted here ends up
        // deleted.
        for (TaskId taskId : deletedTasks) {
            taskStore.deleteTask(taskId, registryTransaction());
            registryTransaction().addChange(lsn -> state.removeTask(taskId));
        }
        // Audit events are recorded last, in the order they were added.
        for (DIRDATAMODEL$AuditEvent event : auditEvents) {
            auditLog.record(event, registryTransaction());
        }
        // With no low-level transaction begun there is nothing to commit, but the maps are still
        // cleared below.
        if (transaction != null) {
            transaction.commit();
            transaction = null;
        }
        // volumes was already emptied by flushPending. Clearing the rest readies the object for
        // another round of edits.
        services.clear();
        devices.clear();
        tasks.clear();
        deletedTasks.clear();
        auditEvents.clear();
        deletedVolumes.clear();
    }

    /**
     * Marks the volumes given to markVolumeDeleted deleted (again, should the transaction have been
     * closed meanwhile, as when the volume database is removed first) and commits.
     */
    @Override
    public void markDeleted() throws ErrorResponseException {
        // findMutableVolume gives null for a volume this transaction already marked deleted. Only
        // editors rebuilt from a RegistryState record that is not yet deleted are marked again.
        for (String uuid : deletedVolumes) {
            MutableVolume volume = findMutableVolume(uuid);
            if (volume != null) {
                volume.markDeleted();
            }
        }
        // commit then flushes the marked editors with deleted set to true.
        commit();
    }

    @Override
    public void release() {
        close();
    }

    /** Drops what was not committed and releases the database. */
    @Override
    public void close() {
        // Does nothing when no low-level transaction is open, for example after commit or a second
        // close.
        if (transaction != null) {
            transaction.close();
            transaction = null;
        }
    }
}
