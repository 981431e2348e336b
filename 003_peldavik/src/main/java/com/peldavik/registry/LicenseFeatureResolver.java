/*
 * Produces the global constants sent to a service during setup. These are the cluster-configured
 * constant overrides plus one true or false constant per licensed feature, chosen by the policies
 * listed for the current license's feature set. getGlobalConstants first normalises the caller's
 * version and checks it, rejecting versions older than 2.0 or older than the cluster's configured
 * minimum. It then fills a name-sorted map in which feature results overwrite overrides of the
 * same name. applyLicenseConstants applies the license limits to the quota manager, runs the same
 * resolution for the local process and installs the result as override values in GlobalConstants.
 */
package com.peldavik.registry;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.instrumentation.Version;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRY$SetupServiceResponse$GlobalConstantValue;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$GlobalConstantOverride;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.LICENSE$LicenseDetails;
import com.peldavik.proto.LICENSE$LicenseFeatureSet;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.service.QuotaManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves global constant for a given license feature.
 */
public class LicenseFeatureResolver {
  /**
   * Used both for an empty or unparseable version string and as the cutoff below which versions
   * are refused.
   */
  private static final String DEFAULT_VERSION_STRING = "2.0";

  private static Version UNSUPPORTED_VERSION = Version.parse(DEFAULT_VERSION_STRING);

  /**
   * Source of the cluster configuration, read for the global constant overrides and the minimum
   * component version.
   */
  private final SystemConfigurationService clusterStore;
  private final LicenseChecker licenseProvider;

  /**
   * Only these three feature sets have entries; get returns null for any other, and
   * applyFeaturePolicies needs a map. Each feature maps to a list of policies tried in order, here
   * always a single fixed policy. The grandfathered set enables every listed feature except
   * FEDERATION, the free set disables all of them, and the cluster edition enables only
   * SERVICE_CERTIFICATES.
   */
  final static Map<LICENSE$LicenseFeatureSet, Map<FeatureConstants.FeatureIdentifier, List<FeaturePolicy>>>
      FEATURE_POLICIES = ImmutableMap.of(
      LICENSE$LicenseFeatureSet.GRANDFATHERED_ALL_FEATURES,
      new ImmutableMap.Builder<FeatureConstants.FeatureIdentifier, List<FeaturePolicy>>()
          .put(FeatureConstants.FeatureIdentifier.POLICY_ERASURE_CODING,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.POLICY_ENCRYPTION,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.ENCRYPTED_TLS,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.SERVICE_CERTIFICATES,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.FILE_SYSTEM_ACCESS_KEYS,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.COPY_WORKER,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.ASYNC_REPLICATION,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.FEDERATION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.SNAPSHOTS,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MULTI_TENANCY,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.WINDOWS_CLIENT,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MACOS_CLIENT,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.RDMA,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.QUERY_ENGINE,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .build(),

      LICENSE$LicenseFeatureSet.FREE_VERSION_2020,
      new ImmutableMap.Builder<FeatureConstants.FeatureIdentifier, List<FeaturePolicy>>()
          .put(FeatureConstants.FeatureIdentifier.POLICY_ERASURE_CODING,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.POLICY_ENCRYPTION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.ENCRYPTED_TLS,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.SERVICE_CERTIFICATES,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.FILE_SYSTEM_ACCESS_KEYS,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.COPY_WORKER,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.ASYNC_REPLICATION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.FEDERATION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.SNAPSHOTS,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MULTI_TENANCY,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.WINDOWS_CLIENT,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MACOS_CLIENT,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.RDMA,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.QUERY_ENGINE,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .build(),

      LICENSE$LicenseFeatureSet.CLUSTER_EDITION_2020,
      new ImmutableMap.Builder<FeatureConstants.FeatureIdentifier, List<FeaturePolicy>>()
          .put(FeatureConstants.FeatureIdentifier.POLICY_ERASURE_CODING,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.POLICY_ENCRYPTION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.ENCRYPTED_TLS,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.SERVICE_CERTIFICATES,
              ImmutableList.of(new EnabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.FILE_SYSTEM_ACCESS_KEYS,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.COPY_WORKER,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.ASYNC_REPLICATION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.FEDERATION,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.SNAPSHOTS,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MULTI_TENANCY,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.WINDOWS_CLIENT,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.MACOS_CLIENT,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.RDMA,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .put(FeatureConstants.FeatureIdentifier.QUERY_ENGINE,
              ImmutableList.of(new DisabledFeaturePolicy()))
          .build()
  );

  /**
   * Holds no state beyond the two collaborators; every result is computed fresh on each call.
   */
  public LicenseFeatureResolver(SystemConfigurationService clusterStore,
      LicenseChecker licenseProvider) {
    this.clusterStore = clusterStore;
    this.licenseProvider = licenseProvider;
  }

  public Collection<DIRREGISTRY$SetupServiceResponse$GlobalConstantValue>
      getGlobalConstants(String version, DIRTYPES$ServiceOrDeviceType serviceType
      )
      throws ErrorResponseException {
    // An empty version is treated as 2.0. So is one that Version.parse cannot read, which yields
    // null below.
    if (version.isEmpty()) {
      version = DEFAULT_VERSION_STRING;
    }
    Version serviceVersion = Version.parse(version);
    if (serviceVersion == null) {
      serviceVersion = Version.parse(DEFAULT_VERSION_STRING);
    }
    // Throws ACCESS_DENIED before any constants are built, so a rejected caller gets no partial
    // result.
    checkVersionSupported(serviceVersion);

    // treeMap sorts by keys
    TreeMap<String, DIRREGISTRY$SetupServiceResponse$GlobalConstantValue> result = Maps.newTreeMap();

    // Overrides go in first so that a feature constant with the same name, put afterwards,
    // replaces the configured override.
    addConfigOverrides(result);

    // The feature set is read on each call, so a license change takes effect on the next request.
    LICENSE$LicenseFeatureSet feature = licenseProvider.getLicenseDetails().getFeatureSet();

    applyFeaturePolicies(result, FEATURE_POLICIES.get(feature), serviceVersion);

    // Values come back in ascending name order as the TreeMap's values view.
    return result.values();
  }

  /**
   * If the override list repeats a name, the later entry wins.
   */
  private void addConfigOverrides(
      TreeMap<String, DIRREGISTRY$SetupServiceResponse$GlobalConstantValue> result) {
    for (GLOBALCONFIGURATION$GlobalConstantOverride globalOverride : clusterStore
        .getSystemConfiguration().getClusterConfiguration().getGlobalConstantOverrideList()) {
      DIRREGISTRY$SetupServiceResponse$GlobalConstantValue constant =
          DIRREGISTRY$SetupServiceResponse$GlobalConstantValue.newBuilder()
              .setName(globalOverride.getName()).setValue(globalOverride.getValue()).build();
      result.put(constant.getName(), constant);
    }
  }

  /**
   * Runs two checks: first the fixed 2.0 cutoff, then the cluster's minimum version. An empty or
   * unparseable minimum skips the second check.
   */
  private void checkVersionSupported(Version serviceVersion) throws ErrorResponseException {
    Version minimumVersion;
    if (serviceVersion.isOlderThan(UNSUPPORTED_VERSION)) {
      throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED,
              "Release version " + serviceVersion + " is no longer supported. Please update.");
    }

    String minimumVersionString = clusterStore.getSystemConfiguration().getClusterConfiguration()
        .getMinimumComponentVersion();
    if (!minimumVersionString.isEmpty()) {
      minimumVersion = Version.parse(minimumVersionString);
      if (minimumVersion != null && serviceVersion.isOlderThan(minimumVersion)) {
        throw new ErrorResponseException(
            RPC$ErrorType.ACCESS_DENIED, "Release version " + serviceVersion + " has been "
                + "deprecated by system administration. Please update.");
      }
    }
  }

  /**
   * For each feature, the first policy that returns non-null decides. Its answer becomes a
   * constant named by FeatureConstants.getGlobalConstantName, with value true or false.
   */
  private void applyFeaturePolicies(
      Map<String, DIRREGISTRY$SetupServiceResponse$GlobalConstantValue> result,
      Map<FeatureConstants.FeatureIdentifier, List<FeaturePolicy>> policies, Version serviceVersion) {
    for (Map.Entry<FeatureConstants.FeatureIdentifier, List<FeaturePolicy>> policyEntry : policies
        .entrySet()) {
      // Both start false, so a feature that no policy decides writes no constant at all rather
      // than a false one.
      boolean enabled = false;
      boolean policyApplied = false;

      for (FeaturePolicy subPolicy : policyEntry.getValue()) {
        Boolean result1 = subPolicy.evaluate(policyEntry.getKey(), serviceVersion);

        if (result1 != null) {
          policyApplied = true;
          enabled = result1.booleanValue();
          break;
        }
      }
      // When every policy returns null, this reports it only with assertions enabled; otherwise
      // nothing is written, and any configured override of that name stays in place.
      assert (policyApplied) : "Feature policies for " + policyEntry.getKey()
          + " did not reach a conclusion";

      // Example: a list holding only a VersionFeaturePolicy, with a service version not older than
      // its removal version, yields null, so neither branch runs.
      if (enabled) {
        DIRREGISTRY$SetupServiceResponse$GlobalConstantValue constant =
            DIRREGISTRY$SetupServiceResponse$GlobalConstantValue
                .newBuilder()
                .setName(FeatureConstants.getGlobalConstantName(policyEntry.getKey()))
                .setValue("true")
                .build();
        result.put(constant.getName(), constant);
      } else if (policyApplied) {
        DIRREGISTRY$SetupServiceResponse$GlobalConstantValue constant =
            DIRREGISTRY$SetupServiceResponse$GlobalConstantValue
                .newBuilder()
                .setName(FeatureConstants.getGlobalConstantName(policyEntry.getKey()))
                .setValue("false")
                .build();
        result.put(constant.getName(), constant);
      }
    }
  }

  /**
   * Applies the license limits and installs the resolved global constants as local overrides.
   */
  public synchronized LICENSE$LicenseDetails applyLicenseConstants(QuotaManager quotaManager) {
    // Synchronized so that concurrent calls do not interleave applying limits and installing
    // overrides. Quota limits are applied from these details before the constants are resolved,
    // and getGlobalConstants reads the license details again for the feature set.
    LICENSE$LicenseDetails details = licenseProvider.getLicenseDetails();

    quotaManager.applyLicenseLimits(details);
    try {
      // Resolves with a fixed version string and the directory service type instead of values
      // supplied by a caller.
      Collection<DIRREGISTRY$SetupServiceResponse$GlobalConstantValue> globalConstants = getGlobalConstants(
          "3.25 (4fbbd59204)",
          DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);

      // Name-to-value copy of the resolved constants, in the form setOverrideValues takes.
      TreeMap<String, String> overrideValues = new TreeMap<>();
      for (DIRREGISTRY$SetupServiceResponse$GlobalConstantValue constant : globalConstants) {
        overrideValues.put(constant.getName(), constant.getValue());
      }

      // Installed only when resolution succeeded; after an ErrorResponseException the previous
      // override values stay.
      GlobalConstants.getInstance().setOverrideValues(overrideValues);
    } catch (ErrorResponseException e) {
      // FIXME log error
    }
    // Returned even when resolving the constants failed, by which point the quota limits have
    // already been applied.
    return details;
  }
}
