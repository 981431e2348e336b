package com.peldavik.registry.service;

import com.peldavik.common.policy.PolicyScope;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;

import java.util.Comparator;

/**
 * A comparator that sorts policy rules according to their scopes, enabled
 * state and ordering number.
 */
class PolicyRuleComparator implements Comparator<POLICIESDATAMODEL$PolicyRule> {
    /**
     *  1. Sort by scope, descending
     *  2. Enabled rules before disabled rules with the same scope
     *  3. ordering number, descending
     */
    public int compareRules(POLICIESDATAMODEL$PolicyRule a,
                            POLICIESDATAMODEL$PolicyRule b) {
        // Rules are compared by the most specific scope in their scope.
        PolicyScope scope1 = PolicyScope.getMostSpecificScope(a.getScope());
        PolicyScope scope2 = PolicyScope.getMostSpecificScope(b.getScope());
        if (scope1 == scope2) {
            if (a.getEnabled() == b.getEnabled()) {
                // Equal scope and equal enabled state order by descending ordering number, e.g. 5
                // before 2. Integer.compare avoids the overflow a subtraction could hit.
                return Integer.compare(b.getOrderingNumber(), a.getOrderingNumber());
            } else {
                // Arguments are swapped, so enabled (true) sorts before disabled (false).
                return Boolean.compare(b.getEnabled(), a.getEnabled());
            }
        } else {
            // Swapped operands give descending order of PolicyScope.
            return scope2.compareTo(scope1);
        }
    }

    @Override
    public int compare(POLICIESDATAMODEL$PolicyRule a, POLICIESDATAMODEL$PolicyRule b) {
        return compareRules(a, b);
    }
}
