/*
 * One RateMeter time window: its start millis and event count.
 */
package com.peldavik.task.throttle;

class RateWindow {
    final long startTime;
    volatile int count;

    RateWindow(long startTime) {
        this.startTime = startTime;
    }
}
