/*
 * Holds one recorded replica selection for the status page: the volume, the known devices and the
 * selected devices, kept as passed, plus a Date taken when the entry is built.
 */
package com.peldavik.registry.placement;

import java.util.Collection;
import java.util.Date;

class SelectionEntry {
    final VolumePlacement volume;
    final Collection knownDevices;
    final Collection selectedDevices;
    final Date timestamp;

    SelectionEntry(VolumePlacement volume,
                   Collection knownDevices,
                   Collection selectedDevices) {
        this.volume = volume;
        this.knownDevices = knownDevices;
        this.selectedDevices = selectedDevices;
        timestamp = new Date(System.currentTimeMillis());
    }
}
