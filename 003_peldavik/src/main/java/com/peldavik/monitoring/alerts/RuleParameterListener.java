package com.peldavik.monitoring.alerts;

import com.google.common.collect.ImmutableList;

public interface RuleParameterListener {
    /**
     * Called by a sensor with the qualifier of its values and its current violations.
     */
    void update(String qualifier, ImmutableList violations);
}
