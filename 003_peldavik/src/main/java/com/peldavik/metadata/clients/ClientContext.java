/*
 * Holds one client's identity together with the policy evaluation and resolved policies that the
 * policy code hands to it as a PolicyListener. setEvaluation stores the evaluation and
 * getEvaluation reads it back. Resolved policies are kept for getResolvedPolicies and are logged
 * at debug level along with the current evaluation and the client.
 */
package com.peldavik.metadata.clients;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.policy.PolicyEvaluation;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;

/** Policy evaluations made for one client's request; the resolved policies are logged for it. */
public class ClientContext implements PolicyListener {

    private final ClientIdentity client;
    private PolicyEvaluation evaluation;
    private POLICIESDATAMODEL$Policies policies;

    private ClientContext(ClientIdentity client) {
        this.client = client;
    }

    public static ClientContext of(ClientIdentity client) {
        return new ClientContext(client);
    }

    @Override
    public void setEvaluation(PolicyEvaluation evaluation) {
        this.evaluation = evaluation;
    }

    @Override
    public PolicyEvaluation getEvaluation() {
        return evaluation;
    }

    @Override
    public void onPoliciesResolved(POLICIESDATAMODEL$Policies policies) {
        this.policies = policies;
        // Logs whatever evaluation was last set, which is null if setEvaluation was never called.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "policies for %s of %s: %s", evaluation, client, policies);
    }

    public POLICIESDATAMODEL$Policies getResolvedPolicies() {
        return policies;
    }

    public ClientIdentity getClient() {
        return client;
    }
}
