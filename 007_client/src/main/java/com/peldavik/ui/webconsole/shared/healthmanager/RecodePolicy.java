package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

/**
 * Health manager policy that periodically runs RECODE tasks.
 */
public class RecodePolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  private boolean enable;

  public static class Builder {
    private boolean enable;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public RecodePolicy build() {
      RecodePolicy policy = new RecodePolicy();
      policy.enable = enable;
      return policy;
    }
  }

  /** The policy the health manager applies while none is configured: off. */
  public static RecodePolicy getDefault() {
    return new Builder().enable(false).build();
  }

  @Deprecated
  RecodePolicy() {
  }

  public boolean isEnable() {
    return enable;
  }
}
