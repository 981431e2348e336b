package com.peldavik.flease.core;

/** The error of a flease operation on a cell (returning or releasing its lease). */
public class FleaseError {
    private final String message;

    public FleaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
