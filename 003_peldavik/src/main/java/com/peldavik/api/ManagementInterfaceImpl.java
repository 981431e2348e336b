/*
 * Implements ManagementInterface with clients built by a RegistryClientFactory over the given
 * ChannelFactory. The constructor creates the user-management and configuration clients with
 * INTERACTIVE retry, builds the dump helpers and ManagementSessionImpl from them, and wraps the
 * session in MgmtApiServiceImpl as the RPC skeleton. Cluster name and directory queries use the
 * shared configuration client, while authentication, the configuration check and security testing
 * each create a new user-management client. Authentication builds a request from the username,
 * optionally split as "directory/user", and turns the response into an AuthenticatedUser that
 * carries RPC credentials.
 */
package com.peldavik.api;

import com.peldavik.api.supportdump.DumpFiles;
import com.peldavik.api.supportdump.ServiceDumpManager;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosRequest;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosResponse;
import com.peldavik.proto.CONFIGURATION$GetClusterNameRequest;
import com.peldavik.proto.CONFIGURATION$GetUserDirectoryInfosResponse$UserDirectoryInfo;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$SystemConfiguration;
import com.peldavik.proto.MGMTAPI$UserRole;
import com.peldavik.proto.MGMTAPI$UserSource$DirectoryType;
import com.peldavik.proto.MGMTAPIServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.RPC$UserCredentials$Builder;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMT$GetisUserManagementConfiguredRequest;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$AuthenticateRequest$Builder;
import com.peldavik.proto.USERMGMT$AuthenticateResponse;
import com.peldavik.proto.USERMGMT$TestConfigurationWithUserRequest;
import com.peldavik.proto.USERMGMT$TestConfigurationWithUserResponse;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;

import java.util.ArrayList;
import java.util.List;

public class ManagementInterfaceImpl implements ManagementInterface {
  /**
   * Retry behavior for the clients created once in the constructor; the per-call methods choose
   * their own.
   */
  private static final RetryOptions$RetryBehavior defaultRetryBehavior = RetryOptions$RetryBehavior.INTERACTIVE;

  static final String AT_SIGN = "@";
  private final ChannelFactory channelFactory;

  private final String registryAddress;

  private final DumpFiles userService;
  private final ServiceDumpManager userQueries;
  private final RegistryClientFactory serviceClientFactory;

  private final USERMGMTServiceClient userMgmtClient;
  private final CONFIGURATIONServiceClient configurationClient;

  private final MGMTAPIServiceSkeleton rpcImplementation;

  private final ManagementSessionImpl managementSession;

  /**
   * The order of steps matters: the factory is built before the clients, the clients before
   * DumpFiles and ServiceDumpManager, those before the session, and the session before the RPC
   * skeleton that wraps it.
   */
  public ManagementInterfaceImpl(RpcClient client,
      ChannelFactory channelFactory, String registryAddress) {

    this.channelFactory = channelFactory;
    this.registryAddress = registryAddress;
    this.serviceClientFactory = new RegistryClientFactory(channelFactory);
    this.userMgmtClient = serviceClientFactory.newUserMgmtClient(defaultRetryBehavior);
    this.configurationClient = serviceClientFactory.newConfigurationClient(defaultRetryBehavior);
    this.userService = new DumpFiles(userMgmtClient);
    this.userQueries = new ServiceDumpManager(userMgmtClient);
    this.managementSession = new ManagementSessionImpl(client, channelFactory, userService,
        userQueries);
    this.rpcImplementation = new MgmtApiServiceImpl(managementSession);
  }

  @Override
  public MGMTAPIServiceSkeleton getRpcImplementation() {
    return rpcImplementation;
  }

  @Override
  public ManagementSession getImplementation() {
    return managementSession;
  }

  @Override
  public String getRegistryAddress() {
    return registryAddress;
  }

  @Override
  public String getClusterName() {
    // Sends an empty default request and returns only the name field of the response.
    return configurationClient.getClusterName(CONFIGURATION$GetClusterNameRequest.getDefaultInstance()).getName();
  }

  /**
   * Copies each directory entry into a UserDirectoryInfo, setting only the fields present in the
   * proto, so unset fields keep the builder defaults. The type is mapped by enum number, and a
   * number with no MGMTAPI counterpart gives forNumber's null. Order is kept, and an empty
   * response gives an empty list.
   */
  @Override
  public List<UserDirectoryInfo> getUserDirectoryInfos() {
    CONFIGURATION$GetUserDirectoryInfosResponse response = configurationClient.getUserDirectoryInfos(
        CONFIGURATION$GetUserDirectoryInfosRequest.getDefaultInstance());
    List<UserDirectoryInfo> infoList = new ArrayList<>();
    for (CONFIGURATION$GetUserDirectoryInfosResponse$UserDirectoryInfo info : response.getInfoList()) {
      UserDirectoryInfo.Builder builder = new UserDirectoryInfo.Builder();
      if (info.hasId()) {
        builder.setId(info.getId());
      }
      if (info.hasName()) {
        builder.setName(info.getName());
      }
      if (info.hasType()) {
        builder.setType(MGMTAPI$UserSource$DirectoryType.forNumber(info.getType().getNumber()));
      }
      if (info.hasDisabled()) {
        builder.setDisabled(info.getDisabled());
      }
      infoList.add(builder.build());
    }
    return infoList;
  }

  @Override
  public AuthenticatedUser authenticateUser(String username,
      String passwordHash, String location, RetryOptions$RetryBehavior retryBehavior)
      throws AccessDeniedException {

    // A new client is created per call so the caller's retry behavior applies instead of the
    // shared client's INTERACTIVE one.
    USERMGMTServiceClient mgmtClient = new RegistryClientFactory(channelFactory)
        .newUserMgmtClient(retryBehavior);

    USERMGMT$AuthenticateRequest request = buildAuthenticateRequest(username, passwordHash, location);
    USERMGMT$AuthenticateResponse response = mgmtClient.authenticate(request);

    // The request is passed along so that its auth id can stand in for an empty resolved user id.
    return toAuthenticatedUser(request, response);
  }

  @Override
  public boolean isUserManagementConfigured() {
    return new RegistryClientFactory(channelFactory)
        .newUserMgmtClient(RetryOptions$RetryBehavior.INTERACTIVE)
        .isUserManagementConfigured(USERMGMT$GetisUserManagementConfiguredRequest.getDefaultInstance())
        .getConfigured();
  }

  @Override
  public TestConfigurationWithUserResponse testSecuritySettingsWithUser(
      MGMTAPI$SystemConfiguration sysConfig, String user, String passwordHash)
      throws AccessDeniedException {
    USERMGMT$TestConfigurationWithUserResponse response = new RegistryClientFactory(channelFactory)
        .newUserMgmtClient(RetryOptions$RetryBehavior.INTERACTIVE)
        .testConfigurationWithUser(USERMGMT$TestConfigurationWithUserRequest.newBuilder()
            .setAuthenticateRequest(buildAuthenticateRequest(user, passwordHash, null))
            .setSysConfig(ProtoConverter.systemConfigurationFromApi(sysConfig))
            .build());
    // A missing user becomes an empty string and a missing role becomes null; the second
    // constructor argument is always empty.
    return new TestConfigurationWithUserResponse(response.hasUser() ? response.getUser() : "", "",
        response.hasUserRole() ? ProtoConverter.convertUserRoleToApi(response.getUserRole()) : null);
  }

  /**
   * The full username always goes into the user field. With exactly one slash, "corp/alice" gives
   * directory qualifier "corp" and auth id "alice", while "/alice" gives an empty qualifier.
   * "a/b/c" splits into three parts and "alice/" into one, because split drops trailing empty
   * strings, so both are rejected. A null passwordHash or location leaves that field unset.
   */
  private static USERMGMT$AuthenticateRequest buildAuthenticateRequest(
      String username, String passwordHash, String location)
      throws AccessDeniedException {
    USERMGMT$AuthenticateRequest$Builder request
        = USERMGMT$AuthenticateRequest.newBuilder();
    request.setUser(username);
    if (username.contains("/")) {
      String[] directoryAndUsername = username.split("/");
      if (directoryAndUsername.length != 2) {
        throw new AccessDeniedException("Username or password invalid");
      }
      request.setDirectoryQualifier(directoryAndUsername[0])
          .setAuthId(directoryAndUsername[1]);
    } else {
      request.setAuthId(username);
    }
    if (passwordHash != null) {
      request.setAuthSecret(passwordHash);
    }
    if (location != null) {
      request.setAuthDetails(location);
    }
    return request.build();
  }

  /**
   * The role is converted only when the response has one. The user id prefers the resolved id from
   * the response and otherwise falls back to the request's auth id, so "corp/alice" with an empty
   * resolved id becomes "alice". The current user database is converted only when present.
   */
  private static AuthenticatedUser toAuthenticatedUser(USERMGMT$AuthenticateRequest request,
      USERMGMT$AuthenticateResponse response) {
    MGMTAPI$UserRole userRole = null;
    if (response.hasUserRole()) {
      userRole = ProtoConverter.convertUserRoleToApi(response.getUserRole());
    }
    String userId = response.getResolvedUserId().isEmpty()
        ? request.getAuthId()
        : response.getResolvedUserId();
    RPC$UserCredentials$Builder credentials = RPC$UserCredentials.newBuilder()
        .setUsername(userId);
    if (userRole != null) {
      // The role is stored by its enum constant name, for example "SUPER_USER".
      credentials.setRole(userRole.name());
    }
    return new AuthenticatedUser(userId, "", credentials.build(), userRole,
        response.hasCurrentUserDatabase()
            ? ProtoConverter.convertUserDatabaseToApi(response.getCurrentUserDatabase())
            : null);
  }
}
