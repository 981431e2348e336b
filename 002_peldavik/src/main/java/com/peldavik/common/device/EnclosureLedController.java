package com.peldavik.common.device;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;

/** Switches the LEDs of the enclosure slots devices sit in. */
public interface EnclosureLedController {

    /** Returns false if the LED could not be set. */
    boolean setLedStatus(long deviceId, String devicePath, String enclosureSlot,
            DIRDATAMODEL$StorageDevice$LEDStatus ledStatus);

    /** The enclosure slot of the device ("index=N"), or "" if it can't be found. */
    String getSasAddress(DeviceEvent event);

    /** Drops what is cached about a device. */
    void forgetDevice(String deviceName);
}
