/*
 * A thread whose run method logs the shutdown signal at info level and then calls shutdown on the
 * service passed to its constructor.
 */
package com.peldavik.data;

import com.peldavik.foundation.logging.Logging;

/**
 * Initiates the graceful shutdown.
 *
 */
class ShutdownHook
        extends Thread {
    ShutdownHook(final DataService shutdownTarget) {
        this.service = shutdownTarget;
    }

    @Override
    public void run() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Received shutdown signal.");
        this.service.shutdown();
    }

    final DataService service;
}
