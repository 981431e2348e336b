package com.peldavik.monitoring;

/** Work a watchdog runs at a fixed interval, e.g. checking for stalled threads. */
public interface WatchdogTask {

    void check();
}
