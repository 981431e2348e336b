package com.peldavik.instrumentation;

/** Tells whether a device takes more writes right now. */
public interface Throttle {

    boolean isOverloaded();
}
