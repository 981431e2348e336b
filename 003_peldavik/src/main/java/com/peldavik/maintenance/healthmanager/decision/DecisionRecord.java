package com.peldavik.maintenance.healthmanager.decision;

import com.peldavik.server.healthmanager.decision.HealthDecision;

/**
 * A decision the health manager committed, with the time it was taken.
 */
public class DecisionRecord {
    private final long timestampMs;
    private final HealthDecision decision;

    public DecisionRecord(long timestampMs, HealthDecision decision) {
        this.timestampMs = timestampMs;
        this.decision = decision;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public HealthDecision getDecision() {
        return decision;
    }

    @Override
    public String toString() {
        return timestampMs + " " + decision;
    }
}
