/*
 * Records client RPCs as a listener and renders them as HTML. startCall puts a call into inFlight,
 * finishCall moves it into one of two bounded histories depending on whether it had retries, and
 * registerStuckCall and unregisterStuckCall keep a separate stuck map keyed by call id. Every
 * listener method returns at once while collection is disabled, and render switches collection on
 * or off when the request URI ends in "/on" or "/off".
 */
package com.peldavik.statuspage;

import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.protobuf.Message;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.rpc.RpcCallListener;
import com.peldavik.rpc.TracedRpc;

import java.util.Deque;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows current RPCs.
 */
public class RpcClientTracingPage extends StatusModule implements RpcCallListener {
    /**
     * Capacity of both history deques, read once in the constructor; the section headings read it
     * again on each render.
     */
    private static final IntegerConstant HISTORY_SIZE_LIMIT = new IntegerConstant(
            "rpc.client.historySizeLimit", 50);

    /**
     * Keyed by call id; an entry lives from startCall until finishCall removes it.
     */
    private final ConcurrentMap<Integer, TracedRpc> inFlight;
    private final ConcurrentMap<Integer, TracedRpc> stuckRpcs;
    private final Deque<TracedRpc> recentRetriedRpcs;
    private final Deque<TracedRpc> recentFinishedRpcs;
    /**
     * Volatile because render flips it on a request thread while RPC threads read it in every
     * listener method.
     */
    private volatile boolean enabled;

    public RpcClientTracingPage(boolean enabled) {
        this.enabled = enabled;
        this.inFlight = Maps.newConcurrentMap();
        this.stuckRpcs = Maps.newConcurrentMap();
        this.recentRetriedRpcs = Queues.newLinkedBlockingDeque(HISTORY_SIZE_LIMIT.get());
        this.recentFinishedRpcs = Queues.newLinkedBlockingDeque(HISTORY_SIZE_LIMIT.get());
    }

    @Override
    public TracedRpc startCall(int callId, long startTimestamp,
            int methodInterfaceVersion, int expectedResponseInterfaceVersion,
            int methodChecksum, Message requestBody) {
        // While disabled, callers get null instead of a TracedRpc, and the call never enters
        // inFlight; if collection is switched on before it ends, finishCall logs it as not
        // registered.
        if (!enabled) {
            return null;
        }
        final TracedRpc call = new TracedRpc(callId, startTimestamp, methodInterfaceVersion,
                expectedResponseInterfaceVersion, methodChecksum, requestBody);
        // putIfAbsent makes registration atomic: for a duplicate call id the first TracedRpc stays
        // registered and is returned, and the new one is discarded.
        final TracedRpc existingCall = inFlight.putIfAbsent(callId, call);
        if (existingCall != null) {
            Logging.logMessage(
                    Logging.LEVEL_INFO, this,
                    "RPC (%d) already registered in status page",
                    callId);
            return existingCall;
        } else {
            return call;
        }
    }

    @Override
    public void finishCall(int callId) {
        if (!enabled) {
            return;
        }
        final TracedRpc call = inFlight.remove(callId);
        if (call == null) {
            Logging.logMessage(
                    Logging.LEVEL_INFO, this,
                    "Cannot finish RPC in status page (call_id=%d): call id not registered",
                    callId);
            return;
        }
        Deque<TracedRpc> storage;
        // Keeping retried calls in their own deque means each kind holds its own last
        // HISTORY_SIZE_LIMIT entries.
        if (call.hasRetries()) {
            storage = recentRetriedRpcs;
        } else {
            storage = recentFinishedRpcs;
        }
        // Drop the oldest entries until the bounded history accepts the call.
        while (!storage.offerLast(call)) {
            // For example, with capacity 50 and 50 stored entries the first offer fails, the
            // oldest entry is dropped, and the second offer succeeds.
            storage.removeFirst();
        }
    }

    @Override
    public void registerStuckCall(int callId, long startTimestamp,
            int methodInterfaceVersion,
            int expectedResponseInterfaceVersion, int methodChecksum,
            Message requestBody) {
        if (!enabled) {
            return;
        }
        // Stuck calls are tracked apart from inFlight, so one call id can appear in both sections;
        // a duplicate registration keeps the first entry and only logs an error.
        final TracedRpc existingRpc = stuckRpcs.putIfAbsent(callId,
                new TracedRpc(callId, startTimestamp, methodInterfaceVersion,
                        expectedResponseInterfaceVersion, methodChecksum,
                        requestBody));
        if (existingRpc != null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Request (call_id=%d) already registered as stuck RPC with status page",
                    callId);
        }
    }

    @Override
    public void unregisterStuckCall(int callId) {
        if (!enabled) {
            return;
        }
        final TracedRpc removedRpc = stuckRpcs.remove(callId);
        if (removedRpc == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Request (call_id=%d) wasn't registered as stuck RPC with status page",
                    callId);
        }
    }

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());

        // An ordinary page request does the switching: "/off" disables collection and empties all
        // four collections, so re-enabling starts from nothing, while "/on" only sets the flag.
        if (request.getRequestURI().toString().endsWith("/on")) {
            enabled = true;
        } else if (request.getRequestURI().toString().endsWith("/off")) {
            enabled = false;
            inFlight.clear();
            stuckRpcs.clear();
            recentFinishedRpcs.clear();
            recentRetriedRpcs.clear();
        }

        if (enabled) {
            builder.append("RPC collection enabled (PERFORMANCE DEGRADED)<br>");
            // Links are built from getPath(), giving "/rpc_client/off" and "/rpc_client/on", which
            // the suffix checks above match.
            builder.append(
                    "<a href=\"" + getPath() + "/off\">disable</a><br><br>");
        } else {
            builder.append("RPC collection DISABLED<br>");
            builder.append("<a href=\"" + getPath()
                    + "/on\">enable (expect performance degradation)</a><br><br>");
        }

        builder.append("<div><h3>Stuck RPCs</h3>\n");
        if (stuckRpcs.isEmpty()) {
            builder.append("<pre style=\"font-size: 10pt;\">None</pre>\n");
        } else {
            // Iteration over the concurrent maps and blocking deques is weakly consistent, so
            // calls added or removed while the page is built may or may not appear, and no
            // exception is thrown.
            for (TracedRpc rpc : stuckRpcs.values()) {
                builder.append(rpc.toHtml() + "<hr>\n");
            }
        }
        builder.append("</div>\n");

        builder.append("<div><h3>RPCs in flight</h3>\n");
        for (TracedRpc rpc : inFlight.values()) {
            builder.append(rpc.toHtml() + "<hr>\n");
        }
        builder.append("</div>");

        builder.append("<div><h3>Last " + HISTORY_SIZE_LIMIT.get()
                + " finished RPCs with retries</h3>\n");
        for (TracedRpc rpc : recentRetriedRpcs) {
            builder.append(rpc.toHtml() + "<hr>\n");
        }
        builder.append("</div>\n");

        builder.append("<div><h3>Last " + HISTORY_SIZE_LIMIT.get()
                + " finished RPCs w/o retries</h3>\n");
        for (TracedRpc rpc : recentFinishedRpcs) {
            builder.append(rpc.toHtml() + "<hr>\n");
        }
        builder.append("</div>\n");

        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Client Tracing";
    }

    @Override
    public String getPath() {
        return "/rpc_client";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
