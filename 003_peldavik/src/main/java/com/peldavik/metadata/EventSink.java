package com.peldavik.metadata;

import com.peldavik.common.access.TenantIdentity;
import com.peldavik.common.policy.PolicyViewSource;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.POLICIESDATAMODEL$Policies$Builder;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIES$StreamPolicyRulesRequest;
import com.peldavik.proto.POLICIES$StreamPolicyRulesResponse;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.RPC$UserCredentials;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives the registry's policy rule change events. Every event loads the registry's rules and
 * bumps the rule generation, which tells the volumes to re-evaluate their policies.
 */
public class EventSink extends StreamSubscription<POLICIES$StreamPolicyRulesRequest, POLICIES$StreamPolicyRulesResponse> {
    /** The registry answers the rules to management callers only: the service reads them under this role. */
    private static final RPC$UserCredentials RULE_READER = RPC$UserCredentials.newBuilder()
            .setUsername("MetadataServicePolicyRules").setRole("SUPER_USER").build();

    private final String streamId;
    private final POLICIESServiceClient client;
    private final AtomicLong generation = new AtomicLong();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile PolicyViewSource rules = new PolicyViewSource(0, Collections.emptyList());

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
        try (RpcControl$Scope scope = RpcControl.withDelegation(RULE_READER)) {
            rules = new PolicyViewSource(generation.get() + 1,
                    client.getPolicyRules(POLICIES$GetPolicyRulesRequest.getDefaultInstance()).getPolicyRuleList());
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Policy rules could not be loaded, the previous ones stay: %s", e);
        }
        generation.incrementAndGet();
        listeners.forEach(Runnable::run);
    }

    /** Runs on every policy rule update. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * The policies of the volume: those of the enabled rules that apply to it, a rule before
     * another in the registry's order (most specific scope, highest ordering number first) taking
     * precedence.
     */
    public POLICIESDATAMODEL$Policies getPolicies(TenantIdentity volume) {
        List<POLICIESDATAMODEL$PolicyRule> applying = rules.createView().getVolumeRules(volume);
        POLICIESDATAMODEL$Policies$Builder policies = POLICIESDATAMODEL$Policies.newBuilder();
        for (int i = applying.size() - 1; i >= 0; i--) {
            if (applying.get(i).getEnabled()) {
                policies.mergeFrom(applying.get(i).getPolicyPreset().getPolicies())
                        .mergeFrom(applying.get(i).getPolicies());
            }
        }
        return policies.build();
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
