/*
 * Gives EventSink a registry client whose getPolicyRules returns four rules in a fixed order. It
 * applies an empty stream response, then asks for the policies of a tenant whose uuid is vol-1.
 * Those policies go through LayoutConfigFactory.createFileLayout, and the test checks the
 * distribution and replication factor of the resulting layout. The helpers at the bottom build the
 * scope, redundancy and rule messages the stub returns.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.placement.LayoutConfigFactory;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest;
import com.peldavik.proto.POLICIES$GetPolicyRulesResponse;
import com.peldavik.proto.POLICIES$StreamPolicyRulesResponse;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Builder;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope$Builder;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration$Builder;

import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/**
 * The policies a volume gets from the registry's rules: only enabled rules that apply to it count,
 * and a rule the registry lists first (more specific scope, higher ordering number) wins; an EC
 * layout keeps one replica per stripe.
 */
class EventSinkPoliciesTest {

    @Test
    void volumeRuleWithEcRedundancyGivesTheVolumeAnErasureCodedLayout() {
        // Only getPolicyRules is overridden; the client is built with null.
        POLICIESServiceClient registry = new POLICIESServiceClient(null) {
            @Override
            public POLICIES$GetPolicyRulesResponse getPolicyRules(POLICIES$GetPolicyRulesRequest request) {
                // Trace: the first rule is for other-volume and does not apply. The second is for
                // vol-1 but disabled. The third, an enabled EC rule for vol-1, is the first that
                // counts, so the global REPLICATION 2 rule listed after it is shadowed.
                return POLICIES$GetPolicyRulesResponse.newBuilder()
                        .addPolicyRule(rule(scope("other-volume"), true, redundancy(
                                POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.REPLICATION, 5)))
                        .addPolicyRule(rule(scope("vol-1"), false, redundancy(
                                POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.REPLICATION, 4)))
                        .addPolicyRule(rule(scope("vol-1"), true, redundancy(
                                POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.EC, 0)))
                        .addPolicyRule(rule(POLICIESDATAMODEL$PolicyScope.newBuilder().setGlobal(true), true,
                                redundancy(POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.REPLICATION, 2)))
                        .build();
            }
        };
        EventSink sink = new EventSink("metadata-1", Executors.newSingleThreadScheduledExecutor(), registry);
        // The empty stream response with true is followed by generation 1 and by the rules from
        // getPolicyRules being in effect, as the assertions show.
        sink.applyResponse(POLICIES$StreamPolicyRulesResponse.getDefaultInstance(), true);

        // Only the uuid and tenant id are overridden; uuid vol-1 is what the volume-scoped rules
        // match.
        POLICIESDATAMODEL$Policies policies = sink.getPolicies(new TenantIdentity() {
            @Override
            public ByteString getUuidBytes() {
                return ByteString.copyFromUtf8("vol-1");
            }

            @Override
            public ByteString getTenantIdBytes() {
                return ByteString.copyFromUtf8("tenant-1");
            }
        });

        assertEquals(1, sink.getGeneration());
        VOLUMECONFIGURATION$FileLayoutConfiguration$Builder layout = LayoutConfigFactory.createFileLayout(policies);
        FILEDATAMODEL$DistributionSchema distribution = layout.getDistribution();
        // Reed-Solomon with 2 data and 1 code stripe comes from the third rule, built by
        // redundancy(EC, 0).
        assertEquals(FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON, distribution.getCodingMethod());
        assertEquals(2, distribution.getDataStripeCount());
        assertEquals(1, distribution.getCodeStripeCount());
        // The EC layout gets 1, not the 4 of the disabled rule or the 2 of the global rule.
        assertEquals(1, layout.getReplicationFactor(), "one replica per stripe");
    }

    /**
     * Returns the builder so rule() can set it as the scope; each scope names one volume uuid.
     */
    private static POLICIESDATAMODEL$PolicyScope$Builder scope(String volume) {
        return POLICIESDATAMODEL$PolicyScope.newBuilder().addVolumeUuid(volume);
    }

    /**
     * A positive factor gives a policy with that replication factor. Zero or less gives 2 data and
     * 1 code stripe, whatever redundancy is passed, so redundancy(EC, 0) yields EC 2+1.
     */
    private static POLICIESDATAMODEL$FileRedundancyPolicy redundancy(
            POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy redundancy, int replicationFactor) {
        POLICIESDATAMODEL$FileRedundancyPolicy$Builder policy =
                POLICIESDATAMODEL$FileRedundancyPolicy.newBuilder().setRedundancy(redundancy);
        return replicationFactor > 0 ? policy.setReplicationFactor(replicationFactor).build()
                : policy.setEcDataStripeCount(2).setEcCodeStripeCount(1).build();
    }

    /**
     * Wraps one file redundancy policy in a rule with the given scope and enabled flag.
     */
    private static POLICIESDATAMODEL$PolicyRule rule(POLICIESDATAMODEL$PolicyScope$Builder scope, boolean enabled,
            POLICIESDATAMODEL$FileRedundancyPolicy redundancy) {
        return POLICIESDATAMODEL$PolicyRule.newBuilder().setScope(scope).setEnabled(enabled)
                .setPolicies(POLICIESDATAMODEL$Policies.newBuilder().setFileRedundancy(redundancy)).build();
    }
}
