package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;

import java.util.Comparator;

/**
 * Orders devices for cleanup by their last cleanup time, oldest first.
 */
class DeviceCleanupOrder implements Comparator<AbstractDevice> {
    /**
     * Ascending by stored cleanup time, so devices never cleaned (0) come first. List.sort keeps
     * ties in their input order.
     */
    public int compareDevices(AbstractDevice one, AbstractDevice other) {
        // Ordering by the time cleanup was last finished for one device
        return Long.compare(one.getLastCleanupTimeMs(), other.getLastCleanupTimeMs());
    }

    @Override
    public int compare(AbstractDevice one, AbstractDevice other) {
        return compareDevices(one, other);
    }
}
