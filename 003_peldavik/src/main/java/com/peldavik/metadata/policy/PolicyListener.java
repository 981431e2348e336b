package com.peldavik.metadata.policy;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.metadata.clients.ClientContext;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;

/**
 * Follows a policy evaluation made on behalf of a client: it is given what is evaluated (the
 * file and volume) and learns the policies that apply.
 */
public interface PolicyListener {

    /** What the evaluation is about; set before the policies are evaluated. */
    void setEvaluation(PolicyEvaluation evaluation);

    PolicyEvaluation getEvaluation();

    /** The policies the evaluation found. */
    void onPoliciesResolved(POLICIESDATAMODEL$Policies policies);

    /** A listener for evaluations made for requests of the client. */
    static PolicyListener forClient(ClientIdentity client) {
        return ClientContext.of(client);
    }
}
