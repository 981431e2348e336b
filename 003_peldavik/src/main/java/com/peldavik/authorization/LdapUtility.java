/*
 * Turns JNDI LDAP search results into user and group objects and records per-search statistics.
 * Each extract method runs the search described by an LdapSearchParameters and walks the result
 * entries. It resolves every attribute through the parameters' key-to-name mapping and reads the
 * values with the parse helpers, which unescape each value with Rdn.unescapeValue. Search
 * enumerations are closed in a finally block, and statistics go to a metric only after the whole
 * result set has been read. Debug logging of raw attributes and of missing attributes depends on
 * one boolean flag.
 */
package com.peldavik.authorization;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.SearchStatistic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import lombok.SneakyThrows;

public class LdapUtility {

    /**
     * Read through get() before every debug log line in this class, so entries, missing attributes
     * and empty results are logged only while it is true.
     */
    public static final BooleanConstant LDAP_ENABLE_DEBUG = new BooleanConstant(
            "ldap.enableDebugLogging", false);

    /**
     * Recorded once per extractLdapGroups call, with the query parts and value collected for that
     * search.
     */
    private static final SearchStatistic groupSearchMetric =
            new SearchStatistic(
                    "/ldap/search_group",
                    "Shows how many of requested LDAP attributes found per search");
    /**
     * Recorded once per extractLdapUsers call, after the result enumeration has been fully read
     * and closed.
     */
    private static final SearchStatistic userSearchMetric =
            new SearchStatistic(
                    "/ldap/search_user",
                    "Shows how many of requested LDAP attributes found per search");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LdapUtility() {
    }

    @SneakyThrows
    public static List<LdapUser> extractLdapUsers(
            LdapClient$LdapContext context,
            LdapSearchParameters parameters,
            List<String> groupsSubstringOfDnToMatch) throws NamingException {
        // The search runs before the try block, so if it throws there is no enumeration to close
        // and nothing is recorded.
        final NamingEnumeration<SearchResult> searchResults = context.search(
                parameters.getBaseDn(),
                parameters.getFilter(),
                parameters.getSearchControls());

        final LdapSearchStatistics ldapSearchStatistics = new LdapSearchStatistics(parameters);
        List<LdapUser> users = new ArrayList<>();

        // The finally block closes the enumeration even when reading an entry or building a user
        // throws; in that case the metric below is not recorded.
        try {
        while (searchResults.hasMore()) {
            final SearchResult result = searchResults.next();
            // Null entries are skipped without touching the statistics.
            if (result == null) {
                continue;
            }

            final Attributes attributes = result.getAttributes();
            if (LDAP_ENABLE_DEBUG.get()) {
                Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                        "LDAP search result entry attributes for %s %s: %s",
                        parameters.getBaseDn(), parameters.getFilter(), attributes);
            }
            // Every returned entry feeds the statistics, including entries whose fields turn out
            // empty. The second argument is true when the attribute set distinguishes case in
            // attribute ids.
            ldapSearchStatistics.addResults(attributes.getIDs(), !attributes.isCaseIgnored());

            final LdapUser$Builder builder = new LdapUser$Builder();

            // Each single-valued field takes only the first value of its attribute. The field is
            // set to null when the parameters map no name for the key, when the entry lacks the
            // attribute, or when its first value is null.
            builder.userName(parseFirstString(
                    getAttributeOrNull(
                            attributes,
                            parameters.getAttributeByKey(LdapSearchParameters$AttributeKey.USER_RDN)
                    )
            ));
            builder.userIdentifier(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(LdapSearchParameters$AttributeKey.UID)
                    )
            ));
            builder.userRole(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.PELDAVIK_USER_ROLE
                            )
                    )
            ));
            builder.mail(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(LdapSearchParameters$AttributeKey.MAIL)
                    )
            ));
            builder.accessKeyId(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.ACCESS_KEY_ID
                            )
                    )
            ));
            builder.accessKeySecret(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.ACCESS_KEY_SECRET
                            )
                    )
            ));
            builder.accessKeyExpiration(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.ACCESS_KEY_EXPIRATION
                            )
                    )
            ));
            builder.defaultGroupId(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.DEFAULT_GROUP_ID
                            )
                    )
            ));
            // List fields are set from every non-empty value. An absent attribute, or one with
            // only null or empty values, passes null instead of an empty list.
            builder.addAllCustomDefaultGroupIds(parseStringListOrNull(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.CUSTOM_DEFAULT_GROUP_ID
                            )
                    )
            ));

            // Group membership comes from the attribute mapped to MEMBER. Each value is treated as
            // a group DN, optionally filtered, then reduced to its first RDN value.
            final Attribute memberOfAttributes = getAttributeOrNull(
                    attributes,
                    parameters.getAttributeByKey(LdapSearchParameters$AttributeKey.MEMBER));
            if (memberOfAttributes != null) {
                final NamingEnumeration<?> enumeration = memberOfAttributes.getAll();
                while (enumeration.hasMore()) {
                    final Object entry = enumeration.next();
                    if (entry == null) {
                        continue;
                    }
                    final String group = unescape(entry);
                    if (Strings.isNullOrEmpty(group)) {
                        continue;
                    }
                    // A null or empty filter list keeps every group. Otherwise the unescaped DN
                    // must contain at least one listed string, compared case-sensitively. Example:
                    // with filter ["OU=groups"], "CN=admins,OU=groups,DC=x" is kept and added as
                    // "admins", while "CN=ops,OU=teams" is dropped.
                    boolean ok = groupsSubstringOfDnToMatch == null ||
                            groupsSubstringOfDnToMatch.isEmpty();
                    if (!ok) {
                        for (String groupNameMustBeSubstringEntryToMatch
                                : groupsSubstringOfDnToMatch) {
                            if (group.contains(groupNameMustBeSubstringEntryToMatch)) {
                                ok = true;
                                break;
                            }
                        }
                    }
                    if (!ok) {
                        continue;
                    }
                    // A group whose DN has no value after the first '=' is not added.
                    String groupFirstRdnValue = extractFirstRdnValueFromDn(group);
                    if (!Strings.isNullOrEmpty(groupFirstRdnValue)) {
                        builder.addMemberOfGroup(groupFirstRdnValue);
                    }
                }
            }
            // The three tenant id lists follow the same null-for-absent rule as the custom default
            // group ids.
            builder.addAllLegacyTenantIds(parseStringListOrNull(getAttributeOrNull(attributes,
                    parameters.getAttributeByKey(
                            LdapSearchParameters$AttributeKey.PELDAVIK_LEGACY_TENANT_ID))));
            builder.addAllAdminTenantIds(parseStringListOrNull(getAttributeOrNull(attributes,
                    parameters.getAttributeByKey(
                            LdapSearchParameters$AttributeKey.PELDAVIK_ADMIN_TENANT_ID))));
            builder.addAllMemberTenantIds(parseStringListOrNull(getAttributeOrNull(attributes,
                    parameters.getAttributeByKey(
                            LdapSearchParameters$AttributeKey.PELDAVIK_MEMBER_TENANT_ID))));

            // getNameInNamespace may throw UnsupportedOperationException when the provider cannot
            // give a full name; the user is still built and added.
            try {
                builder.userDn(result.getNameInNamespace());
            } catch (UnsupportedOperationException ignored) {
                // The user DN stays unset.
            }

            users.add(builder.build());
        }
        } finally {
            searchResults.close();
        }

        // The user count is attached as a detail before the statistics are recorded.
        ldapSearchStatistics.addDetail("users", users.size());
        userSearchMetric.record(
                ldapSearchStatistics.getQueryParts(),
                ldapSearchStatistics.getValue());
        if (users.isEmpty() && LDAP_ENABLE_DEBUG.get()) {
            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                    "LDAP search returned no results for users");
        }
        return users;
    }

    @SneakyThrows
    public static List<LdapGroup> extractLdapGroups(
            com.peldavik.authorization.LdapClient$LdapContext context,
            LdapSearchParameters parameters) throws NamingException {
        // As in extractLdapUsers, the search runs outside the try, and the enumeration is closed
        // in finally even when building a group throws.
        final NamingEnumeration<SearchResult> searchResults = context.search(
                parameters.getBaseDn(),
                parameters.getFilter(),
                parameters.getSearchControls());

        final LdapSearchStatistics ldapSearchStatistics = new LdapSearchStatistics(parameters);
        List<LdapGroup> groups = new ArrayList<>();
        // Counts groups that had at least one member added, reported as the groups_with_members
        // detail.
        int groupsWithMembers = 0;

        try {
        while (searchResults.hasMore()) {
            final SearchResult result = searchResults.next();
            if (result == null) {
                continue;
            }
            final Attributes attributes = result.getAttributes();
            if (LDAP_ENABLE_DEBUG.get()) {
                Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                        "LDAP search result entry attributes for %s %s: %s",
                        parameters.getBaseDn(), parameters.getFilter(), attributes);
            }
            // The statistics include entries that are skipped below for lacking a common name.
            ldapSearchStatistics.addResults(attributes.getIDs(), !attributes.isCaseIgnored());

            final String groupName = parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.COMMON_NAME)));
            // Entries without a usable common name produce no group and are not counted in the
            // groups detail.
            if (Strings.isNullOrEmpty(groupName)) {
                continue;
            }

            final LdapGroup$Builder builder = new LdapGroup$Builder();
            builder.groupName(groupName);
            builder.groupId(parseFirstString(
                    getAttributeOrNull(attributes,
                            parameters.getAttributeByKey(
                                    LdapSearchParameters$AttributeKey.DEFAULT_GROUP_ID))));

            boolean hasMember = false;
            final Attribute memberAttributes = getAttributeOrNull(
                    attributes,
                    parameters.getAttributeByKey(LdapSearchParameters$AttributeKey.MEMBER));
            if (memberAttributes != null) {
                final NamingEnumeration<?> enumeration = memberAttributes.getAll();
                while (enumeration.hasMore()) {
                    // A null value becomes null from unescape and is skipped like an empty one,
                    // with a debug log.
                    final String entry = unescape(enumeration.next());
                    if (Strings.isNullOrEmpty(entry)) {
                        if (LDAP_ENABLE_DEBUG.get()) {
                            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                                    "LDAP '%s' attribute has an empty value",
                                    parameters.getAttributeByKey(
                                            LdapSearchParameters$AttributeKey.MEMBER));
                        }
                        continue;
                    }
                    // Values containing '=' are treated as DNs and reduced to their first RDN
                    // value, e.g. "uid=u1,ou=people" gives "u1". Other values, such as a bare
                    // "u1", are added unchanged.
                    if (entry.contains("=")) {
                        final String member = extractFirstRdnValueFromDn(entry);
                        if (!Strings.isNullOrEmpty(member)) {
                            builder.addGroupMember(member);
                            hasMember = true;
                        }
                    } else {
                        builder.addGroupMember(entry);
                        hasMember = true;
                    }
                }
            }
            if (hasMember) {
                ++groupsWithMembers;
            }

            groups.add(builder.build());
        }
        } finally {
            searchResults.close();
        }

        // Both counts are attached as details before the statistics are recorded to the group
        // metric.
        ldapSearchStatistics.addDetail("groups", groups.size());
        ldapSearchStatistics.addDetail("groups_with_members", groupsWithMembers);
        groupSearchMetric.record(
                ldapSearchStatistics.getQueryParts(),
                ldapSearchStatistics.getValue());
        if (groups.isEmpty() && LDAP_ENABLE_DEBUG.get()) {
            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                    "LDAP search returned no results for groups");
        }
        return groups;
    }

    /**
     * Returns null only when the attribute is absent. A present attribute with no non-empty values
     * yields an empty list, whereas parseStringListOrNull returns null in that case. Values keep
     * their enumeration order, and duplicates are kept.
     */
    @SneakyThrows
    public static Collection<String> parseAllString(
            Attribute attribute) {
        if (attribute == null) {
            return null;
        }

        Collection<String> strings = Lists.newArrayList();
        final NamingEnumeration<?> enumeration = attribute.getAll();
        while (enumeration.hasMore()) {
            final Object entry = enumeration.next();
            if (entry == null) {
                continue;
            }
            final String unescaped = unescape(entry);
            if (!Strings.isNullOrEmpty(unescaped)) {
                strings.add(unescaped);
            }
        }

        return strings;
    }

    /**
     * @return null if the attribute does not exist
     */
    public static String parseFirstString(
            Attribute attribute)
            throws NamingException {
        // attribute.get() returns the first value, so any further values are ignored. A null first
        // value yields null, as an absent attribute does.
        if (attribute == null || attribute.get() == null) {
            return null;
        }
        return unescape(attribute.get());
    }

    /**
     * Null maps to null. Any other object is turned into a string and has its RDN escapes removed,
     * e.g. a\,b becomes a,b.
     */
    public static String unescape(Object valueToUnescape) {
        return valueToUnescape == null ? null : String.valueOf(
                Rdn.unescapeValue(String.valueOf(valueToUnescape)));
    }

    /**
     * Example: "CN=admins,OU=groups" gives "admins", and "CN=a=b" gives "a". Both "admins" and
     * "CN=" give null, because the second split yields fewer than two parts. The argument must not
     * be null.
     */
    public static String extractFirstRdnValueFromDn(String fullDn) {
        // For simplicity, only LDAP-DNs are handled explicitly; no other escaping etc.
        String[] rawParts = fullDn.split(",")[0].split("=");
        if (rawParts.length < 2) {
            return null;
        }
        return rawParts[1];
    }

    /**
     * A null name means the parameters map no attribute for that key, so it returns null without a
     * lookup or log. Otherwise the lookup follows the attribute set's own case rule, and a missing
     * attribute is logged only in debug mode.
     */
    public static Attribute getAttributeOrNull(
            Attributes attributes,
            String name) {
        if (name == null) {
            return null;
        }
        final Attribute attribute = attributes.get(name);
        if (attribute == null && LDAP_ENABLE_DEBUG.get()) {
            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                    "LDAP search result has no '%s' attribute", name);
        }
        return attribute;
    }

    @SneakyThrows
    private static List<String> parseStringListOrNull(
            Attribute attribute) {
        if (attribute == null) {
            return null;
        }
        // Created lazily, so the result stays null unless at least one non-empty value is found.
        List<String> strings = null;
        final NamingEnumeration<?> enumeration = attribute.getAll();
        while (enumeration.hasMore()) {
            final Object entry = enumeration.next();
            if (entry == null) {
                continue;
            }
            final String unescaped = unescape(entry);
            if (!Strings.isNullOrEmpty(unescaped)) {
                if (strings == null) {
                    strings = Lists.newArrayList();
                }
                strings.add(unescaped);
            }
        }
        return strings;
    }
}
