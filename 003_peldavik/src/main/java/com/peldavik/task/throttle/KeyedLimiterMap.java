/*
 * Keeps one TargetLimiter per target key, each created on first use by a factory the caller
 * supplies, and iterates them in creation order. Limiters whose isBusy returns false are pruned
 * only when a new key arrives while the map holds highWatermark or more entries.
 */
package com.peldavik.task.throttle;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The limiter of each target key. Once more than highWatermark limiters exist, limiters without
 * pending work are dropped when a new one is created.
 */
class KeyedLimiterMap {
    private final int highWatermark;
    private final Map<String, TargetLimiter> limiters = new LinkedHashMap<>();

    KeyedLimiterMap(int highWatermark) {
        this.highWatermark = highWatermark;
    }

    TargetLimiter get(String key) {
        return limiters.get(key);
    }

    TargetLimiter getOrCreate(String key, Function<String, TargetLimiter> factory) {
        TargetLimiter limiter = limiters.get(key);
        if (limiter == null) {
            // Pruning happens only when a limiter is created. With highWatermark 3 and three
            // limiters of which one is busy, a new key drops the two idle ones and leaves two. If
            // every limiter is busy, nothing is dropped and the map grows past the watermark.
            if (limiters.size() >= highWatermark) {
                dropIdle();
            }
            limiter = factory.apply(key);
            limiters.put(key, limiter);
        }
        return limiter;
    }

    /**
     * The entry set is a live view of the map, so later changes to the map show up in it.
     */
    Collection<Map.Entry<String, TargetLimiter>> entries() {
        return limiters.entrySet();
    }

    private void dropIdle() {
        Iterator<TargetLimiter> itr = limiters.values().iterator();
        while (itr.hasNext()) {
            if (!itr.next().isBusy()) {
                itr.remove();
            }
        }
    }

    @Override
    public String toString() {
        return limiters.toString();
    }
}
