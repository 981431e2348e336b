/*
 * Keeps the devices of one service type on this host in step with what the DeviceScanner finds,
 * scanning on the executor every checkIntervalMs. Each scan compares the found descriptors with
 * the devices map. It tells the listeners about removals first, then asks the registry for the
 * mode of new devices before reporting them, then subscribes the state stream. Later mode changes
 * arrive through onDeviceStateChanged or fetchDevices and update the entries. The map and the
 * listener list are shared by the scan thread, stream callbacks and callers, hence the concurrent
 * collections.
 */
package com.peldavik.common.devices;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeregisterLocationRequest;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRREGISTRY$DeviceTags;
import com.peldavik.proto.DIRREGISTRY$ListDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$ListDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$RegisterLocationRequest;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateResponse;
import com.peldavik.proto.DIRREGISTRY$UpdateDeviceRequest;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The devices of this service: scans the host for devices of its type every check interval,
 * tells the listeners about devices that appear or disappear, registers them at the registry,
 * and follows their mode through the registry's device state stream.
 */
public class DeviceManagerData {

    private final DeviceStateStream stateStream;
    private final DeviceScanner scanner;
    private final DIRTYPES$ServiceOrDeviceType deviceType;
    private final DIRREGISTRYServiceClient registry;
    private final int checkIntervalMs;
    private final ScheduledExecutorService executor;
    /**
     * Keyed by device id; only scan adds or removes entries, and the other methods change only
     * entries already present.
     */
    private final Map<Long, DeviceManagerEntry> devices = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs on
     * another thread.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();

    public DeviceManagerData(DeviceStateStream stateStream, DeviceScanner scanner,
            DIRTYPES$ServiceOrDeviceType deviceType, DIRREGISTRYServiceClient registry, int checkIntervalMs,
            ScheduledExecutorService executor) {
        this.stateStream = stateStream;
        this.scanner = scanner;
        this.deviceType = deviceType;
        this.registry = registry;
        this.checkIntervalMs = checkIntervalMs;
        this.executor = executor;
    }

    public void addListener(DeviceEventListener listener) {
        listeners.add(listener);
    }
    public void removeListener(DeviceEventListener listener) {
        listeners.remove(listener);
    }

    /** Starts following the device states and scanning the host. */
    public void start() {
        // Each call adds another state listener and another scan schedule, so call this once; the
        // first scan starts at once, with delay 0.
        stateStream.addStateListener(this::onDeviceStateChanged);
        executor.scheduleWithFixedDelay(this::scan, 0, checkIntervalMs, TimeUnit.MILLISECONDS);
    }

    /** The known devices by id. */
    public Map<Long, DeviceManagerEntry> getDevices() {
        // A copy, so callers can iterate while scans change the map; the entries themselves are
        // shared and keep changing.
        return new HashMap<>(devices);
    }

    public boolean isLocalDevice(long deviceId) {
        return devices.containsKey(deviceId);
    }

    /** Registers a device at the registry as a location of this service. */
    public void registerDevice(DeviceDescriptor descriptor, ServiceUuid serviceUuid, DIRREGISTRY$DeviceTags tags,
            boolean deregisterOtherLocations) {
        registry.registerLocation(DIRREGISTRY$RegisterLocationRequest.newBuilder()
                .setDeviceId(descriptor.getDeviceId())
                .setType(deviceType)
                .setServiceUuid(serviceUuid.toString())
                .setDeviceModel(descriptor.getDeviceModel())
                .setDeviceSerialNumber(descriptor.getDeviceSerialNumber())
                .setDetectedDiskType(descriptor.getHardwareType())
                .setMountPath(descriptor.getMountPath())
                .setFsUuid(descriptor.getFsUuid())
                .setDeregisterAllOtherDeviceLocations(deregisterOtherLocations)
                .build());
        // Tags go in a second request only when there are any; with zero tags no update request is
        // sent.
        if (tags.getTagsCount() > 0) {
            registry.updateDevice(DIRREGISTRY$UpdateDeviceRequest.newBuilder()
                    .setDeviceId(descriptor.getDeviceId()).setDeviceTags(tags).build());
        }
        // An unknown descriptor is still registered at the registry, but no entry records it; if a
        // registry call throws, the entry is not marked.
        DeviceManagerEntry entry = devices.get(descriptor.getDeviceId());
        if (entry != null) {
            entry.setRegistered(true);
        }
    }
    /** Removes the device as a location of this service from the registry. */
    public void unregisterDevice(long deviceId, ServiceUuid serviceUuid) {
        registry.deregisterLocation(DIRREGISTRY$DeregisterLocationRequest.newBuilder()
                .setDeviceId(deviceId).setServiceUuid(serviceUuid.toString()).build());
        DeviceManagerEntry entry = devices.get(deviceId);
        if (entry != null) {
            entry.setRegistered(false);
        }
    }
    /**
     * Asks the registry for the mode of the given devices of this host and tells the listeners
     * (the devices run already: they are not started again). IOException if the registry cannot
     * be asked.
     */
    public void fetchDevices(List<Long> deviceIds) throws IOException, InterruptedException {
        // Thread.interrupted also clears the flag, so a caller catching the InterruptedException
        // must restore it if it wants it kept.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Unlike onDeviceStateChanged, listeners hear every known device in the answer even if its
        // mode did not change; ids with no local entry are skipped.
        for (DIRREGISTRY$DeviceState state : listDevices(deviceIds)) {
            DeviceManagerEntry entry = devices.get(state.getDeviceId());
            if (entry != null) {
                entry.setStatus(state.getStatus());
                for (DeviceEventListener listener : listeners) {
                    listener.onDeviceStatusChanged(state.getDeviceId(), state.getStatus());
                }
            }
        }
    }

    /** One scan: new devices are added, vanished ones removed. */
    void scan() {
        List<DeviceDescriptor> found;
        try {
            // Only UncheckedIOException is caught: a failed scan leaves the known devices as they
            // are, so no device is reported gone because the host could not be read.
            found = scanner.scan();
        } catch (UncheckedIOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Scanning for devices failed: %s", e);
            return;
        }
        Map<Long, DeviceDescriptor> present = new HashMap<>();
        for (DeviceDescriptor descriptor : found) {
            // A descriptor naming no types is for any type, and one naming only other types counts
            // as absent. If the scan returns two descriptors with the same id, the later one wins.
            if (descriptor.getDeviceTypes().isEmpty() || descriptor.getDeviceTypes().contains(deviceType)) {
                present.put(descriptor.getDeviceId(), descriptor);
            }
        }
        List<Long> added = new ArrayList<>();
        for (DeviceDescriptor descriptor : present.values()) {
            // A known id keeps its first descriptor: a changed mount path or model is not picked
            // up until the device is missing for one scan and then comes back.
            if (!devices.containsKey(descriptor.getDeviceId())) {
                devices.put(descriptor.getDeviceId(), new DeviceManagerEntry(descriptor));
                added.add(descriptor.getDeviceId());
            }
        }
        // Iterates over a copy of the keys while removing from the map; each removal carries the
        // last mode its entry had.
        for (Long id : new ArrayList<>(devices.keySet())) {
            if (!present.containsKey(id)) {
                DeviceManagerEntry entry = devices.remove(id);
                Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d is gone", id);
                for (DeviceEventListener listener : listeners) {
                    listener.onDeviceRemoved(id, entry.getStatus());
                }
            }
        }
        // With nothing new, the registry is not asked and the stream is not subscribed again, even
        // after removals.
        if (added.isEmpty()) {
            return;
        }
        Map<Long, DIRDATAMODEL$StorageDevice$Status> status = new HashMap<>();
        // If the registry can't be reached, status stays empty and every added device is reported
        // with a null mode, which listeners read as unknown.
        try {
            for (DIRREGISTRY$DeviceState state : listDevices(added)) {
                status.put(state.getDeviceId(), state.getStatus());
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not fetch the mode of devices %s: %s", added, e);
        }
        for (Long id : added) {
            DeviceManagerEntry entry = devices.get(id);
            // Ids the registry did not answer for also get null: if 4 and 9 were added and only 4
            // came back ONLINE, entry 4 is ONLINE and entry 9 is null.
            entry.setStatus(status.get(id));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Found %s", entry);
            for (DeviceEventListener listener : listeners) {
                listener.onDeviceAdded(entry.getDescriptor(), entry.getStatus());
            }
        }
        // Passes every known id, not only the ones just added.
        stateStream.subscribeToDevices(new ArrayList<>(devices.keySet()));
    }

    private List<DIRREGISTRY$DeviceState> listDevices(List<Long> deviceIds) throws IOException {
        try {
            DIRREGISTRY$ListDevicesResponse response =
                    registry.listDevices(DIRREGISTRY$ListDevicesRequest.newBuilder().addAllDevice(deviceIds).build());
            return response.getDevicesList();
        } catch (RuntimeException e) {
            // Turns the client's unchecked failures into one checked IOException and keeps the
            // cause.
            throw new IOException("Registry not reachable: " + e, e);
        }
    }

    private void onDeviceStateChanged(DIRREGISTRY$StreamDeviceStateResponse response) {
        for (DIRREGISTRY$DeviceState state : response.getDeviceList()) {
            DeviceManagerEntry entry = devices.get(state.getDeviceId());
            // States without a status, or with the mode the entry already has, are dropped, so
            // listeners hear only real changes.
            if (entry != null && state.hasStatus() && state.getStatus() != entry.getStatus()) {
                entry.setStatus(state.getStatus());
                for (DeviceEventListener listener : listeners) {
                    listener.onDeviceStatusChanged(state.getDeviceId(), state.getStatus());
                }
            }
        }
    }
}
