/*
 * VolumeRequestLimiter uses this factory to make a per-volume TargetLimiter on first use. Each one
 * gets a fresh AdaptiveLimit from the volume initial and maximum limit constants.
 */
package com.peldavik.task.throttle;

import java.util.function.Function;

class VolumeLimiterFactory implements Function<String, TargetLimiter> {
    @Override
    public TargetLimiter apply(String volumeUuid) {
        return newLimiter(volumeUuid);
    }

    public TargetLimiter newLimiter(String volumeUuid) {
        return new TargetLimiter(new AdaptiveLimit(
                VolumeRequestLimiter.initialRequestLimit.get(), VolumeRequestLimiter.maxRequestLimit.get()));
    }
}
