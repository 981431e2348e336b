package com.peldavik.common.devices;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A block device of this host as the device inspector sees it (from /sys/class/block and
 * /dev/disk/by-label): its kind, its file system label, and whether it is empty; or a directory
 * standing in for one.
 */
public class Device {

    private final String devicePath;
    private final String deviceName;
    private boolean rotational = true;
    private String label;
    private boolean empty;
    private String inspectionError;

    /** devicePath: the device file, e.g. "/dev/sdb". */
    public Device(String devicePath) {
        this.devicePath = devicePath;
        this.deviceName = new File(devicePath).getName();
    }

    /** The hardware type a block device name stands for (nvme*, else by its rotational flag). */
    static DIRREGISTRY$DeviceHardwareType hardwareTypeOf(String blockDevice) {
        if (blockDevice.startsWith("nvme")) {
            return DIRREGISTRY$DeviceHardwareType.SOLID_STATE_DISK_NVME;
        }
        Path flag = Paths.get("/sys/class/block", blockDevice, "queue", "rotational");
        try {
            return Files.readAllLines(flag).get(0).trim().equals("0") ? DIRREGISTRY$DeviceHardwareType.SOLID_STATE_DISK
                    : DIRREGISTRY$DeviceHardwareType.ROTATING_DISK;
        } catch (IOException | RuntimeException e) {
            return DIRREGISTRY$DeviceHardwareType.UNKNOWN;
        }
    }

    /**
     * Reads the device's state. A device is empty if it has no file system label, no partitions
     * and is not mounted. A directory (a test device directory's device) is empty until it carries
     * the device marker, which stands for the system's label.
     */
    public void inspect() {
        inspectionError = null;
        try {
            if (Files.isDirectory(Paths.get(devicePath))) {
                label = Files.exists(Paths.get(devicePath, DeviceDescriptor.MARKER_FILE))
                        ? DeviceInspector.getPeldavikLabel() : null;
                empty = label == null;
                return;
            }
            Path sys = Paths.get("/sys/class/block", deviceName);
            if (!Files.isDirectory(sys)) {
                inspectionError = "no such block device";
                return;
            }
            rotational = hardwareTypeOf(deviceName) == DIRREGISTRY$DeviceHardwareType.ROTATING_DISK;
            label = null;
            Path labels = Paths.get("/dev/disk/by-label");
            if (Files.isDirectory(labels)) {
                try (java.util.stream.Stream<Path> links = Files.list(labels)) {
                    for (Path link : (Iterable<Path>) links::iterator) {
                        if (link.toRealPath().getFileName().toString().equals(deviceName)) {
                            label = link.getFileName().toString().replace("\\x20", " ");
                        }
                    }
                }
            }
            boolean partitioned;
            try (java.util.stream.Stream<Path> entries = Files.list(sys)) {
                partitioned = entries.anyMatch(p -> p.getFileName().toString().startsWith(deviceName));
            }
            boolean mounted = new String(Files.readAllBytes(Paths.get("/proc/mounts"))).contains(devicePath + " ");
            empty = label == null && !partitioned && !mounted;
        } catch (IOException e) {
            inspectionError = e.toString();
        }
    }

    public String getDevicePath() {
        return devicePath;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isNvme() {
        return deviceName.startsWith("nvme");
    }

    public boolean isSsd() {
        return !rotational;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean hasLabel(String expected) {
        return expected.equals(label);
    }

    public boolean hasInspectionError() {
        return inspectionError != null;
    }

    public String getInspectionError() {
        return inspectionError;
    }

    public String getSummary() {
        return deviceName + (isNvme() ? " nvme" : isSsd() ? " ssd" : " hdd") + (label == null ? "" : " label " + label);
    }

    @Override
    public String toString() {
        return getSummary() + (empty ? " (empty)" : "") + (inspectionError == null ? "" : " error: " + inspectionError);
    }
}
