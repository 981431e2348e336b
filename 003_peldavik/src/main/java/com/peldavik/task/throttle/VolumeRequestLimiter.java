/*
 * Throttles requests per volume: each target gets its own TargetLimiter, created on first admit
 * through newVolumeLimiter and held in a KeyedLimiterMap, so a busy volume backlogs only its own
 * requests. admit attaches the request and sends it if its volume has capacity; otherwise the
 * request stays queued. release and handleError look up the same limiter, return the capacity or
 * re-queue the request, and drain only that volume's backlog. Every state change runs behind a
 * worker-thread assert.
 */
package com.peldavik.task.throttle;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.maintenance.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * maintains a {@link TargetLimiter} per volume. A request only
 * counts against the volume it targets.
 *
 * <p>All state is owned by the {@link TaskExecutor} worker thread.
 */
public class VolumeRequestLimiter implements RequestLimiter {

    /**
     * Package-visible so VolumeLimiterFactory can read these limits for every new per-volume
     * limiter.
     */
    static final IntegerConstant initialRequestLimit =
            new IntegerConstant("task.volume.initialRequestLimit", 1);
    static final IntegerConstant maxRequestLimit =
            new IntegerConstant("task.volume.maxRequestLimit", 1000);
    /**
     * High watermark passed to the map of per-volume limiters.
     */
    private static final IntegerConstant highWatermark =
            new IntegerConstant("task.volume.requestLimiter.highWatermark", 10);

    /**
     * Raw Function, so getOrCreate receives the factory untyped; one instance serves all limiters
     * because the factory has no fields.
     */
    static final Function newVolumeLimiter = new VolumeLimiterFactory();

    private long requestSequence;
    /**
     * Keyed by the target string, as entries() yields String keys; the highWatermark constant,
     * default 10, is passed in at construction.
     */
    final KeyedLimiterMap limiters = new KeyedLimiterMap(highWatermark.get());

    @Override
    public long nextRequestId() {
        TaskExecutor.assertWorkerThread();
        return requestSequence++;
    }

    @Override
    public void admit(LimitedRequest request) {
        TaskExecutor.assertWorkerThread();
        request.attach(this);
        // Creates this volume's limiter on the first request to it.
        TargetLimiter limiter = limiters.getOrCreate(request.getTarget(), newVolumeLimiter);
        LimitResult result = limiter.admit(request);
        if (result == LimitResult.CAN_SEND) {
            request.send();
        } else if (result == LimitResult.SWITCH_TARGET) {
            throw new UnsupportedOperationException("target switching is not supported by this limiter");
        }
    }

    @Override
    public void handleError(LimitedRequest request, RPC$ErrorType type) {
        TaskExecutor.assertWorkerThread();
        // Uses get rather than getOrCreate, relying on the limiter that admit created for this
        // target earlier.
        TargetLimiter limiter = limiters.get(request.getTarget());
        if (limiter.handleError(request, type)) {
            throw new UnsupportedOperationException("target switching is not supported by this limiter");
        }
        // Drains only this volume, since the other volumes' capacity is unchanged.
        drainLimiter(limiter);
    }

    @Override
    public void release(LimitedRequest request) {
        TaskExecutor.assertWorkerThread();
        TargetLimiter limiter = limiters.get(request.getTarget());
        limiter.recordResponse(request);
        drainLimiter(limiter);
    }

    /**
     * Takes the limiter's admissible requests and sends them; cancelled ones
     * only free their capacity. Repeats until no request is admitted.
     */
    private void drainLimiter(TargetLimiter limiter) {
        Collection<LimitedRequest> admitted;
        // Repeats because a cancelled request's recordResponse frees capacity again. For example,
        // with a fixed limit of 2, nothing in flight and backlog A (cancelled), B, C: the first
        // pass takes A and B, A's slot comes back, and the second pass takes C.
        do {
            admitted = limiter.takeReady();
            for (LimitedRequest request : admitted) {
                if (request.isCancelled()) {
                    limiter.recordResponse(request);
                } else {
                    request.send();
                }
            }
        } while (!admitted.isEmpty());
    }

    @Override
    public List<?> getItems() {
        List<List<?>> result = new ArrayList<>();
        // One labelled block per volume, with one row each, or two when an in-flight request is
        // described.
        for (Map.Entry<String, TargetLimiter> entry : limiters.entries()) {
            for (List<?> output : entry.getValue().getItems()) {
                List<Object> targetedOutput = new ArrayList<>();
                targetedOutput.add("volume (" + entry.getKey() + ")");
                targetedOutput.addAll(output);
                result.add(targetedOutput);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public String toString() {
        return limiters.toString();
    }
}
