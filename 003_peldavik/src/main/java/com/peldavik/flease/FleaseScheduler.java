package com.peldavik.flease;

/** Runs flease processing on threads a stall watchdog can watch. */
public interface FleaseScheduler {

    void setWatchdog(StallWatchdog watchdog);
}
