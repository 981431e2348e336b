package com.peldavik.ui.webconsole.client.utils;

import com.peldavik.ui.shared.utils.Observer;

/**
 * Receives requests to navigate to an entity of another screen.
 */
public interface GoToTargetObserver extends Observer<GoToTargetObserver.Target> {

  /** The entity to go to. */
  class Target {
    public enum Type {
      VOLUME,
      TENANT,
      TASK,
      DEVICE,
      SERVICE,
      CLIENT,
      AUDIT_LOG
    }

    private final Type type;
    private final String id;

    public Target(Type type, String id) {
      this.type = type;
      this.id = id;
    }

    public Type getType() {
      return type;
    }

    public String getId() {
      return id;
    }
  }
}
