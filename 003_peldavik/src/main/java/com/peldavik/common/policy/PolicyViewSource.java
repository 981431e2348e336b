/*
 * Holds one versioned snapshot of the rules, which every view made from it reads.
 */
package com.peldavik.common.policy;

import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The policy rules of one version, from which rule views are made. */
public class PolicyViewSource {

    private final long version;
    private final List<POLICIESDATAMODEL$PolicyRule> rules;

    public PolicyViewSource(long version, Collection<POLICIESDATAMODEL$PolicyRule> rules) {
        this.version = version;
        // The copy keeps later changes to the caller's collection from reaching the views; all
        // views share this one copy.
        this.rules = new ArrayList<>(rules);
    }

    public long getVersion() {
        return version;
    }

    public PolicyRuleView createView() {
        return new PolicyRuleView(rules);
    }
}
