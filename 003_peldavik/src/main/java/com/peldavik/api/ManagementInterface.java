/*
 * Contract for the management layer that the JSON servlet uses: it exposes the RPC skeleton and
 * the management session, reports the registry address, cluster name and user directories,
 * authenticates users, and tests security settings against a user.
 */
package com.peldavik.api;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.MGMTAPI$SystemConfiguration;
import com.peldavik.proto.MGMTAPIServiceSkeleton;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.List;

/** This provides less obvious support on top of the Peldavik management service. */
public interface ManagementInterface {
  MGMTAPIServiceSkeleton getRpcImplementation();

  ManagementSession getImplementation();

  String getRegistryAddress();

  String getClusterName();

  List<UserDirectoryInfo> getUserDirectoryInfos();

  /**
   * @return the authenticated user
   */
  AuthenticatedUser authenticateUser(String username, String passwordHash,
      String location, RetryOptions$RetryBehavior retryBehavior)
      throws AccessDeniedException;

  boolean isUserManagementConfigured();

  TestConfigurationWithUserResponse testSecuritySettingsWithUser(
      MGMTAPI$SystemConfiguration sysConfig, String user, String passwordHash)
      throws AccessDeniedException;
}
