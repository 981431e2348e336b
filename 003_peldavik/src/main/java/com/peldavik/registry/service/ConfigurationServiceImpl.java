/*
 * Serves the configuration RPCs by sending each typed get or set request to the handler registered
 * for that configuration type, and answers license, cluster-name, user-directory, policy-engine
 * and terms-and-conditions calls from the injected stores. Each method first resolves who is
 * calling: authenticated users get an access context, which some methods check for a permission,
 * while several methods admit other callers only through ServiceAccessControl.allowOnlyServices.
 * Results go back through RpcCall.sendResponse rather than as return values. Setting configuration
 * is synchronized on this instance, but reads are not. License-key calls parse the key and
 * translate its status into the wire result.
 */
package com.peldavik.registry.service;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.license.LicenseStatus;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.CONFIGURATION$AcceptTermsAndConditionsRequest;
import com.peldavik.proto.CONFIGURATION$AcceptTermsAndConditionsResponse;
import com.peldavik.proto.CONFIGURATION$GetClusterNameRequest;
import com.peldavik.proto.CONFIGURATION$GetClusterNameResponse;
import com.peldavik.proto.CONFIGURATION$GetClusterNameResponse$Builder;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse$Builder;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsRequest;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsResponse;
import com.peldavik.proto.CONFIGURATION$GetPolicyEngineEnabledRequest;
import com.peldavik.proto.CONFIGURATION$GetPolicyEngineEnabledResponse;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosRequest;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosResponse;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosResponse$Builder;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosResponse$UserDirectoryInfo;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION$LicenseVerificationResult;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyRequest;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyResponse;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyResponse$Builder;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseRequest;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseResponse;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseResponse$Builder;
import com.peldavik.proto.CONFIGURATIONServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$TermsAndConditionsMetadata;
import com.peldavik.proto.GLOBALCONFIGURATION$TermsAndConditionsMetadata$Builder;
import com.peldavik.proto.LICENSE$LicenseDetails;
import com.peldavik.proto.USERDATAMODEL$UserSource$DirectoryType;
import com.peldavik.registry.LicenseChecker;
import com.peldavik.registry.LicenseFeatureResolver;
import com.peldavik.registry.config.SystemConfigurationValidator;
import com.peldavik.registry.config2.AlertRuleHandler;
import com.peldavik.registry.config2.ConfigHandler;
import com.peldavik.registry.config2.ExportGroupHandler;
import com.peldavik.registry.config2.FailureDomainHandler;
import com.peldavik.registry.config2.QuotaPoolHandler;
import com.peldavik.registry.config2.SystemConfigHandler;
import com.peldavik.registry.config2.TenantDomainHandler;
import com.peldavik.registry.config2.UserHandler;
import com.peldavik.registry.config2.VirtualIpHandler;
import com.peldavik.registry.database.TableDatabase;
import com.peldavik.registry.database.dao.ClusterConfig;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.RuleDao;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.streaming.SystemConfigStream;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/** Handles load and store requests of global system configurations. */
public class ConfigurationServiceImpl
    extends CONFIGURATIONServiceSkeleton {

  /**
   * Both public constants hold the same string "ALL", so a comparison against either one matches
   * the other.
   */
  public static final String ALL_KEYS = "ALL";
  public static final String ALL_DOMAINS = "ALL";

  /**
   * Not used on its own here; it is only handed to the license feature resolver and the license
   * warning builder.
   */
  private final QuotaManager licenseKeyContext;
  /**
   * Shared by two paths: the SYSTEM_CONFIGURATION handler gets it in the constructor, and the
   * policy-engine, cluster-name and directory reads query it directly.
   */
  private final ConfigTableSource globalConfigurationDao;
  private final SystemConfigStream configurationStreamer;
  private final AuditLogService auditTrail;
  private final LicenseChecker licenseManager;
  private final LicenseFeatureResolver licenseDetailsProvider;
  /**
   * Used by every method except streamSystemConfiguration to tell authenticated users from other
   * callers and to build their access context.
   */
  private final RpcAccessControl requestContextFactory;
  private final ClusterConfig
      termsAndConditionsDao;
  /**
   * Filled once in the constructor with exactly eight entries and not changed afterwards. Because
   * it is an EnumMap, its iteration order is the enum's declaration order, which sets the order in
   * which getGlobalConfiguration fills a response when no type is requested.
   */
  private final Map<CONFIGURATION$GlobalConfigurationType, ConfigHandler>
      configurationHandlers;

  /**
   * tableDatabase is not kept as a field; it is only used to look up the failure-domain, export
   * and virtual-IP tables for their handlers.
   */
  public ConfigurationServiceImpl(
      TableDatabase tableDatabase,
      TenantManager tenantManager,
      VolumeStore volumeStore,
      QuotaManager licenseKeyContext,
      QuotaPoolDao quotaPoolDao,
      ConfigTableSource globalConfigurationDao,
      SystemConfigStream configurationStreamer,
      RuleDao ruleDao,
      UserConfigurationDao userConfigurationDao,
      AuditLogService auditTrail,
      LicenseChecker licenseChecker,
      LicenseFeatureResolver licenseDetailsProvider,
      ClusterConfig termsAndConditionsDao,
      RpcAccessControl requestContextFactory) {
    this.licenseKeyContext = licenseKeyContext;
    this.globalConfigurationDao = globalConfigurationDao;
    this.configurationStreamer = configurationStreamer;
    this.auditTrail = auditTrail;
    this.licenseManager = licenseChecker;
    this.licenseDetailsProvider = licenseDetailsProvider;
    this.termsAndConditionsDao = termsAndConditionsDao;
    this.requestContextFactory = requestContextFactory;
    configurationHandlers =
        new EnumMap<>(CONFIGURATION$GlobalConfigurationType.class);
    // Handlers built with auditTrail are system configuration, failure domains, quota pools and
    // alert rules; the user, tenant-domain, export and virtual-IP handlers are built without it.
    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION,
        new SystemConfigHandler(globalConfigurationDao, auditTrail));
    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.USER,
        new UserHandler(userConfigurationDao));
    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.FAILURE_DOMAINS,
        new FailureDomainHandler(
            tableDatabase.getTable(
                DIRDATAMODEL$TableHandle.FAILURE_DOMAINS),
            auditTrail));
    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.QUOTA_POOL,
        new QuotaPoolHandler(quotaPoolDao, volumeStore, auditTrail));
    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.RULE_CONFIGURATION,
        new AlertRuleHandler(ruleDao, auditTrail));
    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.TENANT_DOMAIN,
        new TenantDomainHandler(tenantManager));

    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.EXPORTS,
        new ExportGroupHandler(
            tableDatabase.getTable(DIRDATAMODEL$TableHandle.EXPORTS)));

    configurationHandlers.put(
        CONFIGURATION$GlobalConfigurationType.VIRTUAL_IP,
        new VirtualIpHandler(
            tableDatabase.getTable(
                DIRDATAMODEL$TableHandle.VIRTUAL_IP_CONFIGURATION)));
  }

  /**
   * synchronized makes concurrent set calls on this instance run one at a time, while
   * getGlobalConfiguration can run alongside them.
   */
  @Override
  public synchronized void setGlobalConfiguration(
      CONFIGURATION$SetGlobalConfigurationRequest req, RpcCall c)
      throws ErrorResponseException {
    // The caller must resolve to an access context; unlike the read path, this method has no
    // service-only branch.
    AccessContext context = requestContextFactory.resolveAccessContext(c);
    // Every case below has a registered handler, so handler is non-null whenever a case runs; a
    // type with no case ends in the default branch.
    ConfigHandler handler =
        configurationHandlers.get(req.getConfiguration());
    // The first three types pass a null key, so any key in the request is ignored for them, while
    // the other five pass req.getKey(). In every case an unset payload field is passed on as null
    // instead of an empty default message.
    switch (req.getConfiguration()) {
      case SYSTEM_CONFIGURATION:
        handler.set(
            context,
            null,
            req.hasSystemConfiguration() ? req.getSystemConfiguration() : null);
        break;
      case FAILURE_DOMAINS:
        handler.set(
            context,
            null,
            req.hasFailureDomains() ? req.getFailureDomains() : null);
        break;
      case TENANT_DOMAIN:
        handler.set(
            context,
            null,
            req.hasTenantDomain() ? req.getTenantDomain() : null);
        break;
      case USER:
        handler.set(
            context,
            req.getKey(),
            req.hasUserConfiguration() ? req.getUserConfiguration() : null);
        break;
      case QUOTA_POOL:
        handler.set(
            context,
            req.getKey(),
            req.hasQuotaPool() ? req.getQuotaPool() : null);
        break;
      case RULE_CONFIGURATION:
        handler.set(
            context,
            req.getKey(),
            req.hasRuleDescriptor() ? req.getRuleDescriptor() : null);
        break;
      case EXPORTS:
        handler.set(
            context,
            req.getKey(),
            req.hasExports() ? req.getExports() : null);
        break;
      case VIRTUAL_IP:
        handler.set(
            context,
            req.getKey(),
            req.hasVirtualIps() ? req.getVirtualIps() : null);
        break;
      // An unknown type is rejected with an invalid-argument error before any response has been
      // sent.
      default:
        throw new ErrorResponseException(
            RpcChecks.invalidArgument("Unknown configuration type: " + req.getConfiguration()));
    }
    // Reached only when the handler returns normally; an exception from handler.set leaves this
    // method before any response is sent.
    c.sendResponse(
        CONFIGURATION$SetGlobalConfigurationResponse
            .getDefaultInstance(),
        null);
  }

  @Override
  public void getGlobalConfiguration(
      CONFIGURATION$GetGlobalConfigurationRequest req, RpcCall c)
      throws ErrorResponseException {
    // Stays null for service callers, and that null is passed on to the handlers as their access
    // context.
    AccessContext accessContext = null;
    if (requestContextFactory.isAuthenticatedUser(c)) {
      accessContext = requestContextFactory.resolveAccessContext(c);
      // These asserts only run when assertions are enabled; they just restate which branch was
      // taken.
      assert accessContext != null;
    } else {
      ServiceAccessControl.allowOnlyServices(c);
      assert accessContext == null;
    }
    CONFIGURATION$GetGlobalConfigurationResponse$Builder
        responseBuilder =
        CONFIGURATION$GetGlobalConfigurationResponse
            .newBuilder();
    // A single requested type uses the request's key. Without a type, every registered type is
    // added with a null key, so a response for all types also holds all entries of each type.
    if (req.hasConfiguration()) {
      addConfigurationToResponse(
          req.getConfiguration(),
          accessContext,
          req.getKey(),
          responseBuilder);
    } else {
      // reply with all configuration options
      for (CONFIGURATION$GlobalConfigurationType config : configurationHandlers.keySet()) {
        // null for requests of all configuration options of a member
        addConfigurationToResponse(config, accessContext, null, responseBuilder);
      }
    }
    c.sendResponse(responseBuilder.build(), null);
  }

  /**
   * The raw collections returned by ConfigHandler.get are passed straight to the typed addAll
   * builder methods, which is why the unchecked warning is suppressed.
   */
  @SuppressWarnings("unchecked")
  private void addConfigurationToResponse(
      CONFIGURATION$GlobalConfigurationType type,
      AccessContext accessContext,
      String key,
      CONFIGURATION$GetGlobalConfigurationResponse$Builder
          builder)
      throws ErrorResponseException {
    ConfigHandler handler = configurationHandlers.get(type);
    switch (type) {
      // Ignores the key and takes the first element of the handler's result, so the handler must
      // return at least one element; an empty collection makes next() throw
      // NoSuchElementException.
      case SYSTEM_CONFIGURATION:
        builder.setSystemConfiguration(
            ((GLOBALCONFIGURATION$SystemConfiguration)
                    (handler.get(accessContext, null).iterator().next())));
        break;
      // Only the first element is used. An empty result leaves the field unset instead of failing,
      // which is where this case differs from SYSTEM_CONFIGURATION.
      case FAILURE_DOMAINS:
        Collection failureDomains = handler.get(accessContext, key);
        if (!failureDomains.isEmpty()) {
          builder.setFailureDomains(
              ((GLOBALCONFIGURATION$FailureDomainConfiguration)
                  (failureDomains.iterator().next())));
        }
        break;
      // The remaining types are repeated fields, so every element the handler returns is appended;
      // an empty result adds nothing.
      case TENANT_DOMAIN:
        builder.addAllTenantDomain(handler.get(accessContext, key));
        break;
      case USER:
        builder.addAllUserConfiguration(handler.get(accessContext, key));
        break;
      case QUOTA_POOL:
        builder.addAllQuotaPool(handler.get(accessContext, key));
        break;
      case RULE_CONFIGURATION:
        builder.addAllRuleDescriptor(handler.get(accessContext, key));
        break;
      case EXPORTS:
        builder.addAllExports(handler.get(accessContext, key));
        break;
      case VIRTUAL_IP:
        builder.addAllVirtualIps(handler.get(accessContext, key));
        break;
      default:
        throw new ErrorResponseException(
            RpcChecks.invalidArgument("Unknown configuration type: " + type));
    }
  }

  @Override
  public void verifyLicense(
      CONFIGURATION$VerifyLicenseRequest req, RpcCall c) {
    // Only parses and reports on the key; nothing is stored and nothing is audited.
    requestContextFactory.resolveAccessContext(c).checkPermission(
        Permission.LICENSE_KEY_VERIFY);
    // A null status stands for a key that could not be parsed at all and is reported as INVALID;
    // any other status goes through toVerificationResult.
    LicenseStatus status = SystemConfigurationValidator.parseLicenseKey(req.getKey());
    CONFIGURATION$VerifyLicenseResponse$Builder builder =
        CONFIGURATION$VerifyLicenseResponse.newBuilder();
    if (status == null) {
      builder.setVerificationResult(CONFIGURATION$LicenseVerificationResult.INVALID);
    } else {
      builder.setVerificationResult(toVerificationResult(status));
    }
    c.sendResponse(builder.build(), null);
  }

  @Override
  public void setLicenseKey(
      CONFIGURATION$SetLicenseKeyRequest req, RpcCall c) {
    AccessContext context = requestContextFactory.resolveAccessContext(c);
    context.checkPermission(
        Permission.LICENSE_KEY_SET);
    // Builds the same verification result as verifyLicense; the reported result depends only on
    // parsing and not on whether the key is stored afterwards.
    LicenseStatus status = SystemConfigurationValidator.parseLicenseKey(req.getKey());
    CONFIGURATION$SetLicenseKeyResponse$Builder builder =
        CONFIGURATION$SetLicenseKeyResponse.newBuilder();
    if (status == null) {
      builder.setVerificationResult(CONFIGURATION$LicenseVerificationResult.INVALID);
    } else {
      builder.setVerificationResult(toVerificationResult(status));
    }

    // Short-circuit evaluation means updateLicenseKey is called only for an OK key. The license
    // details are recomputed and the audit entry written only when it returns true; its return
    // value does not change the response.
    if (status == LicenseStatus.OK && licenseManager.updateLicenseKey(req.getKey())) {
      LICENSE$LicenseDetails lic = licenseDetailsProvider.applyLicenseConstants(licenseKeyContext);
      auditTrail.record(context, "Updated license key. " + LicenseChecker.describeLicense(lic),
          DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION, "licensekey", null);
    }
    c.sendResponse(builder.build(), null);
  }

  @Override
  public void getLicenseDetails(
      CONFIGURATION$GetLicenseDetailsRequest req, RpcCall c)
      throws ErrorResponseException {
    requestContextFactory.resolveAccessContext(c).checkPermission(
        Permission.LICENSE_KEY_GET);
    // The response takes every field from the current license details except the warning text,
    // which is built from the quota manager together with those details.
    LICENSE$LicenseDetails lic = licenseManager.getLicenseDetails();
    String msg = LicenseChecker.buildLicenseWarnings(licenseKeyContext, lic);
    c.sendResponse(
        CONFIGURATION$GetLicenseDetailsResponse.newBuilder()
            .setCustomerName(lic.getCustomerName())
            .setExpiryDateTimestampS(lic.getExpiryDateTimestampS())
            .setLicenseInfoMessage(lic.getLicenseInfoMessage())
            .setLicenseWarningMessage(msg)
            .setLimitedToTotalAllocatedBytes(lic.getLimitedToTotalAllocatedBytes())
            .setLimitedToTotalDeviceCapacityBytes(
                lic.getLimitedToTotalDeviceCapacityBytes())
            .setLimitedToHddAllocatedBytes(lic.getLimitedToHddAllocatedBytes())
            .setLimitedToHddDeviceCapacityBytes(lic.getLimitedToHddDeviceCapacityBytes())
            .setLimitedToSsdAllocatedBytes(lic.getLimitedToSsdAllocatedBytes())
            .setLimitedToSsdDeviceCapacityBytes(lic.getLimitedToSsdDeviceCapacityBytes())
            .setLicenseKeyId(lic.getKeyId())
            .setFeatureSet(lic.getFeatureSet().toString())
            .build(),
        null);
  }

  @Override
  public void streamSystemConfiguration(
      final CONFIGURATION$StreamSystemConfigurationRequest req,
      RpcCall c) {
    // Sends no response here; the call is passed to the streamer under the request's stream id,
    // and any data sent afterwards comes through that subscription.
    ServiceAccessControl.allowOnlyServices(c);
    configurationStreamer.subscribe(req.getStreamId(), c);
  }

  @Override
  public void getPolicyEngineEnabled(
      CONFIGURATION$GetPolicyEngineEnabledRequest req,
      RpcCall c) {
    requestContextFactory.resolveAccessContext(c).checkPermission(
        Permission.CONFIGURATION_GET_POLICY_ENGINE_ENABLED);
    c.sendResponse(
        CONFIGURATION$GetPolicyEngineEnabledResponse.newBuilder()
            .setEnabled(globalConfigurationDao.getPolicyEngineEnabled())
            .build(),
        null);
  }

  @Override
  public void getClusterName(CONFIGURATION$GetClusterNameRequest req,
      RpcCall c) {
    // Authenticated users need CONFIGURATION_GET_CLUSTER_NAME; any other caller must pass the
    // service-only check.
    if (requestContextFactory.isAuthenticatedUser(c)) {
      requestContextFactory.resolveAccessContext(c).checkPermission(
          Permission.CONFIGURATION_GET_CLUSTER_NAME);
    } else {
      ServiceAccessControl.allowOnlyServices(c);
    }
    GLOBALCONFIGURATION$SystemConfiguration systemConfiguration =
        globalConfigurationDao.getSystemConfiguration();
    CONFIGURATION$GetClusterNameResponse$Builder builder =
        CONFIGURATION$GetClusterNameResponse.newBuilder();
    // The name is set only when both the cluster configuration and its name field are present;
    // otherwise the response keeps the builder's default name. The raw bytes are copied without
    // decoding them as text.
    if (systemConfiguration.hasClusterConfiguration()
        && systemConfiguration.getClusterConfiguration().hasClusterName()) {
      builder.setNameBytes(
          systemConfiguration.getClusterConfiguration().getClusterNameBytes());
    }
    c.sendResponse(builder.build(), null);
  }

  @Override
  public void getUserDirectoryInfos(
      CONFIGURATION$GetUserDirectoryInfosRequest req,
      RpcCall c) {
    // Same access split as getClusterName, with a different permission.
    if (requestContextFactory.isAuthenticatedUser(c)) {
      requestContextFactory.resolveAccessContext(c).checkPermission(
          Permission.CONFIGURATION_GET_USER_DIRECTORY_INFOS);
    } else {
      ServiceAccessControl.allowOnlyServices(c);
    }
    GLOBALCONFIGURATION$SystemConfiguration systemConfiguration =
        globalConfigurationDao.getSystemConfiguration();
    CONFIGURATION$GetUserDirectoryInfosResponse$Builder builder =
        CONFIGURATION$GetUserDirectoryInfosResponse.newBuilder();
    // Entries come in a fixed order: at most one Keystone entry, then each LDAP server in list
    // order, then each OpenID Connect provider in list order. For example, Keystone plus two LDAP
    // servers and one OIDC provider give four entries, with Keystone first.
    if (systemConfiguration.hasKeystone()) {
      builder.addInfo(
          CONFIGURATION$GetUserDirectoryInfosResponse$UserDirectoryInfo
              .newBuilder()
              .setType(
                  USERDATAMODEL$UserSource$DirectoryType.KEYSTONE)
              .setName("KEYSTONE")
              .setId("KEYSTONE")
              .setDisabled(
                  systemConfiguration.getKeystone().getDisabled())
              .build());
    }
    for (GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig ldap :
        systemConfiguration.getLdapList()) {
      builder.addInfo(
          CONFIGURATION$GetUserDirectoryInfosResponse$UserDirectoryInfo
              .newBuilder()
              .setType(
                  USERDATAMODEL$UserSource$DirectoryType.LDAP)
              .setNameBytes(ldap.getNameBytes())
              .setIdBytes(ldap.getIdBytes())
              .setDisabled(ldap.getDisabled())
              .build());
    }
    for (GLOBALCONFIGURATION$SystemConfiguration$OpenIdConnectConfig oidc :
        systemConfiguration.getOidcList()) {
      builder.addInfo(
          CONFIGURATION$GetUserDirectoryInfosResponse$UserDirectoryInfo
              .newBuilder()
              .setType(
                  USERDATAMODEL$UserSource$DirectoryType.OIDC)
              .setNameBytes(oidc.getNameBytes())
              .setIdBytes(oidc.getIdBytes())
              .setDisabled(oidc.getDisabled())
              .build());
    }
    c.sendResponse(builder.build(), null);
  }

  @Override
  public void acceptTermsAndConditions(
      CONFIGURATION$AcceptTermsAndConditionsRequest req, RpcCall c)
      throws ErrorResponseException {
    // The accepting IP and the terms version are copied from the request as the client sent them,
    // not taken from the connection.
    requestContextFactory.resolveAccessContext(c).checkPermission(
        Permission.LICENSE_ACCEPT_TERMS_AND_CONDITIONS);
    GLOBALCONFIGURATION$TermsAndConditionsMetadata$Builder
        termsAndConditions =
        GLOBALCONFIGURATION$TermsAndConditionsMetadata
            .newBuilder();
    termsAndConditions.setAcceptedFromIpBytes(req.getAcceptedFromIpBytes());
    termsAndConditions.setVersionOfTermsAndConditionsBytes(
        req.getVersionOfTermsAndConditionsBytes());
    // The accepting user is recorded only when the call carries delegation credentials; without
    // them that field stays unset.
    if (c.getDelegationCredentials() != null) {
      termsAndConditions.setAcceptedByUserBytes(
          c.getDelegationCredentials().getUsernameBytes());
    }
    // Integer division truncates milliseconds to whole seconds, so 12345678999 ms becomes 12345678
    // s.
    termsAndConditions.setAcceptTimestampS(TimeSync.getMillis() / 1000);
    termsAndConditionsDao.setTermsAndConditions(termsAndConditions.build());
    c.sendResponse(
        CONFIGURATION$AcceptTermsAndConditionsResponse
            .getDefaultInstance(),
        null);
  }

  /**
   * OK, EXPIRED and SUPERSEDED map one-to-one; all five decoding, signature and product-match
   * failures become the single INVALID result. Any other status throws IllegalArgumentException,
   * which is unchecked and leaves verifyLicense or setLicenseKey before any response is sent.
   */
  private static CONFIGURATION$LicenseVerificationResult toVerificationResult(
      LicenseStatus status) {
    switch (status) {
      case OK:
        return CONFIGURATION$LicenseVerificationResult.OK;
      case EXPIRED:
        return CONFIGURATION$LicenseVerificationResult.EXPIRED;
      case SUPERSEDED:
        return CONFIGURATION$LicenseVerificationResult.SUPERSEDED;
      case DECODING_FAILED:
      case INVALID_SIGNATURE:
      case UNSIGNED:
      case WRONG_PRODUCT:
      case WRONG_PRODUCT_VERSION:
        return CONFIGURATION$LicenseVerificationResult.INVALID;
      default:
        throw new IllegalArgumentException("Unknown license verification result: "
            + status);
    }
  }

}
