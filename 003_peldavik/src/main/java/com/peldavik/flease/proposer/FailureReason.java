package com.peldavik.flease.proposer;

/** Why a proposer could not acquire (or keep) the lease of a cell. */
public class FailureReason {
    private final String message;

    public FailureReason(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
