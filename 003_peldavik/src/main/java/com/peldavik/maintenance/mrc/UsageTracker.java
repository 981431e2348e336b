package com.peldavik.maintenance.mrc;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.Collection;

/**
 * The metadata requests of a device's rebalance task: which device a replica of a file should move
 * to.
 */
public interface UsageTracker {

    /**
     * Asks the volume's metadata service for a device, among candidateDeviceIds, to take the
     * replica of the stripe that sits on deviceToReplace. The callback gets a CorrectionResult.
     */
    void findSuitableDevice(String volumeId, String globalFileId, long segmentOffset, long stripeId,
            long fileSize, long deviceToReplace, double freeSpaceUpperBoundaryFraction,
            Collection<Long> candidateDeviceIds, LocalRegistry statusLog, ResultHandler callback);
}
