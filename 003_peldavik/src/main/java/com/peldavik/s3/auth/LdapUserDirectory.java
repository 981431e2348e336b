/*
 * Loads S3 access credentials, with the users and groups that own them, from an LDAP directory and
 * returns them keyed by access key id. The constructor resolves attribute names and object classes
 * from its arguments or from StringConstant defaults, and builds fixed search parameters for
 * users, for groups and, only when access keys are their own object class, for credentials.
 * getUsers binds once and runs the steps in order: credential entries fill a map from user name to
 * tenant to access key ids, mapPosixUsers turns user entries into UserData records and records
 * their default group ids, and a group pass adds group names. Counters of each lookup are kept in
 * volatile fields that getStatistics reads.
 */
package com.peldavik.s3.auth;

import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.ACCESS_KEY_EXPIRATION;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.ACCESS_KEY_ID;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.ACCESS_KEY_SECRET;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.COMMON_NAME;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.MAIL;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.MEMBER;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.PELDAVIK_LEGACY_TENANT_ID;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.PELDAVIK_MEMBER_TENANT_ID;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.UID;
import static com.peldavik.authorization.LdapSearchParameters$AttributeKey.USER_RDN;
import static com.peldavik.authorization.LdapUtility.extractLdapGroups;
import static com.peldavik.authorization.LdapUtility.extractLdapUsers;
import static com.peldavik.authorization.LdapUtility.getAttributeOrNull;
import static com.peldavik.authorization.LdapUtility.parseFirstString;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.authorization.LdapClient;
import com.peldavik.authorization.LdapClient$LdapContext;
import com.peldavik.authorization.LdapGroup;
import com.peldavik.authorization.LdapSearchParameters;
import com.peldavik.authorization.LdapSearchParameters$AttributeKey;
import com.peldavik.authorization.LdapSearchParameters$Builder;
import com.peldavik.authorization.LdapUser;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch;
import com.peldavik.util.ByteStringUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import lombok.SneakyThrows;

/**
 * When using LDAP there can be two different ways of setting things up:
 * 1. everything is stored on the posixUser
 * 2. posixUser objects and accesskey objects are stored separately
 *
 * For separate posixUser and accesskey objects:
 * the accessKey entries are checked for time validity and accessKey, secret and the member user name
 * are collected first. Then the posixUser entries are matched against them.
 *
 * For single posixUser objects one request is enough to find the accesskey values, the posixUser, groups etc.
 */
public class LdapUserDirectory implements RequestInfo {
    // a date format of "Q" means that expirations are plain epoch milliseconds
    static final String NO_DATE_FORMAT = "Q";
    /**
     * Default of the configurable expiration pattern, with milliseconds and a zone offset;
     * parseExpiration tries it first.
     */
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * Fallback pattern with no zone; parseExpiration reads values in this form in the JVM default
     * zone.
     */
    static final String COMPACT_DATE_PATTERN = "yyyyMMddHHmmss";

    // attribute names
    static final StringConstant DATE_FORMAT_PROPERTY
        = new StringConstant("peldavik.s3.ldap.dateFormat", DATE_PATTERN);
    static final StringConstant ACCESS_KEY_ID_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.accessKeyIdAttribute", "quobyteS3AccessKeyId");
    static final StringConstant SECRET_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.secretAttribute", "quobyteS3Secret");
    static final StringConstant ACCESS_KEY_EXPIRATION_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.accessKeyExpirationAttribute", "quobyteS3AccessKeyExpiration");

    static final StringConstant POSIX_GROUP_MEMBER_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.posixGroupMemberAttribute", "memberUid");
    static final StringConstant UID_ATTRIBUTE_PROPERTY
        = new StringConstant("ldap.s3.ldap.UidAttribute", "uidNumber");
    static final StringConstant MAIL_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.mailAttribute", "mail");
    static final StringConstant DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.defaultGroupIdAttribute", "gidNumber");
    /**
     * Empty by default, and customDefaultGroupEnabled becomes true only when this resolves to a
     * non-empty attribute name.
     */
    static final StringConstant CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.customDefaultGroupIdAttribute", "");
    /**
     * Marks which custom default group value names the user's group; mapPosixUsers matches it
     * ignoring case and cuts it off the value.
     */
    static final StringConstant CUSTOM_DEFAULT_GROUP_ID_SUFFIX_PROPERTY
        = new StringConstant("peldavik.s3.ldap.customDefaultGroupIdSuffix", "");

    // classes
    static final StringConstant POSIX_USER_OBJECT_CLASS_PROPERTY
        = new StringConstant("peldavik.s3.ldap.posixUserObjectClass", "posixaccount");
    static final StringConstant POSIX_GROUP_OBJECT_CLASS_PROPERTY
        = new StringConstant("peldavik.s3.ldap.posixGroupObjectClass", "posixgroup");
    /**
     * If this resolves to an empty string, or equals the posix user class ignoring case,
     * credentials are read from the user entries and no credential search runs.
     */
    static final StringConstant ACCESS_KEY_OBJECT_CLASS_PROPERTY
        = new StringConstant("peldavik.s3.ldap.accessKeyObjectClass", "accesscredentials");

    /**
     * Read only when groups are retrieved from the user and no user member attribute is
     * configured; it then names the user attribute that lists the user's groups.
     */
    public static final StringConstant MEMBER_OF_ATTRIBUTE_PROPERTY
        = new StringConstant("peldavik.s3.ldap.memberOfAttribute", "memberOf");

    static final String COMMON_NAME_ATTRIBUTE = "cn";
    /**
     * Tenant key for credential entries without a member tenant id; mapPosixUsers replaces it with
     * the tenant id of the matching user.
     */
    private static final String UNKNOWN_TENANT_KEY = "UNKNOWN_TENANT_INDEX_KEY";

    // configuration based on constant values or defaults
    // Read at startup
    // If set to null, expirations are parsed as plain numbers
    final DateTimeFormatter zonedFormatter;
    /**
     * Parses the compact fallback form; it is null exactly when zonedFormatter is null.
     */
    final DateTimeFormatter localFormatter;
    private final LdapClient ldapClient;

    /**
     * Chooses between the two read paths in getUsers, mapPosixUsers and getConfiguration; fixed
     * for the lifetime of the object.
     */
    private final boolean credentialsSeparate;
    /**
     * When true, groups named by the custom attribute are added to users, and default group id
     * matches call addGroup instead of promoteGroup.
     */
    private final boolean customDefaultGroupEnabled;

    // Read at startup
    private List userAttributeFilters;
    // Read at startup
    // group attributes that are not defined are set to their default values
    GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch
        groupSearchConfig;
    /**
     * In single-object mode this search also requests the access key id, secret and expiration
     * attributes.
     */
    final LdapSearchParameters userSearchParams;
    /**
     * Requests cn, the group member attribute and the group id attribute from entries of the group
     * object class under the group search base DN.
     */
    final LdapSearchParameters groupSearchParams;
    // only set if credentials are stored separately
    final LdapSearchParameters credentialSearchParams;
    /**
     * Attribute carrying the tenant id of a user or credential entry; both the user and the
     * credential searches request it.
     */
    private String memberOfTenantIdAttribute;
    private String uidAttribute;
    private String mailAttribute;

    // statistics of the last lookup
    private volatile int accessKeyCount;
    /**
     * Counts UserData records created, so in separate mode a user with keys under two tenants
     * counts twice.
     */
    private volatile int posixUserCount;
    /**
     * Only written when credentials live on user entries; the separate path never changes it.
     */
    private volatile int usersWithoutCredentialsCount;
    /**
     * Written by readCredentialEntries in separate mode and by mapPosixUsers otherwise.
     */
    private volatile int expiredCredentialsCount;
    private volatile int credentialsWithoutUserCount;
    /**
     * Only written by readCredentialEntries; since credentialsSeparate is final, it stays zero
     * when credentials live on user entries.
     */
    private volatile int incompleteCredentialsCount;

    public LdapUserDirectory(LdapClient ldapClient,
        GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch groupSearchConfig,
        List userAttributeFilters, String posixUserObjectClass, String uidAttribute, String mailAttribute,
        String accessKeyObjectClass, String accessKeyIdAttribute, String secretAttribute,
        String posixGroupMemberAttribute, String accessKeyExpirationAttribute, String memberTenantIdAttribute) {

        this.ldapClient = ldapClient;
        this.userAttributeFilters = userAttributeFilters;

        // The check ignores case, so q also disables date parsing; otherwise the configured
        // pattern becomes the zoned formatter, and an invalid pattern makes ofPattern throw
        // IllegalArgumentException here in the constructor.
        if (DATE_FORMAT_PROPERTY.get().equalsIgnoreCase(NO_DATE_FORMAT)) {
            zonedFormatter = null;
            localFormatter = null;
        } else {
            localFormatter = DateTimeFormatter.ofPattern(COMPACT_DATE_PATTERN);
            zonedFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT_PROPERTY.get());
        }

        // Without a group search config the defaults apply and groups are searched as separate
        // entries, not read from users.
        if (groupSearchConfig == null) {
            groupSearchConfig = GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch.newBuilder()
                .setRetrieveFromUser(false)
                .setGroupObjectClass(POSIX_GROUP_OBJECT_CLASS_PROPERTY.get())
                .setGroupMemberAttribute(POSIX_GROUP_MEMBER_ATTRIBUTE_PROPERTY.get())
                .setGroupIdAttribute(DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get())
                .build();
        }
        // Each group setting falls back to its property default when the field's bytes are empty,
        // so an unset field and an empty string behave alike.
        final String unambiguousGroupObjectClass = ByteStringUtil.isEmpty(groupSearchConfig.getGroupObjectClassBytes())
            ? POSIX_GROUP_OBJECT_CLASS_PROPERTY.get()
            : groupSearchConfig.getGroupObjectClass();
        final String unambiguousGroupMemberAttribute = ByteStringUtil.isEmpty(groupSearchConfig.getGroupMemberAttributeBytes())
            ? POSIX_GROUP_MEMBER_ATTRIBUTE_PROPERTY.get()
            : groupSearchConfig.getGroupMemberAttribute();
        final String unambiguousGroupIdAttribute = ByteStringUtil.isEmpty(groupSearchConfig.getGroupIdAttributeBytes())
            ? DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get()
            : groupSearchConfig.getGroupIdAttribute();
        // The base DN falls back to the client's base DN and then to an empty string, so the group
        // search never gets a null base.
        final String unambiguousGroupSearchBaseDn = ByteStringUtil.isEmpty(groupSearchConfig.getGroupSearchBaseDnBytes())
            ? ldapClient.getBaseDn() != null ? ldapClient.getBaseDn() : ""
            : groupSearchConfig.getGroupSearchBaseDn();

        // Both branches write the resolved values back; only a config that has retrieveFromUser
        // set also gets a user member attribute, defaulting to MEMBER_OF_ATTRIBUTE_PROPERTY.
        if (!groupSearchConfig.hasRetrieveFromUser()) {
            groupSearchConfig = groupSearchConfig.toBuilder()
                .setGroupObjectClass(unambiguousGroupObjectClass)
                .setGroupMemberAttribute(unambiguousGroupMemberAttribute)
                .setGroupIdAttribute(unambiguousGroupIdAttribute)
                .setGroupSearchBaseDn(unambiguousGroupSearchBaseDn)
                .build();
        } else {
            // needed for group search from user
            final String unambiguousUserMemberAttribute = ByteStringUtil.isEmpty(groupSearchConfig.getUserMemberAttributeBytes())
                ? MEMBER_OF_ATTRIBUTE_PROPERTY.get()
                : groupSearchConfig.getUserMemberAttribute();
            groupSearchConfig = groupSearchConfig.toBuilder()
                .setUserMemberAttribute(unambiguousUserMemberAttribute)
                .setGroupObjectClass(unambiguousGroupObjectClass)
                .setGroupMemberAttribute(unambiguousGroupMemberAttribute)
                .setGroupIdAttribute(unambiguousGroupIdAttribute)
                .setGroupSearchBaseDn(unambiguousGroupSearchBaseDn)
                .build();
        }
        // The field keeps the resolved copy, and all later group settings are read from it, not
        // from the argument.
        this.groupSearchConfig = groupSearchConfig;

        // configure user attribute mapping
        if (accessKeyIdAttribute == null) {
            // Only null means not configured and takes the property default; an empty string
            // passed in is kept as given.
            accessKeyIdAttribute = ACCESS_KEY_ID_ATTRIBUTE_PROPERTY.get();
        }
        if (secretAttribute == null) {
            secretAttribute = SECRET_ATTRIBUTE_PROPERTY.get();
        }
        if (posixGroupMemberAttribute == null) {
            posixGroupMemberAttribute = POSIX_GROUP_MEMBER_ATTRIBUTE_PROPERTY.get();
        }
        if (accessKeyExpirationAttribute == null) {
            accessKeyExpirationAttribute = ACCESS_KEY_EXPIRATION_ATTRIBUTE_PROPERTY.get();
        }
        // The resolved tenant attribute is used by both the user and the credential searches and
        // is shown by getConfiguration.
        if (memberTenantIdAttribute == null) {
            memberTenantIdAttribute = LdapClient.ATTRIBUTE_TYPE_PELDAVIK_MEMBER_TENANT_ID.get();
        }
        this.memberOfTenantIdAttribute = memberTenantIdAttribute;

        // configure the object class filter
        if (posixUserObjectClass == null) {
            posixUserObjectClass = POSIX_USER_OBJECT_CLASS_PROPERTY.get();
        }
        if (accessKeyObjectClass == null) {
            accessKeyObjectClass = ACCESS_KEY_OBJECT_CLASS_PROPERTY.get();
        }
        // Example: access key class accesscredentials with user class posixaccount gives true; an
        // empty access key class, or one equal to the user class ignoring case, gives false.
        this.credentialsSeparate = !Strings.isNullOrEmpty(accessKeyObjectClass)
            && !accessKeyObjectClass.equalsIgnoreCase(posixUserObjectClass);

        // set posix user mapping attributes to a default if they were not defined
        this.uidAttribute = uidAttribute == null ? UID_ATTRIBUTE_PROPERTY.get() : uidAttribute;
        this.mailAttribute = mailAttribute == null ? MAIL_ATTRIBUTE_PROPERTY.get() : mailAttribute;

        // Without a user object class the filter matches entries that have the RDN attribute, for
        // example uid=* when that attribute is uid; the RDN, uid, mail, both tenant ids and the
        // default group id are always requested.
        final LdapSearchParameters$Builder userSearchParamsBuilder = new LdapSearchParameters$Builder()
            .baseDn(ldapClient.getBaseDn())
            .filter(Strings.isNullOrEmpty(posixUserObjectClass)
                ? ldapClient.getUserRdnAttributeName() + "=*"//no object class defined
                : "(objectclass=" + posixUserObjectClass + ")")
            .putAttribute(USER_RDN, ldapClient.getUserRdnAttributeName())
            .putAttribute(UID, this.uidAttribute)
            .putAttribute(MAIL, this.mailAttribute)
            .putAttribute(PELDAVIK_LEGACY_TENANT_ID,
                LdapClient.ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID.get())
            .putAttribute(PELDAVIK_MEMBER_TENANT_ID, memberTenantIdAttribute)
            .putAttribute(LdapSearchParameters$AttributeKey.DEFAULT_GROUP_ID, groupSearchConfig.getGroupIdAttribute());
        // The user's group list is requested only when groups come from the user entry;
        // mapPosixUsers copies its values into UserData.
        if (groupSearchConfig.getRetrieveFromUser()) {
            userSearchParamsBuilder.putAttribute(
                LdapSearchParameters$AttributeKey.MEMBER, groupSearchConfig.getUserMemberAttribute());
        }
        // In separate mode the credential attributes stay out of the user search, because
        // readCredentialEntries reads them from the access key entries.
        if (credentialsSeparate) {
            // we need to fetch the credentials separately anyway
        } else {
            userSearchParamsBuilder.putAttribute(ACCESS_KEY_ID, accessKeyIdAttribute)
                .putAttribute(ACCESS_KEY_SECRET, secretAttribute)
                .putAttribute(ACCESS_KEY_EXPIRATION, accessKeyExpirationAttribute);
        }
        // prepare override of defaultGroupId through customDefaultGroupId if customDefaultGroupIdAttribute was set
        this.customDefaultGroupEnabled
            = !Strings.isNullOrEmpty(CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get());
        // The custom attribute is requested under its own key only when it differs from the group
        // id attribute, which DEFAULT_GROUP_ID already requests.
        if (customDefaultGroupEnabled
            && !groupSearchConfig.getGroupIdAttribute().equals(CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get()))
        {
            userSearchParamsBuilder.putAttribute(LdapSearchParameters$AttributeKey.CUSTOM_DEFAULT_GROUP_ID,
                CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get());
        }

        this.userSearchParams = userSearchParamsBuilder.build();

        // prepare group search parameters
        this.groupSearchParams = new LdapSearchParameters$Builder()
            .baseDn(groupSearchConfig.getGroupSearchBaseDn())
            .filter("(objectclass=" + groupSearchConfig.getGroupObjectClass() + ")")
            .putAttribute(COMMON_NAME, COMMON_NAME_ATTRIBUTE)
            .putAttribute(LdapSearchParameters$AttributeKey.MEMBER, groupSearchConfig.getGroupMemberAttribute())
            .putAttribute(LdapSearchParameters$AttributeKey.DEFAULT_GROUP_ID, groupSearchConfig.getGroupIdAttribute())
            .build();

        // Credential search parameters exist only in separate mode; they search under the client's
        // base DN for the member user name, key, secret, expiration and tenant id.
        if (credentialsSeparate) {
            this.credentialSearchParams = new LdapSearchParameters$Builder()
                .baseDn(ldapClient.getBaseDn())
                .filter(credentialsSeparate
                    ? ("(objectclass=" + accessKeyObjectClass + ")")
                    : null)
                .putAttribute(MEMBER, posixGroupMemberAttribute)
                .putAttribute(ACCESS_KEY_ID, accessKeyIdAttribute)
                .putAttribute(ACCESS_KEY_SECRET, secretAttribute)
                .putAttribute(ACCESS_KEY_EXPIRATION, accessKeyExpirationAttribute)
                .putAttribute(PELDAVIK_MEMBER_TENANT_ID, memberTenantIdAttribute)
                .build();
        } else {
            this.credentialSearchParams = null;
        }
    }

    /**
     * Renders the resolved filters and attribute names as text, one attribute per line followed by
     * the role it plays, in the same mode split as the searches.
     */
    @Override
    public String getConfiguration() {
        final StringBuilder sb = new StringBuilder("[LDAP]\n");
        sb.append(ldapClient.getConfiguration());
        sb.append("schema:\n");
        if (credentialsSeparate) {
            sb.append((credentialSearchParams != null ? credentialSearchParams.getFilter() : "") + "\n");
            sb.append("  " + (credentialSearchParams != null ? credentialSearchParams.getAttributeByKey(ACCESS_KEY_ID) : "") + ": 'accessKeyId'\n");
            sb.append("  " + (credentialSearchParams != null ? credentialSearchParams.getAttributeByKey(ACCESS_KEY_SECRET) : "") + ": 'secretKey'\n");
            sb.append("  " + (credentialSearchParams != null ? credentialSearchParams.getAttributeByKey(ACCESS_KEY_EXPIRATION) : "") + ": '" + DATE_FORMAT_PROPERTY.get() + "'\n");
            sb.append("  " + (credentialSearchParams != null ? credentialSearchParams.getAttributeByKey(MEMBER) : "") + ": 'posixUserName'\n");
            sb.append("  " + memberOfTenantIdAttribute + ": 'memberOfTenantId' [optional]\n");

            // posix users
            sb.append("\n");
            sb.append(userSearchParams.getFilter() + "\n");
        } else {
            sb.append(userSearchParams.getFilter() + "\n");
            sb.append("  " + userSearchParams.getAttributeByKey(ACCESS_KEY_ID) + ": 'accessKeyId'\n");
            sb.append("  " + userSearchParams.getAttributeByKey(ACCESS_KEY_SECRET) + ": 'secretKey'\n");
            sb.append("  " + userSearchParams.getAttributeByKey(ACCESS_KEY_EXPIRATION) + ": '" + DATE_FORMAT_PROPERTY.get() + "'\n");
        }
        // Shared by both modes: the user entry attributes follow whichever filter was printed
        // above.
        sb.append("  " + ldapClient.getUserRdnAttributeName() + ": 'posixUserName'\n");
        sb.append("  " + LdapClient.ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID.get() + ": 'tenantId'\n");
        sb.append("  " + memberOfTenantIdAttribute + ": 'memberOfTenantId'\n");
        sb.append("  " + uidAttribute + ": 'user ID'\n");
        sb.append("  " + mailAttribute + ": 'mail'\n");
        // Same condition as in the constructor: a separate custom attribute is shown as the
        // default group and the group id attribute as a secondary group.
        if (customDefaultGroupEnabled && !groupSearchConfig.getGroupIdAttribute().equals(CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get())) {
            sb.append("  " + CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get() + ": 'defaultPosixGroupNumber'\n");
            sb.append("  " + groupSearchConfig.getGroupIdAttribute() + ": 'secondaryPosixGroupNumber'\n");
        } else {
            sb.append("  " + groupSearchConfig.getGroupIdAttribute() + ": 'defaultPosixGroupNumber'\n");
        }

        // posix groups
        sb.append("\n");
        sb.append(groupSearchParams.getFilter() + "\n");
        sb.append("  " + "cn" + ": 'posixGroupName'\n");
        sb.append("  " + groupSearchConfig.getGroupMemberAttribute() + ": 'posixUserName'\n");
        sb.append("  " + groupSearchConfig.getGroupIdAttribute() + ": 'posixGroupNumber'\n");
        sb.append("  " + groupSearchConfig.getGroupSearchBaseDn() + ": 'group search base DN'\n");

        return sb.toString();
    }

    /**
     * Returns the counters of the last getUsers call as text.
     */
    @Override
    public String getStatistics() {
        final StringBuilder sb = new StringBuilder();
        sb.append("accessKeys: " + accessKeyCount + "\n");
        sb.append("posixUsers: " + posixUserCount + "\n");
        sb.append("usersWithoutCredentials: " + usersWithoutCredentialsCount + "\n");
        sb.append("expiredCredentials: " + expiredCredentialsCount + "\n");
        sb.append("credentialsWithoutUser: " + credentialsWithoutUserCount + "\n");
        sb.append("incompleteCredentials: " + incompleteCredentialsCount);
        return sb.toString();
    }

    @Override
    @SneakyThrows
    public Map<String, UserData> getUsers() {
        try (LdapClient$LdapContext ldapContext = ldapClient.bind()) {
            final Map<String, Multimap<String, String>> userMap = new HashMap<>();
            // Stays null in single-object mode, where mapPosixUsers never reads it.
            Map<String, String> credentialMap = null;
            if (credentialsSeparate) {
                credentialMap = readCredentialEntries(ldapContext, userMap);
            }
            // Maps access key id to UserData; mapPosixUsers creates the records and the group pass
            // adds groups to the same objects.
            final Map<String, UserData> auth = new HashMap<>();
            // HashMultimap keeps each group id and key pair once, so adding the same key twice
            // under one group id has no effect.
            final Multimap<String, String> groupIdToAccessKeyIdMap = HashMultimap.create();
            mapPosixUsers(extractLdapUsers(
                ldapContext, userSearchParams, userAttributeFilters),
                userMap,
                groupIdToAccessKeyIdMap,
                credentialMap,
                auth
            );

            // Groups are read after the users so their names can be attached to the records
            // already built.
            final List<LdapGroup> groups = extractLdapGroups(ldapContext, groupSearchParams);
            // With groups listed on the user entry, memberships were already copied in
            // mapPosixUsers, so only default group id matches are applied here.
            if (!groupSearchConfig.getRetrieveFromUser()) {
                applyGroupMemberships(groups, userMap, groupIdToAccessKeyIdMap,
                    customDefaultGroupEnabled, auth);
            } else {
                applyGroupIdMemberships(groups, groupIdToAccessKeyIdMap,
                    customDefaultGroupEnabled, auth);
            }

            // Counts distinct access key ids, because auth is keyed by them.
            accessKeyCount = auth.size();
            return Collections.unmodifiableMap(auth);

        } catch (NamingException | DateTimeParseException e) {
            // The message holds the cause's toString, and the exception is not passed on as cause.
            throw new IOException("LDAP not accessible: " + e);
        }
    }

    /**
     * Returns a map from access key id to secret and adds, for each kept key, user name to tenant
     * to access key id in userMap. Checks run in a fixed order: key id, secret, expiry, member
     * user name; a rejected entry is counted once, under the first check it fails.
     */
    @SneakyThrows
    private Map<String, String> readCredentialEntries(
        final LdapClient$LdapContext ldapContext,
        final Map<String, Multimap<String, String>> userMap
    ) throws NamingException {
        // Only called in separate mode, where credentialSearchParams is not null.
        assert credentialsSeparate;
        final long now = TimeSync.getMicros();
        final NamingEnumeration<SearchResult> results
            = ldapContext.search(credentialSearchParams.getBaseDn(), credentialSearchParams.getFilter(),
            credentialSearchParams.getSearchControls());

        final Map<String, String> credentialMap = new HashMap<>();
        int incompleteCredentialsCount = 0;
        int expiredCredentialsCount = 0;
        int credentialsWithoutUserCount = 0;

        while (results.hasMore()) {
            final SearchResult searchResult = results.next();
            // Null results are skipped without being counted.
            if (searchResult == null) {
                continue;
            }
            final Attributes attributes = searchResult.getAttributes();
            // Only the first value of the attribute is used; a null or empty key id makes the
            // entry incomplete.
            final String accessKeyId = parseFirstString(getAttributeOrNull(attributes,
                credentialSearchParams.getAttributeByKey(ACCESS_KEY_ID)));
            if (Strings.isNullOrEmpty(accessKeyId)) {
                incompleteCredentialsCount++;
                continue;
            }
            final String accessKeySecret = parseFirstString(getAttributeOrNull(attributes,
                credentialSearchParams.getAttributeByKey(ACCESS_KEY_SECRET)));
            if (Strings.isNullOrEmpty(accessKeySecret)) {
                incompleteCredentialsCount++;
                continue;
            }
            // An unparsable date throws out of this loop and ends the whole lookup, not just this
            // entry.
            final long expirationEpochMilli = parseExpiration(parseFirstString(getAttributeOrNull(attributes,
                credentialSearchParams.getAttributeByKey(ACCESS_KEY_EXPIRATION))));
            // An expiration of 0, which a missing or empty value yields, means the key never
            // expires; negative values are not treated as expired either.
            if (expirationEpochMilli > 0 && now >= expirationEpochMilli) {
                expiredCredentialsCount++;
                continue;
            }
            final String memberUserName = parseFirstString(getAttributeOrNull(attributes,
                credentialSearchParams.getAttributeByKey(MEMBER)));
            if (Strings.isNullOrEmpty(memberUserName)) {
                credentialsWithoutUserCount++;
                continue;
            }
            final String tenantId = parseFirstString(getAttributeOrNull(attributes,
                credentialSearchParams.getAttributeByKey(PELDAVIK_MEMBER_TENANT_ID)));
            // Example: an entry without a tenant id is stored under UNKNOWN_TENANT_KEY and later
            // takes the tenant of the user it names.
            final String tenantIdIndexKey = Strings.isNullOrEmpty(tenantId)
                ? UNKNOWN_TENANT_KEY
                : tenantId;

            // Several access key entries may name the same user; they share one multimap, grouped
            // by tenant.
            if (!userMap.containsKey(memberUserName)) {
                userMap.put(memberUserName, HashMultimap.create());
            }

            userMap.get(memberUserName).put(tenantIdIndexKey, accessKeyId);
            // A repeated access key id overwrites the earlier secret, while userMap keeps that id
            // once per tenant.
            credentialMap.put(accessKeyId, accessKeySecret);
        }
        // Counters are copied to the volatile fields only after the loop, so readers of
        // getStatistics see the totals of a finished lookup and never partial counts.
        this.incompleteCredentialsCount = incompleteCredentialsCount;
        this.expiredCredentialsCount = expiredCredentialsCount;
        this.credentialsWithoutUserCount = credentialsWithoutUserCount;
        return credentialMap;
    }

    /*
      userMap: userName -> {tenantId -> accessKeyId}; filled by the credential search if credentials
      are stored separately, otherwise by this method.

      groupIdToAccessKeysMap: defaultGroupId -> [accessKeyIds of the users with that default group]
     */
    private void mapPosixUsers(final List<LdapUser> ldapUsers,
                               final Map<String, Multimap<String, String>> userMap,
                               final Multimap<String, String> groupIdToAccessKeysMap,
                               final Map<String, String> userNameToSecretsMap,
                               final Map<String, UserData> userDataMap) {
        final long now = TimeSync.getMicros();

        // Counters are local and copied to the fields after the loop, so the fields only ever hold
        // the totals of a whole pass.
        int posixUserCount = 0;
        int usersWithoutCredentialsCount = 0;
        int expiredCredentialsCount = 0;
        int credentialsWithoutUserCount = 0;

        for (final LdapUser ldapUser : ldapUsers) {
            if (ldapUser == null) {
                continue;
            }

            String userTenantId;
            // Tenant choice: the first member tenant id, else the first legacy tenant id, else
            // null.
            if (ldapUser.getMemberTenantIds() != null && !ldapUser.getMemberTenantIds().isEmpty()) {
                userTenantId = ldapUser.getMemberTenantIds().get(0);
            } else {
                userTenantId = null;
            }
            if (userTenantId == null) {
                if (ldapUser.getLegacyTenantIds() != null && !ldapUser.getLegacyTenantIds().isEmpty()) {
                    userTenantId = ldapUser.getLegacyTenantIds().get(0);
                } else {
                    userTenantId = null;
                }
            }
            final String[] accessKeyForTenantMap;
            final UserData[] userDatas;

            // Separate mode: a user without a name, or with no credential entry naming it,
            // produces no record and is not counted.
            if (credentialsSeparate) {
                if (Strings.isNullOrEmpty(ldapUser.getUserName())) {
                    continue;
                }
                // tenant ids and access key ids collected from the credential search for this user
                final Multimap<String, String> tenantIdToAccessKeyMap
                    = userMap.get(ldapUser.getUserName());
                if (tenantIdToAccessKeyMap == null) {
                    continue;
                }
                // Sized to all access key ids of the user; the loop below writes the ids again in
                // map order, and the array later feeds the default group map.
                accessKeyForTenantMap = tenantIdToAccessKeyMap.values()
                    .toArray(new String[tenantIdToAccessKeyMap.size()]);
                // One record per tenant key. Example: keys {t1: [k1], UNKNOWN: [k2, k3]} for a
                // user in tenant t0 give a t1 record holding k1 and a t0 record holding k2 and k3.
                userDatas = new UserData[tenantIdToAccessKeyMap.keySet().size()];
                int mapIndex = 0;
                int accessKeyIndex = 0;
                // credentials without a tenant id get the tenant id of the user
                for (Map.Entry<String, Collection<String>> entry :
                    tenantIdToAccessKeyMap.asMap().entrySet())
                {
                    final String userDataTenantId;
                    if (entry.getKey().equals(UNKNOWN_TENANT_KEY)) {
                        userDataTenantId = userTenantId;
                    } else {
                        userDataTenantId = entry.getKey();
                    }
                    // An UNKNOWN entry and an explicit tenant equal to the user's tenant still
                    // give two separate records.
                    final UserData userData = new UserData(
                        userDataTenantId, ldapUser.getUserName(), ldapUser.getMail());

                    if (groupSearchConfig.getRetrieveFromUser()
                        && ldapUser.getMemberOfGroups() != null)
                    {
                        for (final String group : ldapUser.getMemberOfGroups()) {
                            userData.addGroup(group);
                        }
                    }

                    // Secrets are looked up by access key id in the credential map, and each key
                    // of this tenant maps to this same record in userDataMap.
                    for (final String accessKeyId : entry.getValue()) {
                        userData.putAccessKey(accessKeyId,
                            userNameToSecretsMap.get(accessKeyId));
                        accessKeyForTenantMap[accessKeyIndex++] = accessKeyId;
                        userDataMap.put(accessKeyId, userData);
                    }
                    userDatas[mapIndex++] = userData;
                    posixUserCount++;
                }
            } else {
                // Single-object mode checks key id, secret, expiry and user name in that order,
                // and a user failing one is counted once, under that check.
                if (Strings.isNullOrEmpty(ldapUser.getAccessKeyId())) {
                    usersWithoutCredentialsCount++;
                    continue;
                }
                if (Strings.isNullOrEmpty(ldapUser.getAccessKeySecret())) {
                    usersWithoutCredentialsCount++;
                    continue;
                }
                // A parse failure here aborts the whole lookup via getUsers.
                final long expirationEpochMilli = parseExpiration(ldapUser.getAccessKeyExpiration());
                if (expirationEpochMilli > 0 && now >= expirationEpochMilli) {
                    expiredCredentialsCount++;
                    continue;
                }
                if (Strings.isNullOrEmpty(ldapUser.getUserName())) {
                    credentialsWithoutUserCount++;
                    continue;
                }
                final UserData userData
                    = new UserData(userTenantId,
                    ldapUser.getUserName(), ldapUser.getMail());
                // One-element arrays let the custom group and default group steps below treat both
                // modes alike.
                accessKeyForTenantMap = new String[]{ ldapUser.getAccessKeyId() };
                userDatas = new UserData[]{ userData };
                userDatas[0].putAccessKey(ldapUser.getAccessKeyId(), ldapUser.getAccessKeySecret());

                if (groupSearchConfig.getRetrieveFromUser()
                    && ldapUser.getMemberOfGroups() != null)
                {
                    for (final String group : ldapUser.getMemberOfGroups()) {
                        userDatas[0].addGroup(group);
                    }
                }

                userDataMap.put(ldapUser.getAccessKeyId(), userDatas[0]);
                final Multimap<String, String> tenantIdToAccessKeyMap = HashMultimap.create();
                tenantIdToAccessKeyMap.put(userTenantId, ldapUser.getAccessKeyId());
                // A later entry with the same user name replaces this map, so group member lookups
                // by that name then reach only the later entry's key.
                userMap.put(ldapUser.getUserName(), tenantIdToAccessKeyMap);
                posixUserCount++;
            }

            // Example with suffix _default: values [Ops, Staff_DEFAULT] skip Ops, match
            // Staff_DEFAULT ignoring case, and add group Staff to every record of the user; only
            // the first match is used.
            if (customDefaultGroupEnabled) {
                final Collection<String> customGroups = ldapUser.getCustomDefaultGroupIds();
                if (customGroups != null) {
                    final String defaultPeldavikGroupId
                        = CUSTOM_DEFAULT_GROUP_ID_SUFFIX_PROPERTY.get().toLowerCase();
                    for (final String customGroup : customGroups) {
                        if (customGroup.toLowerCase().endsWith(defaultPeldavikGroupId)) {
                            // The suffix is cut from the original value, so the group name keeps
                            // its case.
                            final String customGroupName = customGroup.substring(
                                0, customGroup.length() - defaultPeldavikGroupId.length());
                            for (UserData userData : userDatas) {
                                userData.addGroup(customGroupName);
                            }
                            break;
                        }
                    }
                }
            }
            // The default group id is recorded for each access key of the user, unless custom
            // groups are enabled and the group id attribute is the custom attribute itself.
            if (!(customDefaultGroupEnabled
                && groupSearchConfig.getGroupIdAttribute().equals(CUSTOM_DEFAULT_GROUP_ID_ATTRIBUTE_PROPERTY.get()))
                && !Strings.isNullOrEmpty(ldapUser.getDefaultGroupId()))
            {
                for (final String accessKeyId : accessKeyForTenantMap) {
                    groupIdToAccessKeysMap.put(ldapUser.getDefaultGroupId(), accessKeyId);
                }
            }
        }

        this.posixUserCount = posixUserCount;
        // In separate mode the counters already written by readCredentialEntries are left as they
        // are.
        if (!credentialsSeparate) {
            this.usersWithoutCredentialsCount = usersWithoutCredentialsCount;
            this.expiredCredentialsCount = expiredCredentialsCount;
            this.credentialsWithoutUserCount = credentialsWithoutUserCount;
        }
    }

    /**
     * Adds group names in two ways: by default group id through groupIdToAccessKeysMap, and by
     * member user name through userMap to each key of that user. Groups without a name are skipped
     * entirely.
     */
    private static void applyGroupMemberships(final List<LdapGroup> groups,
                                              final Map<String, Multimap<String, String>> userMap,
                                              final Multimap<String, String> groupIdToAccessKeysMap,
                                              final boolean customDefaultGroupEnabled,
                                              final Map<String, UserData> userDataMap) {
        for (final LdapGroup group : groups) {
            if (group == null || Strings.isNullOrEmpty(group.getGroupName())) {
                continue;
            }
            if (!Strings.isNullOrEmpty(group.getGroupId())) {
                final Collection<String> groupAccessKeyIds = groupIdToAccessKeysMap.get(group.getGroupId());
                // Guava returns an empty collection for an unknown group id, so no null check is
                // needed.
                for (final String accessKeyId : groupAccessKeyIds) {
                    // With custom default groups a matching group id is only added; otherwise
                    // promoteGroup is called.
                    if (customDefaultGroupEnabled) {
                        userDataMap.get(accessKeyId).addGroup(group.getGroupName());
                    } else {
                        userDataMap.get(accessKeyId).promoteGroup(group.getGroupName());
                    }
                }
            }
            final Collection<String> groupMemberNames = group.getGroupMembers();
            if (groupMemberNames == null || groupMemberNames.isEmpty()) {
                continue;
            }
            for (final String groupMemberName : groupMemberNames) {
                // group members refer to user names
                final Multimap<String, String> userAccessKeyTenantIds = userMap.get(groupMemberName);
                if (userAccessKeyTenantIds == null) {
                    continue;//member has no known credentials
                }
                // A user with keys under several tenants gets the group on each record; keys
                // without a record are skipped.
                for (final String accessKeyId : userAccessKeyTenantIds.values()) {
                    final UserData userData = userDataMap.get(accessKeyId);
                    if (userData == null) {
                        continue;
                    }
                    userData.addGroup(group.getGroupName());
                }
            }
        }
    }

    // assigns groups to users only by their default group id
    static void applyGroupIdMemberships(final List<LdapGroup> groups,
                                        final Multimap<String, String> groupIdToAccessKeysMap,
                                        final boolean customDefaultGroupEnabled,
                                        final Map<String, UserData> userDataMap) {
        // Used when groups are read from the user entries: member lists of group entries are
        // ignored, and groups without a name or id are skipped.
        for (final LdapGroup group : groups) {
            if (group == null || Strings.isNullOrEmpty(group.getGroupName())) {
                continue;
            }
            if (Strings.isNullOrEmpty(group.getGroupId())) {
                continue;
            }
            final Collection<String> accessKeysWithThisGroupId = groupIdToAccessKeysMap.get(group.getGroupId());
            for (final String accessKeyId : accessKeysWithThisGroupId) {
                if (customDefaultGroupEnabled) {
                    userDataMap.get(accessKeyId).addGroup(group.getGroupName());
                } else {
                    userDataMap.get(accessKeyId).promoteGroup(group.getGroupName());
                }
            }
        }
    }

    /**
     * Takes a raw LDAP attribute and applies the same rules to its first value.
     */
    long parseExpirationAttribute(final Attribute expirationAttribute)
        throws NamingException {
        return parseExpiration(parseFirstString(expirationAttribute));
    }

    /**
     * Returns 0 for a missing or empty value, and callers treat 0 as never expiring. With no date
     * format the value must be a plain number, and a NumberFormatException is not caught here.
     * Otherwise the configured zoned pattern is tried first, then the 14-digit yyyyMMddHHmmss form
     * read in the JVM's default zone. If both fail, the DateTimeParseException propagates, and
     * getUsers turns it into an IOException for the whole lookup.
     */
    private long parseExpiration(final String expirationAttribute) {
        if (Strings.isNullOrEmpty(expirationAttribute)) {
            // By default the key is still valid
            return 0;
        }
        // getUsers catches only NamingException and DateTimeParseException, so a
        // NumberFormatException from here leaves getUsers unwrapped.
        if (zonedFormatter == null) {
            return Long.parseLong(expirationAttribute);
        }
        // Example with the default pattern: a value with milliseconds and an offset such as +01:00
        // parses here; a 14-digit compact value fails and goes to the fallback.
        try {
            return ZonedDateTime.parse(expirationAttribute,
                zonedFormatter).toInstant().toEpochMilli();
        } catch (final DateTimeParseException ex) {
            // The fallback value carries no offset, so the same compact value gives different
            // instants on hosts with different default zones.
            return LocalDateTime.parse(
                expirationAttribute, localFormatter).
                atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }
}
