/*
 * Checks that the policy rule handler answers getPolicyRules for a global subject from the rule
 * set of the version the request names, and from the current rules when no version is given. A
 * PolicyRuleManager subclass reports version 2. It returns the "older" list from getRulesAt(1) and
 * the "current" list for any other version, and offers a view source at version 2 holding the
 * current rules. Each call runs in a superuser session whose RpcResult the test waits on before
 * checking the response.
 */
package com.peldavik.registry.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.policy.PolicyViewSource;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest$PolicySubject;
import com.peldavik.proto.POLICIES$GetPolicyRulesResponse;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;
import com.peldavik.registry.policies.PolicyPresetProvider;
import com.peldavik.registry.policies.PolicyRuleManager;
import com.peldavik.registry.policies.ServiceCounts;
import com.peldavik.rpc.RpcResult;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Policy rules as the policy service hands them out. */
class PolicyRuleHandlerTest {

    /**
     * The uuid and name are the same string, and the scope is global, like the subject both
     * requests ask for.
     */
    private static POLICIESDATAMODEL$PolicyRule globalRule(String uuid) {
        return POLICIESDATAMODEL$PolicyRule.newBuilder().setUuid(uuid).setName(uuid)
                .setScope(POLICIESDATAMODEL$PolicyScope.newBuilder().setGlobal(true)).build();
    }

    @Test
    void rulesForASubjectAtAnOlderVersionAreThoseOfThatVersion() throws Exception {
        List<POLICIESDATAMODEL$PolicyRule> older = List.of(globalRule("older"));
        List<POLICIESDATAMODEL$PolicyRule> current = List.of(globalRule("current"));
        PolicyPresetProvider presets = new PolicyPresetProvider(new ServiceCounts(null));
        PolicyRuleManager manager = new PolicyRuleManager(null, null, Collections.emptyList(), presets, null, null) {
            @Override
            public long getVersion() {
                return 2;
            }

            // Any version other than 1 falls back to the current list; a new ArrayList is returned
            // on each call, so the List.of lists used in the assertions are never handed out
            // themselves.
            @Override
            public List getRulesAt(long version) {
                return new ArrayList<>(version == 1 ? older : current);
            }

            // The view source carries version 2 and the current rules, matching what getVersion
            // reports.
            @Override
            public PolicyViewSource getViewSource() {
                return new PolicyViewSource(2, current);
            }
        };
        PolicyRuleHandler handler = new PolicyRuleHandler(null, manager, null, presets, new RpcAccessControl());

        RpcResult call = RpcAccessControl.superUserSession();
        // Version 1 is below the manager's version 2, and the expected older list is only returned
        // by getRulesAt(1).
        handler.getPolicyRules(POLICIES$GetPolicyRulesRequest.newBuilder()
                .setPolicySubject(POLICIES$GetPolicyRulesRequest$PolicySubject.newBuilder().setGlobal(true))
                .setPolicyRuleSetVersion(1).build(), call);
        assertEquals(older, ((POLICIES$GetPolicyRulesResponse) call.waitForResult()).getPolicyRuleList());

        RpcResult now = RpcAccessControl.superUserSession();
        // No rule-set version is set on this request, so the answer is expected to be the current
        // rules.
        handler.getPolicyRules(POLICIES$GetPolicyRulesRequest.newBuilder()
                .setPolicySubject(POLICIES$GetPolicyRulesRequest$PolicySubject.newBuilder().setGlobal(true))
                .build(), now);
        assertEquals(current, ((POLICIES$GetPolicyRulesResponse) now.waitForResult()).getPolicyRuleList());
    }
}
