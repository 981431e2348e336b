package com.peldavik.metadata;

import com.peldavik.foundation.logging.Logging;

/** Logs a shutdown message and shuts down the service. */
class ShutdownHook extends Thread {
  final MetadataService server;

  ShutdownHook(MetadataService server) {
    this.server = server;
  }

  /**
   * Logs before calling shutdown, so the signal is recorded even if shutdown blocks.
   */
  @Override
  public void run() {
    Logging.logMessage(Logging.LEVEL_INFO, this, "Received shutdown signal.");
    server.shutdown();
  }
}
