package com.peldavik.registry.policies;

import com.peldavik.common.status.QueueStatistics;
import com.google.protobuf.Message;
import com.peldavik.common.policy.PolicyViewListener;
import com.peldavik.common.policy.PolicyViewSource;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.POLICIES$StreamPolicyRulesResponse;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.rpc.RpcCall;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Streams the policy rules to subscribed services: each subscriber gets a message when it
 * subscribes and whenever the {@link PolicyRuleManager} publishes new rules. All streams are
 * closed when the registry stops being primary.
 */
public class PolicyRuleStreamer implements DatabaseListener, PolicyViewListener {
    private final PolicyRuleManager rules;
    private final CredentialNotifier stream;
    private final CredentialResponseStream responder;

    public PolicyRuleStreamer(PolicyRuleManager rules, ExecutorService executor) {
        this.rules = rules;
        this.stream = new CredentialNotifier("policy-rules", executor);
        this.responder = new Responder(this);
        rules.addListener(this);
    }

    /** Subscribes the caller under the given ID. */
    public void startStream(String id, RpcCall call) {
        stream.subscribe(id, call, responder, null);
    }

    public StreamRegistry getStream() {
        return stream;
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        if (!isActive) {
            stream.closeAll();
        }
    }

    @Override
    public void onViewChanged(long version, Collection<POLICIESDATAMODEL$PolicyRule> newRules,
            PolicyViewSource source) {
        responder.publishUpdate(stream, version);
    }

    /**
     * The message telling a subscriber about the current rules. It has no content yet: the
     * subscriber fetches the rules with getPolicyRules.
     */
    POLICIES$StreamPolicyRulesResponse buildResponse() {
        return POLICIES$StreamPolicyRulesResponse.getDefaultInstance();
    }

    long getVersion() {
        return rules.getVersion();
    }

    private static final class Responder extends CredentialResponseStream {
        private final PolicyRuleStreamer owner;

        Responder(PolicyRuleStreamer owner) {
            super(POLICIES$StreamPolicyRulesResponse.getDefaultInstance());
            this.owner = owner;
        }

        @Override
        public Message getFullMessage() {
            return owner.buildResponse();
        }

        @Override
        public Message getUpdateMessage(Object update) {
            return owner.buildResponse();
        }
    }

    /** The queue statistics of this stream's subscribers, for the queue status page. */
    public QueueStatistics getQueueStats() {
        return stream.getQueueStats();
    }
}
