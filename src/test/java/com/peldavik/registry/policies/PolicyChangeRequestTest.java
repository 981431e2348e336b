/*
 * Builds PolicyChangeRequests from a list of current rules and checks the numbering, defaults and
 * errors they produce, then checks which presets PolicyPresetProvider offers for given service
 * counts. Every request is made for the user admin, whose bytes become the creator of added rules.
 * Presets come from a ServiceCounts filled with counts of data, HDD and SSD services.
 */
package com.peldavik.registry.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.peldavik.common.policy.PolicyPresets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.POLICIES$ChangePolicyRulePriorityRequest$PriorityChange;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.RPC$ErrorType;
import org.junit.jupiter.api.Test;

import java.util.List;

/** The validation and numbering of policy rule changes, and the presets they may name. */
class PolicyChangeRequestTest {
    private static final ByteString USER = ByteString.copyFromUtf8("admin");

    /**
     * An enabled rule with the given uuid, name and ordering number.
     */
    private static POLICIESDATAMODEL$PolicyRule rule(String uuid, String name, int order) {
        return POLICIESDATAMODEL$PolicyRule.newBuilder().setUuid(uuid).setName(name)
                .setOrderingNumber(order).setEnabled(true).build();
    }

    /**
     * The fourth count passed to setCounts is fixed at 1 here.
     */
    private static PolicyPresetProvider presets(int dataServices, int hddServices, int ssdServices) {
        ServiceCounts counts = new ServiceCounts(null);
        counts.setCounts(dataServices, hddServices, ssdServices, 1);
        return new PolicyPresetProvider(counts);
    }

    @Test
    void createdRulesGetUuidCreatorAndTheNextOrderingNumber() throws ErrorResponseException {
        List<POLICIESDATAMODEL$PolicyRule> current = ImmutableList.of(rule("r1", "one", 0), rule("r2", "two", 4));
        // Only a name is set: uuid, creator, ordering number and enabled are left for the request
        // to fill in.
        POLICIESDATAMODEL$PolicyRule fresh = POLICIESDATAMODEL$PolicyRule.newBuilder().setName("three").build();
        PolicyChangeRequest request = PolicyChangeRequest.forChanges(USER, presets(3, 3, 0), current,
                ImmutableList.of(), ImmutableList.of(), ImmutableList.of(fresh));
        POLICIESDATAMODEL$PolicyRule created = request.getAddedRules().get(0);
        assertFalse(created.getUuid().isEmpty());
        // The new number follows the highest current one, 4, so it is 5, not a count of the rules.
        assertEquals(5, created.getOrderingNumber());
        assertEquals("admin", created.getCreator());
        assertTrue(created.getEnabled());
        assertTrue(request.getDeletedRules().isEmpty());
    }

    @Test
    void unknownRulesAndPresetsAreRejected() {
        List<POLICIESDATAMODEL$PolicyRule> current = ImmutableList.of(rule("r1", "one", 0));
        // The uuid nope, in the first list of changes, matches no current rule.
        ErrorResponseException missing = assertThrows(ErrorResponseException.class,
                () -> PolicyChangeRequest.forChanges(USER, presets(0, 0, 0), current,
                        ImmutableList.of("nope"), ImmutableList.of(), ImmutableList.of()));
        assertEquals(RPC$ErrorType.ENTITY_NOT_FOUND, missing.getErrorType());

        POLICIESDATAMODEL$PolicyRule withUnknownPreset = POLICIESDATAMODEL$PolicyRule.newBuilder()
                .setName("p").setPolicyPreset(POLICIESDATAMODEL$PolicyPreset.newBuilder().setId("gold"))
                .build();
        // The rule is new and well formed apart from its preset id gold, which the provider does
        // not offer.
        ErrorResponseException invalid = assertThrows(ErrorResponseException.class,
                () -> PolicyChangeRequest.forChanges(USER, presets(0, 0, 0), current,
                        ImmutableList.of(), ImmutableList.of(), ImmutableList.of(withUnknownPreset)));
        assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, invalid.getErrorType());
    }

    @Test
    void priorityIncreaseSwapsWithThePreviousRule() {
        List<POLICIESDATAMODEL$PolicyRule> current = ImmutableList.of(rule("a", "a", 1), rule("b", "b", 2));
        // Rule b at 2 is raised past rule a at 1; both numbers change, so both rules are returned,
        // b first with 1 and a with 2.
        PolicyChangeRequest request = PolicyChangeRequest.forPriorityChange(USER, presets(0, 0, 0),
                current, "b", POLICIES$ChangePolicyRulePriorityRequest$PriorityChange.INCREASE);
        List<POLICIESDATAMODEL$PolicyRule> updated = request.getUpdatedRules();
        assertEquals(2, updated.size());
        assertEquals("b", updated.get(0).getUuid());
        assertEquals(1, updated.get(0).getOrderingNumber());
        assertEquals(2, updated.get(1).getOrderingNumber());

        // Rule a already has the lowest ordering number, so raising it changes nothing.
        PolicyChangeRequest atTop = PolicyChangeRequest.forPriorityChange(USER, presets(0, 0, 0),
                current, "a", POLICIES$ChangePolicyRulePriorityRequest$PriorityChange.INCREASE);
        assertTrue(atTop.getUpdatedRules().isEmpty());
    }

    @Test
    void dataReplicationPresetFollowsTheServiceCounts() {
        // One data service with one HDD service gives a data replication preset without file
        // redundancy; three data services with two HDD and two SSD ones add both redundancy and
        // tag-based placement.
        assertFalse(presets(1, 1, 0).getPresetBuilder(PolicyPresets.DATA_REPLICATION.getId())
                .getPolicies().hasFileRedundancy());
        PolicyPresetProvider mixed = presets(3, 2, 2);
        assertTrue(mixed.getPresetBuilder(PolicyPresets.DATA_REPLICATION.getId())
                .getPolicies().hasFileRedundancy());
        assertTrue(mixed.getPresetBuilder(PolicyPresets.DATA_REPLICATION.getId())
                .getPolicies().hasFileTagBasedPlacement());
        // An unknown preset id yields a builder marked deprecated rather than an error.
        assertTrue(mixed.getPresetBuilder("gone").getDeprecated());
        // Worked values of the static helpers: 5 services give a replication of 3, 7 allow 4+2
        // erasure coding, 3 allow none.
        assertEquals(3, ServiceCounts.replication(5));
        assertEquals("4+2", ServiceCounts.erasureCoding(7));
        assertEquals("none", ServiceCounts.erasureCoding(3));
    }
}
