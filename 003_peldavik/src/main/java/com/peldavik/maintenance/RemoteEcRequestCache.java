/*
 * Merges equal remote EC requests into one pending entry per request key. startRequest first
 * evicts stale entries, then tries to attach the call to an existing entry; if that works it
 * returns null, otherwise it stores a new entry with this call as its first caller and returns it
 * as the handler for the request. All map access runs under the instance lock. The static helpers
 * send a response, or turn an IOException into an RPC error reply, logging any send failure
 * instead of throwing it.
 */
package com.peldavik.maintenance;

import com.google.protobuf.Message;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Detects duplicate remote EC requests.
 *
 * Keeps one pending request per request key.
 */
class RemoteEcRequestCache {
    static final Counter2 inFlightGauge = new Counter2("/maintenance/remote_ec_in_flight",
            Metrics$MetricDescription$Unit.NO_UNIT, "Pending remote EC maintenance RPCs.");
    /**
     * Age after which an entry is evicted even without a result; default 10 seconds, overridable
     * under the named key.
     */
    private static final TimeConstant preservationTime = new TimeConstant("task.ecRemoteOperation.preservationTime", 10,
            TimeUnit.SECONDS);
    /**
     * Keyed by protobuf message equality, so requests with equal field values share one entry;
     * HashMap is not thread-safe, hence the synchronized methods.
     */
    private final Map<Message, PendingRequest> pendingRequests = new HashMap<Message, PendingRequest>();

    synchronized ResultHandler startRequest(Message requestId, RpcCall call, Message payload) {
        // Same as the four-argument form with the pass-through decorator.
        return startRequest(requestId, call, payload, ResponseDecorator.defaultInstance());
    }

    synchronized ResultHandler startRequest(Message requestId, RpcCall call, Message payload,
                                            ResponseDecorator decorator) {
        // Eviction runs before the lookup, so a finished or aged-out entry is removed and never
        // gets a new caller.
        evictExpired();

        PendingRequest request = pendingRequests.get(requestId);
        // When the existing entry refuses the caller, a new entry is created and replaces it under
        // the same key.
        if (request != null && request.addCaller(call)) {
            return null;
        }

        request = new PendingRequest(payload, decorator);
        request.addCaller(call);

        PendingRequest prev = pendingRequests.put(requestId, request);
        // Replacing an entry is expected only when its payload is empty.
        assert prev == null || prev.payload.isEmpty();

        return request;
    }

    private void evictExpired() {
        Iterator<Map.Entry<Message, PendingRequest>> iter = pendingRequests.entrySet().iterator();
        // Example: with the 10 s window and the clock at 50000 ms, entries created at or before
        // 40000 ms are removed; an entry with createdAtMs 0 is removed only once it has a result.
        long expirationTime = TimeSync.getMillis() - preservationTime.getInMs();
        while (iter.hasNext()) {
            PendingRequest request = iter.next().getValue();
            if (request.result != null || request.createdAtMs > 0 &&
                request.createdAtMs <= expirationTime) {
                assert request.payload.isEmpty();
                iter.remove();
            } else {
                // Entries that stay in the map get expire called on each eviction pass.
                request.expire();
            }
        }
    }

    private static void sendQuietly(Message response, RpcCall call) {
        try {
            // A failed send is logged and swallowed; the caller is not told.
            call.sendResponse(response, null);
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }
    }

    private static void sendError(IOException error, RpcCall call) {
        try {
            // EAGAIN dispatcher errors become an EAGAIN reply with the message, other dispatcher
            // errors keep their own mapping, and any other IOException is logged and sent as an IO
            // error built from its toString text.
            if (error instanceof DispatcherException) {
                if (((DispatcherException)error).getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN) {
                    call.sendErrorResponse(RpcChecks.eagainError(error.getMessage()));
                } else {
                    call.sendErrorResponse(RpcChecks.fromDispatcherException((DispatcherException)error));
                }
            } else {
                Logging.logError(Logging.LEVEL_ERROR, null, error);
                call.sendErrorResponse(RpcChecks.ioError(error.toString()));
            }
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }
    }
}
