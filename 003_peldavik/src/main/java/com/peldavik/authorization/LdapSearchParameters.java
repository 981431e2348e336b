package com.peldavik.authorization;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchControls;

public class LdapSearchParameters {
    private String baseDn;
    private String filter;
    private Map attributeByKeyMap;

    public LdapSearchParameters(LdapSearchParameters$Builder builder) {
        this.baseDn = builder.baseDn;
        this.filter = builder.filter;
        this.attributeByKeyMap = builder.attributeByKeyMap;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getFilter() {
        return filter;
    }

    public Map getAttributeByKeyMap() {
        return attributeByKeyMap;
    }

    public String getAttributeByKey(LdapSearchParameters$AttributeKey cacheName) {
        // Returns null both when no attribute was ever put and when this key is absent.
        if (attributeByKeyMap == null) {
            return null;
        }
        return (String) attributeByKeyMap.get(cacheName);
    }

    public Set getAttributeKeySet() {
        if (attributeByKeyMap == null) {
            // Returns null, not an empty set, when the builder received no attributes, so callers
            // must check before iterating.
            return null;
        }
        return attributeByKeyMap.keySet();
    }

    public SearchControls getSearchControls() {
        SearchControls searchControls = new SearchControls();
        // Subtree scope covers the base entry and every entry below it.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // With no map, the returning attributes stay unset, and JNDI then returns all attributes.
        if (attributeByKeyMap != null) {
            Collection ldapAttributes = attributeByKeyMap.values();
            // Only the map values (LDAP attribute names) are requested, in HashMap iteration
            // order. For example, keys mapped to "mail" and "cn" request exactly those two
            // attributes.
            searchControls.setReturningAttributes((String[]) ldapAttributes.toArray(new String[ldapAttributes.size()]));
        }
        return searchControls;
    }
}
