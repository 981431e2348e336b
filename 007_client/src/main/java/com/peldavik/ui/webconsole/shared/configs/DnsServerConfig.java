/*
 * Serializable holder of the DNS server settings, created through its Builder, which turns a null
 * domain into "" so that configs it builds return "" rather than null from getDomain. toBuilder
 * copies both values into a new Builder for editing and rebuilding.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * Settings of the DNS server built into the registry services.
 */
public class DnsServerConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  private boolean enable;
  private String domain;

  public static class Builder {
    private boolean enable;
    private String domain = "";

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder domain(String domain) {
      this.domain = domain;
      return this;
    }

    public DnsServerConfig build() {
      DnsServerConfig config = new DnsServerConfig();
      config.enable = enable;
      // This mapping is what keeps getDomain non-null even after domain(null) was called on the
      // builder.
      config.domain = domain == null ? "" : domain;
      return config;
    }
  }

  @Deprecated
  DnsServerConfig() {
  }

  public boolean isEnable() {
    return enable;
  }

  /** Never null; "" when no domain is set. */
  public String getDomain() {
    return domain;
  }

  public Builder toBuilder() {
    return new Builder().enable(enable).domain(domain);
  }
}
