/*
 * Fluent builder for LdapSearchParameters, whose constructor reads these fields. putAttribute
 * creates the map lazily, so the map stays null if it is never called. Putting a key a second time
 * replaces its earlier attribute name.
 */
package com.peldavik.authorization;

import com.google.common.collect.Maps;

import java.util.Map;

public class LdapSearchParameters$Builder {
    String baseDn;
    String filter;
    Map attributeByKeyMap;

    public LdapSearchParameters$Builder baseDn(String baseDn) {
        this.baseDn = baseDn;
        return this;
    }

    public LdapSearchParameters$Builder filter(String filter) {
        this.filter = filter;
        return this;
    }

    public LdapSearchParameters$Builder putAttribute(LdapSearchParameters$AttributeKey key, String value) {
        if (attributeByKeyMap == null) {
            attributeByKeyMap = Maps.newHashMap();
        }
        attributeByKeyMap.put(key, value);
        return this;
    }

    public LdapSearchParameters build() {
        return new LdapSearchParameters(this);
    }
}
