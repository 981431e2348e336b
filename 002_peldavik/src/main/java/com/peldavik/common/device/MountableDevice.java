package com.peldavik.common.device;

/** A formatted device that {@link DeviceMountTask} checks and mounts. */
public interface MountableDevice {

    /** The device file, e.g. "/dev/sdb1". */
    String getDeviceName();

    /** "xfs" or "ext4". */
    String getFsType();

    String getFsUuid();

    boolean isSsd();

    boolean isNvme();
}
