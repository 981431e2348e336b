/*
 * Holds one recorded correction for the status page: the volume, the devices known at the time and
 * the correction list, kept as passed, plus a Date taken when the entry is built.
 */
package com.peldavik.registry.placement;

import com.peldavik.common.placement.CorrectionList;

import java.util.Collection;
import java.util.Date;

class CorrectionEntry {
    final VolumePlacement volume;
    final Collection knownDevices;
    final CorrectionList corrections;
    final Date timestamp;

    CorrectionEntry(VolumePlacement volume, Collection knownDevices, CorrectionList corrections) {
        this.volume = volume;
        this.knownDevices = knownDevices;
        this.corrections = corrections;
        timestamp = new Date(System.currentTimeMillis());
    }
}
