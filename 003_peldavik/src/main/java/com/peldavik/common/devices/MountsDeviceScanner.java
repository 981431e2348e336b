/*
 * Reads a mounts table and turns each line whose source is a /dev/ device into a DeviceDescriptor
 * rooted at its mount point. It keeps only those for which DeviceDescriptor.fromRoot returns
 * non-null, and derives the hardware type from the block device name through
 * Device.hardwareTypeOf.
 */
package com.peldavik.common.devices;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Devices among the mounted file systems (a mounts file such as /proc/mounts): every mount
 * point that holds a device marker file.
 */
public class MountsDeviceScanner implements DeviceScanner {

    private final File mounts;

    public MountsDeviceScanner(File mounts) {
        this.mounts = mounts;
    }

    @Override
    public List<DeviceDescriptor> scan() {
        List<DeviceDescriptor> devices = new ArrayList<>();
        List<String> lines;
        try {
            // The whole table is read on each scan; a read error is rethrown unchecked, so scan()
            // fails rather than returning a partial list.
            lines = Files.readAllLines(mounts.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            String[] fields = line.split(" ");
            // Field 0 is the source and field 1 the mount point; sources such as proc or tmpfs are
            // skipped.
            if (fields.length < 2 || !fields[0].startsWith("/dev/")) {
                continue;
            }
            // Mount points escape blanks as \040.
            File root = new File(fields[1].replace("\\040", " "));
            // E.g. /dev/sdb1 gives sdb1.
            String blockDevice = new File(fields[0]).getName();
            DeviceDescriptor device = DeviceDescriptor.fromRoot(root, blockDevice, Device.hardwareTypeOf(blockDevice));
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }
}
