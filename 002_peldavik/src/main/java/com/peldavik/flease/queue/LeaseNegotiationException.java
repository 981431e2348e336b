/*
 * Signals a failed lease negotiation and counts each failure by reason in a labeled metric. The
 * static block creates one counter per NegotiationError value up front, and the reason constructor
 * increments the matching counter. The wrapping constructor counts nothing, so a failure wrapped
 * several times is counted once.
 */
package com.peldavik.flease.queue;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LabeledCounter;
import com.peldavik.instrumentation.metrics.LabeledMetric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.EnumMap;
import java.util.Map;

/**
 * An exception that is thrown when a lease negotiation fails.
 */
public class LeaseNegotiationException extends Exception {
    private static final LabeledMetric negotiationErrors =
        new LabeledCounter("/flease/prop/negotiation_errors", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number counter for all the reasons why a lease negotiation may have failed.");
    private static final Map<NegotiationError, Counter2> countersByType =
        new EnumMap<NegotiationError, Counter2>(NegotiationError.class);

    private static final String TYPE_PREFIX = "type=";

    static {
        for (final NegotiationError error : NegotiationError.values()) {
            countersByType.put(error, negotiationErrors.forLabel(error.metricLabel));
        }
    }

    private static final long serialVersionUID = -1730084223555714862L;

    public LeaseNegotiationException(NegotiationError type, String message) {
        super(message);

        // A null type finds no counter here and throws NullPointerException.
        countersByType.get(type).increment();
    }

    /** Wraps another negotiation exception with an additional message. */
    public LeaseNegotiationException(String message, LeaseNegotiationException e) {
        super(message, e);
    }
}
