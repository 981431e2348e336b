package com.peldavik.metadata.policy;

import com.peldavik.common.access.TenantIdentity;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The policy engine of one volume: the policies currently in force for it (from the registry's
 * policy rules; their scope is global, so they apply to every file of the volume alike) and the
 * evaluator that hands them out.
 */
public class PolicyContext {

    /** The policies in force and the rule generation they came from. */
    public static final class CurrentPolicies {
        private final long generation;
        private final POLICIESDATAMODEL$Policies value;

        CurrentPolicies(long generation, POLICIESDATAMODEL$Policies value) {
            this.generation = generation;
            this.value = value;
        }

        public long getGeneration() {
            return generation;
        }

        public POLICIESDATAMODEL$Policies getValue() {
            return value;
        }
    }

    /** Evaluates the policies for a file. */
    public static final class Evaluator {

        public POLICIESDATAMODEL$Policies evaluate(CurrentPolicies current, PolicyEvaluation evaluation) {
            return current.getValue();
        }

        public POLICIESDATAMODEL$Policies evaluate(CurrentPolicies current, PolicyListener listener) {
            POLICIESDATAMODEL$Policies policies = evaluate(current, listener.getEvaluation());
            listener.onPoliciesResolved(policies);
            return policies;
        }

        /** True if a policy applies to the subject: global rules apply to every file. */
        public boolean matches(PolicyEvaluation evaluation) {
            return true;
        }
    }

    private final TenantIdentity placementSpec;
    private final Evaluator evaluator = new Evaluator();
    private final AtomicReference<CurrentPolicies> current;

    public PolicyContext(TenantIdentity placementSpec, POLICIESDATAMODEL$Policies policies) {
        this.placementSpec = placementSpec;
        this.current = new AtomicReference<>(new CurrentPolicies(0, policies));
    }

    /** Puts new policies in force (a new rule generation). */
    public void update(long generation, POLICIESDATAMODEL$Policies policies) {
        current.set(new CurrentPolicies(generation, policies));
    }

    public TenantIdentity getPlacementSpec() {
        return placementSpec;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    public CurrentPolicies getCurrentPolicies() {
        return current.get();
    }

    /** Listeners are told what the evaluation found. */
    public boolean supportsListeners() {
        return true;
    }

    /** Global rules depend on nothing of the file: the policies in force are used as they are. */
    public boolean requiresEvaluation() {
        return false;
    }
}
