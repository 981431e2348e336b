package com.peldavik.common.devices;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.proto.DIRREGISTRYServiceClient;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Looks at the block devices of this host, so that empty ones can be offered for formatting and
 * formatted ones (with the system's file system label) are known. Inspection is off unless
 * deviceInspector.enabled is set, as only one service per host should do it. The empty devices are
 * published as the JSON text metric /device/cluster_unformatted_devices, one sample a device. With a
 * test device directory, its subdirectories without a device marker are the empty devices instead.
 */
public class DeviceInspector {

    /** Where devices are mounted while they are being made. */
    public static final StringConstant mountRoot = new StringConstant("deviceInspector.mountRoot", "/run/peldavik");
    private static final BooleanConstant enabled = new BooleanConstant("deviceInspector.enabled", false);
    private static final StringMetric unformattedMetric = new StringMetric("/device/cluster_unformatted_devices",
            "Empty devices of the host, e.g. {\"disk_name\": \"/dev/sdb\", \"hostname\": \"node1\"}");
    private static final long INSPECTION_INTERVAL_MS = 60000;
    /** File system labels are at most 12 characters. */
    private static final String PELDAVIK_LABEL = "peldavik";

    private final DeviceStateStream stateStream;
    private final String hostName;
    private final DIRREGISTRYServiceClient registry;
    private final Object deviceClient;
    private final ScheduledExecutorService executor;
    private volatile List<Device> unformatted = new CopyOnWriteArrayList<>();
    private volatile Map<String, Device> identified = Collections.emptyMap();
    private volatile long lastInspectionTime;
    private volatile String registryFsUuid;
    private volatile File testDeviceDir;
    private ScheduledFuture<?> inspection;

    public DeviceInspector(DeviceStateStream stateStream, String hostName, DIRREGISTRYServiceClient registry,
            Object deviceClient, ScheduledExecutorService executor) {
        this.stateStream = stateStream;
        this.hostName = hostName;
        this.registry = registry;
        this.deviceClient = deviceClient;
        this.executor = executor;
    }

    public static ScheduledExecutorService createExecutor(String servicePrefix) {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat(servicePrefix + "-devinsp-%d").setDaemon(true).build());
    }
    public static String getPeldavikLabel() {
        return PELDAVIK_LABEL;
    }

    public synchronized void start() {
        if (isInspectionEnabled() && inspection == null) {
            inspection = executor.scheduleWithFixedDelay(this::inspect, 0, INSPECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void shutdown() {
        if (inspection != null) {
            inspection.cancel(false);
            inspection = null;
        }
        executor.shutdownNow();
    }

    /** The file system UUID of the registry's own device, if this service runs beside it. */
    public void setRegistryFsUuid(String fsUuid) {
        this.registryFsUuid = fsUuid;
    }
    /** Directory whose subdirectories are this service's devices (test.device.dir), or null. */
    public void setTestDeviceDir(String dir) {
        testDeviceDir = dir == null ? null : new File(dir);
    }

    public boolean isInspectionEnabled() {
        return enabled.get();
    }

    public long getLastInspectionTime() {
        return lastInspectionTime;
    }

    public List<Device> getUnformattedDevices() {
        return unformatted;
    }

    /** Devices with the system's label, by device path. */
    public Map<String, Device> getIdentifiedDevices() {
        return identified;
    }

    /** The mount workflows running now, by device; this inspector runs none. */
    public Map<String, Device> getActiveWorkflows() {
        return Collections.emptyMap();
    }

    /** One round over the whole disks of /sys/block, or over the test device directory. */
    void inspect() {
        File testDir = testDeviceDir;
        File[] disks = testDir != null ? testDir.listFiles(File::isDirectory) : new File("/sys/block").listFiles();
        List<Device> empty = new java.util.ArrayList<>();
        Map<String, Device> labelled = new LinkedHashMap<>();
        if (disks != null) {
            for (File disk : disks) {
                if (testDir != null) {
                    if (!new File(disk, DeviceDescriptor.MARKER_FILE).exists()) {
                        empty.add(new Device(disk.getPath()));
                    }
                    continue;
                }
                if (disk.getName().startsWith("loop") || disk.getName().startsWith("ram")) {
                    continue;
                }
                Device device = new Device("/dev/" + disk.getName());
                device.inspect();
                if (device.hasLabel(PELDAVIK_LABEL)) {
                    labelled.put(device.getDevicePath(), device);
                } else if (!device.hasInspectionError() && device.isEmpty()) {
                    empty.add(device);
                }
            }
        }
        unformatted = new CopyOnWriteArrayList<>(empty);
        identified = labelled;
        unformattedMetric.clear();
        for (Device device : empty) {
            Map<String, String> json = new HashMap<>();
            json.put("disk_name", device.getDevicePath());
            json.put("hostname", hostName);
            unformattedMetric.set("disk_name=" + device.getDevicePath(), JsonCodec.serialize(json));
        }
        lastInspectionTime = System.currentTimeMillis();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Inspected devices of %s: %d empty, %d formatted", hostName, empty.size(),
                labelled.size());
    }
}
