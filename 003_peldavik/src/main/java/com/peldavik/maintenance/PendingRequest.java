package com.peldavik.maintenance;

import com.google.protobuf.Message;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;

import java.util.ArrayList;
import java.util.List;

/**
 * One remote EC request in flight and the callers waiting for its answer. The answer (or error) is
 * sent to every caller; callers that come later no longer join. The age of the entry counts from
 * the first eviction pass that finds it still pending.
 */
class PendingRequest extends ResultHandler<Message, RPC$RPCHeader$ErrorResponse> {
    /** The callers still waiting for the answer. */
    final List<RpcCall> payload = new ArrayList<>();
    final Message request;
    private final ResponseDecorator decorator;
    volatile long createdAtMs;
    /** The answer once it arrived: the response, or the error. */
    volatile Object result;

    PendingRequest(Message request, ResponseDecorator decorator) {
        this.request = request;
        this.decorator = decorator;
        RemoteEcRequestCache.inFlightGauge.increment();
    }

    synchronized boolean addCaller(RpcCall call) {
        if (result != null) {
            return false;
        }
        payload.add(call);
        return true;
    }

    synchronized void expire() {
        if (createdAtMs == 0) {
            createdAtMs = TimeSync.getMillis();
        }
    }

    @Override
    public void handleResult(Message response) {
        for (RpcCall call : finishWith(response)) {
            try {
                call.sendResponse(decorator.decorate(response, call), null);
            } catch (Exception e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    @Override
    public void accept(Object error) {
        for (RpcCall call : finishWith(error)) {
            try {
                call.sendErrorResponse((RPC$RPCHeader$ErrorResponse) error);
            } catch (Exception e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    private synchronized List<RpcCall> finishWith(Object answer) {
        result = answer;
        RemoteEcRequestCache.inFlightGauge.decrement();
        List<RpcCall> callers = new ArrayList<>(payload);
        payload.clear();
        return callers;
    }
}
