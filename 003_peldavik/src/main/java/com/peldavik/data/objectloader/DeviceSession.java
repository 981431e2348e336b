package com.peldavik.data.objectloader;

import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.MetricDefinition;
import com.peldavik.instrumentation.metrics.ThreadLock;

import java.util.HashMap;
import java.util.Map;

/**
 * A device the object loader may write to: the handle writes go to, the measurement of each
 * write and the throttles of the objects waiting for the device (one per object size).
 */
final class DeviceSession {
    private static final MetricDefinition deviceWriteLatency = new MetricDefinition(
            "/data/object_loader/device_write_latency", "duration of writing a loaded object to a device",
            LatencyMetric.DEFAULT_BUCKETS);

    final long deviceId;
    final DeviceHandle client;
    final LockSource lockSource;
    private final Map<Long, DeviceThrottle> throttles = new HashMap<>();
    private volatile boolean closed;

    DeviceSession(long deviceId, DeviceHandle client) {
        this.deviceId = deviceId;
        this.client = client;
        this.lockSource = new LockSource("device-id=" + deviceId);
    }

    synchronized DeviceThrottle throttleFor(long objectSize) {
        return throttles.computeIfAbsent(objectSize, DeviceThrottle::new);
    }

    /** The objects waiting to be loaded onto the device. */
    synchronized long waitingObjects() {
        long count = 0;
        for (DeviceThrottle throttle : throttles.values()) {
            count += throttle.getRequests();
        }
        return count;
    }

    boolean isClosed() {
        return closed;
    }

    void close() {
        closed = true;
    }

    /** Starts the measurement of a write to the device; the write's callback releases it. */
    static final class LockSource {
        private final String label;

        LockSource(String label) {
            this.label = label;
        }

        ThreadLock newLock() {
            return new ThreadLock(deviceWriteLatency.newTimer(label));
        }
    }
}
