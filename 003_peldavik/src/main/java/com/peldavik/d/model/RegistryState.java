/*
 * Keeps the in-memory view of registry services, devices, volumes and maintenance tasks and
 * applies each database record to it, stamped with the record's LogSequenceNumber. Add methods
 * build a new object only when the key looks missing and then merge through a remapping function
 * passed to compute. Update methods fall back to add when the key is unknown. Refreshing a device
 * keeps devicesByContentType and the links between device contents and services in step.
 * Refreshing or removing a volume adds it to or drops it from the devices holding its replicas,
 * and task changes are pushed to the devices and volumes the task is restricted to.
 */
package com.peldavik.d.model;

import com.peldavik.registry.streaming.LabelSource;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.maintenance.TaskCompletionRecorder;
import com.peldavik.registry.service.DynamicVolumeInfoSource;
import com.peldavik.registry.service.QuotaManager;
import com.peldavik.registry.streaming.DynamicDevicePublisher;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * State of the registry at a specific point in time (not quite a snapshot
 * as it does not provide database consistency)
 */
public class RegistryState extends SystemState {

    /**
     * Passed to each DeviceSnapshot this state creates, both through createDevice and addDevice.
     */
    private final DeviceIdResolver deviceContext;
    /**
     * Passed, together with serviceSink, to each DeviceService this state creates.
     */
    private final ServiceIdResolver serviceContext;
    /**
     * Shared by devices and volumes: handed to every DeviceSnapshot and every VolumeUpdateContext
     * built here.
     */
    private final VolumeIndex deviceCallbacks;

    /**
     * Handed, like volumeContext, volumeRemover and volumeClock, to each VolumeUpdateContext built
     * here.
     */
    private final DynamicVolumeInfoSource replicaHandler;
    private final VolumeStateResolver volumeContext;
    /**
     * Package-private; besides feeding new volumes, removeVolume uses it to reset the snapshot
     * configuration of a dropped volume.
     */
    final VolumeSnapshotStore volumeRemover;
    private final LabelSource volumeClock;
    private final TagValueSource serviceSink;
    /**
     * Target of sendServiceEvent; when the factory builds a state, it is the quota manager taken
     * from the quota DAO.
     */
    private final QuotaManager eventSink;

    public RegistryState(
            ServiceIdResolver serviceContext,
            RegistryDatabase registryDatabase,
            PlacementSettings settings,
            DeviceIdResolver deviceContext,
            DynamicDevicePublisher streamListeners,
            TagConstraint labelListener,
            VolumeIndex deviceCallbacks,
            VolumeSnapshotStore volumeRemover,
            LabelSource volumeClock,
            VolumeStateResolver volumeContext,
            DynamicVolumeInfoSource replicaHandler,
            TagValueSource serviceSink,
            QuotaManager eventSink) {
        super(registryDatabase, labelListener, settings,streamListeners);
        // The same PlacementSettings instance is shared by every state one SystemStateFactory
        // builds, so each new state points it at its own database; the superclass has already
        // received it before this call.
        settings.setDatabase(registryDatabase);
        this.serviceContext = serviceContext;
        this.deviceContext= deviceContext;
        this.deviceCallbacks = deviceCallbacks;
        this.volumeRemover = volumeRemover;
        this.volumeClock = volumeClock;
        this.volumeContext = volumeContext;
        this.replicaHandler = replicaHandler;
        this.serviceSink = serviceSink;
        this.eventSink = eventSink;
    }

    /**
     * Builds a service with no sequence id; unlike addService, it does not put the service into
     * services.
     */
    DeviceService createService(final DIRDATAMODEL$NetworkServiceRegistration registration) {
        return new DeviceService(registration, serviceContext,serviceSink,null);
    }


    /**
     * Used by ServiceCreator for services first seen through a device content, when only the uuid
     * and content type are known.
     */
    DeviceService createServiceOfType(final String serviceUuid, final DIRDATAMODEL$DeviceContent$ContentType contentType) {
        return new DeviceService(serviceUuid,contentType, serviceContext,serviceSink);
    }

    /**
     * Add a new service, collecting all required data.
     * @param sequenceId the sequence id for this update
     * @param registration complete registration at the given point in time
     * @return true if the service was added
     */
    boolean addService(final LogSequenceNumber sequenceId, final DIRDATAMODEL$NetworkServiceRegistration registration) {
        // Unsupported service types are ignored and reported as not added.
        if (!ServiceFilter.isSupportedType(registration.getServiceType()))  {
            return false;
        }
        DeviceService newService = null;
        // The new object is only prepared when the uuid looks absent; the actual decision is made
        // atomically inside compute.
        if (!services.containsKey(registration.getUuid())) {
            newService = new DeviceService(registration, serviceContext, serviceSink,sequenceId);
        }
        DeviceService existing = services.compute(registration.getUuid(),
                new ServiceUpdater(this, newService, sequenceId, registration));
        // True only if compute installed the object built here. If the uuid already existed,
        // newService is null and ServiceUpdater updated the existing entry. If the uuid appeared
        // between containsKey and compute, the existing service is updated and returned, so it
        // differs from newService. If it was present at the check but gone by compute,
        // ServiceUpdater returns null, nothing is stored and the result is false.
        return existing == newService && newService != null;
    }


    /**
     * Applies a registration for a supported service type and tells registrationHandler about
     * services that are newly stored or finally removed.
     */
    void updateService(final LogSequenceNumber sequenceId, final DIRDATAMODEL$NetworkServiceRegistration registration, final ServiceRegistrationListener registrationHandler) {
        if (!ServiceFilter.isSupportedType(registration.getServiceType())) {
            return;
        }
        DeviceService service = services.get(registration.getUuid());
        if (service == null) {
            // An unknown uuid is added only when the registration is not an unregistration, and
            // the handler is told only when addService really stored the new object.
            if (!ServiceFilter.isUnregistered(registration) && addService(sequenceId, registration)) {
                registrationHandler.registerService(registration.getServiceType(), registration.getUuid());
            }
        } else if (service.update(sequenceId, registration)) { // update succeeded
            // An unregistered service stays in the map while any device still refers to it;
            // unlinkServiceFromDevice drops it once its last device is gone.
            if (ServiceFilter.isUnregistered(registration) && service.getDevices().isEmpty()) {
                // The two-argument remove fails if the uuid was meanwhile remapped to another
                // object, and then no unregister is sent.
                if (services.remove(registration.getUuid(), service)) {
                    registrationHandler.unregisterService(registration.getServiceType(), registration.getUuid());
                }
            }
        }
    }


    DeviceSnapshot createDevice(final DIRDATAMODEL$StorageDevice protoDevice) {
        return new DeviceSnapshot(protoDevice, deviceContext, deviceCallbacks, registryDatabase,null);
    }

    /**
     * Add a new device, collecting all dependent data.
     * @param sequenceId the sequence id for the add
     * @param protoDevice the device to add
     */
    void addDevice(final LogSequenceNumber sequenceId, final DIRDATAMODEL$StorageDevice protoDevice) {
        // Same pattern as addService: prepare a snapshot only if the id looks absent and let
        // DeviceUpdater decide inside compute.
        final long deviceId = protoDevice.getDeviceId();
        DeviceSnapshot newDevice = null;
        if (!devices.containsKey(deviceId)) {
            newDevice = new DeviceSnapshot(protoDevice, deviceContext,
                    deviceCallbacks, registryDatabase, sequenceId);
        }
        devices.compute(deviceId, new DeviceUpdater(this, newDevice,sequenceId,protoDevice));
    }


    /**
     * Update a device, adding it if it doesn't exist.
     * @param sequenceId the sequence id for the update
     * @param protoDevice the updated device
     */
    void updateDevice(final LogSequenceNumber sequenceId, final DIRDATAMODEL$StorageDevice protoDevice) {
        // Every entry is assumed to be a DeviceSnapshot; the cast fails otherwise.
        final AbstractDevice device = devices.get(protoDevice.getDeviceId());
        if (device == null) {
            addDevice(sequenceId, protoDevice);
        } else {
            refreshDevice((DeviceSnapshot) device, sequenceId, protoDevice);
        }
    }

    /**
     * Apply an update to a device and refresh its content index and service links.
     */
    private void refreshDevice(final DeviceSnapshot device, final LogSequenceNumber sequenceId, final DIRDATAMODEL$StorageDevice protoDevice) {
        // When the snapshot rejects the update, the content index and service links are left as
        // they were.
        if (!device.update(sequenceId, protoDevice)) {
            return; // update failed
        }

        // update devicesByContentType
        // 1. update index for processed contents
        Map<DIRDATAMODEL$DeviceContent$ContentType, DIRDATAMODEL$DeviceContent> remainingContentUpdates = new EnumMap<>(DIRDATAMODEL$DeviceContent$ContentType.class);

        for (final DIRDATAMODEL$DeviceContent protoDeviceContent : protoDevice.getContentList()) {
            // Unsupported content types take no part in the index or in the steps below.
            if(!DeviceContentInfo.isSupportedType(protoDeviceContent.getContentType())) {
                continue;
            }
            // add the device to an index based on the contained content type
            devicesByContentType.get(protoDeviceContent.getContentType()).add(device);
            remainingContentUpdates.put(protoDeviceContent.getContentType(), protoDeviceContent);
        }

        // 2. iterate our contents and update states as required
        Iterator<ServiceDeviceContent> contentIterator = device.contentIterator();
        while (contentIterator.hasNext()) {
            ServiceDeviceContent deviceContent = contentIterator.next();
            // Removing the entry here means that whatever remains in the map after this loop is
            // content the device did not have before.
            final DIRDATAMODEL$DeviceContent protoContent = remainingContentUpdates.remove(deviceContent.getContentType());

            // check if our content is still there
            if (protoContent == null) {
                // update service
                devicesByContentType.get(deviceContent.getContentType()).remove(device);
                // The content is reported and unlinked while it still holds its service, and only
                // then removed, through the iterator rather than from the device directly.
                deviceContent.reportMetric();
                unlinkServiceFromDevice(deviceContent, device);

                contentIterator.remove();
                continue;
            }

            // check if we need to update our service
            if (! deviceContent.matchesService(protoContent)) {
                // Unlinking first may drop the old service from services if this device was its
                // last one.
                unlinkServiceFromDevice(deviceContent, device);

                // update needed, link to the current or the last seen service
                if (!protoContent.getServiceUuidBytes().isEmpty()) {
                    // Relink to the current service uuid, falling back to the last seen one; when
                    // both are empty, the content stays without a service.
                    linkServiceToDevice(protoContent.getServiceUuid(), deviceContent, device);
                } else if (!protoContent.getLastSeenServiceUuidBytes().isEmpty()) {
                    linkServiceToDevice(protoContent.getLastSeenServiceUuid(), deviceContent, device);
                }
            }

            // update context
            deviceContent.setContent(protoContent);
        }

        // 3. process contents not previously on our device
        long deviceId = device.getDeviceId();
        // Contents of types new to this device; they are linked by their own service uuid only,
        // and added unlinked when it is empty.
        for (DIRDATAMODEL$DeviceContent protoContent : remainingContentUpdates.values()) {
            ServiceDeviceContent content = new ServiceDeviceContent(deviceId, protoContent);

            final String serviceUuid = content.getServiceUuid();
            if (! serviceUuid.isEmpty()) {
                linkServiceToDevice(serviceUuid, content, device);
            }

            // Added after linking, so the content already knows its service when the device gets
            // it.
            device.addContent(content);
        }
    }


    VolumeUpdateContext createVolume(final DIRDATAMODEL$FilesystemVolume volume) {
        return new VolumeUpdateContext(volume,
                databaseAccess,
                deviceCallbacks,
                volumeRemover,
                volumeClock,
                volumeContext,
                replicaHandler,
                settings,
                null);
    }

    /**
     * Collect all data and put the volume into the local index.
     * @param sequenceId the sequence id for this modification
     * @param volume the volume from the database
     */
    void addVolume(final LogSequenceNumber sequenceId, final DIRDATAMODEL$FilesystemVolume volume) {
        VolumeUpdateContext newVolume = null;
        // Same absent-check-then-compute pattern as addDevice, with VolumeUpdater deciding inside
        // compute.
        if (!volumes.containsKey(volume.getUuid())) {
            newVolume = new VolumeUpdateContext(volume,
                    databaseAccess,
                    deviceCallbacks,
                    volumeRemover,
                    volumeClock,
                    volumeContext,
                    replicaHandler,
                    settings,
                    sequenceId);
        }
        volumes.compute(volume.getUuid(),new VolumeUpdater(this, newVolume, sequenceId, volume));
    }


    /**
     * Update volume data (or add the volume if it is not part of the local state yet)
     */
    void updateVolume(final LogSequenceNumber sequenceId, final DIRDATAMODEL$FilesystemVolume volume) {
        // A deleted volume is removed at once, whatever its sequence id, and is not re-added by
        // this call.
        if (volume.getDeleted()) {
            removeVolume(volume.getUuid());
            return;
        }

        final VolumeUpdateContext context = volumes.get(volume.getUuid());
        if (context == null) {
            addVolume(sequenceId,volume);
        } else { // update
            refreshVolume(context, sequenceId, volume);
        }
    }

    /**
     * Update volume data and devices referring to the volume set.
     *
     * @param context any previous state
     * @param volume the updated state
     */
    private void refreshVolume(final VolumeUpdateContext context,
                               final LogSequenceNumber sequenceId,
                               final DIRDATAMODEL$FilesystemVolume volume) {
        // A null result means the update was not applied and no device is touched; otherwise the
        // result lists the devices treated as already holding the volume.
        Collection<Long> knownDevices = context.update(sequenceId, volume);
        if (knownDevices == null) {
            return; // nothing to do
        }
        // Copied so the loop can cross off ids. Example: known devices 1 and 2 with replicas on 2
        // and 3: device 2 is crossed off, device 3 gets the volume, and device 1 remains in the
        // list and loses the volume below.
        List<Long> removedDevices = new ArrayList<>(knownDevices);

        // add/update volume device
        for (final DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
            // we have the volume from this device already
            if (removedDevices.remove(replica.getDeviceId())) {
                continue;
            }

            // A replica on a device that is not in devices yet is skipped, so that device does not
            // get the volume from this update.
            DeviceSnapshot device = (DeviceSnapshot) devices.get(replica.getDeviceId());
            if (device == null) {
                continue;
            }

            // add volume to device
            device.addVolume(context);
        }

        // remove volumes from devices
        String volumeUuid = context.getUuid();
        // Ids left here had the volume before but have no replica in the update.
        for(long staleId: removedDevices) {
            DeviceSnapshot device = (DeviceSnapshot) devices.get(staleId);
            if (device == null) {
                continue;
            }
            device.removeVolume(volumeUuid);
        }
    }



    /**
     * Remove the volume.
     */
    void removeVolume(final String uuid) {
        // An unknown uuid returns at once, so a second removal of the same volume changes nothing.
        final VolumeUpdateContext context = volumes.remove(uuid);
        if (context == null) {
            return;
        }

        // clear snapshot metadata
        volumeRemover.resetSnapshotConfiguration(uuid);

        // iterate volume locations to update devices
        for (long staleId : context.getReplicaDeviceIds()) {
            // Devices come from the replica ids the context last held; ids with no device in
            // devices are skipped.
            DeviceSnapshot staleDevice = (DeviceSnapshot) devices.get(staleId);
            if (staleDevice == null) {
                continue;
            }
            staleDevice.removeVolume(uuid);
        }
    }

    void addTask(final LogSequenceNumber sequenceId, final MAINTENANCEDATAMODEL$PersistentTaskState task) {
        applyTask(sequenceId, task, true);
    }

    void applyTask(final LogSequenceNumber sequenceId, final MAINTENANCEDATAMODEL$PersistentTaskState task, boolean addSubTasks) {
        PersistentTaskImpl protoTask= new PersistentTaskImpl(task, sequenceId);
        // If tasks.add rejects the task, nothing else is applied, not even the detached
        // bookkeeping.
        if (!tasks.add(protoTask)) {
            return;
        }

        // remember detached tasks, including those that are not applied below
        if (protoTask.isDetached()) {
            sortedDevices.add(protoTask.getKey());
        }

        // With addSubTasks false, a subtask is only stored in tasks, and in sortedDevices when it
        // is detached.
        if (!addSubTasks && protoTask.isSubTask()) {
            return;
        }

        // set tasks on our devices
        if (!protoTask.isDetached() || AbstractDevice.subtaskTypes.contains(protoTask.getTaskType())) {
            // A non-detached task goes to every listed device; a detached one goes only when its
            // type is in AbstractDevice.subtaskTypes. Ids with no device are skipped.
            for (final Long deviceId : protoTask.getRestrictToDevicesList()) {
                DeviceSnapshot snapshot = getDevice(deviceId);
                if (snapshot == null) {
                    continue;
                }
                snapshot.addTask(protoTask);
            }
        }

        // set tasks on our volumes
        if (!protoTask.isDetached() || Volume.subtaskTypes.contains(protoTask.getTaskType())) {
            // Same rule for volumes, using Volume.subtaskTypes; unknown volume uuids are skipped.
            for(final String volumeUuid: protoTask.getRestrictToVolumesList()) {
                VolumeUpdateContext volume = volumes.get(volumeUuid);
                if (volume == null) {
                    continue;
                }
                volume.addTask(protoTask);
            }
        }
    }


    void updateTask(final LogSequenceNumber sequenceId, final MAINTENANCEDATAMODEL$PersistentTaskState update) {
        PersistentTaskImpl task = tasks.get(new TaskId(update.getTaskDescriptorOrBuilder().getTaskId()));
        if (task == null || !TaskTracker.isUpdateApplicable(task, update)) {
            // task might have been removed, create it anyways
            addTask(sequenceId, update);
        } else {
            // Updates the existing task in place; its device and volume attachments are not
            // revisited here.
            task.update(sequenceId, update);
        }
    }


    void removeTask(final TaskId taskId) {
        final PersistentTaskImpl task = tasks.get(taskId);
        if (task == null) {
            return;
        }

        // Dropped from tasks first; the task object itself is still used below to find its devices
        // and volumes.
        tasks.remove(taskId);

        if (task.isDetached()) {
            // Detached tasks have their completion recorded and leave sortedDevices, mirroring
            // what applyTask added.
            TaskCompletionRecorder.record(task);
            sortedDevices.remove(taskId);
        }

        // remove task from respective devices
        if (!task.isDetached() || AbstractDevice.subtaskTypes.contains(task.getTaskType())) {
            // The device and volume loops use the same detached and subtask-type rules as
            // applyTask.
            for (Long deviceId : task.getRestrictToDevicesList()) {
                DeviceSnapshot device = getDevice(deviceId);
                if (device == null) {
                    continue;
                }
                device.addEvent(taskId);
            }
        }

        // remove task from respective volumes
        if (!task.isDetached() || Volume.subtaskTypes.contains(task.getTaskType())) {
            for(String volumeUuid: task.getRestrictToVolumesList()) {
                VolumeUpdateContext volume = volumes.get(volumeUuid);
                if (volume == null) {
                    continue;
                }
                volume.removeTask(taskId);
            }
        }
    }


    void sendServiceEvent(final String serviceUuid, final ServiceEvent event) {
        // Global events are published without a service uuid; all others are published with the
        // uuid and the event details.
        if (event.isGlobal()) {
            eventSink.publish(event.getEvent());
        } else {
            eventSink.publish(serviceUuid, event.getEvent(), event.getDetails());
        }
    }

    @Override
    public DeviceSnapshot getDevice(long id) {
        return (DeviceSnapshot) devices.get(id);
    }

    @Override
    public Collection getDevices() {
        // A read-only view backed by the map, so it reflects later changes instead of being a
        // copy.
        return Collections.unmodifiableCollection(devices.values());
    }

    @Override
    public Collection getDevicesByContentType(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        // Unsupported types get an empty set instead of a lookup in the index.
        if (!DeviceContentInfo.isSupportedType(contentType)) {
            return Collections.emptySet();
        }

        return Collections.unmodifiableCollection(devicesByContentType.get(contentType));
    }


    private DeviceService getOrCreateService(final String serviceUuid,
                                           final DIRDATAMODEL$DeviceContent$ContentType contentType) {
        // A plain get comes first; only a miss pays for compute, where ServiceCreator keeps any
        // service another thread put in meanwhile, so concurrent callers end up with the same
        // object.
        DeviceService service = services.get(serviceUuid);
        if (service == null) {
            return services.compute(serviceUuid, new ServiceCreator(this, serviceUuid, contentType));
        }
        return service;
    }

    private void linkServiceToDevice(final String serviceUuid, final ServiceDeviceContent content, final DeviceSnapshot device) {
        assert !serviceUuid.isEmpty();
        DeviceService service = getOrCreateService(serviceUuid, content.getContentType());

        assert service.getContentType() != null : "invalid service type for adding devices: " + service;
        assert content.getContentType() == service.getContentType() : "content type not consistent with its service: " + content;

        // The link is kept both ways: the service gains the device and the content remembers the
        // service, which unlinkServiceFromDevice later reads.
        service.addDevice(device);
        content.setService(service);
    }

    private void unlinkServiceFromDevice(final ServiceDeviceContent content, final DeviceSnapshot device) {
        final DeviceService oldService = content.getService();
        if (oldService == null) {
            return;
        }
        // The two-argument remove drops the entry only while this uuid still maps to
        // oldService.
        if (oldService.removeDevice(device)) {
            // service is empty, remove it
            services.remove(oldService.getUuid(), oldService);
        }
        // clear link between the content and its old service
        content.clearService();
    }
}
