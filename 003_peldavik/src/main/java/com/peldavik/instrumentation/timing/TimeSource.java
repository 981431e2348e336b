package com.peldavik.instrumentation.timing;

/**
 * The round-trip measurement of a request, handed to its response callback. start() is called
 * when the response arrives; it records the time since the request was started and returns it
 * in microseconds.
 */
public interface TimeSource {

    long start();
}
