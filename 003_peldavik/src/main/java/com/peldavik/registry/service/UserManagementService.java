/*
 * Serves the user-management RPCs: authentication, creating, updating, deleting and listing users,
 * access-key credentials, role and identity queries, and user configuration streams. Most handlers
 * resolve an AccessContext from the call. They then either demand a global USER_* permission or
 * fall back to requireSameUser, which limits the caller to their own account. Changes go to
 * UserConfigurationDao, and user create, update, password change and delete are written to the
 * audit service. The constructor registers a UserConfigurationListener on the registry database,
 * so the user store reloads after a refreshing primary change.
 */
package com.peldavik.registry.service;

import com.peldavik.foundation.ErrorResponseException;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.AccessKeyVerifier;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.Role;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$AuthenticateResponse;
import com.peldavik.proto.USERMGMT$CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.USERMGMT$CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.USERMGMT$CreateUserRequest;
import com.peldavik.proto.USERMGMT$CreateUserResponse;
import com.peldavik.proto.USERMGMT$DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.USERMGMT$DeleteAccessKeyCredentialsResponse;
import com.peldavik.proto.USERMGMT$DeleteUserRequest;
import com.peldavik.proto.USERMGMT$DeleteUserResponse;
import com.peldavik.proto.USERMGMT$GetMyRolesRequest;
import com.peldavik.proto.USERMGMT$GetMyRolesResponse;
import com.peldavik.proto.USERMGMT$GetMyRolesResponse$Builder;
import com.peldavik.proto.USERMGMT$GetUsersRequest;
import com.peldavik.proto.USERMGMT$GetUsersResponse;
import com.peldavik.proto.USERMGMT$GetisUserManagementConfiguredRequest;
import com.peldavik.proto.USERMGMT$GetisUserManagementConfiguredResponse;
import com.peldavik.proto.USERMGMT$ImportAccessKeysRequest;
import com.peldavik.proto.USERMGMT$ImportAccessKeysResponse;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsRequest;
import com.peldavik.proto.USERMGMT$TestConfigurationWithUserRequest;
import com.peldavik.proto.USERMGMT$UpdateUserRequest;
import com.peldavik.proto.USERMGMT$UpdateUserResponse;
import com.peldavik.proto.USERMGMT$WhoAmIRequest;
import com.peldavik.proto.USERMGMT$WhoAmIResponse;
import com.peldavik.proto.USERMGMT$WhoAmIResponse$Builder;
import com.peldavik.proto.USERMGMTServiceSkeleton;
import com.peldavik.registry.auth.UserAuthenticator;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.registry.streaming.UserStream;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;
import lombok.SneakyThrows;

public class UserManagementService extends USERMGMTServiceSkeleton {
  private final UserAuthenticator authenticator;
  private final UserConfigurationDao userStore;
  private final UserStream userEventStreams;
  private final AuditLogService auditRecorder;
  /**
   * Registry database: holds the reload listener and is checked for readiness before user streams
   * are subscribed.
   */
  private final RegistryDatabase streamHub;
  private final RpcAccessControl requestContexts;

  public UserManagementService(UserAuthenticator authenticator, UserConfigurationDao userStore,
                                UserStream userEventStreams, AuditLogService auditRecorder,
                                RegistryDatabase streamHub, RpcAccessControl requestContexts) {
    this.authenticator = authenticator;
    this.userStore = userStore;
    this.userEventStreams = userEventStreams;
    this.auditRecorder = auditRecorder;
    this.streamHub = streamHub;
    this.requestContexts = requestContexts;
    streamHub.addListener(new UserConfigurationListener(this, userStore));
  }

  /**
   * Authenticates first, then applies two license gates to the returned role, in order. Without
   * the unprivileged-user feature, UNPRIVILEGED_USER is refused. Otherwise, without differentiated
   * roles, any role but SUPER_USER is refused. Example: a FILESYSTEM_ADMIN with differentiated
   * roles unlicensed passes the first check and fails the second, so no response is sent.
   */
  @Override
  public void authenticate(USERMGMT$AuthenticateRequest request, RpcCall call) throws AccessDeniedException {
    USERMGMT$AuthenticateResponse response = authenticator.authenticate(request).build();

    if (!FeatureConstants.FEATURE_MANAGEMENT_UNPRIVILEGED_USER.isEnabled() &&
        response.getUserRole() == USERDATAMODEL$UserRole.UNPRIVILEGED_USER) {
      throw new AccessDeniedException("User has no management role. " +
          "Please assign a role by setting it or via group membership or LDAP/Keystone property");
    } else if (!FeatureConstants.MANAGEMENT_DIFFERENTIATED_ROLES.isEnabled() &&
               response.getUserRole() != USERDATAMODEL$UserRole.SUPER_USER) {
      throw new AccessDeniedException("Only SUPER_USER role enabled by license");
    }

    call.sendResponse(response, null);
  }

  /**
   * Reports configured once at least one user exists; an empty user list gives false.
   */
  @Override
  public void isUserManagementConfigured(USERMGMT$GetisUserManagementConfiguredRequest request, RpcCall call) {
    call.sendResponse(USERMGMT$GetisUserManagementConfiguredResponse.newBuilder().setConfigured(
        !userStore.findAllUsers().isEmpty()).build(), null);
  }

  /**
   * Returns the response built by the authenticator's configuration test; no access context is
   * resolved here.
   */
  @Override
  public void testConfigurationWithUser(USERMGMT$TestConfigurationWithUserRequest request, RpcCall call)
      throws AccessDeniedException {
    call.sendResponse(authenticator.testConfiguration(request).buildResponse(), null);
  }

  /**
   * Needs global USER_CREATE. The audit entry follows the store call, so a create that throws
   * leaves no audit record.
   */
  @Override
  public void createUser(USERMGMT$CreateUserRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    accessContext.checkPermission(Permission.USER_CREATE);

    USERDATAMODEL$UserConfiguration configuration = userStore.createUser(request);
    auditRecorder.record(accessContext, "Created user account",
        DIRDATAMODEL$AuditEvent$SubjectType.USER, request.getUserName(), null);
    call.sendResponse(USERMGMT$CreateUserResponse.newBuilder().setUserConfiguration(configuration).build(), null);
  }

  /**
   * Callers with USER_UPDATE may update any user; everyone else is routed to changePassword and
   * limited to their own account.
   */
  @Override
  public void updateUser(USERMGMT$UpdateUserRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    if (accessContext.isPermitted(Permission.USER_UPDATE)) {
      USERDATAMODEL$UserConfiguration configuration = userStore.updateUser(request);
      auditRecorder.record(accessContext, "Updated user",
          DIRDATAMODEL$AuditEvent$SubjectType.USER, request.getUserName(), null);
      call.sendResponse(USERMGMT$UpdateUserResponse.newBuilder().setUserConfiguration(configuration).build(), null);
     } else {
       // Without USER_UPDATE a user may only change their own email and password.
       changePassword(request, call);
     }
  }

  /**
   * Only services may subscribe, and readiness is checked before the call joins the user stream.
   */
  @Override
  public void streamUserConfigurations(USERMGMT$StreamUserConfigurationsRequest request,
      RpcCall call) throws ErrorResponseException {
    ServiceAccessControl.allowOnlyServices(call);
    streamHub.checkReady();
    userEventStreams.subscribe(request.getStreamId(), call);
  }

  /**
   * Resolves the access context again and requires the caller to be the named user. Email and
   * password are forwarded only when set in the request, so an omitted field reaches the store as
   * null rather than as an empty default.
   */
  private void changePassword(USERMGMT$UpdateUserRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    requireSameUser(accessContext, request.getUserNameBytes());
    USERDATAMODEL$UserConfiguration configuration = userStore.changePassword(
        request.getUserName(), request.hasEmail() ? request.getEmailBytes() : null,
        request.hasPassword() ? request.getPassword() : null);
    auditRecorder.record(accessContext, "Changed user password",
        DIRDATAMODEL$AuditEvent$SubjectType.USER, request.getUserName(), null);
    call.sendResponse(USERMGMT$UpdateUserResponse.newBuilder().setUserConfiguration(configuration).build(), null);
  }

  /**
   * Needs USER_DELETE, and an unset user name reaches the store as null. The response is sent
   * before the audit record is written.
   */
  @Override
  public void deleteUser(USERMGMT$DeleteUserRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    accessContext.checkPermission(Permission.USER_DELETE);

    userStore.deleteUser(request.hasUserName() ? request.getUserName() : null);
    call.sendResponse(USERMGMT$DeleteUserResponse.getDefaultInstance(), null);
    auditRecorder.record(accessContext, "Deleted user",
        DIRDATAMODEL$AuditEvent$SubjectType.USER, request.getUserName(), null);
  }

  /**
   * Callers with management access need USER_GET to read any users. Without it they may ask for
   * exactly one id, and that id must equal their own user name. Other callers must be services.
   * Example: 'alice' without USER_GET asking for [alice, bob] fails the count check, while asking
   * for [bob] passes the count but fails requireSameUser.
   */
  @Override
  public void getUsers(USERMGMT$GetUsersRequest request, RpcCall call) {
    if (requestContexts.hasManagementAccess(call)) {
      AccessContext accessContext = requestContexts.resolveAccessScope(call);
      if (!accessContext.isPermitted(Permission.USER_GET)) {
        RpcChecks.checkArgument(request.getUserIdCount() == 1, "Please provide exactly one user");
        requireSameUser(accessContext, request.getUserIdBytes(0));
      }
    } else {
      ServiceAccessControl.allowOnlyServices(call);
    }
    call.sendResponse(USERMGMT$GetUsersResponse.newBuilder()
        .addAllUserConfiguration(userStore.getUsers(request.getUserIdList())).build(), null);
  }

  /**
   * Without USER_UPDATE a caller may only create keys for themselves; the import and delete
   * handlers below use the same rule.
   */
  @Override
  public void createAccessKeyCredentials(USERMGMT$CreateAccessKeyCredentialsRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    if (!accessContext.isPermitted(Permission.USER_UPDATE)) {
      requireSameUser(accessContext, request.getUserNameBytes());
    }

    USERDATAMODEL$AccessKeyCredentials credentials = userStore.createAccessKeyCredentials(request);
    call.sendResponse(USERMGMT$CreateAccessKeyCredentialsResponse.newBuilder()
        .setAccessKeyCredentials(credentials).build(), null);
  }

  /**
   * The response is empty; nothing from the import is returned.
   */
  @Override
  public void importAccessKeyCredentials(USERMGMT$ImportAccessKeysRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    if (!accessContext.isPermitted(Permission.USER_UPDATE)) {
      requireSameUser(accessContext, request.getUserNameBytes());
    }

    userStore.importAccessKeys(request);
    call.sendResponse(USERMGMT$ImportAccessKeysResponse.newBuilder().build(), null);
  }

  @Override
  public void deleteAccessKeyCredentials(USERMGMT$DeleteAccessKeyCredentialsRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    if (!accessContext.isPermitted(Permission.USER_UPDATE)) {
      requireSameUser(accessContext, request.getUserNameBytes());
    }

    userStore.deleteAccessKeyCredentials(request);
    call.sendResponse(USERMGMT$DeleteAccessKeyCredentialsResponse.getDefaultInstance(), null);
  }

  /**
   * Returns at most one role, the caller's own; a context with no role gives an empty list rather
   * than an error.
   */
  @Override
  public void getMyRoles(USERMGMT$GetMyRolesRequest request, RpcCall call) throws AccessDeniedException {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    USERMGMT$GetMyRolesResponse$Builder builder = USERMGMT$GetMyRolesResponse.newBuilder();
    if (accessContext.hasRole()) {
      builder.addRole(toUserRole(accessContext.getRole()));
    }
    call.sendResponse(builder.build(), null);
  }

  @SneakyThrows
  @Override
  public void whoAmI(USERMGMT$WhoAmIRequest request, RpcCall call) {
    if (!AccessKeyVerifier.verify(userStore, call)) {
      throw new AccessDeniedException("RPC has no or invalid access key or signature");
    }
    RPC$UserCredentials credentials =
              userStore.getCredentialsByAccessKeyId(call.getDelegationCredentials().getAccessKeyId());
    USERMGMT$WhoAmIResponse$Builder builder = USERMGMT$WhoAmIResponse.newBuilder();
    builder.setUsernameBytes(credentials.getUsernameBytes());
    for (ByteString group : credentials.getGroupsList().asByteStringList()) {
      builder.addGroupBytes(group);
    }
    builder.setTenantIdBytes(credentials.getTenantDomainBytes());
    call.sendResponse(builder.build(), null);
  }

  /**
   * Maps each access Role to the user-model role of the same name. An unmapped role trips the
   * assertion when assertions are on and returns null when they are off.
   */
  private USERDATAMODEL$UserRole toUserRole(Role role) {
    switch (role) {
      case FILESYSTEM_ADMIN:
        return USERDATAMODEL$UserRole.FILESYSTEM_ADMIN;
      case FILESYSTEM_ADMIN_READONLY:
        return USERDATAMODEL$UserRole.FILESYSTEM_ADMIN_READONLY;
      case HARDWARE_OPERATOR:
        return USERDATAMODEL$UserRole.HARDWARE_OPERATOR;
      case SUPER_USER:
        return USERDATAMODEL$UserRole.SUPER_USER;
      case SUPER_USER_READONLY:
        return USERDATAMODEL$UserRole.SUPER_USER_READONLY;
      case UNPRIVILEGED_USER:
        return USERDATAMODEL$UserRole.UNPRIVILEGED_USER;
      default:
        assert false : "Add new role here";
        return null;
    }
  }

  @SneakyThrows
  private static void requireSameUser(AccessContext accessContext, ByteString targetUserBytes) {
    ByteString userNameBytes = accessContext.getUserNameBytes();
    if (ByteStringUtil.isNullOrEmpty(userNameBytes)) {
      throw new AccessDeniedException("Request from unknown user: operation not allowed.");
    }
    if (ByteStringUtil.isNullOrEmpty(targetUserBytes)) {
      throw new AccessDeniedException("Request for unknown user: operation not allowed.");
    }

    if (!targetUserBytes.equals(accessContext.getUserNameBytes())) {
      throw new AccessDeniedException("User '" + userNameBytes.toStringUtf8() +
          "' has insufficient privileges to perform this operation");
    }
  }
}
