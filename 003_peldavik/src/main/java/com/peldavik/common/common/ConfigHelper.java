package com.peldavik.common.common;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseEndpoint;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

/**
 * The identity of a device: its id and its type. Its RPC target is "&lt;kind&gt;:&lt;id&gt;", with
 * kind storage_device (data), metadata_device or registry_device, e.g. "storage_device:12".
 * Devices are the endpoints of flease (equal by device).
 */
public class ConfigHelper implements FleaseEndpoint {

    private final long deviceId;
    private final DIRTYPES$ServiceOrDeviceType type;

    public ConfigHelper(long deviceId, DIRTYPES$ServiceOrDeviceType type) {
        this.deviceId = deviceId;
        this.type = type;
    }

    /** Takes the id as decimal text, e.g. "12". */
    public ConfigHelper(String deviceId, DIRTYPES$ServiceOrDeviceType type) {
        this(Long.parseLong(deviceId.trim()), type);
    }

    /** The target of a device. */
    public static String forDevice(long deviceId, DIRTYPES$ServiceOrDeviceType type) {
        return prefix(type) + deviceId;
    }

    /** The device of a device target; null for any other target or a malformed id. */
    public static ConfigHelper parse(String target) {
        if (target == null) {
            return null;
        }
        for (DIRTYPES$ServiceOrDeviceType type : new DIRTYPES$ServiceOrDeviceType[] {
                DIRTYPES$ServiceOrDeviceType.DATA_DEVICE, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE,
                DIRTYPES$ServiceOrDeviceType.DIR_DEVICE}) {
            String prefix = prefix(type);
            if (target.startsWith(prefix)) {
                try {
                    return new ConfigHelper(Long.parseLong(target.substring(prefix.length())), type);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The device id of a device target; null if the target is no device target. */
    public static Long parseDeviceId(String target) {
        ConfigHelper device = parse(target);
        return device == null ? null : device.deviceId;
    }

    /** The device type of a device target; null if the target is no device target. */
    public static DIRTYPES$ServiceOrDeviceType getDeviceType(String target) {
        ConfigHelper device = parse(target);
        return device == null ? null : device.type;
    }

    /** The device id of a device target as text, or the target itself if it is no device target. */
    public static String getDeviceName(String target) {
        ConfigHelper device = parse(target);
        return device == null ? target : Long.toString(device.deviceId);
    }

    public long getDeviceId() {
        return deviceId;
    }

    public DIRTYPES$ServiceOrDeviceType getType() {
        return type;
    }

    public String getRpcTarget() {
        return forDevice(deviceId, type);
    }

    public String[] getMetricTags() {
        return new String[] {getRpcTarget()};
    }

    /** The id as decimal text, as device ids travel in messages. */
    public ByteString getDeviceIdBytes() {
        return ByteString.copyFromUtf8(Long.toString(deviceId));
    }

    // Other names callers use for the RPC target.
    public String getLocalId() { return getRpcTarget(); }
    public String getAddress() { return getRpcTarget(); }
    @Override
    public String getName() { return getRpcTarget(); }
    public String toUuid() { return getRpcTarget(); }
    public String toTarget() { return getRpcTarget(); }

    private static String prefix(DIRTYPES$ServiceOrDeviceType type) {
        switch (type) {
        case DATA_DEVICE:
            return "storage_device:";
        case METADATA_DEVICE:
            return "metadata_device:";
        case DIR_DEVICE:
            return "registry_device:";
        default:
            throw new IllegalArgumentException("not a device type: " + type);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigHelper && ((ConfigHelper) o).deviceId == deviceId && ((ConfigHelper) o).type == type;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(deviceId) * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return getRpcTarget();
    }
}
