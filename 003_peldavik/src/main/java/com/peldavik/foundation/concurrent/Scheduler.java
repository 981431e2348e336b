/*
 * Abstracts scheduling a runnable with an initial delay and a delay.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.ScheduledFuture;

public interface Scheduler {
    ScheduledFuture schedule(Runnable runnable, long initialDelay, long delay);
}
