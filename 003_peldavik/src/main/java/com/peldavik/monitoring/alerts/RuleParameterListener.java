package com.peldavik.monitoring.alerts;

import com.google.common.collect.ImmutableList;

public interface RuleParameterListener {
    /**
     * Called with the rule identifier and its new parameter list.
     */
    void onRuleParametersChanged(String ruleIdentifier, ImmutableList parameters);
}
