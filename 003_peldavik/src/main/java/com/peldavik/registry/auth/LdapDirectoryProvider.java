/*
 * Authenticates users against one configured LDAP directory and records what it learns about them
 * in the stored user configuration. The constructor turns the server config into defaults-filled
 * search settings and an LdapClient. authenticate then runs a fixed sequence: findUser searches
 * for the user under the service bind, bindUser checks the password, findGroups resolves groups
 * unless attributes come from the local database, and buildUserConfiguration writes role, tenants,
 * groups and mail in one transaction. The static builders produce the search parameters and
 * filters, and the error helpers map directory failures to RPC errors.
 */
package com.peldavik.registry.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.authorization.LdapClient;
import com.peldavik.authorization.LdapClient$Encryption;
import com.peldavik.authorization.LdapClient$LdapContext;
import com.peldavik.authorization.LdapGroup;
import com.peldavik.authorization.LdapSearchParameters;
import com.peldavik.authorization.LdapSearchParameters$AttributeKey;
import com.peldavik.authorization.LdapSearchParameters$Builder;
import com.peldavik.authorization.LdapUser;
import com.peldavik.authorization.LdapUtility;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.GLOBALCONFIGURATION$GroupsToAttributesMapping;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$DataSource;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch;
import com.peldavik.proto.Metrics$MetricDescription;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERDATAMODEL$UserSource;
import com.peldavik.proto.USERDATAMODEL$UserSource$Builder;
import com.peldavik.proto.USERDATAMODEL$UserSource$DirectoryType;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$UserDatabase;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.registry.service.UserRoles;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.PartialResultException;

import lombok.SneakyThrows;

/**
 * Directory provider that authenticates users against an LDAP server and stores the users'
 * attributes, groups and roles in the user configuration.
 */
public class LdapDirectoryProvider implements DirectoryProvider {

  /**
   * Incremented by findGroups each time a user ends up without a primary group, whichever group
   * search mode is in use.
   */
  private static final Counter2 noPrimaryGroupMetric =
      new Counter2(
          "/ldap/no_ldap_primary_group",
          Metrics$MetricDescription$Unit.NO_UNIT,
          "Unsuccessful primary LDAP group resolving for user");
  /**
   * Fallback for following referrals, used only when the server config does not set its own
   * referral flag.
   */
  final static BooleanConstant referralFollow = new BooleanConstant(
      "peldavik.api.ldap.referral_follow", false);
  /**
   * Default attribute that user search filters match the login name against, e.g. the filter
   * "uid=alice".
   */
  static final StringConstant userRdnAttributeName =
      new StringConstant("ldap.attributeNameOfUserRDN", "uid");
  static final StringConstant posixGroupObjectClass =
      new StringConstant("peldavik.ldap.posixGroupObjectClass", "posixgroup");
  static final StringConstant memberAttributeName =
      new StringConstant("ldap.memberAttribute", "memberUid");
  /**
   * An empty default means no group RDN list is passed to the user search unless the config
   * supplies one.
   */
  private static final StringConstant defaultGroupRdn = new StringConstant("ldap.defaultGroupRDN", "");

  final static StringConstant memberOfAttributeName =
      new StringConstant("ldap.memberOfIdAttribute", "memberOf");
  final static StringConstant defaultUidNumberAttribute =
      new StringConstant("ldap.UidAttribute", "uidNumber");
  final static StringConstant defaultGroupIdAttribute =
      new StringConstant("peldavik.ldap.defaultGroupIdAttribute", "gidNumber");
  static final StringConstant defaultMailAttribute =
      new StringConstant("peldavik.ldap.email", "mail");

  /**
   * Requested from group entries during group searches.
   */
  static final String commonNameAttribute = "cn";

  /**
   * Holds the stored user configurations that buildUserConfiguration reads and overwrites on every
   * successful login.
   */
  private UserConfigurationDao userConfigurationStore;
  private final String directoryName;
  private final String directoryIdentifier;
  /**
   * Created once in the constructor and shared by all binds; its base DN, RDN attribute, URL and
   * referral flag are read back later for searches and error messages.
   */
  LdapClient ldapClient;
  /**
   * Data source of user's attributes giving information about user's membership to user or admin
   * tenants and user's role.
   */
  GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$DataSource userAttributesSource;

  /**
   * Contains RDN of the groups configured for the LDAP directory service.
   */
  List<String> groupRdns;

  /**
   * Contains user's groups to user's attributes mapping in the system configuration.
   */
  List<GLOBALCONFIGURATION$GroupsToAttributesMapping> groupsToAttributesMappings;

  /**
   * Settings used to look up the groups of a user in LDAP.
   */
  GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch groupSearch;

  /**
   * String of the user's mail attribute name configured for the current LDAP directory service
   */
  String mailAttribute;
  /**
   * String of the user's id number attribute's name configured for the current LDAP directory service
   */
  String uidAttribute;

  /**
   * Creates the provider for the given LDAP server configuration.
   */
  LdapDirectoryProvider(GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig ldapConfig,
                        UserConfigurationDao userConfigurationStore) {
    // Only URL and base DN are required; an empty base DN passes these checks and only produces a
    // warning below.
    Preconditions.checkNotNull(ldapConfig, "LDAP configuration must not be null");
    Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(ldapConfig.getUrlBytes()), "LDAP configuration must have URL");
    Preconditions.checkNotNull(ldapConfig.getBaseDn(), "LDAP configuration must have Base DN");

    this.userConfigurationStore = userConfigurationStore;
    this.directoryIdentifier = ldapConfig.getId();
    this.directoryName = ldapConfig.getName();
    // A configured email attribute replaces the default only when non-empty; an empty string
    // counts as unset.
    this.mailAttribute =
        (ldapConfig.hasLdapAttributesMapping()
                && !ldapConfig.getLdapAttributesMapping().getEmailAttribute().isEmpty()) ?
            ldapConfig.getLdapAttributesMapping().getEmailAttribute() : defaultMailAttribute.get();
    this.uidAttribute =
        (ldapConfig.hasLdapAttributesMapping()
            && !ldapConfig.getLdapAttributesMapping().getUidAttribute().isEmpty()) ?
            ldapConfig.getLdapAttributesMapping().getUidAttribute() : defaultUidNumberAttribute.get();
    this.userAttributesSource = ldapConfig.getUserAttributesSource();
    if (userAttributesSource == null) {
      userAttributesSource = GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$DataSource.LDAP_ATTRIBUTE;
    }
    this.groupsToAttributesMappings = ldapConfig.getGroupsToAttributesMappingList();
    // Config group RDNs win; otherwise a non-empty default RDN becomes a one-element list;
    // otherwise null is passed on to the user search.
    this.groupRdns = (ldapConfig.getGroupRdnCount() > 0) ? ldapConfig.getGroupRdnList() :
      (!defaultGroupRdn.get().isEmpty()) ? Lists.newArrayList(defaultGroupRdn.get()) :
            null;
    if (ldapConfig.getBaseDn().isEmpty()) {
      Logging.logMessage(
          Logging.LEVEL_WARN, this,
          "No LDAP Base DN configured. Make sure you don't forget to set it.");
    }

    // Without an attributes mapping, defaults are built below that read groups from the user's
    // memberOf attribute and search posixgroup entries under the base DN.
    GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch groupSearch = (ldapConfig.hasLdapAttributesMapping())
        ? ldapConfig.getLdapAttributesMapping().getGroupSearch()
        : null;
    if (groupSearch == null) {
      groupSearch = GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch.newBuilder()
          .setRetrieveFromUser(true)
          .setUserMemberAttribute(memberOfAttributeName.get())
          .setGroupObjectClass(posixGroupObjectClass.get())
          .setGroupMemberAttribute(memberAttributeName.get())
          .setGroupIdAttribute(defaultGroupIdAttribute.get())
          .setGroupSearchBaseDnBytes(ldapConfig.getBaseDnBytes())
          .build();
    }
    // Each group setting left empty in the config is replaced by its default so later searches
    // never build filters from empty names.
    String groupObjectClass = (ByteStringUtil.isNullOrEmpty(groupSearch.getGroupObjectClassBytes()))
        ? posixGroupObjectClass.get()
        : groupSearch.getGroupObjectClass();
    String groupMemberAttribute = (ByteStringUtil.isNullOrEmpty(groupSearch.getGroupMemberAttributeBytes()))
        ? memberAttributeName.get()
        : groupSearch.getGroupMemberAttribute();
    String groupIdAttribute = (ByteStringUtil.isNullOrEmpty(groupSearch.getGroupIdAttributeBytes()))
        ? defaultGroupIdAttribute.get()
        : groupSearch.getGroupIdAttribute();
    // When no separate group search base is configured, groups are searched under the same base DN
    // as users.
    String groupSearchBaseDn = (ByteStringUtil.isNullOrEmpty(groupSearch.getGroupSearchBaseDnBytes()))
        ? ldapConfig.getBaseDn()
        : groupSearch.getGroupSearchBaseDn();

    // The user member attribute is filled only in the retrieve-from-user mode, since the other
    // mode reads membership from group entries instead.
    if (groupSearch.getRetrieveFromUser()) {
      String userMemberAttribute = (ByteStringUtil.isNullOrEmpty(groupSearch.getUserMemberAttributeBytes()))
          ? memberOfAttributeName.get()
          : groupSearch.getUserMemberAttribute();
      this.groupSearch =
          groupSearch
              .toBuilder()
              .setUserMemberAttribute(userMemberAttribute)
              .setGroupObjectClass(groupObjectClass)
              .setGroupMemberAttribute(groupMemberAttribute)
              .setGroupIdAttribute(groupIdAttribute)
              .setGroupSearchBaseDn(groupSearchBaseDn)
              .build();
    } else {
      this.groupSearch =
          groupSearch
              .toBuilder()
              .setGroupObjectClass(groupObjectClass)
              .setGroupMemberAttribute(groupMemberAttribute)
              .setGroupIdAttribute(groupIdAttribute)
              .setGroupSearchBaseDn(groupSearchBaseDn)
              .build();
    }

    // SSL options are built first because their presence alone switches encryption to SSL when no
    // explicit security mode is set.
    SslConfig sslOptions = buildSslOptions(ldapConfig);
    LdapClient$Encryption encryption = resolveEncryption(ldapConfig, sslOptions != null);
    this.ldapClient =
        new LdapClient(
            ldapConfig.getUrl(),
            ldapConfig.getBaseDn(),
            ldapConfig.getBindUserDn(),
            ldapConfig.getBindPassword(),
            (Strings.isNullOrEmpty(ldapConfig.getUserRdnAttributeName()))
                ? userRdnAttributeName.get()
                : ldapConfig.getUserRdnAttributeName(),
            ldapConfig.hasReferralFollow()
                ? ldapConfig.getReferralFollow()
                : referralFollow.get(),
            encryption,
            sslOptions);
    if (sslOptions != null) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "LDAP is configured to use a custom SSL option to bind to LDAP server." +
              " Not using connection timeouts");
    }
  }

  /**
   * Builds client SSL settings only when a CA container or file is configured, otherwise returns
   * null. A PKCS12 client file takes precedence over PEM files, the PEM pair is used only when
   * both certificate and key are set, and with neither the CA alone is used.
   */
  static SslConfig buildSslOptions(GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig ldapConfig) {
    if (Strings.isNullOrEmpty(ldapConfig.getLdapCaContainerOrFile())) {
      return null;
    }
    boolean hasPkcs12ClientFile = !Strings.isNullOrEmpty(
        ldapConfig.getLdapPkcs12ContainerOrFile());
    if (hasPkcs12ClientFile) {
      return new SslConfig(
          ldapConfig.getLdapCaContainerOrFile(),
          ldapConfig.getLdapPkcs12ContainerOrFile(),
          SslEndpointType.CLIENT);
    }

    boolean hasPemClientFiles = !Strings.isNullOrEmpty(ldapConfig.getLdapCertContainerOrFile())
        && !Strings.isNullOrEmpty(ldapConfig.getLdapKeyContainerOrFile());
    if (hasPemClientFiles) {
      return new SslConfig(
          ldapConfig.getLdapCaContainerOrFile(),
          ldapConfig.getLdapCertContainerOrFile(),
          ldapConfig.getLdapKeyContainerOrFile(),
          SslEndpointType.CLIENT);
    }

    return new SslConfig(ldapConfig.getLdapCaContainerOrFile(), SslEndpointType.CLIENT);
  }

  static LdapClient$Encryption resolveEncryption(GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig config, boolean hasSslOptions) {
    if (config.hasConnectionSecurity()) {
      switch (config.getConnectionSecurity()) {
        case NONE:
          return LdapClient$Encryption.NONE;
        case SSL:
          return LdapClient$Encryption.SSL;
        case START_TLS:
          return LdapClient$Encryption.START_TLS;
        default:
          // Reached for any enum value this switch does not list, so a newly added security mode
          // fails loudly instead of silently connecting unencrypted.
          throw new UnsupportedOperationException(
              "unsupported connection encryption mode: " + config.getConnectionSecurity());
      }
    }

    // The URL check is a plain substring test, so the scheme must be written in lowercase to be
    // detected.
    if ((config.getUrl() != null && config.getUrl().contains("ldaps://"))
             || config.getLdapUseSsl()
             || hasSslOptions) {
      return LdapClient$Encryption.SSL;
    } else {
      return LdapClient$Encryption.NONE;
    }
  }

  @Override
  public String getConfiguration() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LDAP]\n");
    sb.append(ldapClient.getConfiguration());
    sb.append("schema:\n");
    sb.append("  userAttributesSource: " + userAttributesSource.name() + "\n");
    if (userAttributesSource == GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$DataSource.LDAP_GROUP_MEMBERSHIP) {
      for (GLOBALCONFIGURATION$GroupsToAttributesMapping mapping : groupsToAttributesMappings) {
        sb.append("  "
        + String.join(", ", mapping.getGroupList()) + ": " + mapping.getRole().name()
            + ", tenant admin of " + String.join(",", mapping.getAdminOfTenantId())
            + ", tenant member of " + String.join(",", mapping.getMemberOfTenantId())
            + "\n");
      }
    }
    return sb.toString();
  }

  @Override
  public String getName() {
    // An empty configured name falls back to "LDAP".
    return directoryName.isEmpty() ? "LDAP" : directoryName;
  }

  @Override
  public String getDirectoryId() {
    // This ID tags the user source entries written in buildUserConfiguration, so directories left
    // without an ID all share the key "LDAP".
    return directoryIdentifier.isEmpty() ? "LDAP" : directoryIdentifier;
  }

  @Override
  public AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest authRequest) {
    // Both checks test presence of the fields; an empty password that is present is caught later
    // in bindUser.
    RpcChecks.checkArgument(authRequest.hasAuthId(), "Username must not be empty");
    RpcChecks.checkArgument(authRequest.hasAuthSecret(), "Password must not be empty");

    LdapUser ldapUser = findUser(authRequest.getAuthId());

    // bind user to check the password
    bindUser(ldapUser.getUserDn(), authRequest.getAuthSecret());

    // find groups of this particular user
    UserGroupInfo userGroups =
        (userAttributesSource == GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$DataSource.LOCAL_DATABASE) ?
            null :
            findGroups(groupSearch, ldapUser);

    // update the user configuration and access
    USERDATAMODEL$UserConfiguration configUpdate =
        buildUserConfiguration(ldapUser, userGroups);

    // Each branch of buildUserConfiguration clears the roles and adds at most one, so the first
    // list entry is the user's only role, or null when none was resolved.
    return
        new AuthenticatedUser(
            authRequest.getAuthId(),
            configUpdate.getMemberOfTenantIdList(),
            configUpdate.getAdminOfTenantIdList(),
            (configUpdate.getRoleCount() > 0) ? configUpdate.getRoleList().get(0) : null,
            USERMGMT$UserDatabase.LDAP);
  }

  /**
   * Lombok's SneakyThrows lets checked exceptions thrown here propagate without a throws clause.
   */
  @SneakyThrows
  void bindUser(String userDn, String password) {
    // Without a DN there is nothing to bind as, which usually points to the RDN attribute or base
    // DN being configured wrongly.
    if (Strings.isNullOrEmpty(userDn)) {
      throw new AccessDeniedException(
          "Distinguished name for user could not be determined. "
              + "Please check your LDAP configuration.");
    }

    // Rejected before binding because an LDAP simple bind with a DN and an empty password is an
    // unauthenticated bind, which servers may accept without checking any password.
    if (password.isEmpty()) {
      throw new AccessDeniedException("No password provided");
    }

    // A successful bind as the user proves the password; the context is opened only for that and
    // closed at once by try-with-resources.
    try (LdapClient$LdapContext ctx = ldapClient.bind(userDn, password)) {
      // binding succeeded; the context only needs to be closed again
    } catch (NamingException e) {
      // Every naming error, including a wrong password, becomes an access-denied error with the
      // LDAP message attached.
      throw new AccessDeniedException("Failed to bind user due to an LDAP error: " + e.getMessage());
    }
  }

  /**
   * Search and return an LDAP user for the given user name. If there are several users with the
   * given name in different referred directories, their data is merged.
   *
   * @param userName the user name to look up in LDAP
   * @return the valid user corresponding to the given name
   * @throws com.peldavik.foundation.AccessDeniedException if the user name does not exist in LDAP
   *     or the lookup fails
   * @throws com.peldavik.foundation.ErrorResponseException if the configuration of the bind user is
   *     incorrect, or if the search fails on referrals
   */
  @SneakyThrows
  LdapUser findUser(String userName) {
    // Searches run under the service account from the client config, not as the user being
    // authenticated.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(userName), "LDAP user must not be null");
    try (LdapClient$LdapContext ctx = ldapClient.bind()) {
      // The member attribute is requested only in the retrieve-from-user mode; otherwise null
      // keeps it out of the requested attributes.
      List<LdapUser> users =
          LdapUtility.extractLdapUsers(
              ctx,
              buildUserSearchParameters(
                  ldapClient.getBaseDn(),
                  ldapClient.getUserRdnAttributeName(),
                  groupSearch.getRetrieveFromUser() ? groupSearch.getUserMemberAttribute() : null,
                  groupSearch.getGroupIdAttribute(),
                  mailAttribute,
                  uidAttribute,
                  userName),
              groupRdns);
      // Only entries whose name equals the input exactly are accepted; the first becomes the
      // result and later ones only fill its empty or null fields. Example: input "alice " with a
      // returned entry named "alice" matches nothing, but trimming makes them equal, so the final
      // error names spaces as the cause.
      LdapUser result = null;
      boolean hasUserWithSpaces = false;
      for (LdapUser user : users) {
        if (!userName.equals(user.getUserName())) {
          if (isSameUsername(userName, user.getUserName())) {
            // the given user name differs from the LDAP one only by surrounding spaces
            hasUserWithSpaces = true;
          }
          continue;
        }
        if (result == null) {
          result = user;
        } else {
          result.mergeNullOrEmptyFields(user);
        }
      }
      // No exact match is reported with the same generic message as a wrong password.
      if (result == null) {
        Logging.logMessage(
            Logging.LEVEL_INFO,
            this,
            "User '%s' does not exist at the backing LDAP directory service",
            userName);
        throw new AccessDeniedException(
            "Invalid userId or password" +
                (hasUserWithSpaces ?
                  ": LDAP directory does not allow the spaces in username" : ""));
      }

      // A missing DN is only logged here; bindUser is what rejects it.
      if (Strings.isNullOrEmpty(result.getUserDn())) {
        Logging.logMessage(
            Logging.LEVEL_INFO,
            this,
            "User DN for user '%s' not found",
            userName);
      }
      return result;
    } catch (AuthenticationException e) {
      throw invalidConfigurationError(e);
    } catch (javax.naming.PartialResultException e) {
      // the search may have failed because referrals are not followed
      throw searchError(e, LdapSearchType.USER_SEARCH);
    } catch (NamingException e) {
      Logging.logMessage(
          Logging.LEVEL_WARN,
          this,
          "Failed user lookup on LDAP server (%s) due to LDAP error: %s",
          ldapClient.getUrl(),
          e.getMessage());
      throw new AccessDeniedException("Failed user lookup due to an LDAP error: " + e.getMessage());
    }
  }

  @SneakyThrows
  UserGroupInfo findGroups(
      GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch search,
      LdapUser ldapUser) {
    // The hint is logged only when LDAP debug output is enabled.
    if (LdapUtility.LDAP_ENABLE_DEBUG.get()
        && Strings.isNullOrEmpty(ldapUser.getDefaultGroupId())) {
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "Primary LDAP group for user \"%s\" is not set. "
              + "Set \"gidNumber\" attribute in LDAP configuration for user and group.",
          ldapUser.getUserName());
    }
    // A set removes duplicate group names that the user entry or several groups might report.
    Set<String> nonPrimaryGroups = new HashSet<>();
    String primaryGroup = null;
    try (LdapClient$LdapContext ctx = ldapClient.bind()) {
      if (search.getRetrieveFromUser()) {
        if (ldapUser.getMemberOfGroups() != null) {
          nonPrimaryGroups.addAll(ldapUser.getMemberOfGroups());
        }
        // Search specific group and get it's name by GID
        if (!Strings.isNullOrEmpty(ldapUser.getDefaultGroupId())) {
          List<LdapGroup> groups = LdapUtility.extractLdapGroups(
              ctx,
              buildGroupSearchParameters(
                  search.getGroupSearchBaseDn(),
                  search.getGroupObjectClass(),
                  search.getGroupMemberAttribute(),
                  search.getGroupIdAttribute(),
                  ldapUser.getDefaultGroupId()));
          if (!groups.isEmpty()) {
            primaryGroup = groups.get(0).getGroupName();
          }
        }
      } else {
        // A null group ID makes the filter match every group of the object class, so this mode
        // reads all such groups under the search base.
        List<LdapGroup> groups = LdapUtility.extractLdapGroups(
            ctx,
            buildGroupSearchParameters(
                search.getGroupSearchBaseDn(),
                search.getGroupObjectClass(),
                search.getGroupMemberAttribute(),
                search.getGroupIdAttribute(),
                null));
        for (LdapGroup group : groups) {
          if (group.getGroupMembers() == null
              || !group.getGroupMembers().contains(ldapUser.getUserName())) {
            continue;
          }

          // The group whose ID equals the user's default group ID becomes the primary group; with
          // several such groups the last one seen wins, and the others go to the non-primary set.
          if (!Strings.isNullOrEmpty(ldapUser.getDefaultGroupId())
              && ldapUser.getDefaultGroupId().equals(group.getGroupId())) {
            primaryGroup = group.getGroupName();
          } else {
            nonPrimaryGroups.add(group.getGroupName());
          }
        }
      }
    } catch (AuthenticationException e) {
      throw invalidConfigurationError(e);
    } catch (javax.naming.PartialResultException e) {
      // the search may have failed because referrals are not followed
      throw searchError(e, LdapSearchType.GROUP_SEARCH);
    } catch (NamingException e) {
      Logging.logMessage(
          Logging.LEVEL_WARN,
          this,
          "Failed group search on LDAP server (%s) due to LDAP error: %s",
          ldapClient.getUrl(), e.getMessage());
      throw new AccessDeniedException("Failed group search due to an LDAP error: " + e.getMessage());
    }

    List<String> primaryAndNonPrimaryGroups = new ArrayList<>();
    // A missing primary group is counted but not an error; the group list then holds only
    // non-primary groups.
    if (Strings.isNullOrEmpty(primaryGroup)) {
      noPrimaryGroupMetric.add(1.0);
      if (LdapUtility.LDAP_ENABLE_DEBUG.get()) {
        Logging.logMessage(
            Logging.LEVEL_INFO,
            this,
            "Primary LDAP group configured for user \"%s\" "
                + "could not be found in LDAP directory. Please check your LDAP configuration.",
            ldapUser.getUserName());
      }
    } else {
      // The primary is removed from the set so it appears once, at the front. Example: primary
      // "staff" and groups {"dev", "staff"} give ["staff", "dev"]; the order after the first entry
      // follows the HashSet.
      nonPrimaryGroups.remove(primaryGroup);
      primaryAndNonPrimaryGroups.add(primaryGroup);
    }

    primaryAndNonPrimaryGroups.addAll(nonPrimaryGroups);
    return new UserGroupInfo(primaryGroup, primaryAndNonPrimaryGroups);
  }

  /**
   * Writes the login result into the stored configuration within one transaction. Each branch
   * stores and commits before returning; an exception before the commit leaves the try block and
   * closes the transaction uncommitted. userGroupInfo is null only for the local database source,
   * whose branch never reads it.
   */
  USERDATAMODEL$UserConfiguration buildUserConfiguration(
      LdapUser ldapUser, UserGroupInfo userGroupInfo) {
    RpcChecks.checkArgument(
        !Strings.isNullOrEmpty(ldapUser.getUserName()), "Username must not be empty");

    try (DatabaseTransaction dbTransaction = userConfigurationStore.beginTransaction()) {
      USERDATAMODEL$UserConfiguration existingConfig =
          userConfigurationStore.getUserConfiguration(ldapUser.getUserName(), dbTransaction);
      // For a known user every field this method rewrites is cleared first, so values from an
      // earlier login cannot linger; fields not cleared here are kept as stored.
      USERDATAMODEL$UserConfiguration$Builder builderConfig =
          (existingConfig == null) ?
              USERDATAMODEL$UserConfiguration.newBuilder().setId(ldapUser.getUserName()) :
              existingConfig
                  .toBuilder()
                  .clearEmail()
                  .clearRole()
                  .clearPrimaryGroup()
                  .clearGroup()
                  .clearAdminOfTenantId()
                  .clearMemberOfTenantId()
                  .clearUserSource();

      // The same value stamps the last login and this directory's user source entry.
      long timestampMs = TimeSync.getMicros();
      builderConfig.setLastLoginDirectoryId(getDirectoryId());
      builderConfig.setLastLoginTimestampMs(timestampMs);
      USERDATAMODEL$UserSource$Builder userSourceBuilder =
          USERDATAMODEL$UserSource
              .newBuilder()
              .setDirectoryType(USERDATAMODEL$UserSource$DirectoryType.LDAP)
              .setDirectoryId(getDirectoryId())
              .setLastUpdateTimestampMillis(timestampMs);
      if (!Strings.isNullOrEmpty(ldapUser.getUserIdentifier())) {
        userSourceBuilder.setUserId(ldapUser.getUserIdentifier());
      }
      builderConfig.addUserSource(userSourceBuilder.build());
      // Only this directory's source entry is replaced; entries from other directories are copied
      // back unchanged.
      if (existingConfig != null) {
        // add other directory sources which were not updated
        for (USERDATAMODEL$UserSource userSource : existingConfig.getUserSourceList()) {
          if (userSource.getDirectoryId().equals(getDirectoryId())) {
            continue;
          }
          builderConfig.addUserSource(userSource);
        }
      }

      switch (userAttributesSource) {
        // Here the directory only proves the password: the cleared values are restored from the
        // stored config, with the role list reduced to its most privileged role. A user seen for
        // the first time gets only ID, login data and source.
        case LOCAL_DATABASE: {
          if (existingConfig != null) {
            if (existingConfig.hasEmail()) {
              builderConfig.setEmailBytes(existingConfig.getEmailBytes());
            }
            if (existingConfig.getRoleCount() > 0) {
              builderConfig.addRole(
                  UserRoles.mostPrivilegedRole(existingConfig.getRoleList()));
            }
            if (existingConfig.hasPrimaryGroup()) {
              builderConfig.setPrimaryGroupBytes(existingConfig.getPrimaryGroupBytes());
            }
            if (existingConfig.getGroupCount() > 0) {
              builderConfig.addAllGroup(existingConfig.getGroupList());
            }
            if (existingConfig.getAdminOfTenantIdCount() > 0) {
              builderConfig.addAllAdminOfTenantId(existingConfig.getAdminOfTenantIdList());
            }
            if (existingConfig.getMemberOfTenantIdCount() > 0) {
              builderConfig.addAllMemberOfTenantId(existingConfig.getMemberOfTenantIdList());
            }
          }
          USERDATAMODEL$UserConfiguration updatedUserConfig = builderConfig.build();
          userConfigurationStore.putUserConfiguration(ldapUser.getUserName(), updatedUserConfig, dbTransaction);
          dbTransaction.commit();
          return updatedUserConfig;
        }
        // Derives attributes from group mappings. Each mapping with groups is checked against each
        // user group, so a mapping that lists two of the user's groups adds its tenant IDs twice,
        // while roles go into a set and only the most privileged is kept.
        case LDAP_GROUP_MEMBERSHIP: {
          Set<USERDATAMODEL$UserRole> userRoles = new HashSet<>();
          for (GLOBALCONFIGURATION$GroupsToAttributesMapping groupMembershipMapping : groupsToAttributesMappings) {
            if (groupMembershipMapping.getGroupList().isEmpty()) {
              continue;
            }
            for (String userGroup : userGroupInfo.getGroups()) {
              if (!groupMembershipMapping.getGroupList().contains(userGroup)) {
                continue;
              }

              if (groupMembershipMapping.hasRole()) {
                userRoles.add(groupMembershipMapping.getRole());
              }
              if (groupMembershipMapping.hasAdminOfTenantId()) {
                builderConfig.addAdminOfTenantIdBytes(groupMembershipMapping.getAdminOfTenantIdBytes());
              }
              if (groupMembershipMapping.hasMemberOfTenantId()) {
                builderConfig.addMemberOfTenantIdBytes(groupMembershipMapping.getMemberOfTenantIdBytes());
              }
            }
          }
          // evaluating which the most privileged role of the user is
          USERDATAMODEL$UserRole mostPrivilegedRole = UserRoles.mostPrivilegedRole(userRoles);
          if (mostPrivilegedRole != null) {
            builderConfig.addRole(mostPrivilegedRole);
          }
          if (!Strings.isNullOrEmpty(userGroupInfo.getPrimaryGroup())) {
            builderConfig.setPrimaryGroup(userGroupInfo.getPrimaryGroup());

          }
          if (userGroupInfo.getGroups() != null && !userGroupInfo.getGroups().isEmpty()) {
            builderConfig.addAllGroup(userGroupInfo.getGroups());
          }

          if (ldapUser.getMail() != null) {
            builderConfig.setEmail(ldapUser.getMail());
          }
          USERDATAMODEL$UserConfiguration updatedUserConfig = builderConfig.build();
          userConfigurationStore.putUserConfiguration(ldapUser.getUserName(), updatedUserConfig, dbTransaction);
          dbTransaction.commit();
          return updatedUserConfig;
        }
        // Reads role and tenant IDs straight from the user's LDAP attributes. The role value must
        // equal an enum constant name exactly or it is logged and no role is set.
        case LDAP_ATTRIBUTE: {
          if (!Strings.isNullOrEmpty(ldapUser.getUserRole())) {
            try {
            builderConfig.addRole(
                    USERDATAMODEL$UserRole.valueOf(ldapUser.getUserRole()));

            }catch (IllegalArgumentException e) {
              Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Unsupported value %s is defined for \"peldavikUserRole\""
                      + " LDAP attribute. "
                      + "As a consequence no role will be assigned "
                      + "to user %s. Please check user's LDAP configuration.",
                  ldapUser.getUserRole(),
                  ldapUser.getUserName());
            }
          }
          if (ldapUser.getAdminTenantIds() != null) {
            builderConfig.addAllAdminOfTenantId(ldapUser.getAdminTenantIds());
          }
          // Legacy tenant IDs are added to both the admin list here and the member list below.
          if (ldapUser.getLegacyTenantIds() != null) {
            builderConfig.addAllAdminOfTenantId(ldapUser.getLegacyTenantIds());
          }
          if (ldapUser.getMemberTenantIds() != null) {
            builderConfig.addAllMemberOfTenantId(ldapUser.getMemberTenantIds());
          }
          if (ldapUser.getLegacyTenantIds() != null) {
            builderConfig.addAllMemberOfTenantId(ldapUser.getLegacyTenantIds());
          }
          if (!Strings.isNullOrEmpty(userGroupInfo.getPrimaryGroup())) {
            builderConfig.setPrimaryGroup(userGroupInfo.getPrimaryGroup());
          }
          if (userGroupInfo.getGroups() != null) {
            builderConfig.addAllGroup(userGroupInfo.getGroups());
          }
          if (ldapUser.getMail() != null) {
            builderConfig.setEmail(ldapUser.getMail());
          }
          USERDATAMODEL$UserConfiguration updatedUserConfig = builderConfig.build();
          userConfigurationStore.putUserConfiguration(ldapUser.getUserName(), updatedUserConfig, dbTransaction);
          dbTransaction.commit();
          return updatedUserConfig;
        }
        // Reached only for a source value without a branch above.
        default:
          throw new IllegalArgumentException("Unsupported data source: " + userAttributesSource);
      }
    }
  }

  /**
   * Returns LDAP search parameters used to search users.
   */
  static LdapSearchParameters buildUserSearchParameters(
      String baseDn,
      String rdnAttribute,
      String memberAttribute,
      String groupIdAttribute,
      String mailAttribute,
      String uidAttribute,
      String userName) {
    LdapSearchParameters$Builder builder = new LdapSearchParameters$Builder()
        .baseDn(baseDn)
        .filter(rdnAttribute + "=" + escapeFilterValue(userName))
        .putAttribute(LdapSearchParameters$AttributeKey.USER_RDN, rdnAttribute)
        .putAttribute(LdapSearchParameters$AttributeKey.MAIL, mailAttribute)
        .putAttribute(LdapSearchParameters$AttributeKey.UID, uidAttribute)
        .putAttribute(LdapSearchParameters$AttributeKey.DEFAULT_GROUP_ID, groupIdAttribute)
        .putAttribute(LdapSearchParameters$AttributeKey.PELDAVIK_USER_ROLE,
            LdapClient.ATTRIBUTE_TYPE_PELDAVIK_USER_ROLE.get())
        .putAttribute(LdapSearchParameters$AttributeKey.PELDAVIK_LEGACY_TENANT_ID,
            LdapClient.ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID.get())
        .putAttribute(LdapSearchParameters$AttributeKey.PELDAVIK_ADMIN_TENANT_ID,
            LdapClient.ATTRIBUTE_TYPE_PELDAVIK_ADMIN_TENANT_ID.get())
        .putAttribute(LdapSearchParameters$AttributeKey.PELDAVIK_MEMBER_TENANT_ID,
            LdapClient.ATTRIBUTE_TYPE_PELDAVIK_MEMBER_TENANT_ID.get());

        // The member attribute is requested only when given, so the group search mode that reads
        // group entries skips it.
        if (!Strings.isNullOrEmpty(memberAttribute)) {
          builder.putAttribute(LdapSearchParameters$AttributeKey.MEMBER, memberAttribute);
        }
        return builder.build();
  }

  /**
   * Escapes the characters that have a special meaning in LDAP search filters (RFC 4515).
   */
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': escaped.append("\\5c"); break;
        case '*': escaped.append("\\2a"); break;
        case '(': escaped.append("\\28"); break;
        case ')': escaped.append("\\29"); break;
        case '\0': escaped.append("\\00"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Builds a group search that always requests the common name, member and group ID attributes.
   */
  static LdapSearchParameters buildGroupSearchParameters(
      String baseDn,
      String groupObjectClass,
      String memberAttribute,
      String groupIdAttribute,
      String groupId) {
    LdapSearchParameters$Builder builder = new LdapSearchParameters$Builder()
        .baseDn(baseDn)
        .putAttribute(LdapSearchParameters$AttributeKey.COMMON_NAME, commonNameAttribute)
        .putAttribute(LdapSearchParameters$AttributeKey.MEMBER, memberAttribute)
        .putAttribute(LdapSearchParameters$AttributeKey.DEFAULT_GROUP_ID, groupIdAttribute);
    // Without a group ID all groups of the class are matched, e.g. "(objectclass=posixgroup)";
    // with ID "100" and attribute "gidNumber" the filter is
    // "(&(objectclass=posixgroup)(gidNumber=100))".
    if (Strings.isNullOrEmpty(groupId)) {
      builder.filter("(objectclass=" + groupObjectClass + ")");
    } else {
      builder.filter("(&(objectclass=" + groupObjectClass + ")" +
          "(" + groupIdAttribute + "=" + groupId + "))");
    }
    return builder.build();
  }

  /**
   * Checks whether the given user name, with surrounding spaces removed, equals the user name
   * found in the LDAP directory service.
   */
  private boolean isSameUsername(String userName, String userNameFromLdap) {
    // Only the input is trimmed; the LDAP name is compared as returned.
    return userName.trim().equals(userNameFromLdap);
  }

  /**
   * Handle error that is thrown when LDAP Base User CN is specified incorrectly or
   * password for bind user is missing or incorrect.
   */
  private ErrorResponseException invalidConfigurationError(AuthenticationException e) {
    final String errorMessage =
        String.format(
            "Invalid LDAP configuration (ID: %s). Check bind user settings: %s",
            getDirectoryId(),
            e.getMessage());
    Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
    return new ErrorResponseException(
        RPC$ErrorType.INVALID_ARGUMENTS,
        errorMessage);
  }

  /**
   * Handles partial result exceptions that might occur during LDAP group or user search.
   */
  private ErrorResponseException searchError(PartialResultException e, LdapSearchType searchType) {
    final String errorMessage;
    // Any other search type leaves the object name empty in the message.
    String objectSought =
        (searchType == LdapSearchType.GROUP_SEARCH)  ?
        "group" : (searchType == LdapSearchType.USER_SEARCH) ? "user" : "";
    if (!ldapClient.getReferralFollow()) {
      errorMessage =
          String.format(
              "Failed %s search on LDAP server (%s). "
              + "Current LDAP configuration (ID: %s) has "
              + "disabled referral support, which prevents fetching of complete data "
              + "from the LDAP referrals: %s",
              objectSought, ldapClient.getUrl(), getDirectoryId(),
              e.getMessage());
    } else {
      errorMessage =
          String.format(
              "Failed %s search on LDAP server (%s) due to LDAP error: %s",
              objectSought, ldapClient.getUrl(),
              e.getMessage());
    }
    Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
    return new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, errorMessage);
  }

}
