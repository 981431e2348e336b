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

    /**
     * Asks the volume's metadata service to add the device to the replica set of the stripe, at
     * the replica set version given. The callback gets the AddReplicaResponse (the new descriptor).
     */
    void addReplica(String volumeId, String globalFileId, long segmentOffset, long stripeId, long deviceId,
            long expectedReplicaSetVersion, LocalRegistry statusLog, ResultHandler callback);

    /**
     * Asks the volume's metadata service to take the device out of the replica set of the stripe,
     * at the replica set version given, once the replica that takes its place holds the data: the
     * stripe's catch-up mark goes with it. The callback gets the RemoveReplicaResponse.
     */
    void updateReplicaSet(String volumeId, String globalFileId, long segmentOffset, long stripeId,
            long expectedReplicaSetVersion, long deviceId, LocalRegistry statusLog, ResultHandler callback);
}
