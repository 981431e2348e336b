package com.peldavik.flease.queue;

/** Why a lease negotiation failed; each reason is counted under its own metric label. */
public enum NegotiationError {
    /** A prepare was rejected: an acceptor promised a higher proposal. */
    PREPARE_REJECTED("prepare_nack"),
    /** An accept was rejected: an acceptor promised a higher proposal meanwhile. */
    ACCEPT_REJECTED("accept_nack"),
    /** No majority answered the prepare in time. */
    PREPARE_TIMEOUT("prepare_timeout"),
    /** No majority answered the accept in time. */
    ACCEPT_TIMEOUT("accept_timeout"),
    /** The acceptors sent a newer view of the cell. */
    WRONG_VIEW("wrong_view"),
    /** Another replica holds a valid lease. */
    LEASE_HELD("lease_held");

    final String metricLabel;

    NegotiationError(String reason) {
        this.metricLabel = "type=" + reason;
    }
}
