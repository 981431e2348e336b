package com.peldavik.registry.streaming;

import com.peldavik.common.stream.ConfigPublisher;

/** Publishes system configuration changes. */
public interface SystemConfigListener extends ConfigPublisher {
  /** Pushes the current system configuration to stream subscribers. */
  public void refreshSystemConfig();
}
