package com.peldavik.common.devices;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A device this service found on its host: a file system (mounted disk, or a test directory)
 * whose root holds the device marker file. The marker is a properties file with device_id and
 * optionally fs_uuid, device_model, device_serial_number and device_type (comma separated
 * service or device types, e.g. DATA_DEVICE).
 */
public class DeviceDescriptor {

    /** The file in a device's root that makes it a device of this system. */
    public static final String MARKER_FILE = "peldavik-device";

    private final long deviceId;
    private final String mountPath;
    private final String blockDeviceName;
    private final String fsUuid;
    private final String deviceModel;
    private final String deviceSerialNumber;
    private final DIRREGISTRY$DeviceHardwareType hardwareType;
    private final List<DIRTYPES$ServiceOrDeviceType> deviceTypes;

    public DeviceDescriptor(long deviceId, String mountPath, String blockDeviceName, String fsUuid, String deviceModel,
            String deviceSerialNumber, DIRREGISTRY$DeviceHardwareType hardwareType,
            List<DIRTYPES$ServiceOrDeviceType> deviceTypes) {
        this.deviceId = deviceId;
        this.mountPath = mountPath;
        this.blockDeviceName = blockDeviceName;
        this.fsUuid = fsUuid;
        this.deviceModel = deviceModel;
        this.deviceSerialNumber = deviceSerialNumber;
        this.hardwareType = hardwareType;
        this.deviceTypes = deviceTypes;
    }

    /**
     * The device whose root is the given directory, from its marker file; null if the directory
     * has no readable marker.
     */
    static DeviceDescriptor fromRoot(File root, String blockDeviceName, DIRREGISTRY$DeviceHardwareType hardwareType) {
        File marker = new File(root, MARKER_FILE);
        if (!marker.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(marker)) {
            properties.load(in);
            List<DIRTYPES$ServiceOrDeviceType> types = new ArrayList<>();
            for (String type : properties.getProperty("device_type", "").split(",")) {
                if (!type.trim().isEmpty()) {
                    types.add(DIRTYPES$ServiceOrDeviceType.valueOf(type.trim()));
                }
            }
            return new DeviceDescriptor(Long.parseLong(properties.getProperty("device_id").trim()),
                    root.getPath(), blockDeviceName, properties.getProperty("fs_uuid", ""),
                    properties.getProperty("device_model", ""), properties.getProperty("device_serial_number", ""),
                    hardwareType, Collections.unmodifiableList(types));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getMountPath() {
        return mountPath;
    }

    /** The block device, e.g. "sdb"; for test devices a name of the test directory. */
    public String getBlockDeviceName() {
        return blockDeviceName;
    }

    public String getFsUuid() {
        return fsUuid;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public DIRREGISTRY$DeviceHardwareType getHardwareType() {
        return hardwareType;
    }

    /** The types the device is for; empty if the marker names none (any type). */
    public List<DIRTYPES$ServiceOrDeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    @Override
    public String toString() {
        return "device " + deviceId + " at " + mountPath + " (" + blockDeviceName + ")";
    }
}
