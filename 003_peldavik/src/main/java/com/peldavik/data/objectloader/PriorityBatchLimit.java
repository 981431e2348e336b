package com.peldavik.data.objectloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The load requests of one priority and how many object reads they may have in flight: at most
 * maxInFlight in all and, per device, the device's limit. Only the loader thread uses it.
 */
final class PriorityBatchLimit {
    /** Requests queued beyond this many per in-flight slot are refused (backlog full). */
    private static final int BACKLOG_FACTOR = 64;

    private final int maxInFlight;
    private final Set<ObjectLoadRequest> requests = new LinkedHashSet<>();
    private final Map<Long, Integer> deviceLimits = new HashMap<>();
    private final Map<Long, Integer> deviceInFlight = new HashMap<>();
    private int inFlight;
    private long readSequence;

    PriorityBatchLimit(int maxInFlight) {
        this.maxInFlight = maxInFlight;
    }

    void addDevice(long deviceId, int limit) {
        deviceLimits.put(deviceId, limit);
        deviceInFlight.put(deviceId, 0);
    }

    /** Forgets the device and its queued requests (their file states fail them). */
    void removeDevice(long deviceId) {
        deviceLimits.remove(deviceId);
        Integer busy = deviceInFlight.remove(deviceId);
        if (busy != null) {
            inFlight -= busy;
        }
        requests.removeIf(r -> r.state.getDeviceId() == deviceId);
    }

    /** Queues the request; false if the backlog is full. */
    boolean add(ObjectLoadRequest request) {
        if (requests.size() >= BACKLOG_FACTOR * maxInFlight) {
            return false;
        }
        requests.add(request);
        return true;
    }

    boolean hasPending() {
        return !requests.isEmpty();
    }

    /** A copy: requests may complete while the caller walks through them. */
    Collection<ObjectLoadRequest> getRequests() {
        return new ArrayList<>(requests);
    }

    /** How many more object reads the request may start now. */
    int budgetFor(ObjectLoadRequest request) {
        long deviceId = request.state.getDeviceId();
        int deviceFree = deviceLimits.getOrDefault(deviceId, 0) - deviceInFlight.getOrDefault(deviceId, 0);
        return Math.max(0, Math.min(request.remaining(), Math.min(maxInFlight - inFlight, deviceFree)));
    }

    void addInFlight(PendingObjectLoad load) {
        inFlight++;
        deviceInFlight.merge(load.getTargetDeviceId(), 1, Integer::sum);
    }

    void removeInFlight(PendingObjectLoad load) {
        Integer busy = deviceInFlight.get(load.getTargetDeviceId());
        // The device may have been removed meanwhile, with its reads.
        if (busy != null) {
            inFlight--;
            deviceInFlight.put(load.getTargetDeviceId(), busy - 1);
        }
    }

    /** The request has started all its reads (or was answered): its slot is free. */
    void complete(ObjectLoadRequest request) {
        requests.remove(request);
    }

    /** The sequence number of the next read of the device. */
    long limiterFor(long deviceId) {
        return ++readSequence;
    }

    void describe(ReplicationMode priority, Map status) {
        status.put("p:" + priority + " queued requests (count):", Integer.toString(requests.size()));
        status.put("p:" + priority + " reads in flight (count/limit):", inFlight + "/" + maxInFlight);
        for (Map.Entry<Long, Integer> device : deviceLimits.entrySet()) {
            status.put("p:" + priority + " d:" + device.getKey() + " reads in flight (count/limit):",
                    deviceInFlight.getOrDefault(device.getKey(), 0) + "/" + device.getValue());
        }
    }
}
