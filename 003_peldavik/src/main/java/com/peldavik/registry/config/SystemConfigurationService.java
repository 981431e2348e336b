/*
 * Supplies the registry's system configuration, either from a fixed in-memory message or from a
 * ConfigTableSource store, and lets callers read single sections of it. When built from
 * RegistryConfig options, non-empty SMTP, LDAP, network and Keystone options become message fields
 * that buildConfiguration lays over the stored configuration. Every read ends in
 * readConfiguration: a fixed configuration wins, otherwise a store must have been attached through
 * setStore before the first read. Section getters fall back to defaults, protobuf default
 * instances or null when a section is absent. Writes go through writeConfiguration, each in its
 * own committed transaction.
 */
package com.peldavik.registry.config;

import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$AuditLogConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$ClientConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$PeldavikNameServiceConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryPlacementPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SecurityConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig$Builder;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.RegistryConfig;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.registry.database.DatabaseTransaction;

import lombok.SneakyThrows;

public class SystemConfigurationService {

  /**
   * Null until setStore is called; while it is null, readConfiguration can only serve a fixed
   * configuration.
   */
  private ConfigTableSource store;

  /**
   * Option overrides built by initFromOptions; each stays null when its gating option is empty,
   * and buildConfiguration skips null ones.
   */
  private GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig smtpConfig;

  private GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig networkConfig;
  private GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig ldapConfig;

  private GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig keystoneConfig;

  private GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig registryConfig;

  // set if we have no db for storing the configuration.
  private GLOBALCONFIGURATION$SystemConfiguration configuration;

  /**
   * A null config leaves every override null, so buildConfiguration returns the stored
   * configuration unchanged.
   */
  public SystemConfigurationService(RegistryConfig config) {
    if (config != null) {
      this.initFromOptions(config);
    }
  }

  /** Database-backed mode with the options of the registry the host runs. */
  public SystemConfigurationService(com.peldavik.registry.HostInfo hostInfo) {
    this(hostInfo.getConfig());
  }

  public void setStore(ConfigTableSource store) {
    this.store = store;
  }

  /**
   * Backs the assertions in readConfiguration and writeConfiguration.
   */
  public boolean isDbSet() {
    return this.store != null;
  }

  /**
   * Fixed mode: readConfiguration returns this message as is and never touches a store, while
   * writeConfiguration still asserts that a store is set.
   */
  public SystemConfigurationService(GLOBALCONFIGURATION$SystemConfiguration configuration) {
    this.store = null;
    this.configuration = configuration;
  }

  private void initFromOptions(RegistryConfig config) {
    // The host option gates the whole SMTP section: an empty host leaves smtpConfig null even if
    // port or credentials are set.
    if (!config.getMailSmtpHost().isEmpty()) {
      GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig$Builder sbuilder = GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig.newBuilder()
          .setHost(config.getMailSmtpHost())
          .setPort(config.getMailSmtpPort())
          .setUsername(config.getMailSmtpUsername())
          .setPassword(config.getMailSmtpPassword())
          .setUseTls(config.getMailSmtpUseTls())
          .setDefaultSender(config.getMailSmtpDefaultSender());
      this.smtpConfig = sbuilder.build();
    }
    if (!config.getLdapUrl().isEmpty()) {
      GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$Builder lbuilder = GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig.newBuilder()
          .setUrl(config.getLdapUrl())
          .setBaseDn(config.getLdapBaseDn());
      this.ldapConfig = lbuilder.build();
    }
    if (!config.getEnabledNetworks().isEmpty()) {
      // Plain comma split without trimming: "a,b" gives two entries, "a, b" keeps the leading
      // space in " b", and "a,b," also gives two because String.split drops trailing empty
      // strings.
      String[] networks = config.getEnabledNetworks().split(",");
      GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$Builder nbuilder = GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig.newBuilder()
          .addAllEnabledServiceNetworks(Lists.newArrayList(networks));
      this.networkConfig = nbuilder.build();
    }
    // As with SMTP, an empty Keystone host drops the whole Keystone section, including port and
    // admin credentials.
    if (!config.getKeystoneHost().isEmpty()) {
      GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig$Builder kbuilder = GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig.newBuilder()
          .setHostname(config.getKeystoneHost())
          .setPort(config.getKeystonePort())
          .setAdminUserId(config.getKeystoneAdminId())
          .setAdminPassword(config.getKeystoneAdminPassword());
      this.keystoneConfig = kbuilder.build();
    }
  }

  /**
   * Starts from the stored or fixed configuration and applies each non-null override in turn,
   * every step rebuilding from the previous result. SMTP, network and Keystone replace their
   * sections, while LDAP is appended to the existing LDAP list. A non-null transaction makes the
   * store read happen inside it.
   */
  public GLOBALCONFIGURATION$SystemConfiguration buildConfiguration(DatabaseTransaction transaction) {
    GLOBALCONFIGURATION$SystemConfiguration config = readConfiguration(transaction);
    if (smtpConfig != null) {
      config = config.toBuilder().setSmtp(smtpConfig).build();
    }
    if (ldapConfig != null) {
      config = config.toBuilder().addLdap(ldapConfig).build();
    }
    if (networkConfig != null) {
      config = config.toBuilder().setNetwork(networkConfig).build();
    }
    if (keystoneConfig != null) {
      config = config.toBuilder().setKeystone(keystoneConfig).build();
    }
    if (registryConfig != null) {
      config.toBuilder().setRegistry(registryConfig).build();
    }
    return config;
  }

  public GLOBALCONFIGURATION$SystemConfiguration getSystemConfiguration() {
    // Passing null makes readConfiguration use the store's non-transactional read.
    return buildConfiguration(null);
  }

  public GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig getSmtpConfig() {
    GLOBALCONFIGURATION$SystemConfiguration c = getSystemConfiguration();
    if (c.hasSmtp()) {
      return c.getSmtp();
    }
    // Unlike the getters below it, an absent SMTP section yields null rather than a default
    // message.
    return null;
  }

  public GLOBALCONFIGURATION$SystemConfiguration$SecurityConfig getSecurityConfig() {
    // An absent section comes back as the protobuf default instance, not null.
    return getSystemConfiguration().getSecurity();
  }

  public GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig getNetworkConfig() {
    return getSystemConfiguration().getNetwork();
  }

  public GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig getKeystoneConfig() {
    return getSystemConfiguration().getKeystone();
  }

  public GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig getRegistryConfig() {
    return getSystemConfiguration().getRegistry();
  }

  public GLOBALCONFIGURATION$SystemConfiguration$RegistryPlacementPolicy getRegistryPlacementPolicy() {
    // Goes through getHealthManagerConfig, so a configuration without a health manager section
    // still yields the default policy.
    return getHealthManagerConfig().getRegistryPlacementPolicy();
  }

  public GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig getHealthManagerConfig() {
    // Reads without the option overrides that buildConfiguration applies; the same holds for each
    // getter below that calls readConfiguration directly.
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    if (!configuration.hasHealthManagerConfig()) {
      return ConfigTableSource.getDefaultHealthManagerConfig();
    } else {
      return configuration.getHealthManagerConfig();
    }
  }

    public GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig getDeviceManagerConfig() {
        GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
        if (!configuration.hasDeviceManagerConfig()) {
            return ConfigTableSource.getDefaultDeviceManagerConfig();
        } else {
            return configuration.getDeviceManagerConfig();
        }
    }

  public GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig getS3ProxyConfig() {
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    if (!configuration.hasS3Proxy()) {
      return GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig.getDefaultInstance();
    } else {
      return configuration.getS3Proxy();
    }
  }

  /**
   * Replaces only the S3 proxy section and rewrites the whole configuration. The read happens
   * outside the write transaction, and in fixed mode the store assertion in writeConfiguration
   * applies.
   */
  public void setS3ProxyConfig(GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig config) throws ErrorResponseException {
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    configuration = configuration.toBuilder().setS3Proxy(config).build();
    writeConfiguration(configuration);
  }

  public GLOBALCONFIGURATION$SystemConfiguration$PeldavikNameServiceConfig getQnsConfig() {
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    if (!configuration.hasQnsConfig()) {
      // Null tells callers the name service section is absent; no default is substituted.
      return null;
    } else {
      return configuration.getQnsConfig();
    }
  }

  public GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig getPolicyEngineConfig() {
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    if (!configuration.hasPolicyEngineConfig()) {
      // A missing policy engine section is reported as disabled, whatever the enable flag of the
      // default config is.
      return ConfigTableSource.getDefaultPolicyEngineConfig().toBuilder().setEnable(false).build();
    } else {
      return configuration.getPolicyEngineConfig();
    }
  }

  public GLOBALCONFIGURATION$SystemConfiguration$ClientConfiguration getClientConfiguration() {
    // No fallback: an absent client section yields the protobuf default instance.
    return readConfiguration(null).getClientConfiguration();
  }

  public GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig getDnsServerConfig() {
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    if (!configuration.hasDnsServerConfig()) {
      return ConfigTableSource.getDefaultDnsServerConfig();
    } else {
      return configuration.getDnsServerConfig();
    }
  }

  public GLOBALCONFIGURATION$SystemConfiguration$AuditLogConfiguration getAuditLogConfiguration() {
    GLOBALCONFIGURATION$SystemConfiguration configuration = readConfiguration(null);
    if (!configuration.hasAuditLogConfiguration()) {
      return ConfigTableSource.getDefaultAuditLogConfiguration();
    } else {
      return configuration.getAuditLogConfiguration();
    }
  }

  @SneakyThrows
  public GLOBALCONFIGURATION$SystemConfiguration readConfiguration(DatabaseTransaction dbTransaction) {
    // The fixed configuration short-circuits everything, including the transaction argument and
    // the policy engine check below.
    if (this.configuration != null) {
      return this.configuration;
    }
    // Checked only when assertions are enabled; otherwise a missing store fails at the store call
    // with a NullPointerException.
    assert this.isDbSet() : "No db set.";

    GLOBALCONFIGURATION$SystemConfiguration systemConfiguration;
    try {
      if (dbTransaction != null) {
        systemConfiguration = this.store.readSystemConfiguration(dbTransaction);
      } else {
        systemConfiguration = this.store.getSystemConfiguration();
      }
    } catch (ErrorResponseException ex) {
      // Redirect errors are not logged but, like all others, are rethrown.
      if (ex.getErrorType() != RPC$ErrorType.REDIRECT) {
        Logging.logMessage(
            Logging.LEVEL_DEBUG, this, "Could not read configuration: %s", ex.toString());
      }
      throw ex;
    }

    // A stored configuration with no policy engine section, or with enable false, is passed to
    // ErrorReporter as an AssertionError.
    if (!systemConfiguration.hasPolicyEngineConfig()
        || !systemConfiguration.getPolicyEngineConfig().getEnable()) {
      ErrorReporter.report(new AssertionError("Volume Configurations are no longer supported in this release."
          + " Please downgrade to 3.22 and finish the upgrade process as described in the manual."));
    }

    return systemConfiguration;
  }

  public void writeConfiguration(GLOBALCONFIGURATION$SystemConfiguration config) throws ErrorResponseException {
    assert this.isDbSet() : "No db set.";
    // try-with-resources closes the transaction on every path, and commit runs only after
    // writeSystemConfiguration has returned, so a failed write is never committed.
    try (DatabaseTransaction dbTransaction = store.beginTransaction()) {
      store.writeSystemConfiguration(config, dbTransaction);
      dbTransaction.commit();
    } catch (ErrorResponseException ex) {
      // As on the read path, redirect errors skip logging but are still rethrown.
      if (ex.getErrorType() != RPC$ErrorType.REDIRECT) {
        Logging.logMessage(
            Logging.LEVEL_ERROR, this, "Could not store configuration: %s", ex.toString());
      }
      throw ex;
    }
  }

}
