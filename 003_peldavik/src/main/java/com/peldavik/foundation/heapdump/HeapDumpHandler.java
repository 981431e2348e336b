package com.peldavik.foundation.heapdump;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;

/**
 * Process setup of a service main: uncaught exceptions of all threads go to the
 * {@link ErrorReporter}, and a thread that runs out of memory first writes a heap dump labelled
 * with the service name.
 */
public final class HeapDumpHandler implements Thread.UncaughtExceptionHandler {

    private final String serviceName;
    private volatile boolean dumped;

    private HeapDumpHandler(String serviceName) {
        this.serviceName = serviceName;
    }

    public static void install(String serviceName) {
        Thread.setDefaultUncaughtExceptionHandler(new HeapDumpHandler(serviceName));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        if (t instanceof OutOfMemoryError && !dumped) {
            dumped = true;
            try {
                HeapDumpTask.forLabel(serviceName + ".oom").run();
            } catch (IOException | RuntimeException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Heap dump failed: %s", e);
            }
        }
        ErrorReporter.getInstance().uncaughtException(thread, t);
    }
}
