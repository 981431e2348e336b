package com.peldavik.metadata;

import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.POLICIES$StreamPolicyRulesRequest;
import com.peldavik.proto.POLICIES$StreamPolicyRulesResponse;
import com.peldavik.proto.POLICIESServiceClient;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives the registry's policy rule change events. Every event bumps the rule generation, which
 * tells the volumes to re-evaluate their policies.
 */
public class EventSink extends StreamSubscription<POLICIES$StreamPolicyRulesRequest, POLICIES$StreamPolicyRulesResponse> {
    private final String streamId;
    private final POLICIESServiceClient client;
    private final AtomicLong generation = new AtomicLong();

    public EventSink(String clientId, ScheduledExecutorService executor, POLICIESServiceClient client) {
        super("policy-rules", clientId, POLICIES$StreamPolicyRulesResponse.getDefaultInstance(), executor);
        this.streamId = "policy-rules#" + clientId;
        this.client = client;
    }

    public void start() {
        startStream(POLICIES$StreamPolicyRulesRequest.newBuilder().setId(streamId).build());
    }

    @Override
    protected void sendRequest(POLICIES$StreamPolicyRulesRequest request, RpcControl control) {
        client.streamPolicyRules(request, control);
    }

    @Override
    protected void applyResponse(POLICIES$StreamPolicyRulesResponse response, boolean initial) {
        generation.incrementAndGet();
    }

    /** Number of policy rule updates received so far. */
    public long getGeneration() {
        return generation.get();
    }

    @Override
    protected String describe() {
        return "policy rule updates: " + generation.get();
    }
}
