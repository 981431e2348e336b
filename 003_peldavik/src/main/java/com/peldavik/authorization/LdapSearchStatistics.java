package com.peldavik.authorization;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Gathers statistics on the attribute matches received from an LDAP search.
 */
class LdapSearchStatistics {
    /**
     * Stores the base DN, filter and search control components of the search parameters.
     */
    private String[] queryParts;

    /**
     * Time at which these statistics were created.
     */
    private long startTime;

    /**
     * Number of matches for each attribute returned by the LDAP server.
     */
    Map attributeCounts;

    /**
     * Indicates if an LDAP search was performed.
     */
    private boolean searched;

    /**
     * Indicates if any of the added results was flagged as case sensitive.
     */
    private boolean caseSensitive;

    /**
     * Additional details appended to the logged value.
     */
    private String value;

    /**
     * Every slot of queryParts is filled: a missing base DN, filter or control map gets a fixed
     * placeholder, so getQueryParts never returns null entries.
     */
    LdapSearchStatistics(LdapSearchParameters searchCriteria) {
        Preconditions.checkNotNull(searchCriteria, "LDAP search parameters must not be null");
        this.queryParts = new String[3];
        // The null check has to come first because encode throws on a null argument.
        this.queryParts[0] = searchCriteria.getBaseDn() != null ?
                             encode(searchCriteria.getBaseDn()) : "NO_BASE_DN";

        this.queryParts[1] = searchCriteria.getFilter() != null ?
                             encode(searchCriteria.getFilter()) :
                             "NO_FILTER";

        // Null control values are only logged when LDAP debugging is on. They are dropped from
        // queryParts[2] either way by skipNulls.
        Map attributeByKeyMap = searchCriteria.getAttributeByKeyMap();
        if (LdapUtility.LDAP_ENABLE_DEBUG.get() && attributeByKeyMap != null) {
            for (Map.Entry attributeEntry : (Set<Map.Entry>)attributeByKeyMap.entrySet()) {
                if (attributeEntry.getValue() == null) {
                    Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                                       "LDAP search control uses attribute '%s' with undefined value",
                                       attributeEntry.getKey());
                }
            }
        }

        // Values are joined in the map's iteration order, and null values are skipped. For
        // example, values "a", null, "b" give "[a;b]".
        this.queryParts[2] =
                attributeByKeyMap != null && attributeByKeyMap.values() != null
                ? encode(String.format("[%s]", Joiner.on(";").skipNulls().join(attributeByKeyMap.values())))
                : "NO_SEARCH_CONTROLS";

        // startTime is taken after the query parts are built, so the encoding work is not counted.
        this.startTime = TimeSync.getMicros();
        this.searched = false;
    }

    /**
     * Replaces commas with dots and runs of whitespace with "%20".
     */
    static String encode(String unsafeQueryPart) {
        // A null argument throws. For example, "ou=a, dc=b" becomes "ou=a.%20dc=b": the comma
        // turns into a dot first, then the space run into "%20".
        return unsafeQueryPart.replaceAll(",", ".").replaceAll("\\s+", "%20");
    }

    /**
     * Counts each attribute name returned by the enumeration. If the enumeration is null, silently returns.
     *
     * @param requestIterators the attribute names returned from an LDAP search request.
     */
    public void addResults(NamingEnumeration requestIterators, boolean isCaseInsensitiveMatching) {
        // A null enumeration leaves searched false. A non-null enumeration marks the search as
        // done even if it yields nothing.
        if (requestIterators == null)
            return;

        searched = true;
        // Once set, the flag stays set for every later call.
        caseSensitive |= isCaseInsensitiveMatching;
        // A NamingException ends the loop early but keeps the counts gathered so far. Other
        // exceptions, such as a failed String cast, propagate.
        try {
            while (requestIterators.hasMore()) {
                String matchedAttr = (String)requestIterators.next();
                // The map is created on the first match only, so a searched record with no matches
                // keeps it null.
                if (attributeCounts == null) {
                    attributeCounts = new HashMap();
                }
                // increment the count for a matched attribute key
                attributeCounts.put(matchedAttr, ((Integer)attributeCounts.getOrDefault(matchedAttr, 0)) + 1);
            }
        } catch (NamingException ex) {
            // silently return
        }
    }

    /**
     * Appends an additional detail to the logged value.
     *
     * @param key   the name of the detail (i.e "filter")
     * @param value the value to store (i.e "A")
     */
    public void addDetail(String key, Object value) {
        // A null value is written as "null". Details accumulate in call order; for example,
        // ("filter", "A") then ("n", 2) give "filter: A, n: 2".
        String detail = key + ": " + value;
        if (this.value == null) {
            this.value = detail;
        } else {
            this.value = this.value.concat(", ").concat(detail);
        }
    }

    /**
     * Gets the value to log for this record: the start time, the matched attributes with their counts and any
     * added details.
     *
     * @return the attribute match count summary, or a String indicating zero attribute matches if no Attributes are
     * present.
     */
    public String getValue() {
        // There are three shapes: "search_result" when nothing was searched, an empty "attrs" when
        // the search had no matches, and the full form otherwise.
        List list = new ArrayList();
        if (!searched) {
            return String.format("{time: %s, search_result: %s}", formatTime(startTime), list);
        }

        // Null and empty counts are treated alike. Details and the case flag appear only in the
        // full form below.
        if (attributeCounts == null || attributeCounts.isEmpty()) {
            return String.format("{time: %s, attrs: %s}", formatTime(startTime), list);
        }

        // Entries come out in HashMap order, so attribute order in the summary is unspecified.
        for (Map.Entry attrEntry : (Set<Map.Entry>)attributeCounts.entrySet()) {
            list.add(attrEntry.getKey() + "(" + attrEntry.getValue().toString() + ")");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("time: " + formatTime(startTime));
        builder.append(", ");
        builder.append("attrs: " + list);

        if (!Strings.isNullOrEmpty(this.value)) {
            builder.append(", " + this.value);
        }
        if (caseSensitive) {
            builder.append(", case sensitive: true");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * @return an array of Strings containing the encoded base DN, filter and search controls of the
     * LdapSearchParameters for this record.
     */
    public String[] getQueryParts() {
        // This returns the internal array itself, so changes made by a caller show up in this
        // record.
        return queryParts;
    }

    private String formatTime(long startTime) {
        // The result has the form "<date> (<startTime>ms)", with the raw value in parentheses.
        return String.format("%s (%sms)", new Date(startTime).toString(), startTime);
    }
}
