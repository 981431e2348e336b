package com.peldavik.common.queryengine;

import com.peldavik.constants.IntegerConstant;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs the batch requests of all queries of this service, at most maxParallelRequests at a time;
 * the others wait in submission order.
 */
public class QueryQueue {
    static final IntegerConstant maxParallelRequests = new IntegerConstant("queryEngine.maxParallelRequests", 16);

    private final Deque<VolumeQueryTarget> waiting = new ArrayDeque<>();
    private final Deque<String> waitingServices = new ArrayDeque<>();
    private int running;

    /** Starts the target's next request now or once a running one finishes. */
    void submit(VolumeQueryTarget target, String serviceUuid) {
        synchronized (this) {
            if (running >= maxParallelRequests.get()) {
                waiting.add(target);
                waitingServices.add(serviceUuid == null ? "" : serviceUuid);
                return;
            }
            running++;
        }
        target.startQuery(serviceUuid);
    }

    /** A request has finished; the next waiting one starts. */
    void finished() {
        VolumeQueryTarget next;
        String service;
        synchronized (this) {
            next = waiting.poll();
            service = waitingServices.poll();
            if (next == null) {
                running--;
                return;
            }
        }
        next.startQuery(service.isEmpty() ? null : service);
    }

    /** Takes a target out of the queue; false if it is not waiting. */
    synchronized boolean remove(VolumeQueryTarget target) {
        int index = 0;
        for (VolumeQueryTarget t : waiting) {
            if (t == target) {
                waiting.remove(t);
                Object[] services = waitingServices.toArray();
                waitingServices.clear();
                for (int i = 0; i < services.length; i++) {
                    if (i != index) {
                        waitingServices.add((String) services[i]);
                    }
                }
                return true;
            }
            index++;
        }
        return false;
    }
}
