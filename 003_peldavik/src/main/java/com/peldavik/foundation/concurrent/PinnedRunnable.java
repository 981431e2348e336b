/*
 * Wraps a task so that its thread first copies its Java thread name to the native thread and, when
 * a core set is given, tries to pin itself to those cores before running the task.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.foundation.logging.Logging;

import java.util.Set;

class PinnedRunnable implements Runnable {
    private final Set cpuSet;
    private final Runnable task;

    PinnedRunnable(Runnable task, Set cpuSet) {
        this.task = task;
        this.cpuSet = cpuSet;
    }

    @Override
    public void run() {
        CpuPinning.setNativeThreadName(Thread.currentThread().getName());
        // A null set skips pinning; if pinning fails, it is only logged at info level and the task
        // still runs.
        if (cpuSet != null) {
            boolean success = CpuPinning.pinToCoreCollection(cpuSet);
            if (!success) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not pin worker %s to core %s",
                    Thread.currentThread().getName(),
                    cpuSet);
            }
        }
        task.run();
    }
}
