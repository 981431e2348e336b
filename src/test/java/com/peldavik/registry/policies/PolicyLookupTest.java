/*
 * Feeds PolicyLookup one enabled rule through a PolicyRuleManager whose getRules is overridden, so
 * no stored rules are read. The rule is scoped to tenant t1 and requires the tag ssd. A volume
 * looked up for t1 gets that tag in its placement configuration, while one for tenant t2 gets an
 * empty tag list.
 */
package com.peldavik.registry.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;
import com.peldavik.registry.database.dao.PolicyLookup;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A volume's configuration takes the placement of the enabled rules scoped to its tenant or to it. */
class PolicyLookupTest {

    @Test
    void ruleOfTheVolumesTenantApplies() {
        POLICIESDATAMODEL$PolicyRule rule = POLICIESDATAMODEL$PolicyRule.newBuilder().setUuid("r").setEnabled(true)
                .setScope(POLICIESDATAMODEL$PolicyScope.newBuilder().addTenantId("t1"))
                .setPolicies(POLICIESDATAMODEL$Policies.newBuilder().setFileTagBasedPlacement(
                        POLICIESDATAMODEL$FileTagBasedPlacement.newBuilder().addRequiredTag("ssd")))
                .build();
        // Only getRules is overridden; the constructor gets null or empty collaborators and a
        // preset provider over empty service counts.
        PolicyRuleManager rules = new PolicyRuleManager(null, null, List.of(),
                new PolicyPresetProvider(new ServiceCounts(null)), null, null) {
            @Override
            public List getRules() {
                return List.of(rule);
            }
        };
        PolicyLookup lookup = new PolicyLookup(rules, null, null);
        // Only the first lookup names the tenant t1 that the rule is scoped to, so only it carries
        // the ssd tag.
        assertEquals(List.of("ssd"), lookup.getPolicy("t1", "v1", "vol").getConfiguration()
                .getPlacementConfiguration().getRequiredDeviceTags().getTagsList());
        assertEquals(List.of(), lookup.getPolicy("t2", "v2", "vol").getConfiguration()
                .getPlacementConfiguration().getRequiredDeviceTags().getTagsList());
    }
}
